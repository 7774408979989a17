package com.belrerel.android.momentum.analytics;

import com.belrerel.android.momentum.library.model.Marketplace;
import com.google.common.base.Strings;

/**
 * Contains marketplaces used by Analytics
 * 
 */
public enum AnalyticsMarketPlace {

    AMAZON_STORE("amazonStore"),
    ANDROID_STORE("androidStore"),
    SAMSUNG_STORE("samsungStore"),
    OTHER_STORE("otherStore"),
    /**
     * NONE has an empty label, unlike the other constants.
     */
    NONE("");

    String _marketPlace;

    AnalyticsMarketPlace(String str) {
        _marketPlace = str;
    }

    @Override
    public String toString() {
        return _marketPlace;
    }

    /**
     * Gets the distribution channel for the given packageName. Possible return values are:
     * ANDROID_STORE, AMAZON_STORE, SAMSUNG_STORE or OTHER_STORE. If the package name is empty
     * it returns NONE.
     * 
     * @param packageName
     * @return AnalyticsMarketPlace distribution channel, never null
     */
    public static AnalyticsMarketPlace getDistributionChannel(String packageName) {
        AnalyticsMarketPlace distributionChannel = NONE;

        if (!Strings.isNullOrEmpty(packageName)) {
            // These are prefix matches. Any other non-empty package name gives OTHER_STORE.
            if (packageName.startsWith("com.android.vending")) {
                // Google starts their package with this string
                distributionChannel = ANDROID_STORE;
            } else if (packageName.startsWith("com.amazon.venezia")) {
                // Amazon starts their package with this string
                distributionChannel = AMAZON_STORE;
            } else if (packageName.startsWith("com.sec.android.app.samsungapps")) {
                // Samsung starts their package with this string
                distributionChannel = SAMSUNG_STORE;
            } else {
                distributionChannel = OTHER_STORE;
            }
        }
        return distributionChannel;
    }

    /**
     * Gives you the value that you need to send as Analytics Marketplace
     * 
     * @param marketplace
     * @return AnalyticsMarketPlace send it an argument to marketplace in the analytics call
     */
    public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace) {
        // Null and any value other than these three give NONE, never OTHER_STORE, unlike
        // `getDistributionChannel`.
        AnalyticsMarketPlace analyticsMarketPlace = NONE;

        if (marketplace == Marketplace.GOOGLE) {
            analyticsMarketPlace = ANDROID_STORE;
        } else if (marketplace == Marketplace.AMAZON) {
            analyticsMarketPlace = AMAZON_STORE;
        } else if (marketplace == Marketplace.SAMSUNG) {
            analyticsMarketPlace = SAMSUNG_STORE;
        }
        return analyticsMarketPlace;
    }
}
