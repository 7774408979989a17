package com.belrerel.android.momentum.model;

/**
 * The orientation a folio, an article or the device is laid out in.
 */
public enum Orientation {
	PORTRAIT,
	LANDSCAPE
}
