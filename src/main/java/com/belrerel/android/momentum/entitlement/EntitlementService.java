package com.belrerel.android.momentum.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.entitlement.exceptions.EntitlementException;
import com.belrerel.android.momentum.entitlement.exceptions.EntitlementsRetrievalException;
import com.belrerel.android.momentum.entitlement.exceptions.ReceiptRegistrationException;
import com.belrerel.android.momentum.purchasing.Product;
import com.belrerel.android.momentum.purchasing.Receipt;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.HttpUtils;
import com.belrerel.android.momentum.utils.SharedPreferencesFactory;
import com.belrerel.android.momentum.utils.UriUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The account's entitlements. Signs in through the direct entitlement service (when the viewer
 * runs with an account it is the authentication provider) and keeps the token it gives; then asks
 * the entitlement server, at Endpoints/EntitlementOrigin, for entitlements, registers store
 * receipts there, re-registers the device and renews the token.
 * <p/>
 * Every request carries the device (uuid, appId, appVersion) and, when signed in, authToken.
 * Replies are the XML read by {@link EntitlementXmlParser}.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

	/**
	 * Where the token is kept between runs; the upgrade helper looks for the same value.
	 */
	private static final String PREFERENCES_NAME = "EntitlementPrefs";
	private static final String TOKEN_KEY = "entitlementTicket";
	private static final String USER_NAME_KEY = "userName";

	private final SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;
	private final SignalFactory.SignalImpl<String> _tokenChangedSignal;
	private final HttpUtils _httpUtils;
	private final SettingsService _settingsService;
	private final DeviceUtils _deviceUtils;
	private final SharedPreferencesFactory _sharedPreferencesFactory;
	private final DirectEntitlementService _directEntitlementService;
	private final EntitlementXmlParser _xmlParser;
	private final BackgroundExecutor _backgroundExecutor;

	private String _token = null;
	private String _userName = null;

	@Inject
	public EntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService,
			DeviceUtils deviceUtils, SharedPreferencesFactory sharedPreferencesFactory,
			DirectEntitlementService directEntitlementService, EntitlementXmlParser xmlParser,
			BackgroundExecutor backgroundExecutor) {
		_authenticationChangedSignal = signalFactory.createSignal();
		_tokenChangedSignal = signalFactory.createSignal();
		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_sharedPreferencesFactory = sharedPreferencesFactory;
		_directEntitlementService = directEntitlementService;
		_xmlParser = xmlParser;
		_backgroundExecutor = backgroundExecutor;

		SharedPreferences preferences = getPreferences();
		_token = preferences.getString(TOKEN_KEY, null);
		_userName = preferences.getString(USER_NAME_KEY, null);
	}

	// region AuthenticationProvider

	@Override
	public synchronized boolean isAuthenticated() {
		return _token != null;
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}

	@Override
	public void logout() {
		setToken(null, null);
	}

	/**
	 * Signs in. A token given (from a sign-in the HTML library did itself) is taken as it is;
	 * otherwise the credentials go to the direct entitlement service.
	 * @return true when signed in, false when the credentials were refused.
	 * @throws EntitlementException marked temporary, when the service could not be reached.
	 */
	@Override
	public boolean authenticate(String userId, String password, String authToken) throws Exception {
		if (!Strings.isNullOrEmpty(authToken)) {
			setToken(authToken, userId);
			return true;
		}

		DirectEntitlementResponse response;
		try {
			response = _directEntitlementService.getToken(userId, password);
		} catch (IOException e) {
			throw new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Could not reach the sign in service", e, true);
		}

		if (HttpUtils.isHttpSuccessful(response.httpResponseCode) && !Strings.isNullOrEmpty(response.token)) {
			setToken(response.token, userId);
			return true;
		}

		DpsLog.w(DpsLogCategory.ENTITLEMENT, "Sign in refused: code %d, error %s", response.httpResponseCode, response.errorCode);
		return false;
	}

	// endregion

	// region Token

	public synchronized String getToken() {
		return _token;
	}

	public synchronized String getUserName() {
		return _userName;
	}

	/**
	 * Fires with the new token (null after sign-out) whenever it changes.
	 */
	public Signal<String> getTokenChangedChangedSignal() {
		return _tokenChangedSignal;
	}

	/**
	 * Stores the token and user name, and fires the token and, when the signed-in state changed,
	 * the authentication signals.
	 */
	private void setToken(String token, String userName) {
		boolean wasAuthenticated;
		boolean tokenChanged;
		synchronized (this) {
			wasAuthenticated = _token != null;
			tokenChanged = !Strings.nullToEmpty(_token).equals(Strings.nullToEmpty(token));
			_token = token;
			_userName = token == null ? null : userName;

			SharedPreferences.Editor editor = getPreferences().edit();
			if (token == null) {
				editor.remove(TOKEN_KEY);
				editor.remove(USER_NAME_KEY);
			} else {
				editor.putString(TOKEN_KEY, token);
				editor.putString(USER_NAME_KEY, _userName);
			}
			editor.apply();
		}

		if (tokenChanged) {
			_tokenChangedSignal.dispatch(token);
		}
		if (wasAuthenticated != (token != null)) {
			_authenticationChangedSignal.dispatch(token != null);
		}
	}

	// endregion

	// region Entitlements

	/**
	 * Every entitlement of this device and account.
	 * @see #getEntitlements(List)
	 */
	public List<Entitlement> getEntitlements() throws EntitlementsRetrievalException {
		return getEntitlements(null);
	}

	/**
	 * Asks {EntitlementOrigin}/entitlements for the entitlements of this device and account.
	 * @param productIds the products asked about; null for all.
	 * @return the entitlements, or null when the server could not answer.
	 * @throws EntitlementsRetrievalException INVALID_CREDENTIALS, when the server refused the token.
	 */
	public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementsRetrievalException {
		String origin = _settingsService.getString("Endpoints/EntitlementOrigin");
		if (Strings.isNullOrEmpty(origin)) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "No entitlement origin is set");
			return null;
		}

		List<NameValuePair> params = getParams();
		if (productIds != null) {
			for (String productId : productIds) {
				params.add(new BasicNameValuePair("productId", productId));
			}
		}

		List<Entitlement> entitlements = null;
		HttpURLConnection connection = null;
		try {
			connection = _httpUtils.createConnection(UriUtils.combinePathParts(origin, "entitlements"), params);
			if (connection != null) {
				connection.connect();
				int responseCode = connection.getResponseCode();
				if (HttpUtils.isHttpSuccessful(responseCode)) {
					entitlements = _xmlParser.parseEntitlements(connection.getInputStream());
				} else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					throw new EntitlementsRetrievalException(ViewerExceptionCode.INVALID_CREDENTIALS, "The entitlement server refused the token");
				} else {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "Entitlements not retrieved: code %d", responseCode);
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Entitlements request failed");
		} catch (EntitlementParserException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Entitlements could not be parsed");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return entitlements;
	}

	/**
	 * Registers a store receipt for one folio at {EntitlementOrigin}/receipts.
	 * @throws ReceiptRegistrationException with the server's error (INVALID_PURCHASE,
	 * PUBLICATION_CONFIGURATION, NOT_FOUND), or a temporary one when it could not be reached.
	 */
	public void registerReceipt(String folioId, Receipt receipt) throws ReceiptRegistrationException {
		List<NameValuePair> params = getReceiptParams(receipt);
		params.add(new BasicNameValuePair("folioId", folioId));
		sendReceipt("receipts", params);
	}

	/**
	 * Registers a store subscription receipt at {EntitlementOrigin}/subscriptionReceipts.
	 * @see #registerReceipt(String, Receipt)
	 */
	public void registerSubscriptionReceipt(Receipt receipt) throws ReceiptRegistrationException {
		sendReceipt("subscriptionReceipts", getReceiptParams(receipt));
	}

	private List<NameValuePair> getReceiptParams(Receipt receipt) {
		List<NameValuePair> params = getParams();
		params.add(new BasicNameValuePair("productId", receipt.productId));
		params.add(new BasicNameValuePair("type", receipt.type == Product.Type.SUBSCRIPTION ? "subscription" : "single"));
		params.add(new BasicNameValuePair("marketplace", String.valueOf(receipt.marketplace)));
		params.add(new BasicNameValuePair("receipt", receipt.toString()));
		return params;
	}

	private void sendReceipt(String path, List<NameValuePair> params) throws ReceiptRegistrationException {
		String origin = _settingsService.getString("Endpoints/EntitlementOrigin");
		if (Strings.isNullOrEmpty(origin)) {
			throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, "No entitlement origin is set");
		}

		DirectEntitlementResponse response = null;
		HttpURLConnection connection = null;
		try {
			connection = _httpUtils.createConnection(UriUtils.combinePathParts(origin, path), null, params, "POST");
			if (connection != null) {
				response = readResult(connection);
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt registration failed");
		} catch (EntitlementParserException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Receipt registration reply could not be parsed");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}

		if (response == null) {
			throw new ReceiptRegistrationException(ViewerExceptionCode.SERVICE_UNAVAILABLE, "The entitlement server could not be reached", true);
		}
		if (!HttpUtils.isHttpSuccessful(response.httpResponseCode)) {
			throw new ReceiptRegistrationException(toExceptionCode(response.errorCode),
					"Receipt refused: code " + response.httpResponseCode + ", error " + response.errorCode);
		}
	}

	private static ViewerExceptionCode toExceptionCode(String errorCode) {
		if ("InvalidPurchase".equals(errorCode)) {
			return ViewerExceptionCode.INVALID_PURCHASE;
		} else if ("PublicationConfiguration".equals(errorCode)) {
			return ViewerExceptionCode.PUBLICATION_CONFIGURATION;
		} else if ("NotFound".equals(errorCode)) {
			return ViewerExceptionCode.NOT_FOUND;
		} else if ("InvalidCredentials".equals(errorCode)) {
			return ViewerExceptionCode.INVALID_CREDENTIALS;
		}
		return ViewerExceptionCode.UNKNOWN_ERROR;
	}

	// endregion

	// region Queued work

	/**
	 * Renews the stored token at {EntitlementOrigin}/renewAuthToken, on the background executor.
	 * A token the server refuses is dropped (signed out); without a token nothing is sent.
	 */
	public void queueAuthenticate() {
		_backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				if (getToken() == null) {
					return;
				}
				DirectEntitlementResponse response = sendRequest("renewAuthToken");
				if (response == null) {
					return;
				}
				if (HttpUtils.isHttpSuccessful(response.httpResponseCode) && !Strings.isNullOrEmpty(response.token)) {
					setToken(response.token, getUserName());
				} else if (response.httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
					DpsLog.w(DpsLogCategory.ENTITLEMENT, "The stored token was refused; signing out");
					logout();
				}
			}
		});
	}

	/**
	 * Registers this device again at {EntitlementOrigin}/registerDevice, on the background
	 * executor.
	 */
	public void queueReregisterDevice() {
		_backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				DirectEntitlementResponse response = sendRequest("registerDevice");
				if (response == null || !HttpUtils.isHttpSuccessful(response.httpResponseCode)) {
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "The device was not registered again");
				}
			}
		});
	}

	/**
	 * Sends a GET with the device and token to the entitlement server.
	 * @return the result, or null when it could not be had.
	 */
	private DirectEntitlementResponse sendRequest(String path) {
		String origin = _settingsService.getString("Endpoints/EntitlementOrigin");
		if (Strings.isNullOrEmpty(origin)) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "No entitlement origin is set");
			return null;
		}

		DirectEntitlementResponse response = null;
		HttpURLConnection connection = null;
		try {
			connection = _httpUtils.createConnection(UriUtils.combinePathParts(origin, path), getParams());
			if (connection != null) {
				response = readResult(connection);
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Request to %s failed", path);
		} catch (EntitlementParserException e) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Reply of %s could not be parsed", path);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * Connects and reads the entitlement server's result: the parsed reply of a success, otherwise
	 * a response that carries only the HTTP code.
	 */
	private DirectEntitlementResponse readResult(HttpURLConnection connection) throws IOException, EntitlementParserException {
		connection.connect();
		int responseCode = connection.getResponseCode();
		if (HttpUtils.isHttpSuccessful(responseCode)) {
			return _xmlParser.parseResult(connection.getInputStream());
		}
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		response.httpResponseCode = responseCode;
		return response;
	}

	// endregion

	private SharedPreferences getPreferences() {
		return _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private List<NameValuePair> getParams() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
		params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
		params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
		String token = getToken();
		if (token != null) {
			params.add(new BasicNameValuePair("authToken", token));
		}
		return params;
	}
}
