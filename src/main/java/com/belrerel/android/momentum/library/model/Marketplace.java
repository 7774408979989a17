/*
 * Fixed set of marketplace values, with NONE as the no-marketplace choice.
 */
package com.belrerel.android.momentum.library.model;

public enum Marketplace {
	AMAZON,
	GOOGLE,
	SAMSUNG,
	NONE;
}
