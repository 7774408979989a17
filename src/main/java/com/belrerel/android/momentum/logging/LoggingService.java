/*
 * Reports client error and usage events to a remote logging endpoint as HTTP query parameters.
 * Callers build an event through createLogBuilder or call a logClientEvent overload directly. The
 * long overload folds its optional fields and payload into a single "data" string. The short
 * overload turns the error code and error type into a "description" string, then hands the request
 * to the background executor. sendClientEvent resolves the endpoint from settings, adds device and
 * account parameters plus each non-empty field, requests /logClientEvent and only logs the
 * outcome, so callers never see a failure.
 */
package com.belrerel.android.momentum.logging;

import android.os.Build;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.HttpUtils;
import com.belrerel.android.momentum.utils.UriUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * A single shared instance per injection graph; all calls go through its injected settings,
 * device, HTTP and executor helpers.
 */
@Singleton
public class LoggingService
{
	@Inject
	SettingsService _settingsService;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	HttpUtils _httpUtils;
	@Inject
	BackgroundExecutor _backgroundExecutor;

	@Inject
	public LoggingService()
	{
	}

	/**
	 * Each constant's toString is the string sent as the "code" query parameter.
	 */
	public enum ClientEvent
	{
		VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
		
		VIEWER_CATALOG_ERROR("ViewerCatalogError"),
		
		VIEWER_MANIFEST_ERROR("ViewerManifestError"),
		
		VIEWER_ARTICLE_ERROR("ViewerArticleError"),
		
		VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
		
		VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
		
		VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
		
		VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
		
		ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");
		
		private String _event;

		ClientEvent(String event)
		{
			_event = event;
		}

		@Override
		public String toString()
		{
			return _event;
		}
	}

	/**
	 * Extra fields appended to the "data" string; any field left null is dropped from the output.
	 */
	public static class ClientEventPayload
	{
		public String httpStatusCode;
		public String httpStatusString;
		public String message;
		public String requestUrl;
		public String entitlementTicket;

		/**
		 * Uses a HashMap, so the order of the pairs in the resulting string is not fixed.
		 */
		public Map<String, String> getPropertiesMap()
		{
			Map<String, String> payload = new HashMap<String, String>();
			payload.put("httpStatusCode", httpStatusCode);
			payload.put("httpStatusString", httpStatusString);
			payload.put("message", message);
			payload.put("requestUrl", requestUrl);
			payload.put("entitlementTicket", entitlementTicket);

			return payload;
		}
	}

	/**
	 * The toString value is sent under the "underlayingReason" key inside the data string.
	 */
	public enum ClientEventUnderlyingReason
	{
		CANNOT_PARSE_RESPONSE("CannotParseResponse"),

		REQUEST_FAILED("RequestFailed"),

		MD5_MISMATCH("MD5Mismatch"),

		ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"),

		CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),

		ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"),

		FILE_SYSTEM_ERROR("AccessFilesystemFailed"),

		ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"),

		CANNOT_ADD_RECEIPT("CannotAddReceipt"),

		PURCHASE_FAILED("PurchaseFailed"),

		CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"),

		MISSING_PURCHASE_INFO("MissingPurchaseInfo"),

		WRONG_USER_SIGNED_IN("WrongUserSignedIn"),

		USER_NOT_SIGNED_IN("UserNotSignedIn"),

		PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),

		CANNOT_CONTACT_STORE("CannotContactStore"),

		CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
		
		CANNOT_FIND_RECEIPT("CannotFindReceipt"),
		
		BILLING_SERVICE_FAILURE("BillingServiceFailure"),
		
		INVALID_BROKER("InvalidBroker"),
		
		ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
		
		PUBLICATION_CONFIGURATION("PublicationConfiguration"),
		
		UNKNOWN("unknown"),

		INVALID_PURCHASE("InvalidPurchase");
		
		private String _reason;

		ClientEventUnderlyingReason(String reason)
		{
			_reason = reason;
		}

		@Override
		public String toString()
		{
			return _reason;
		}
	}

	/**
	 * The toString value becomes the "errorType" pair inside the description string.
	 */
	public enum ClientEventErrorType
	{
		XML_PARSE("xmlParse"),

		JSON_PARSE("jsonParse"),

		INCOMPLETE_DOWNLOAD("jsonParse"),

		ENTITLEMENT("entitlement"),

		FAILURE_RESPONSE("failureResponse"),

		MISSING_DATA("missingData"),

		EXTRACTION("extraction"),

		VALIDATE("validate"),

		UNAVAILABLE("unavailable"),

		UNCATELOGED("uncateloged"),
		
		REGISTER_DEVICE("registerDevice");

		private String _type;

		ClientEventErrorType(String type)
		{
			_type = type;
		}

		@Override
		public String toString()
		{
			return _type;
		}
	};

	/**
	 * Each call returns a fresh builder bound to this service; builders share no state.
	 */
	public LoggingServiceParameterBuilder createLogBuilder()
	{
		return new LoggingServiceParameterBuilder(this);
	}

	/**
	 * Example: articleId "a1", reason REQUEST_FAILED and everything else null gives data
	 * "articleId=a1 underlayingReason=RequestFailed", with the pairs in HashMap order.
	 */
	public void logClientEvent(final String issueId, final ClientEvent clientEvent, String externalErrorCode,
			final ClientEventErrorType clientEventErrorType, String integratorId, String articleId,
			String responseSizeExpected, String responseSizeActual, final ClientEventUnderlyingReason reason,
			final ClientEventPayload payload)
	{
		Map<String, String> customProperties = new HashMap<String, String>();
		customProperties.put("articleId", articleId);
		customProperties.put("integratorId", integratorId);
		customProperties.put("responseSizeActual", responseSizeActual);
		customProperties.put("responseSizeExpected", responseSizeExpected);
		customProperties.put("underlayingReason", reason == null ? null : reason.toString());
		String data = getKeyValuePairsString(customProperties);

		// Payload pairs are appended after a single space separator.
		if (payload != null)
			data += " " + getKeyValuePairsString(payload.getPropertiesMap());

		logClientEvent(issueId, clientEvent, externalErrorCode, clientEventErrorType, data);
	}

	public void logClientEvent(final String issueId, final ClientEvent clientEvent, String externalErrorCode, ClientEventErrorType clientEventErrorType, final String data)
	{
		// A null event yields a null code, which sendClientEvent then leaves out of the request.
		String formattedClientEventString = clientEvent == null ? null : clientEvent.toString();
		
		Map<String, String> properties = new HashMap<String, String>();
		properties.put("externalErrorCode", externalErrorCode);
		properties.put("errorType", clientEventErrorType != null ? clientEventErrorType.toString() : null);
		// For example, code "E1" with XML_PARSE gives "externalErrorCode=E1 errorType=xmlParse",
		// in map order; an empty code still appears as "externalErrorCode=".
		String description = getKeyValuePairsString(properties);
		
		sendClientEventInBackground(issueId, formattedClientEventString, description, data);
	}

	public void sendClientEventInBackground(final String issueId, final String formattedClientEventString, final String description, final String data)
	{
		Runnable runnable = new Runnable() {
			@Override
			public void run()
			{
				sendClientEvent(issueId, formattedClientEventString, description, data);

			}
		};

		// Returns at once; the network request runs on the executor thread.
		_backgroundExecutor.execute(runnable);
	}

	public void sendClientEvent(final String issueId, final String formattedClientEventString, final String description, final String data)
	{
		// With no endpoint configured, the event is dropped without logging.
		String serviceUrl = getServiceUrl();
		if (Strings.isNullOrEmpty(serviceUrl))
			return;

		HttpURLConnection connection = null;
		// Default device and account parameters come first; each optional field is added only when
		// it is non-empty.
		List<NameValuePair> queryParams = getDefaultQueryParams();
		if (!Strings.isNullOrEmpty(issueId))
			queryParams.add(new BasicNameValuePair("issueId", issueId));

		if (!Strings.isNullOrEmpty(formattedClientEventString))
			queryParams.add(new BasicNameValuePair("code", formattedClientEventString));

		if (!Strings.isNullOrEmpty(description))
			queryParams.add(new BasicNameValuePair("description", description));

		if (!Strings.isNullOrEmpty(data))
			queryParams.add(new BasicNameValuePair("data", data));

		try
		{
			String urlString = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");
			connection = _httpUtils.createConnection(urlString, queryParams);
			// A null connection ends the call here; the finally block handles the null.
			if (connection == null)
				return;

			// The read timeout is 5000 ms, which bounds how long a stalled response can occupy an
			// executor thread.
			connection.setReadTimeout(5000);
			connection.connect();
			// A non-success status is only logged as an error; there is no retry.
			if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
			{
				DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
			}
			else
			{
				DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(),
						connection.getURL().toString());
			}
			
		}
		catch (IOException e)
		{
			// The IOException is logged and swallowed, since nothing on the background thread
			// could handle it.
			DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
		}
		finally
		{
			// Disconnects on every path once a connection exists, whether the request succeeded,
			// failed or threw.
			if (connection != null)
				connection.disconnect();
			
		}
	}

	protected String getClientVersion()
	{
		return _deviceUtils.getClientVersion();
	}

	/**
	 * Returns a new mutable list on each call, so sendClientEvent can append to it without
	 * affecting other requests.
	 */
	protected List<NameValuePair> getDefaultQueryParams()
	{
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
		nameValuePairs.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
		nameValuePairs.add(new BasicNameValuePair("clientVersion", getClientVersion()));
		nameValuePairs.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
		nameValuePairs.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
		return nameValuePairs;
	}

	protected String getServiceUrl()
	{
		// A configured logging endpoint gets "loggingservice" appended unless it already ends with
		// it, for example "base/api" becomes combinePathParts("base/api", "loggingservice").
		// Otherwise the fulfillment origin is used unchanged.
		String loggingServiceUrl = _settingsService.getString("Endpoints/LoggingService");
		if (Strings.isNullOrEmpty(loggingServiceUrl))
		{
			loggingServiceUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
		}
		else
		{
			if (!loggingServiceUrl.endsWith("loggingservice"))
			{
				loggingServiceUrl = UriUtils.combinePathParts(loggingServiceUrl, "loggingservice");
			}
		}
		return loggingServiceUrl;
	}

	protected String getKeyValuePairsString(Map<String, String> map)
	{
		// Example: {a=1, b=null, c=3} builds "a=1 c=3 " and then trims it to "a=1 c=3", in map
		// order. An empty map, or one with only null values, returns "".
		String result = "";
		for (Map.Entry<String, String> entry : map.entrySet())
		{
			if (entry.getValue() != null)
			{
				result += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
			}
		}

		if (!Strings.isNullOrEmpty(result))
		{
			// Removes the trailing space left by the last appended pair.
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}

}
