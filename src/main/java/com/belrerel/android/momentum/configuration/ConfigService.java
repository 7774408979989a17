package com.belrerel.android.momentum.configuration;

import com.belrerel.android.momentum.configuration.exceptions.ConfigParserException;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.utils.HttpUtils;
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
 * Fetches viewer-role endpoints from the config service over HTTP. One instance is shared, so the
 * retrieved flag reflects any successful fetch in the app.
 */
@Singleton
class ConfigService {
    /**
     * Internal holder for values retrieved for the viewer role.
     */
    class ViewerRoleResponse {
        /**
         * Stays null on 304, on failure, or when the server sends no Last-Modified header.
         */
        String lastModifiedDate = null;
        Map<String, String> endpoints = new HashMap<String, String>(0);
    }

    /**
     * Set on the first successful fetch and never reset.
     */
    private boolean _hasRetrievedEndpoints = false;

    private ConfigXmlParser _configParser = null;
    private HttpUtils _httpUtils = null;

    @Inject
    public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
        _configParser = configParser;
        _httpUtils = httpUtils;
    }

    /**
     * Get the viewer role endpoints defined for the given integrator. This request will be made
     * against config service. If an accountId is supplied, then the accounts endpoint will be hit.
     * If null (or empty) is supplied for the accountId, then the default endpoint will be hit.
     *
     * If a non-null or non-empty value is supplied for the ifModifiedSince field, an HTTP If-Modified-Since
     * header will be constructed and sent with the request. The value should be an http-date value
     * as returned in an HTTP Last-Modified header.
     *
     * @param configEndpoint the base config endpoint
     * @param accountPkiId the accountPkiId to request endpoints for; optional (may be null)
     * @param integratorId the integrator ID to request endpoints for; optional (may be null)
     * @param ifModifiedSince the If-Modified-Since value to use; optional (may be null)
     * @return Contains a map of endpoints in the response. may not be null. If request failed, returns
     * an empty map. Also includes the last modified date supplied by the server, which will
     * be null if the server did not supply a last-modified date (or no endpoints were successfully fetched).
     */
    public ViewerRoleResponse getViewerRoleEndpoints(String configEndpoint, String accountPkiId, String integratorId, String ifModifiedSince) {
        HttpURLConnection conn = null;
        ViewerRoleResponse retVal = new ViewerRoleResponse();

        List<NameValuePair> urlOptions = new ArrayList<NameValuePair>();
        // role=viewer is always sent; integratorId is sent only when non-empty.
        urlOptions.add(new BasicNameValuePair("role", "viewer"));

        if (!Strings.isNullOrEmpty(integratorId)) {
            urlOptions.add(new BasicNameValuePair("integratorId", integratorId));
        }

        try {
            // Example: configEndpoint "X" gives "X/1", or "X/1/accounts/42" for account ID 42.
            String viewerRoleUrl = configEndpoint + "/1";

            if (!Strings.isNullOrEmpty(accountPkiId)) {
                viewerRoleUrl += "/accounts/" + accountPkiId;
            }

            // If createConnection returns null, no request is made and the empty response is
            // returned.
            conn = _httpUtils.createConnection(viewerRoleUrl, urlOptions);

            if (conn != null) {
                conn.setReadTimeout(5000); // 5 sec
                if (!Strings.isNullOrEmpty(ifModifiedSince)) {
                    conn.setRequestProperty("If-Modified-Since", ifModifiedSince);
                }
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    retVal.lastModifiedDate = conn.getHeaderField("Last-Modified");
                    // If parsing throws, lastModifiedDate is already set but endpoints stays empty
                    // and the retrieved flag is not set.
                    retVal.endpoints = _configParser.parseViewerRoles(conn.getInputStream());
                    _hasRetrievedEndpoints = true;
                } else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode) {
                    DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
                }
            }
        } catch (IOException ioe) {
            DpsLog.e(DpsLogCategory.CONFIG, ioe, "Error while fetching config endpoints.");
        } catch (ConfigParserException e) {
            DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
        } finally {
            // Disconnects in every case, including after a parse failure.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return retVal;
    }

    /**
     * Use this to determine if we have successfully retrieved endpoints yet - in order
     * to get endpoints, the client must call getViewerRoleEndpoints
     *
     * @return true if endpoints were retrieved, false otherwise
     * @see ConfigService#getViewerRoleEndpoints(String, String, String, String)
     */
    public boolean hasRetrievedEndpoints() {
        return _hasRetrievedEndpoints;
    }
}
