/*
 * Exception for a distribution failure that keeps a response code and the URL involved. Its
 * user-facing message is a specific resource string for INVALID_TICKET and a general distribution
 * error for every other code.
 */
package com.belrerel.android.momentum.library.operation.exceptions;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;

import java.net.URL;

public class DistributionException extends ViewerException
{
	private static final long serialVersionUID = 1L;
	private final URL _url;
	private final int _responseCode;

	public int getResponseCode()
	{
		return _responseCode;
	}

	public DistributionException(ViewerExceptionCode errorCode, String message, Throwable innerException, URL url, int responseCode)
	{
		// Appends the URL and code to the message. For example, message "Fetch failed. " with a
		// null URL and code 404 gives "Fetch failed. URL: Unknown, ResponseCode: 404".
		super(errorCode, message+"URL: "+(url != null ? url.toString() : "Unknown")+", ResponseCode: "+responseCode, innerException);
		_url = url;
		_responseCode = responseCode;
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		String errorMessage;
		switch(this.getErrorCode())
		{
			case INVALID_TICKET:
				errorMessage = MainApplication.getResourceString(R.string.distribution_invalid_ticket);
				break;

			default:
				errorMessage = MainApplication.getResourceString(R.string.distribution_error);
				break;
		}
		return errorMessage;
	}
}
