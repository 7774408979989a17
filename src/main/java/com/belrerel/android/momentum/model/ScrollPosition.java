package com.belrerel.android.momentum.model;

import java.io.Serializable;

/**
 * A scroll position within a folio (articles) or an article (tiles): the pixel offset along the
 * scrolling axis, the first and last index visible and the index that has the focus. Persisted
 * with the folio and the article, so it is serializable and never changes once made.
 */
public class ScrollPosition implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * What a listener should do beyond following the position.
	 */
	public enum ScrollPositionOptions {
		NONE,
		FORCE_LIFECYCLE_UPDATE,
		FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
	}

	public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

	private final int _pixelOffset;
	private final int _firstIndex;
	private final int _lastIndex;
	private final int _focusIndex;
	private final ScrollPositionOptions _options;

	public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
		this(pixelOffset, firstIndex, lastIndex, focusIndex, ScrollPositionOptions.NONE);
	}

	public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex, ScrollPositionOptions options) {
		_pixelOffset = pixelOffset;
		_firstIndex = firstIndex;
		_lastIndex = lastIndex;
		_focusIndex = focusIndex;
		_options = options;
	}

	public int getPixelOffset() {
		return _pixelOffset;
	}

	public int getFirstIndex() {
		return _firstIndex;
	}

	public int getLastIndex() {
		return _lastIndex;
	}

	public int getFocusIndex() {
		return _focusIndex;
	}

	public ScrollPositionOptions getOptions() {
		return _options;
	}

	/**
	 * @return true when both positions show the same window of indices (first and last).
	 */
	public boolean equalsIntervalIndexWindow(ScrollPosition other) {
		return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
	}

	/**
	 * Two positions are equal when offset and indices match; the options are not compared.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof ScrollPosition)) {
			return false;
		}
		ScrollPosition other = (ScrollPosition) o;
		return _pixelOffset == other._pixelOffset && _firstIndex == other._firstIndex
				&& _lastIndex == other._lastIndex && _focusIndex == other._focusIndex;
	}

	@Override
	public int hashCode() {
		return ((_pixelOffset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
	}

	@Override
	public String toString() {
		return "ScrollPosition(" + _pixelOffset + ", " + _firstIndex + ".." + _lastIndex + ", focus " + _focusIndex + ", " + _options + ")";
	}
}
