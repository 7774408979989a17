package com.belrerel.android.momentum.analytics;

/**
 * Contains the folio download states and their analytics names
 */
public enum FolioDownloadAnalyticsState
{
    DOWNLOAD_RUNNING("DownloadRunning"),
    DOWNLOAD_PAUSED("DownloadPaused");

    String _downloadState;

    FolioDownloadAnalyticsState(String downloadState)
    {
        _downloadState = downloadState;
    }

    /**
     * Returns the analytics name, for example "DownloadPaused", not DOWNLOAD_PAUSED. Callers that
     * format this enum with toString get the label.
     */
    @Override
    public String toString()
    {
        return _downloadState;
    }
}
