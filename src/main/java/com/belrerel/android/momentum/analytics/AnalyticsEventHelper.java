package com.belrerel.android.momentum.analytics;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * This helper class can be used by each adapter in order to avoid code duplication
 * 
 */
public class AnalyticsEventHelper {

    /**
     * Gets the product string, used when firing purchase events
     * 
     * @return String in the format "Type;productId.Marketplace;Units;Price"
     */
    public static String getProductsString(TrackEvent trackEvent) {
        // Stays null for every event that is neither a purchase start nor a purchase complete.
        String products = null;
        if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START)
                || trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            // Example: type "A", product "p1", marketplace "androidStore", units 1, price "1.99"
            // gives "A;p1.androidStore;1;1.99". A start event stops after the marketplace part.
            // `Locale.US` keeps the `%d` digits ASCII on any device.
            products = String.format(Locale.US, "%s;%s", trackEvent.purchaseType, trackEvent.productId);

            // The NONE marketplace has an empty label, so it is skipped and no trailing dot is
            // added.
            if (trackEvent.marketplace != null
                    && !Strings.isNullOrEmpty(trackEvent.marketplace.toString())) {
                products = String.format(Locale.US, "%s.%s", products, trackEvent.marketplace.toString());
            }

            if (trackEvent.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                products = String.format(Locale.US, "%s;%d;%s", products, trackEvent.units, Strings.nullToEmpty(trackEvent.price));
            }
        }
        return products;
    }

    /**
     * Parses the priceAmountMicros to a double and divides it by 10^6. They are 
     * rounded to the first 6 digits after the decimal
     * 
     * @param priceAmountMicros
     * @return formatted price string without a currency symbol
     */
    public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
        // Divide by 10^6
        double div = Double.parseDouble(priceAmountMicros) / 1000000;

        // Create a Decimal format that will round to the first 6 numbers after the comma
        DecimalFormat decimalFormat = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        // Example: "1990000" becomes 1.99, and "2500000" becomes "2.5" because trailing zeros are
        // dropped. This `DecimalFormat` uses US symbols, so the separator is always
        // a dot. Non-numeric input throws `NumberFormatException`.
        return decimalFormat.format(div);
    }
    
    /**
     * Determines the correct locale of the given (currency) formatted price string. 
     * In order to do so, We will strip the price string from everything but the price and 
     * currency symbol. 
     * @param formattedPrice a formatted price string including currency info.
     * @return A locale that uses the same currency as provided in the formatted string. 
     *         If currency information is mising, we will use the same Locale as configured 
     *         on the device. It is therefore safe to call this method with null as parameter.
     */
    private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
        // Read before the null check because it is the result for null input and for unmatched
        // symbols.
        Locale deviceLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;
        
        if (formattedPrice != null) {
            // Since it is possible that the formatted price no longer contains the currency code,
            // we need to retrieve the currency symbol from the formatted price string (if any)
            // by stripping out all digits, delimiters, whitespaces, etc...
            String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
            // The locale may contain the symbol or code
            for (Locale locale : NumberFormat.getAvailableLocales()) {
                // The regex removes digits, '.', ',', whitespace and '+'. The first locale in
                // `getAvailableLocales()` order whose symbol matches wins, in either its own or
                // the default locale's form. A symbol used by several currencies resolves to
                // whichever locale comes first.
                if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale)
                                .equals(currencySymbol)
                        || NumberFormat.getCurrencyInstance(locale).getCurrency()
                                .getSymbol().equals(currencySymbol)) {
                    return locale;
                }
            }

            // Logged only for non-null input; null falls back to the device locale silently.
            DpsLog.e(DpsLogCategory.ANALYTICS,
                    "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.",
                    formattedPrice, deviceLocale.toString());
        }
        // Always fallback to the device locale.
        return deviceLocale;
    }

    /**
     * Gets the currency code based on the currency in the formatted price, falling back
     * to the device locale if it cannot be detected.
     * 
     * @param formattedPrice
     * @return currencyCode
     */
    public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
        final Locale locale = getLocaleOfFormattedPrice(formattedPrice);
        // Example: "€1,99" matched to a euro-using locale yields "EUR".
        return NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
    }

    /**
     * Gets the price string based on the formatted price, with the currency symbol and the
     * thousands separators removed and a decimal comma replaced by a dot.
     * 
     * @param formattedPrice
     * @return Price String like 1.23 or null if formattedPrice is null
     */
    public static String getPriceFromFormattedPrice(String formattedPrice) {
        String cleanString = null;
        if (formattedPrice == null) {
            return cleanString;
        }
        // Trimmed first so outer spaces do not shift the symbol position checked below.
        formattedPrice = formattedPrice.trim();
        // Since it is possible that the formatted price no longer contains the currency code,
        // we need to retrieve the currency symbol from the formatted price string (if any)
        // by stripping out all digits, delimiters, whitespaces, etc...
        String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");

        // Cut everything but the price
        int index = formattedPrice.indexOf(currencySymbol);

        // Symbol in front, e.g. "$1.99": the symbol length is skipped, giving "1.99".
        if (index == 0) {
            cleanString = formattedPrice.substring(currencySymbol.length()).trim();
        } else {
            // Symbol behind, e.g. "1,99 €": text before index 5 is "1,99", which becomes "1.99"
            // below.
            cleanString = formattedPrice.substring(0, index).trim();
        }
        // A comma or dot before a group of three digits separates thousands, e.g. "1,200" or
        // "1.000,50", and is dropped. A decimal comma, seen in some locales, becomes a dot.
        return cleanString.replaceAll("[.,](?=\\d{3}(?!\\d))", "").replaceAll(",", ".");
    }

    /**
     * Calculates the orientation
     * 
     * @param supportedOrientations orientation of the Folio.
     * @param currentOrientation The current Orientation
     * 
     * @return AnalyticsOrientation
     */
    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations supportedOrientations,
                                                              AnalyticsOrientation currentOrientation) {
        AnalyticsOrientation orientation = currentOrientation;
        // Keeps the current flipped state but forces the axis. For example, PORTRAIT_FLIPPED with
        // LANDSCAPE_ONLY becomes LANDSCAPE_FLIPPED. Any other `supportedOrientations` value
        // returns `currentOrientation` unchanged.
        if (supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            orientation = currentOrientation.isFlipped() ? AnalyticsOrientation.LANDSCAPE_FLIPPED
                    : AnalyticsOrientation.LANDSCAPE;
        } else if (supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            orientation = currentOrientation.isFlipped() ? AnalyticsOrientation.PORTRAIT_FLIPPED
                    : AnalyticsOrientation.PORTRAIT;
        }

        return orientation;
    }

    /**
     * Updates network status and orientation for cached events
     * 
     * @param cachedTrackEvent - cached tracking event
     * @param currentcachedTrackEvent - current cached tracking event
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedTrackEvent,
                                                                 TrackEvent currentcachedTrackEvent) {
        cachedTrackEvent.networkStatus = currentcachedTrackEvent.networkStatus;
        // Only the first event type decides, so `eventTypes` must not be empty.
        if (TrackEventType.isFolioRelatedEvent(cachedTrackEvent.eventTypes.get(0))) {
            cachedTrackEvent.orientation = AnalyticsEventHelper
                    .getOrientationForFolio(cachedTrackEvent.folioSupportedOrientations,
                                            currentcachedTrackEvent.orientation);
        } else {
            cachedTrackEvent.orientation = currentcachedTrackEvent.orientation;
        }
    }

    /**
     * Gets the standard omniture page name for the given TrackEvent.
     * 
     * @param eventToTrack TrackEvent to track
     * 
     * @return String name for the page view
     */
    public static String getOmniturePageName(TrackEvent eventToTrack) {
        String name;
        // Example: "Name | Folio | Stack". Stack details are appended only when a folio name is
        // present, and the title is preferred over the id.
        name = eventToTrack.getName();
        if (!Strings.isNullOrEmpty(eventToTrack.folioName)) {
            name += " | " + eventToTrack.folioName;

            if (!Strings.isNullOrEmpty(eventToTrack.stackTitle)) {
                name += " | " + eventToTrack.stackTitle;
            } else if (!Strings.isNullOrEmpty(eventToTrack.stackId)) {
                name += " | " + eventToTrack.stackId;
            }
        }

        return name;
    }

    /**
     * Gets the event context for the given TrackEvent.
     * 
     * @param eventToTrack TrackEvent to track
     * @return String used as event context, or null if the event has no short name
     */
    public static String getEventContext(TrackEvent eventToTrack) {

        // Builds the context from the short event name, followed by the truncated folio,
        // stack, screen and overlay information.
        String eventContext = null;
        // Only the first event type is used. A null or empty short name leaves the result null.
        String eventName = eventToTrack.eventTypes.get(0).getShortEventName();
        if (eventName != null && eventName.length() > 0) {
            // The byte limits are 10 for the name, 27 for the folio, 25 for the stack, 3 for the
            // screen and 25 for the overlay. With four " | " separators, the result is at most 102
            // UTF-8 bytes.
            int max_length = 10;
            eventContext = trim(eventName, max_length);

            if (!Strings.isNullOrEmpty(eventToTrack.folioName)) {
                max_length = 27;
                eventContext += " | " + trim(eventToTrack.folioName, max_length);

                // Adds the stack title or stack ID
                boolean shouldAddDetails = true;
                if (!Strings.isNullOrEmpty(eventToTrack.stackTitle)) {
                    max_length = 25;
                    eventContext += " | " + trim(eventToTrack.stackTitle, max_length);
                } else if (!Strings.isNullOrEmpty(eventToTrack.stackId)) {
                    max_length = 25;
                    eventContext += " | " + trim(eventToTrack.stackId, max_length);
                } else {
                    shouldAddDetails = false;
                }

                // Screen and overlay are appended only after a stack title or id has been
                // appended.
                if (shouldAddDetails) {
                    if (!Strings.isNullOrEmpty(eventToTrack.screenId)) {
                        max_length = 3;
                        eventContext += " | " + trim(eventToTrack.screenId, max_length);
                    }

                    if (!Strings.isNullOrEmpty(eventToTrack.overlayName)) {
                        max_length = 25;
                        eventContext += " | " + trim(eventToTrack.overlayName, max_length);
                    }
                }
            }
        }
        return eventContext;
    }

    /**
     * Truncates the string so that its UTF-8 encoding fits in the given number of bytes,
     * without splitting multi-byte characters.
     * 
     * @param s input String
     * @param bytes number of bytes to truncate at
     * 
     */
    private static String trim(String s, int bytes) {
        try {
            byte[] utf8 = s.getBytes("UTF-8");
            // Strings already within the limit are returned unchanged. Since the encoding is
            // longer than `bytes`, the walk below always passes `bytes` before leaving the array.
            if (utf8.length > bytes) {
                int utf8Length = 0;
                int charLength = 0;
                // Each step reads a lead byte and jumps over the whole encoded character.
                do {
                    if ((utf8[utf8Length] & 0x80) == 0) {
                        // 1 byte
                        utf8Length++;
                    } else if ((utf8[utf8Length] & 0xE0) == 0xC0) {
                        // 2 bytes
                        utf8Length += 2;
                    } else if ((utf8[utf8Length] & 0xF0) == 0xE0) {
                        // 3 bytes
                        utf8Length += 3;
                    } else {
                        // Must be 4 bytes, which is two UTF-16 chars
                        utf8Length += 4;
                        if (utf8Length <= bytes) {
                            charLength++;
                        }
                    }

                    // A character is counted only when all of its bytes fit. For "héllo" with a
                    // limit of 3, 'h' ends at 1 and 'é' at 3, both counted, and 'l' ends at 4, so
                    // the result is "hé".
                    if (utf8Length <= bytes) {
                        charLength++;
                    }
                } while (utf8Length <= bytes);
                s = s.substring(0, charLength);
            }
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform must support UTF-8; this catch only satisfies the checked
            // exception.
            s = "";
        }

        return s;
    }

    /**
     * Tells us if an event type must be persisted.
     * 
     * @param eventType
     * 
     * @return a boolean indicating which must be persisted to the DB.
     */
    public static boolean isPersistedData(int eventType) {
        return eventType == 2
                || eventType == 30
                || eventType == 18
                || eventType == 3
                || eventType == 33
                || eventType == 42
                || eventType == 25;
    }
}
