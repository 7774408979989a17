package com.belrerel.android.momentum.entitlement;

import com.belrerel.android.momentum.utils.BaseXmlParser;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the response obtained from sending username and password to a direct entitlement service.
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser {

    /**
     * Initializes new instance of {@link DirectEntitlementParser}.
     */
    @Inject
    DirectEntitlementParser() {
        // NOP
    }

    /**
     * Format credentials into a properly escaped payload.
     *
     * @param username
     * any username
     * @param password
     * any password
     * @return
     * XML string of username and password.
     * @throws DirectEntitlementParserException
     */
    public String createCredentialsPayload(String username, String password) throws DirectEntitlementParserException {
        final Escaper escaper = XmlEscapers.xmlContentEscaper();

        return String.format(
                (Locale) null,
                "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>",
                escaper.escape(username == null ? "" : username),
                escaper.escape(password == null ? "" : password));
    }

    /**
     * Parses the response XML and returns a {@link DirectEntitlementResponse}.
     *
     * @param xmlStream
     * xml response from service request
     * @return
     * response, never returns null
     * @throws DirectEntitlementParserException
     */
    public DirectEntitlementResponse parseSignInResponse(final InputStream xmlStream) throws DirectEntitlementParserException {
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        if (xmlStream != null) {
            try {
                XmlPullParser parser = createParser(xmlStream);

                while (parser.next() != XmlPullParser.END_TAG) {
                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        final String name = parser.getName();

                        if (name.equals("result")) {
                            response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
                            response.errorCode = parser.getAttributeValue(null, "errorCode");
                        }
                        else if (name.equals("authToken")) {
                            response.token = readXmlTextNoFail(parser);
                        }
                        else {
                            skipTag(parser);
                        }
                    }
                }
            }
            catch (IOException e) {
                throw new DirectEntitlementParserException(e);
            }
            catch (XmlPullParserException e) {
                throw new DirectEntitlementParserException(e);
            }
            catch (NumberFormatException e) {
                throw new DirectEntitlementParserException(e);
            }
            finally {
                if (xmlStream != null) {
                    try {
                        xmlStream.close();
                    }
                    catch (Exception e) {
                        /* suppress close stream exception */
                    }
                }
            }
        }
        return response;
    }
}
