/*
 * Exception for failed metadata retrieval that carries only an error code and an empty message.
 * Whatever the code, users see the same download-failed string, and the no-argument form uses
 * UNKNOWN_ERROR.
 */
package com.belrerel.android.momentum.library.operation.exceptions;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public MetadataRetrievalFailedException(ViewerExceptionCode errorCode)
	{
		super(errorCode, "");
	}

	public MetadataRetrievalFailedException()
	{
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		return MainApplication.getResourceString(R.string.download_failed);
	}

}
