package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.net.HttpUrlConnectionFactory;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Helper class for handling HTTP.
 */
@Singleton
public class HttpUtils {
    @Inject
    HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils() {
    }

    /**
     * Decides whether an http/s response code indicates success.
     *
     * @param httpResponseCode the HTTP response code.
     * @return true if the response code is in the 2xx range.
     */
    public static boolean isHttpSuccessful(int httpResponseCode) {
        // Success means 200 through 299 inclusive.
        return (httpResponseCode >= HttpURLConnection.HTTP_OK && httpResponseCode < HttpURLConnection.HTTP_MULT_CHOICE);
    }

    public static boolean isHttpError(int httpResponseCode) {
        // Errors are 400 through 599. 1xx and 3xx codes count as neither success nor error here.
        return (httpResponseCode >= HttpURLConnection.HTTP_BAD_REQUEST && httpResponseCode < 600);
    }

    /**
     * Indicates if Range header is supported
     *
     * @param statusCode the HTTP response code.
     * @return true if the response code is 206 (partial content).
     */
    public static boolean canSupportRange(int statusCode) {
        // A plain 200 means the server ignored the Range header and is sending the whole body from
        // the start.
        return statusCode == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Creates an HttpURLConnection with a built-in timeout. Defaults to a GET HTTP request.
     *
     * @param baseUrl    The base url.
     * @param params     The list of parameters to use with the url. May be null.
     * @param rangeStart The starting point of bytes desired.
     * @return An HttpURLConnection, or null.
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> params, long rangeStart) {
        // Passes addRangeHdr as true, so "bytes=0-" is sent even when rangeStart is 0. A 206 reply
        // then shows that the server supports ranges.
        return createConnection(baseUrl, params, null, null, null, "GET", rangeStart, true);
    }

    /**
     * Creates an HttpURLConnection with a built-in timeout. Defaults to a GET HTTP request.
     *
     * @param urlString The base url.
     * @param params    The list of parameters to use with the url. May be null.
     * @return An HttpURLConnection, or null.
     */
    public HttpURLConnection createConnection(String urlString, List<NameValuePair> params) {
        // params become the entity params of a GET, which the branching overload moves into the
        // query string.
        return createConnection(urlString, null, params, "GET");
    }


    /**
     * @param baseUrl      the base url
     * @param urlParams    the url parameters. May be null.
     * @param entityParams the entity parameters. May be null.
     * @param headers      any additional http headers
     * @param requestType  the HTTP method
     * @return An HttpURLConnection, or null.
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> urlParams, List<NameValuePair> entityParams, List<Header> headers, String requestType) {
        return createConnection(baseUrl, urlParams, entityParams, headers, requestType, 0);
    }

    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> urlParams, List<NameValuePair> entityParams, String requestType) {
        return createConnection(baseUrl, urlParams, entityParams, requestType, 0);
    }


    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> urlParams, List<NameValuePair> entityParams, String requestType, long rangeStart) {
        return createConnection(baseUrl, urlParams, entityParams, null, requestType, rangeStart);
    }

    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> urlParams, List<NameValuePair> entityParams, List<Header> headers, String requestType, long rangeStart) {
        HttpURLConnection connection = null;
        // requestType must not be null and is compared case-sensitively. For "POST", or when there
        // are no entity params, entity params are form-encoded into the body. A null list encodes
        // to an empty body, which is not written. Otherwise, for example for GET, they go into the
        // query string ahead of urlParams and no body is sent.
        if (requestType.equals("POST") || entityParams == null || entityParams.isEmpty()) {
            connection = createConnection(baseUrl, urlParams, encodeUrlParameters(entityParams), headers, requestType, rangeStart);
        } else {
            List<NameValuePair> combinedParams = new ArrayList<NameValuePair>();
            combinedParams.addAll(entityParams);
            if (urlParams != null) {
                combinedParams.addAll(urlParams);
            }
            connection = createConnection(baseUrl, combinedParams, "", headers, requestType, rangeStart);
        }
        return connection;
    }

    /**
     * Creates an HttpURLConnection with a built-in timeout. Can send a raw String as the body.
     *
     * @param baseUrl    The base url to use. Required.
     * @param urlParams  The list of url parameters to send. May be null.
     * @param body       The string to put into the body. May be null.
     * @param headers    One or more additional headers wishing to add to the request
     * @param method     The type of method to use when sending the request. Necessary values are:
     *                   "GET" and "POST".
     * @param rangeStart The starting point of bytes desired.
     * @return An HttpURLConnection to use, or null.
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> urlParams, String body, List<Header> headers, String method, long rangeStart) {
        return createConnection(baseUrl, urlParams, body, headers, "application/x-www-form-urlencoded", method, rangeStart);
    }

    /**
     * Creates an HttpURLConnection with a built-in timeout. Can send a raw String as the body.
     *
     * @param baseUrl     The base url to use. Required.
     * @param urlParams   The list of url parameters to send. May be null.
     * @param body        The string to put into the body. May be null.
     * @param headers     One or more additional headers wishing to add to the request
     * @param contentType the content type
     * @param method      The type of method to use when sending the request. Necessary values are:
     *                    "GET" and "POST".
     * @param rangeStart  The starting point of bytes desired.
     * @return An HttpURLConnection to use, or null.
     */
    public HttpURLConnection createConnection(String baseUrl, List<NameValuePair> urlParams, String body, List<Header> headers, String contentType, String method, long rangeStart) {
        return createConnection(baseUrl, urlParams, body, headers, contentType, method, rangeStart, false);
    }

    /**
     * Creates an HttpURLConnection with a built-in timeout. Can send a raw String as the body.
     *
     * @param baseUrl     The base url to use. Required.
     * @param urlParams   The list of url parameters to send. May be null.
     * @param body        The string to put into the body. May be null.
     * @param headers     One or more additional headers wishing to add to the request
     * @param contentType the content type
     * @param method      The type of method to use when sending the request. Necessary values are:
     *                    "GET" and "POST".
     * @param rangeStart  The starting point of bytes desired.
     * @param addRangeHdr Always add Range header even if rangeStart <=0
     * @return An HttpURLConnection to use, or null.
     */
    private HttpURLConnection createConnection(String baseUrl, List<NameValuePair> urlParams, String body, List<Header> headers, String contentType, String method, long rangeStart, boolean addRangeHdr) {

        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", baseUrl);
        // Parameters are joined with "?", so baseUrl is expected to carry no query string of its
        // own. With no parameters the URL is baseUrl unchanged.
        String urlString = baseUrl + ((!Strings.isNullOrEmpty(encodeUrlParameters(urlParams))) ? "?" + encodeUrlParameters(urlParams) : "");

        HttpURLConnection connection = _httpFactory.createConnection(urlString);

        if (connection != null) {
            OutputStream wr = null;
            try {
                // Establish a timeout-able request. Note that an apparently successful connection still
                // has to call getInputStream.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod(method);

                if (rangeStart > 0 || addRangeHdr) {
                    // The range is open-ended: rangeStart 1024 gives "bytes=1024-", which means
                    // everything from byte 1024 to the end.
                    connection.addRequestProperty("Range", "bytes=" + rangeStart + "-");
                }

                if (headers != null) {
                    for (Header header : headers) {
                        // addRequestProperty appends rather than replaces. A caller header with a
                        // name already set, such as Range, is sent in addition.
                        connection.addRequestProperty(header.getName(), header.getValue());
                    }
                }

                if (!Strings.isNullOrEmpty(body)) {
                    // Unset contentType will default to url encoding
                    if (Strings.isNullOrEmpty(contentType)) {
                        contentType = "application/x-www-form-urlencoded";
                    }
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", contentType);
                    // Counts the bytes from the same getBytes() encoding that is written below,
                    // not characters, so multi-byte characters are included in the length.
                    connection.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));

                    wr = connection.getOutputStream();
                    wr.write(body.getBytes());
                    wr.flush();
                }

            } catch (IOException e) {
                // The exception is only logged, and the connection is still returned to the
                // caller.
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                try {
                    if (wr != null) {
                        wr.close();
                    }
                } catch (IOException e2) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                }
            }
        }
        // Null only when the factory returns null.
        return connection;
    }


    public String encodeUrlParameters(List<NameValuePair> params) {
        // Parameters are encoded as UTF-8. Null params give an empty string, which callers treat
        // as no query or no body.
        String encodedParams = params != null ? URLEncodedUtils.format(params, "utf-8") : "";
        return encodedParams;
    }


}
