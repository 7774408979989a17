/*
 * Maps each kind of folio download failure to the display label that toString returns instead of
 * the constant name.
 */
package com.belrerel.android.momentum.analytics;

public enum AnalyticsFolioDownloadErrorType {

    NETWORK_ERROR("Network Error"),
    
    DISK_ERROR("Disk Space Error"),
    
    VIEWER_ERROR("Viewer Error"),
    
    FULFILLMENT_ERROR("Fulfillment Service Error");
    
    String _errorType = null;
    
    AnalyticsFolioDownloadErrorType(String str) {
        _errorType = str;
    }
    
    @Override
    public String toString() {
        return _errorType;
    }
}
