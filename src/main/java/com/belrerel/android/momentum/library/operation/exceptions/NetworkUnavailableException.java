/*
 * Exception for a missing network connection. It is always coded NETWORK_UNAVAILABLE with an empty
 * message, and its user-facing text is the download network-unavailable string.
 */
package com.belrerel.android.momentum.library.operation.exceptions;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException
{

	private static final long serialVersionUID = 1L;

	public NetworkUnavailableException()
	{
		super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		return MainApplication.getResourceString(R.string.download_network_unavailable);
	}
}
