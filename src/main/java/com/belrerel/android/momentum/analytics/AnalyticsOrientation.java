package com.belrerel.android.momentum.analytics;

public enum AnalyticsOrientation {
        
    PORTRAIT("Portrait"),
    
    PORTRAIT_FLIPPED("PortraitFlipped"),
    
    LANDSCAPE("Landscape"),
    
    LANDSCAPE_FLIPPED("LandscapeFlipped"),
    
    /**
     * OTHER's label is null, so `toString()` returns null for it.
     */
    OTHER(null);
    
    String _orientation = null;
    
    AnalyticsOrientation(String str) {
        _orientation = str;
    }
    
    @Override
    public String toString() {
        return _orientation;
    }
    
    /**
     * Determines whether or not this is a flipped orientation.
     * 
     * @return true if it is flipped, false otherwise.
     */
    public boolean isFlipped() {
        // Only the two flipped constants return true; OTHER counts as not flipped.
        return (this == PORTRAIT_FLIPPED || this == LANDSCAPE_FLIPPED);
    }
}
