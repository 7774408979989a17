/*
 * Signs a user in with a username and password against an endpoint read from settings. getToken
 * builds the query parameters, then sends either a GET with the credentials in the query (version
 * 1) or a POST whose XML body comes from DirectEntitlementParser (version 2). It opens the
 * connection through HttpUtils and hands the body of a successful reply back to the parser. The
 * four stored collaborators are set once in the constructor and only read afterwards.
 */
package com.belrerel.android.momentum.entitlement;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.HttpUtils;
import com.belrerel.android.momentum.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Makes request to a direct entitlement service with provided credentials.
 */
@Singleton
public class DirectEntitlementService {

    /**
     * HTTP utils instance
     */
    private HttpUtils _httpUtils;

    /**
     * Settings service instance
     */
    private SettingsService _settingsService;

    /**
     * Device utils instance.
     */
    private DeviceUtils _deviceUtils;

    /**
     * XML parser
     */
    private DirectEntitlementParser _xmlParser;

    /**
     * Initializes new instance of {@link DirectEntitlementService}.
     * 
     * @param httpUtils
     * instance of the http utils
     */
    @Inject
    public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService,
                                    DeviceUtils deviceUtils, DirectEntitlementParser xmlParser) {
        _httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }

    /**
     * Make a web service request to a direct entitlement service and return the token.
     * 
     * @param username
     * valid username
     * @param password
     * valid password
     * @return
     * DirectEntitlementResponse object, non-null.
     * @throws Exception
     */
    public DirectEntitlementResponse getToken(final String username, final String password) throws Exception {
        // Declared outside the try so the finally block can disconnect whatever connection was
        // opened.
        HttpURLConnection connection = null;
        // This default, with httpResponseCode -1 and a null token, is returned unchanged when the
        // credentials are missing or no request is sent.
        DirectEntitlementResponse response = new DirectEntitlementResponse();

        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
            // Selects the request shape; any value other than 1 or 2 sends a GET carrying only the
            // app and device parameters and no credentials.
            int version = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
            String stringEntity = null;
            // GET is kept for version 1 and for any other unmatched version; only version 2
            // switches to POST.
            String method = "GET";

            if (version == 1) {
                queryParams.add(new BasicNameValuePair("emailAddress", username));
                queryParams.add(new BasicNameValuePair("password", password));

            }
            else if (version == 2) {
                method = "POST";
                // Credentials travel in an escaped XML body here, so queryParams end up holding
                // only the app and device fields.
                stringEntity = _xmlParser.createCredentialsPayload(username, password);
            }

            // These three parameters are added for every version, after any credential parameters.
            queryParams.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
            queryParams.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
            queryParams.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

            try {
                // A null or empty value means no request is made and the default response is
                // returned.
                final String host = _settingsService.getString("Endpoints/DirectEntitlement");

                if (!Strings.isNullOrEmpty(host)) {
                    List<Header> headers = new ArrayList<Header>();
                    // Asks the server for XML, which is the format parseSignInResponse reads.
                    headers.add(new BasicHeader("Accept", "application/xml"));

                    // Appends /SignInWithCredentials to the configured host; the remaining
                    // arguments pass straight to HttpUtils.
                    connection = _httpUtils.createConnection(UriUtils.combinePathParts(host, "/SignInWithCredentials"),
                                                             queryParams,
                                                             stringEntity,
                                                             headers, "application/xml", method, 0L);

                    // createConnection can return null; that case is logged and the default
                    // response is returned.
                    if (connection != null) {
                        connection.connect();

                        // Network exceptions from connect or getResponseCode propagate to the
                        // caller, after the finally block disconnects.
                        final int responseCode = connection.getResponseCode();

                        if (HttpUtils.isHttpSuccessful(responseCode)) {
                            // The parser reads and closes the stream; malformed XML or a
                            // non-numeric code surfaces as DirectEntitlementParserException.
                            response = _xmlParser.parseSignInResponse(connection.getInputStream());
                        }
                        else {
                            // For an unsuccessful status, only the code is recorded, so the caller
                            // sees the server status with a null token and errorCode.
                            response.httpResponseCode = responseCode;
                            DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", responseCode);
                        }
                    }
                    else {
                        DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", host);
                    }
                }
                else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
                }
            }
            finally {
                if (connection != null) {
                    // Runs on both a normal exit and a thrown exception, so the connection is
                    // always released once created.
                    connection.disconnect();
                }
            }

            // Ensures the returned object is non-null even if parseSignInResponse returned null.
            if (response == null) {
                response = new DirectEntitlementResponse();
            }
        }
        else {
            // Missing credentials get logged, and the default response is returned without any
            // network call.
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
        }

        return response;
    }
}
