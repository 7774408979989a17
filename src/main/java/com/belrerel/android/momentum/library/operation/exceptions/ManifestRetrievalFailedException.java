/*
 * Manifest-specific subtype of MetadataRetrievalFailedException. It shares the parent's empty
 * message and generic download-failed text, and defaults to UNKNOWN_ERROR.
 */
package com.belrerel.android.momentum.library.operation.exceptions;

import com.belrerel.android.momentum.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException
{
	private static final long serialVersionUID = 1L;

	public ManifestRetrievalFailedException(ViewerExceptionCode errorCode)
	{
		super(errorCode);
	}

	public ManifestRetrievalFailedException()
	{
		this(ViewerExceptionCode.UNKNOWN_ERROR);
	}

}
