/*
 * Lists folio download states and error kinds, each with a display label that toString returns,
 * and turns labels back into constants through fromString.
 */
package com.belrerel.android.momentum.analytics;

public enum AnalyticsFolioDownloadPathingState {
    
    USER_STARTED("user started"),
    
    PAUSED_BY_ERROR("paused by error"),
    
    PAUSED_BY_USER("user paused"),
    
    PAUSED_BY_DOWNLOAD("paused by another download"),
    
    FAILED("terminated"),
    
    CANCELLED("cancelled"),
    
    COMPLETED("completed"),
    
    NETWORK_ERROR("Network Error"),
    
    DISK_ERROR("Disk Space Error"),
    
    VIEWER_ERROR("Viewer Error"),
    
    FULFILLMENT_ERROR("Fulfillment Service Error");

    String _downloadStatus = null;
    
    AnalyticsFolioDownloadPathingState(String str) {
        _downloadStatus = str;
    }
    
    @Override
    public String toString() {
        return _downloadStatus;
    }
    
    /**
     * Takes a pathing state string and returns the corresponding AnalyticsFolioDownloadPathingState,
     * ignoring case.
     * 
     * @param name      The string to convert.
     * 
     * @return the corresponding AnalyticsFolioDownloadPathingState.
     * @throws IllegalArgumentException if none exists.
     */
    public static AnalyticsFolioDownloadPathingState fromString(String name) {
        
        if(name != null) {
            // Constants are checked in declaration order against their labels, not their names,
            // ignoring case; for example "User Paused" gives PAUSED_BY_USER, while
            // "PAUSED_BY_USER" matches no label.
            for (AnalyticsFolioDownloadPathingState state : AnalyticsFolioDownloadPathingState.values())
            {
                if(name.equalsIgnoreCase(state.toString()))
                {
                    return state;
                }
            }
        }
        
        // A null name and an unmatched label both end here, so callers get an exception rather
        // than null.
        throw new IllegalArgumentException("Unknown Pathing State");
    }
}
