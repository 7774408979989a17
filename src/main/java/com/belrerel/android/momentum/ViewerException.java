package com.belrerel.android.momentum;

/**
 * Base class for all possible exceptions that can extend from other exceptions and support the
 * core Viewer Error Code with user-facing message.
 */
public abstract class ViewerException extends Exception
{
	/**
	 * False unless a constructor with the temporary flag sets it. It is public, so callers can
	 * still change it afterwards.
	 */
	public boolean temporary = false;
	private static final long serialVersionUID = 1L;
	private final ViewerExceptionCode _errorCode;
	
	public ViewerException(final ViewerExceptionCode errorCode, final String message)
	{
		// The enum name, not its number, goes into the text. For example, "No connection" with
		// NETWORK_UNAVAILABLE gives "No connection (Code NETWORK_UNAVAILABLE)".
		super(message + " " + "(Code " + errorCode + ")");
		
		_errorCode = errorCode;
	}
	
	public ViewerException(final ViewerExceptionCode errorCode, final String message, final Throwable cause)
	{
		super(message + " " + "(Code " + errorCode + ")", cause);
		
		_errorCode = errorCode;
	}
	
	public ViewerException(final ViewerExceptionCode errorCode, final String message, final Throwable cause, boolean temporary)
	{
		super(message + " " + "(Code " + errorCode + ")", cause);
		
		_errorCode = errorCode;
		this.temporary = temporary;
	}
	
	public ViewerException(final ViewerExceptionCode errorCode, final String message, boolean temporary)
	{
		super(message + " " + "(Code " + errorCode + ")");
		
		_errorCode = errorCode;
		this.temporary = temporary;
	}
	
	//meant to be overridden by subclasses
	public String getUserFacingErrorMessage()
	{
		// Null means there is no user-facing text, so callers must handle null.
		return null;
	}
	
	public ViewerExceptionCode getErrorCode()
	{	
		return _errorCode;
	}
}
