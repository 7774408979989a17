/*
 * Stand-in for the Amazon in-app purchasing SDK (version 1, package com.amazon.inapp.purchasing),
 * which is not to be had here. Only the members the app calls. There is no store behind it: see
 * PurchasingManager for how it answers.
 */
package com.amazon.inapp.purchasing;

/**
 * Where a purchase updates request starts in the user's purchase history.
 */
public final class Offset {
	public static final Offset BEGINNING = new Offset();

	private Offset() {
	}
}
