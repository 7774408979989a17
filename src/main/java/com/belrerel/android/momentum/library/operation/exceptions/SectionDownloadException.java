/*
 * Collects the failures from downloading a section into one exception. The constructor derives a
 * single error code from the list, keeps a sole failure as the cause, and keeps the whole list so
 * printStackTrace can show each failure when there are several. DistributionException and
 * PartDownloadException codes are folded into a few categories, and a majority vote among them
 * picks the result. getUserFacingErrorMessage then turns that code into a resource string.
 */
package com.belrerel.android.momentum.library.operation.exceptions;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SectionDownloadException extends ViewerException
{
	private static final long serialVersionUID = 1L;

	public SectionDownloadException(String message, List<Throwable> throwables)
	{
		// Expects a non-null list. Only a one-element list sets the cause, since several failures
		// have no single cause.
		super(getDominantCauseError(throwables), message, throwables.size() == 1 ? throwables.iterator().next() : null);

		_throwables = throwables;
	}

    private final List<Throwable> _throwables;

    @Override
    public void printStackTrace(PrintStream stream) {
        super.printStackTrace(stream);
        // With one failure, the parent already prints it as the cause, so the list is printed only
        // when there are more.
        if (_throwables.size() > 1) {
            for(Throwable throwable: _throwables)
            {
	            stream.append("\tSuppressed: ");
	            throwable.printStackTrace(stream);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter writer) {
        super.printStackTrace(writer);
        if (_throwables.size() > 1) {
            for(Throwable throwable: _throwables)
            {
	            writer.append("\tSuppressed: ");
	            throwable.printStackTrace(writer);
            }
        }
    }

    @Override
	public String getUserFacingErrorMessage()
	{
		String errorMessage;
		switch(this.getErrorCode())
		{
			case NETWORK_UNAVAILABLE:
				errorMessage = MainApplication.getResourceString(R.string.download_network_unavailable);
				break;

			case INVALID_MD5:
				errorMessage = MainApplication.getResourceString(R.string.download_invalid_md5);
				break;

			case SD_FILESYSTEM_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.download_external_storage_error);
				break;

			case NO_FREE_DISK_SPACE:
				errorMessage = MainApplication.getResourceString(R.string.download_no_free_disk_space);
				break;

			case FULFILLMENT_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.download_failed);
				break;

			case ENTITLEMENT_ERROR:
				errorMessage = MainApplication.getResourceString(R.string.download_entitlement_error);
				break;

			// UNKNOWN_ERROR and any other unlisted code fall back to the general download-failed
			// text.
			default:
				errorMessage = MainApplication.getResourceString(R.string.download_failed);
				break;
		}
		return errorMessage;
	}

	/**
	 * Maps one failure to a category. Any DistributionException becomes FULFILLMENT_ERROR. A
	 * PartDownloadException keeps NETWORK_UNAVAILABLE or INVALID_MD5, and its three
	 * filesystem-related codes merge into SD_FILESYSTEM_ERROR. Everything else, including other
	 * exception types, is UNKNOWN_ERROR.
	 */
	private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable throwable)
	{
		ViewerExceptionCode dominantCause = ViewerExceptionCode.UNKNOWN_ERROR;
		if(throwable instanceof DistributionException)
		{
			dominantCause = ViewerExceptionCode.FULFILLMENT_ERROR;
		}
		else if(throwable instanceof PartDownloadException)
		{
			PartDownloadException ex =  (PartDownloadException)throwable;

			switch(ex.getErrorCode())
			{
				case NETWORK_UNAVAILABLE:
					dominantCause = ViewerExceptionCode.NETWORK_UNAVAILABLE;
					break;

				case INVALID_MD5:
					dominantCause = ViewerExceptionCode.INVALID_MD5;
					break;

				case SD_FILESYSTEM_ERROR:
				case INTERNAL_FILESYSTEM_EXCEPTION:
				case EXTRACTION_EXCEPTION:
					dominantCause = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
					break;
			}
		}
		return dominantCause;
	}

	public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables)
	{
		ViewerExceptionCode exceptionCode = ViewerExceptionCode.UNKNOWN_ERROR;

		if (throwables == null || throwables.size() == 0)
		{
			/*
			 * Just in case we ever get here without any exceptions, better to put some msg up
			 * than no msg at all
			 */
			exceptionCode = ViewerExceptionCode.UNKNOWN_ERROR;
		}
		else
		{
			int size = throwables.size();
			// A single failure keeps its category as is, so INVALID_MD5 can only be the result on
			// this path; in the vote below it counts as unknown.
			if (size == 1)
			{
				exceptionCode = getErrorCodeFromThrowable(throwables.get(0));
			}
			else
			{
				//get error code (as appropriate) for each exception
				Collection<ViewerExceptionCode> errorCodes = new ArrayList<ViewerExceptionCode>();
				for (Throwable throwable : throwables)
				{
					// A filesystem failure anywhere in the list wins outright, before any
					// counting.
					if ((getErrorCodeFromThrowable(throwable)) == ViewerExceptionCode.SD_FILESYSTEM_ERROR)
					{
						return ViewerExceptionCode.SD_FILESYSTEM_ERROR; //short circuit this if needed
					}
					errorCodes.add(getErrorCodeFromThrowable(throwable));
				}

				int NetworkError = 0;
				int DistributionError = 0;
				int UnknownError = 0;

				// count common errors
				for (ViewerExceptionCode errorCode : errorCodes)
				{
					switch (errorCode)
					{
						case NETWORK_UNAVAILABLE:
							NetworkError++;
							break;

						case FULFILLMENT_ERROR:
							DistributionError++;
							break;

						case UNKNOWN_ERROR:
							UnknownError++;
							break;

						default:
							UnknownError++;
							break;
					}
				}
				// Thresholds for the vote. With 5 failures, oneHalf is 2 and oneThird is 2, so 3
				// network failures give NETWORK_UNAVAILABLE. With 4 failures split 2 network and 2
				// fulfillment, neither count exceeds 2, but both reach oneThird, so
				// NETWORK_UNAVAILABLE wins. If no rule matches, the result is UNKNOWN_ERROR.
				int oneHalf = (int) Math.floor(size / 2.0);
				int oneThird = (int) Math.ceil(size / 3.0);//we don't want anything to get rounded to 0, so ceil it

				// find dominant error
				if (NetworkError > oneHalf)
					exceptionCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
				else if (UnknownError > oneHalf)
					exceptionCode = ViewerExceptionCode.UNKNOWN_ERROR;
				else if (DistributionError > oneHalf)
					exceptionCode = ViewerExceptionCode.FULFILLMENT_ERROR;
				else if (NetworkError >= oneThird && DistributionError >= oneThird)
					exceptionCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
				else
					exceptionCode = ViewerExceptionCode.UNKNOWN_ERROR;
			}
		}
		return exceptionCode;
	}
}
