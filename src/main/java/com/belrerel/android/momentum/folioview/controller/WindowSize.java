/*
 * Tracks which of the nine window locations are switched on for one window, and which location
 * serves as its center. Flags sit in an array indexed by enum ordinal and start all off. They are
 * filled by setLocationsToInitialValues or copied from another WindowSize, either whole or limited
 * to one side; a side copy makes its first enabled slot the new center. consumeVerticalSlice and
 * the two unconsumeAround methods then cut the set to the column or row through the center,
 * reporting the span that remains. A center must be set first: a null center throws
 * NullPointerException in the switch, and an up or down center throws IllegalStateException.
 */
package com.belrerel.android.momentum.folioview.controller;

public class WindowSize {
    /**
     * One flag per enum constant, indexed by ordinal, so the array follows the enum's size.
     */
    private final boolean[] _locations = new boolean[WindowLocation.values().length];
    /**
     * Null until set, and set back to null by a side copy when the source has no enabled slot on
     * that side.
     */
    private WindowLocation _centerLocation;

    public WindowSize() {
        setLocationsToDisabled();
    }

    public void setCenterLocation(final WindowLocation location) {
        _centerLocation = location;
    }

    public WindowLocation getCenterLocation() {
        return _centerLocation;
    }

    public void setLocationsToDisabled() {
        for (final WindowLocation location : WindowLocation.values()) {
            _locations[location.ordinal()] = false;
        }
    }

    public void setLocationsToInitialValues() {
        for (final WindowLocation location : WindowLocation.values()) {
            // Every constant is declared enabled, so this switches all nine on.
            _locations[location.ordinal()] = location.isEnabled();
        }
    }

    /**
     * Stops at the first enabled flag; returns false when all nine are off.
     */
    public boolean containsEnabledWindowLocation() {
        boolean containsEnabledSection = false;
        for (final boolean location : _locations) {
            if (location) {
                containsEnabledSection = true;
                break;
            }
        }
        return containsEnabledSection;
    }

    public boolean containsEnabledRightSideWindowLocation() {
        // Only the two right-side slots count; IN_VIEW does not.
        return _locations[WindowLocation.NEAR_RIGHT.ordinal()] || _locations[WindowLocation.FAR_RIGHT.ordinal()];
    }

    public boolean containsEnabledLeftSideWindowLocation() {
        return _locations[WindowLocation.NEAR_LEFT.ordinal()] || _locations[WindowLocation.FAR_LEFT.ordinal()];
    }

    /**
     * Copies flags only; the center location keeps its current value.
     */
    public void copyEnabledWindowLocations(final WindowSize window) {
        for (final WindowLocation windowLocation : WindowLocation.values()) {
            _locations[windowLocation.ordinal()] = window.get(windowLocation);
        }
    }

    public void copyEnabledRightWindowLocations(final WindowSize window) {
        // Cleared first so the loop picks the first enabled slot in declaration order, which means
        // NEAR_RIGHT wins over FAR_RIGHT. If neither is on, the center stays null and the slice
        // methods fail until a center is set.
        _centerLocation = null;
        for (final WindowLocation windowLocation : WindowLocation.values()) {
            switch (windowLocation) {
                case NEAR_RIGHT:
                case FAR_RIGHT:
                    final boolean enabled = window.get(windowLocation);
                    if (enabled && _centerLocation == null) {
                        _centerLocation = windowLocation;
                    }
                    _locations[windowLocation.ordinal()] = enabled;
                    break;
                default:
                    // IN_VIEW, the left side and the vertical slots are all turned off, so only
                    // right-side flags survive.
                    _locations[windowLocation.ordinal()] = false;
                    break;
            }
        }
    }

    /**
     * Mirror of the right-side copy: NEAR_LEFT is preferred over FAR_LEFT as the new center, and
     * every other location is turned off.
     */
    public void copyEnabledLeftWindowLocations(final WindowSize window) {
        _centerLocation = null;
        for (final WindowLocation windowLocation : WindowLocation.values()) {
            switch (windowLocation) {
                case NEAR_LEFT:
                case FAR_LEFT:
                    final boolean enabled = window.get(windowLocation);
                    if (enabled && _centerLocation == null) {
                        _centerLocation = windowLocation;
                    }
                    _locations[windowLocation.ordinal()] = enabled;
                    break;
                default:
                    _locations[windowLocation.ordinal()] = false;
                    break;
            }
        }
    }

    /**
     * Restricts the enabled locations to the vertical slice through the center location.
     * For IN_VIEW the vertical column keeps its flags; for a side location all other
     * locations are disabled and the center is left untouched.
     */
    public void consumeVerticalSlice() {
        // With a side center, only that center's own flag can remain on, whatever its value was.
        switch (_centerLocation) {
            case IN_VIEW:
                for (int i = 0; i < _locations.length; ++i) {
                    final WindowLocation windowLocation = WindowLocation.values()[i];
                    switch (windowLocation) {
                        case IN_VIEW:
                        case NEAR_DOWN:
                        case NEAR_UP:
                        case FAR_DOWN:
                        case FAR_UP:
                            // Kept as they are, so locations cleared by disableFrom stay cleared.
                            break;
                        default:
                            _locations[i] = false;
                    }
                }
                break;
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                final int centerOrdinal = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; ++i) {
                    if (i != centerOrdinal) {
                        _locations[i] = false;
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Keeps only the vertical locations that fall within [topY, bottomY] and writes the
     * resulting min/max into verticalBounds (-1 when nothing remains for a side center).
     */
    public void unconsumeAroundVerticalSlice(final int[] verticalBounds,
                                             final int verticalCenter,
                                             final int topY,
                                             final int bottomY) {
        switch (_centerLocation) {
            case IN_VIEW:
                // The bounds start at the center itself, so the reported span always includes
                // verticalCenter, even when IN_VIEW is off or out of range.
                verticalBounds[0] = verticalCenter;
                verticalBounds[1] = verticalCenter;
                for (int i = 0; i < _locations.length; ++i) {
                    // Locations already off are skipped and stay off; only enabled ones are tested
                    // against the range.
                    if (_locations[i]) {
                        final WindowLocation windowLocation = WindowLocation.values()[i];
                        switch (windowLocation) {
                            case IN_VIEW:
                            case NEAR_DOWN:
                            case NEAR_UP:
                            case FAR_DOWN:
                            case FAR_UP:
                                // For example, with verticalCenter 5, topY 4 and bottomY 6: FAR_UP
                                // maps to 3 and is turned off, NEAR_UP (4) and NEAR_DOWN (6) stay
                                // on, FAR_DOWN (7) goes off, and the bounds become [4, 6].
                                final int windowLocationBound = verticalCenter + windowLocation.getDistanceFromInView();
                                _locations[i] = _locations[i] && windowLocationBound >= topY && windowLocationBound <= bottomY;
                                if (_locations[i]) {
                                    // Both bounds start equal, so a value cannot be both below the
                                    // minimum and above the maximum; else-if is enough.
                                    if (windowLocationBound < verticalBounds[0]) {
                                        verticalBounds[0] = windowLocationBound;
                                    } else if (windowLocationBound > verticalBounds[1]) {
                                        verticalBounds[1] = windowLocationBound;
                                    }
                                }
                                break;
                            default:
                                // Enabled side slots are turned off, leaving only the column
                                // through the center.
                                _locations[i] = false;
                        }
                    }
                }
                break;
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                // A side center has no vertical neighbours here: topY and bottomY are ignored. The
                // center's own flag decides whether the span is the single row verticalCenter or
                // -1 for nothing.
                final int centerOrdinal = _centerLocation.ordinal();
                for (int i = 0; i < _locations.length; ++i) {
                    if (i != centerOrdinal) {
                        _locations[i] = false;
                    } else {
                        if (_locations[i]) {
                            verticalBounds[0] = verticalCenter;
                            verticalBounds[1] = verticalCenter;
                        } else {
                            verticalBounds[0] = -1;
                            verticalBounds[1] = -1;
                        }
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unsupported location for vertical slice " + _centerLocation);
        }
    }

    /**
     * Keeps only the horizontal locations that fall within [leftX, rightX], measured relative
     * to the center location, and writes the resulting min/max into horizontalBounds.
     */
    public void unconsumeAroundHorizontalSlice(final int[] horizontalBounds,
                                               final int horizontalCenter,
                                               final int leftX,
                                               final int rightX) {
        switch (_centerLocation) {
            case IN_VIEW:
            case NEAR_RIGHT:
            case FAR_RIGHT:
            case NEAR_LEFT:
            case FAR_LEFT:
                // Unlike the vertical case, a disabled center does not produce -1; the bounds
                // always start at horizontalCenter.
                horizontalBounds[0] = horizontalCenter;
                horizontalBounds[1] = horizontalCenter;
                for (int i = 0; i < _locations.length; ++i) {
                    if (_locations[i]) {
                        final WindowLocation windowLocation = WindowLocation.values()[i];
                        switch (windowLocation) {
                            case IN_VIEW:
                            case NEAR_RIGHT:
                            case FAR_RIGHT:
                            case NEAR_LEFT:
                            case FAR_LEFT:
                                // Positions are measured relative to the center. For example, with
                                // center FAR_RIGHT (step 2) and horizontalCenter 10, NEAR_RIGHT
                                // maps to 9, IN_VIEW to 8, NEAR_LEFT to 7 and FAR_LEFT to 6.
                                final int windowLocationBound = horizontalCenter +
                                        windowLocation.getDistanceFromInView() -
                                        _centerLocation.getDistanceFromInView();
                                // A location already off never comes back on; the range check can
                                // only turn flags off.
                                _locations[i] = _locations[i] && windowLocationBound >= leftX && windowLocationBound <= rightX;
                                if (_locations[i]) {
                                    if (windowLocationBound < horizontalBounds[0]) {
                                        horizontalBounds[0] = windowLocationBound;
                                    } else if (windowLocationBound > horizontalBounds[1]) {
                                        horizontalBounds[1] = windowLocationBound;
                                    }
                                }
                                break;
                            default:
                                // Up and down slots are turned off, so only the row through the
                                // center can stay on.
                                _locations[i] = false;
                        }
                    }
                }
                break;
            default:
                throw new IllegalStateException("Unsupported location for horizontal slice " + _centerLocation);
        }
    }

    /**
     * Removes another window's locations from this one: each location on there is turned off here.
     * Locations off there are left untouched, and the center is not changed.
     */
    public void disableFrom(final WindowSize window) {
        for (final WindowLocation windowLocation : WindowLocation.values()) {
            if (window.get(windowLocation)) {
                _locations[windowLocation.ordinal()] = false;
            }
        }
    }

    /**
     * Reads the current flag for one location; it does not consult the enum's own enabled flag.
     */
    public boolean get(final WindowLocation location) {
        return _locations[location.ordinal()];
    }
}
