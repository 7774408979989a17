/*
 * Exception for a failed part download, with an optional inner cause. SectionDownloadException
 * reads its error code to sort network, checksum and filesystem failures into categories.
 */
package com.belrerel.android.momentum.library.operation.exceptions;

import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;

public class PartDownloadException extends ViewerException
{

	private static final long serialVersionUID = 1L;

	public PartDownloadException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}

	public PartDownloadException(ViewerExceptionCode errorCode, String message, Throwable innerException)
	{
		super(errorCode, message, innerException);
	}

}
