/*
 * Turns entitlement-server XML replies into either a list of Entitlement objects or one
 * DirectEntitlementResponse. Each public method creates a pull parser over the stream and requires
 * the expected root element. It then walks the root's children, reading the ones it knows and
 * skipping all others. XML, I/O and number-format failures are rethrown wrapped in
 * EntitlementParserException. The stream is closed in a finally block, so callers never close it
 * themselves.
 */
package com.belrerel.android.momentum.entitlement;

import com.belrerel.android.momentum.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses the entitlement server's replies.
 * <p/>
 * Entitlements:
 * <pre>
 * &lt;entitlements&gt;
 *     &lt;entitlement&gt;&lt;productId/&gt;&lt;type/&gt;&lt;subscriberId/&gt;&lt;subscriberType/&gt;&lt;/entitlement&gt;
 * &lt;/entitlements&gt;
 * </pre>
 * Results of the other calls, like the direct entitlement sign-in:
 * <pre>
 * &lt;result httpResponseCode="200" errorCode=""&gt;&lt;authToken&gt;...&lt;/authToken&gt;&lt;/result&gt;
 * </pre>
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

	/**
	 * Empty constructor marked for injection, so the injector can build the single shared
	 * instance.
	 */
	@Inject
	public EntitlementXmlParser() {
	}

	/**
	 * Reads an entitlements list. The stream is closed in every case.
	 * @return the entitlements, never null.
	 */
	public List<Entitlement> parseEntitlements(InputStream xmlStream) throws EntitlementParserException {
		// Created before the try, so a root with no entitlement children returns an empty list
		// rather than null.
		List<Entitlement> entitlements = new ArrayList<Entitlement>();
		try {
			XmlPullParser parser = createParser(xmlStream);
			// nextTag moves past the prolog to the first start tag. require throws
			// XmlPullParserException when that tag is not entitlements, and the catch below wraps
			// it.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "entitlements");

			// Runs until an END_TAG is reached at the root's level, which is the root's closing
			// tag. readEntitlement returns on its child's end tag. Text and other non-start events
			// are passed over by the continue.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("entitlement")) {
					entitlements.add(readEntitlement(parser));
				} else {
					skipTag(parser);
				}
			}
		} catch (IOException e) {
			throw new EntitlementParserException(e);
		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);
		} finally {
			close(xmlStream);
		}
		return entitlements;
	}

	/**
	 * Reads a result element: its httpResponseCode and errorCode attributes and an optional
	 * authToken child. The stream is closed in every case.
	 */
	public DirectEntitlementResponse parseResult(InputStream xmlStream) throws EntitlementParserException {
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		try {
			XmlPullParser parser = createParser(xmlStream);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "result");
			// A missing attribute gives parseInt a null, which throws NumberFormatException, as
			// does non-numeric text. That exception is wrapped below. A missing errorCode simply
			// stays null.
			response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
			response.errorCode = parser.getAttributeValue(null, "errorCode");

			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("authToken")) {
					// If several authToken children appear, the last one read wins.
					response.token = readXmlTextNoFail(parser).trim();
				} else {
					skipTag(parser);
				}
			}
		} catch (IOException e) {
			throw new EntitlementParserException(e);
		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);
		} catch (NumberFormatException e) {
			throw new EntitlementParserException(e);
		} finally {
			close(xmlStream);
		}
		return response;
	}

	/**
	 * Called with the parser on an entitlement start tag, and returns on that element's end tag. A
	 * repeated child overwrites the earlier value, and a missing child leaves its field at its
	 * initial value.
	 */
	private static Entitlement readEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
		Entitlement entitlement = new Entitlement();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("productId")) {
				entitlement.productId = readXmlTextNoFail(parser).trim();
			} else if (name.equals("type")) {
				entitlement.type = readXmlTextNoFail(parser).trim();
			} else if (name.equals("subscriberId")) {
				entitlement.subscriberId = readXmlTextNoFail(parser).trim();
			} else if (name.equals("subscriberType")) {
				entitlement.subscriberType = readXmlTextNoFail(parser).trim();
			} else {
				skipTag(parser);
			}
		}
		return entitlement;
	}

	/**
	 * Any exception from close is swallowed, so it cannot replace the returned list or the parse
	 * exception already in flight.
	 */
	private static void close(InputStream stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (Exception e) {
				/* suppress close stream exception */
			}
		}
	}
}
