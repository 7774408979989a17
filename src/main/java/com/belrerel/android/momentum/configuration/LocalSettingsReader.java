package com.belrerel.android.momentum.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.utils.BaseXmlParser;
import com.google.common.base.Strings;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads Momentum settings that are saved to the application-settings.xml raw
 * resource. Nested tags are stored with their path as the key.
 * 
 * <p>
 * Stores all available settings into a HashMap. 
 * 
 * @see AppSettingsXmlParser
 * 
 */
@Singleton
class LocalSettingsReader {
    private Context _context = null;

    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    /**
     * Reads the resource again and returns a new map on every call. A missing resource or parse
     * error is logged, and any settings read before the failure are still returned. Values are
     * strings, except "SupportedRenditions", which is a Collection of TargetDimension.
     */
    public Map<String, Object> getSettings() {
        Map<String, Object> appSettings = new HashMap<String, Object>();

        try {
            // raw resource holding application-settings.xml
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), appSettings);
        } catch (Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        } catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }

        return appSettings;
    }

    /**
     * Parses XML of the following format:
     * 
     * <pre>
     * <code>  
     * <Settings>
     *     <Android>
     *         <SomeSetting>value</SomeSetting>
     *         <SomeGroup>
     *             <NestedSetting>value</NestedSetting>
     *         </SomeGroup>
     *     </Android>
     * </Settings>
     * </code>
     * </pre>
     * 
     * @see LocalSettingsReader
     * 
     */
    private static class AppSettingsXmlParser extends BaseXmlParser {
        /**
         * Settings is stepped into, Android is flattened into the map, and other tags are skipped.
         * The stream is closed in all cases, but parse errors still propagate.
         */
        public static void parseAppSettingsXml(InputStream responseStream, Map<String, Object> settings) throws XmlPullParserException, IOException {
            XmlPullParser parser = createParser(responseStream);
            // Positions on the first start tag, which the loop condition below checks first.
            parser.nextTag();

            try {
                int eventName = parser.getEventType();
                while (eventName != XmlPullParser.END_TAG) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        eventName = parser.next();
                        continue;
                    }

                    String startElName = parser.getName();

                    // Settings is not skipped, so the following next() steps into its children.
                    if ("Settings".equals(startElName)) {
                        // this is the top level, we can just ignore it
                    } else if ("Android".equals(startElName)) {
                        processAndroidTag(parser, settings);
                    } else {
                        skipTag(parser);
                    }

                    eventName = parser.next();
                }
            } finally {
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    } catch (Exception e) {
                    }
                }
            }
        }

        /**
         * Processes the <Android> tag by picking out the values of any subtag and adding them to a map
         * 
         * @param parser the XmlPullParser up to this point
         * @param settings the Map holding all found settings so far
         * @throws XmlPullParserException
         * @throws IOException
         */
        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException {
            // Moves past the Android start tag so processSubTag starts at its first child. Keys
            // directly under Android get no prefix, for example "SomeSetting".
            parser.next();
            processSubTag(parser, settings, "");
        }

        /**
         * Process all the sub-tags of the provided sub-XML
         * 
         * @param parser the XmlPullParser up to this point
         * @param settings the Map holding all found settings so far
         * @param path The path string to the current subtag (example: "Parent-Tag/Subtag/")
         * @throws XmlPullParserException
         * @throws IOException
         */
        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String path) throws XmlPullParserException, IOException {
            // Keys are the path plus the tag name. With path "SomeGroup/", NestedSetting is stored
            // as "SomeGroup/NestedSetting".
            int eventName = parser.getEventType();
            while (eventName != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    eventName = parser.next();
                    continue;
                }

                String startElName = parser.getName();

				// Rendition attributes must be read while the parser is still on the start tag,
				// before the text read below moves it.
				if (path.startsWith("SupportedRenditions")
						&& startElName.equals("Rendition")) {
					processRenditionTag(parser, settings);
				}

                // trim() makes whitespace-only text count as empty, so such elements are treated
                // as groups below.
                String settingValue = readXmlTextNoFail(parser).trim();

                // Under a Marketplace group, a GooglePlay, Amazon or Samsung child also sets
                // "Marketplace" to that tag name. If several appear, the last one wins.
                if (path.startsWith("Marketplace") && (startElName.equals("GooglePlay") || (startElName.equals("Amazon")) || (startElName.equals("Samsung")))) {
                	settings.put("Marketplace", startElName);
                }
                
                // If there are any subtags then they will be processed recursively
                // until there are no more.
                if (!Strings.isNullOrEmpty(settingValue)) {
                    settings.put(path + startElName, settingValue);
                } else {
                    processSubTag(parser, settings, path + startElName + "/");
                }

                eventName = parser.next();
            }
        }
        
        /**
		 * Handles a rendition element within the supported rendition list
		 * 
		 * @param parser
		 *            the XmlPullParser, with state such than an event is
		 *            generated for the rendition element
		 * @param settings
		 *            The Map object for settings, to which our rendition will
		 *            be added
		 */
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings) {
        	// Attribute names are case-sensitive.
        	String shortEdgeStr = parser.getAttributeValue(null, "ShortEdge");
        	String longEdgeStr = parser.getAttributeValue(null, "LongEdge");
        	
        	if (shortEdgeStr == null || longEdgeStr == null) {
        		// Missing attributes are silently ignored.
        		return;
        	}
        	
        	// Ints.tryParse returns null, rather than throwing, for text that is not a number or
        	// is out of int range.
        	Integer shortEdge = Ints.tryParse(shortEdgeStr);
        	Integer longEdge = Ints.tryParse(longEdgeStr);
        	
        	if (shortEdge == null || longEdge == null) {
        		return;
        	}
        	
			// The list is created by the first rendition that parses and is shared by all later
			// ones.
			@SuppressWarnings("unchecked")
			Collection<TargetDimension> renditions = ((Collection<TargetDimension>) settings
					.get("SupportedRenditions"));
			
			if (renditions == null) {
				renditions = new ArrayList<TargetDimension>();
				settings.put("SupportedRenditions", renditions);
			}
			
			try {
				// The long edge is passed first, so ShortEdge 768 with LongEdge 1024 gives
				// TargetDimension(1024, 768). A rejected pair is logged and dropped without
				// stopping the parse.
				renditions.add(new TargetDimension(longEdge, shortEdge));
			} catch (IllegalArgumentException ex) {
				DpsLog.e(DpsLogCategory.SETTINGS, ex);
			}
		}
    }
}
