package com.belrerel.android.momentum.utils;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the viewer's XML parsers: creates a pull parser over a stream and offers the common steps
 * of walking a document.
 */
public abstract class BaseXmlParser {

	/**
	 * Creates a parser, without namespace processing, over the stream given. The stream's
	 * encoding is taken from the document.
	 * @param inputStream The XML.
	 * @return The parser, positioned at the start of the document.
	 * @throws XmlPullParserException If the parser cannot be set up.
	 */
	protected static XmlPullParser createParser(InputStream inputStream) throws XmlPullParserException {
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(inputStream, null);
		return parser;
	}

	/**
	 * Skips the element the parser is on, with everything inside it.
	 * @param parser A parser positioned on a start tag; it is left on the matching end tag.
	 */
	protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException("skipTag must be called on a start tag");
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			case XmlPullParser.END_DOCUMENT:
				throw new XmlPullParserException("Unexpected end of document", parser, null);
			default:
				break;
			}
		}
	}

	/**
	 * Reads the text that directly follows the start tag the parser is on. Unlike
	 * {@link XmlPullParser#nextText()} it does not fail on an element without text or with child
	 * elements: it then returns "" (or the text before the first child).
	 * <p/>
	 * Afterwards the parser is on the element's end tag when the element held only text or
	 * nothing, and on the first child's start tag otherwise.
	 * @param parser A parser positioned on a start tag.
	 * @return The text, never null.
	 */
	protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
		String result = "";
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		return result;
	}
}
