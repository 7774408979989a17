/*
 * Holds one snapshot of a folio download's progress: the fields of DownloadProgress plus a stage
 * and a count of requested bytes. cloneForUpdate makes a new snapshot from this one. Each null
 * argument keeps this object's value, and each non-null argument replaces it. The base fields are
 * resolved through the superclass's override, and the two fields here through this class's
 * override. equals and hashCode add both fields to the superclass's comparison, so two snapshots
 * match only when every tracked value matches.
 */
package com.belrerel.android.momentum.library.operation;

/**
 * This class contains information pertaining to the download progress of a folio.
 */
public class FolioDownloadProgress extends DownloadProgress
{
    public static enum State
    {
        QUOTA_PENDING,
        QUOTA,
        ENTITLEMENT,
        METADATA,
        DOWNLOADING,
        NONCE,
        COMPLETED
    }

    /**
     * Every new snapshot starts in QUOTA_PENDING with no requested bytes.
     */
    private State _state = State.QUOTA_PENDING;
    private long _totalRequestedBytes = 0;

    public FolioDownloadProgress(long initialTotalBytes)
    {
        super(initialTotalBytes);
    }

    public State getState()
    {
        return _state;
    }

    /**
     * Returns the number of bytes we have actually requested.
     */
    public long getTotalRequestedBytes()
    {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // Folds the 64-bit count into an int by XOR-ing its upper and lower halves.
        result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // The exact class is compared, so a subclass instance never equals a
        // FolioDownloadProgress.
        if (getClass() != obj.getClass())
            return false;
        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if (_state != other._state)
            return false;
        if (_totalRequestedBytes != other._totalRequestedBytes)
            return false;
        return true;
    }

    public FolioDownloadProgress cloneForUpdate(
        Long newTotalBytes,
        Long newTotalRequestedBytes,
        Long newDownloadedBytes,
        Long newPendingBytes,
        Long newContentSkippedBytes,
        State newState
    )
    {
        FolioDownloadProgress clone
            = new FolioDownloadProgress(newTotalBytes != null ? newTotalBytes : getTotalBytes());

        // The superclass copies or replaces the base byte counts on the clone. For example,
        // cloneForUpdate(null, 500L, null, null, null, DOWNLOADING) keeps all byte counts, sets
        // the requested bytes to 500 and moves to DOWNLOADING.
        super.override(
            clone,
            newTotalBytes,
            newDownloadedBytes,
            newPendingBytes,
            newContentSkippedBytes
        );
        override(
            clone,
            newTotalRequestedBytes,
            newState
        );
        return clone;
    }

    protected void override(
        FolioDownloadProgress clone,
        Long newTotalRequestedBytes,
        State newState
    )
    {
        // The same rule as the base fields: null keeps this object's value.
        clone._totalRequestedBytes = newTotalRequestedBytes != null
                                     ? newTotalRequestedBytes
                                     : _totalRequestedBytes;
        clone._state = newState != null ? newState : _state;
    }
}
