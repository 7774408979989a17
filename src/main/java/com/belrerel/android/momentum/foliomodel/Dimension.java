package com.belrerel.android.momentum.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;

/**
 * A width and a height in pixels (content, window, bitmap or display sizes).
 */
public class Dimension implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int width;
	public final int height;

	public Dimension(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * @return true when the dimension has no area (a side of 0 or less), as for a size not given.
	 */
	public boolean isNull() {
		return width <= 0 || height <= 0;
	}

	@Override
	public boolean equals(Object o) {
		if(o instanceof Dimension) {
			Dimension oSize = (Dimension)o;
			return (oSize == this || (this.width == oSize.width && this.height == oSize.height));
		}

		return false;
	}

	@Override
	public int hashCode() {
		return 37 * this.width + this.height;
	}

	/**
	 * Serializes the dimension as a string of format "WxH"
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%dx%d", width, height);
	}
}
