/*
 * Parses the config service's viewer-role XML into a flat map from endpoint names to URLs.
 * parseViewerRoles checks the root result element. It hands each endpoints child to
 * parseEndpoints, which copies every child tag's text keyed by tag name. It hands each apis child
 * to parseApis, which picks one api entry by version and resolves it through parseApi into the
 * external_signin keys. XML and I/O failures are rethrown as ConfigParserException, and the input
 * stream is closed in every case.
 */
package com.belrerel.android.momentum.configuration;

import com.belrerel.android.momentum.configuration.exceptions.ConfigParserException;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.utils.BaseXmlParser;
import com.belrerel.android.momentum.utils.UriUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigXmlParser extends BaseXmlParser {
    /**
     * The minimum supported version the client is compatible with
     */
    private int _minimumSupportedApiVersion = 1;
    /**
     * The maximum supported version the client is compatible with
     */
    private int _maximumSupportedApiVersion = 2;

    @Inject
    public ConfigXmlParser() {
    }

    /**
     * Callers get either the whole map or an exception, never a partial map. An empty map means
     * the document had no usable endpoints or apis entries.
     */
    public Map<String, String> parseViewerRoles(InputStream responseStream) throws ConfigParserException {
        Map<String, String> endpoints = new HashMap<String, String>();

        try {
            XmlPullParser parser = createParser(responseStream);
            // nextTag moves past the prolog and whitespace to the first tag, so require can check
            // that the root is result.
            parser.nextTag();

            parser.require(XmlPullParser.START_TAG, null, "result");
            // Each child handler leaves the parser on that child's end tag, so the next END_TAG
            // seen at this level is the closing result tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String startElName = parser.getName();

                if (startElName.equals("apis")) {
                    // putAll lets a later section overwrite keys of the same name; for example, an
                    // endpoints child named external_signin after the apis section would replace
                    // the apis-derived URL.
                    endpoints.putAll(parseApis(parser));
                } else if (startElName.equals("endpoints")) {
                    endpoints.putAll(parseEndpoints(parser));
                } else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", startElName);
                    skipTag(parser);
                }
            }
        } catch (IOException e) {
            throw new ConfigParserException(e);
        } catch (XmlPullParserException e) {
            throw new ConfigParserException(e);
        } finally {
            // The stream is closed here even when parsing throws, and any error from close is
            // ignored.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (Exception ex) {
                }
            }
        }

        return endpoints;
    }

    /**
     * Each child element becomes one entry keyed by its tag name; if a tag repeats, the text read
     * last wins.
     */
    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> endpoints = new HashMap<String, String>();

        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            endpoints.put(parser.getName(), readXmlTextNoFail(parser));
        }

        return endpoints;
    }

    private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException {
        // Only the external_signin endpoint is taken from the apis section. We
        // keep the api with the largest version attribute as long as that version
        // is inclusively between the min/max configured support versions.
        Map<String, String> endpoints = new HashMap<String, String>();
        parser.require(XmlPullParser.START_TAG, null, "apis");

        // Starting at 0 means the first api whose version is in range always replaces the initial
        // value.
        int serviceAuthUrlVersion = 0;
        String serviceAuthUrl = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String startElName = parser.getName();

            if (startElName.equals("api")) {
                String versionStr = parser.getAttributeValue(null, "version");
                int version = -1;

                // A missing or non-numeric version attribute leaves version at -1, which is below
                // the minimum, so the entry goes to the unsupported branch.
                try { version = Integer.parseInt(versionStr); } catch(NumberFormatException ex) {
                    DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionStr);
                }

                if (_minimumSupportedApiVersion <= version) {
                    // Example with min 1 and max 2, and versions 2, 1, 3 in that order. Version 2
                    // is kept. Version 1 is skipped because it is not larger than 2. Version 3 is
                    // skipped because it exceeds the max.
                    if (version > serviceAuthUrlVersion && version <= _maximumSupportedApiVersion) {
                        // An accepted api still raises serviceAuthUrlVersion when parseApi returns
                        // null, and it replaces any URL kept from a lower version.
                        serviceAuthUrl = parseApi(parser);
                        serviceAuthUrlVersion = version;
                    } else {
                        skipTag(parser);
                    }
                } else {
                    DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionStr);
                    skipTag(parser);
                }
            } else {
                DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", startElName);
                skipTag(parser);
            }
        }

        // The version is stored as text beside the URL, so the result stays a String-to-String
        // map.
        if (!Strings.isNullOrEmpty(serviceAuthUrl)) {
            endpoints.put("external_signin", serviceAuthUrl);
            endpoints.put("external_signin_version", Integer.toString(serviceAuthUrlVersion));
        } else {
            DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
        }

        return endpoints;
    }

    /**
     * Returns the serviceAuthURL value if present; otherwise, if a serviceHost
     * is present, the serviceHost combined with the servicePath.
     */
    private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Child tags may come in any order, and a repeated tag keeps its last value.
        parser.require(XmlPullParser.START_TAG, null, "api");
        String serviceHost = null;
        String servicePath = null;
        String serviceAuthUrl = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String endpointName = parser.getName();

            if (endpointName.equals("serviceHost")) {
                serviceHost = readXmlTextNoFail(parser);
            } else if (endpointName.equals("servicePath")) {
                servicePath = readXmlTextNoFail(parser);
            } else if (endpointName.equals("serviceAuthURL")) {
                serviceAuthUrl = readXmlTextNoFail(parser);
            } else {
                DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", endpointName);
                skipTag(parser);
            }
        }

        // A non-empty serviceAuthURL wins. Otherwise a non-empty serviceHost is joined with
        // servicePath, which is treated as empty when absent. If neither is present, the
        // serviceAuthUrl value is returned as is, which is null or empty.
        return Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHost) ? UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath)) : serviceAuthUrl;
    }
}
