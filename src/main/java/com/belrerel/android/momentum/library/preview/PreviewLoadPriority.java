package com.belrerel.android.momentum.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Used to determine whether a given preview load task is more or less important
 * than other tasks. Lower priorities load first. Used for both disk and memory
 * caches.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    /** Orders priorities with the same reason by the order they were created. */
    private final Long _tiebreaker;

    /** The most recently issued tiebreaker value. */
    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0);

    /** The reason priority. */
    private final LoadReason _reason;

    /**
     * Used to generate priorities.
     */
    public static class PreviewLoadPriorityGenerator {

        /**
         * Every priority from this generator carries this reason.
         */
        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }

        /**
         * Returns a new {@link PreviewLoadPriority}.
         * 
         * @return a new {@link PreviewLoadPriority}
         */
        public synchronized PreviewLoadPriority getNext() {
            // The counter is static, so tiebreakers increase across all generators, not per
            // generator.
            return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
        }

        private final LoadReason _reason;
    }

    /**
     * The reason a preview is being loaded.
     */
    public enum LoadReason {

        /** The preview is loading because the view is displaying it. */
        IN_VIEW,

        /** The preview is being cached to memory. */
        MEMORY_PRE_CACHE,

        /** The preview is being cached to disk. */
        DISK_PRE_CACHE,
    };

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo(PreviewLoadPriority lhs) {
        // Null is rejected with IllegalArgumentException instead of being ordered.
        if (lhs == null) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }

        // Order by reason first.
        int comparison = _reason.compareTo(lhs._reason);

        // Reasons compare by enum declaration order, IN_VIEW before MEMORY_PRE_CACHE before
        // DISK_PRE_CACHE, so reordering the constants changes load order.
        if (comparison == 0) {
            // Then the priority created earlier comes first.
            comparison = _tiebreaker.compareTo(lhs._tiebreaker);
        }

        return comparison;
    }

    /**
     * Returns the reason and tiebreaker of this priority.
     */
    @Override
    public String toString() {
        return _reason.toString() + ", " + _tiebreaker.toString();

    }

    /**
     * Creates a new load priority.
     * 
     * @param reason
     *            the reason why we're loading.
     * @param tiebreaker
     *            the tiebreaker of the priority.
     */
    PreviewLoadPriority(LoadReason reason, Long tiebreaker) {
        this._reason = reason;
        this._tiebreaker = tiebreaker;
    }

    /**
     * Internal method to get the next tiebreaker value. It ranks after all
     * previously issued values.
     * 
     * @return the next tiebreaker value.
     */
    private static Long getLowestPriorityTiebreaker() {
        // The counter starts at 0, so the first value issued is 1, and each later value is larger
        // and sorts after.
        return _lowestPriorityTieBreaker.incrementAndGet();
    }
}
