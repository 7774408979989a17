package com.belrerel.android.momentum.net;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory {

    @Inject
    public HttpUrlConnectionFactory() { }

    /**
     * Creates a new HTTP connection with the given URL.
     * @param url the URL to connect to
     * @return the connection, or null if it could not be created
     */
    public HttpURLConnection createConnection(String url) {
        HttpURLConnection urlConnection = null;
        try {
            URL dpsUrl = new URL(url);
            // A URL whose connection is not an HttpURLConnection fails this cast with a
            // ClassCastException, which is not caught.
            urlConnection = (HttpURLConnection) dpsUrl.openConnection();

        } catch (MalformedURLException ex) {
            DpsLog.e(DpsLogCategory.NETWORK, ex);
        } catch (IOException ex) {
            DpsLog.e(DpsLogCategory.NETWORK, ex);
        }

        return urlConnection;
    }
}
