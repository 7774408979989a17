package com.belrerel.android.momentum.foliomodel;

/**
 * When text has available vertical space, it can be logically
 * positioned along the TOP, CENTER, or BOTTOM.
 */
public enum VerticalJustification {
	TOP("top"),
	BOTTOM("bottom"),
	CENTER("center");

	private String _name;

	private VerticalJustification(String type) {
		this._name = type;
	}
	
	@Override
	public String toString() {
		return this._name;
	}
	
	/**
	 * Matching is exact and case-sensitive on the lowercase names, and any CharSequence works.
	 * Null or unmatched input throws rather than falling back to a default.
	 */
	public static VerticalJustification fromString(CharSequence name) {
		if (name != null) {
			for (VerticalJustification type : VerticalJustification.values()) {
				if (type.toString().contentEquals(name)) {
					return type;
				}
			}
		}
		
		throw new IllegalArgumentException("Unknown justification value");
	}
}
