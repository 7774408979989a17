/*
 * Three download priority levels, each carrying the lowercase text that toString returns and
 * fromString matches.
 */
package com.belrerel.android.momentum.model.vo;

public enum DownloadPriority {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high"),
    ;

    private final String _priority;

    private DownloadPriority(String priority) {
        _priority = priority;
    }

    /**
     * Compares case-insensitively with each constant's toString text, so "HIGH" and "high" both
     * give HIGH; null or unknown text such as "urgent" gives null rather than an exception.
     */
    public static DownloadPriority fromString(String priority) {
        DownloadPriority result = null;
        if (priority != null) {
            for (DownloadPriority dp : values()) {
                if (priority.equalsIgnoreCase(dp.toString())) {
                    result = dp;
                    break;
                }
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return _priority;
    }

}
