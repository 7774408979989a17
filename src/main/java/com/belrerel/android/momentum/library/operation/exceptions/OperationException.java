/*
 * Plain ViewerException for operation failures; it passes the code and message straight to the
 * parent and adds no members of its own.
 */
package com.belrerel.android.momentum.library.operation.exceptions;

import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;

public class OperationException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public OperationException(ViewerExceptionCode errorCode, String message)
	{
		super(errorCode, message);
	}
}
