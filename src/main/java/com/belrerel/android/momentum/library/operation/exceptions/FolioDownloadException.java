/*
 * Exception for folio download failures whose user-facing message is chosen from the error code.
 * Each of seven codes, covering verification, disk space, storage, format, entitlement and
 * app-version problems, has its own resource string.
 */
package com.belrerel.android.momentum.library.operation.exceptions;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	/**
	 * The code later selects the user-facing message, and exceptionDetails becomes the exception's
	 * message.
	 */
	public FolioDownloadException(ViewerExceptionCode code, String exceptionDetails)
	{
		super(code, exceptionDetails);
	}

	@Override
	public String getUserFacingErrorMessage()
	{
		// Starts as null and stays null for any code not listed below, since the switch has no
		// default; callers then receive null.
		String errorMessage = null;
		switch(this.getErrorCode())
		{
			case DOWNLOAD_VERIFICATION_FAILED:
				errorMessage = MainApplication.getResourceString(R.string.download_failed);
				break;

			case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
				errorMessage = MainApplication.getResourceString(R.string.download_no_free_disk_space);
				break;

			case SD_FILESYSTEM_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.download_sd_filesystem_error);
				break;

			case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
				errorMessage = MainApplication.getResourceString(R.string.download_folio_format_not_supported);
				break;

			case EXTERNAL_STORAGE_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.download_external_storage_error);
				break;

			case ENTITLEMENT_VERIFICATION_FAILED:
				errorMessage = MainApplication.getResourceString(R.string.download_entitlement_error);
				break;

			case APP_VERSION_NOT_SUPPORTED:
				errorMessage = MainApplication.getResourceString(R.string.download_app_version_not_supported);
				break;
		}

		return errorMessage;
	}
}
