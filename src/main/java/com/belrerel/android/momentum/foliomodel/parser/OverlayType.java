/*
 * Maps overlay type keywords to constants; some keywords contain a space ("scrollable frame") or
 * are numeric ("360" for IMAGE_SEQUENCE).
 */
package com.belrerel.android.momentum.foliomodel.parser;

public enum OverlayType {
	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	SCROLLABLE_FRAME("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO("video"),
	WEBVIEW("webview");

	private String _name;

	private OverlayType(String name) {
		_name = name;
	}

	@Override
	public String toString() {
		return _name;
	}
	
	/**
	 * Case-sensitive exact match, so "Video" or null throws IllegalArgumentException, while "360"
	 * gives IMAGE_SEQUENCE.
	 */
	public static OverlayType fromString(String name) {
		if(name != null) {
			for(OverlayType t : OverlayType.values()) {
				if(name.equals(t.toString()))
					return t;
			}
		}
		
		throw new IllegalArgumentException("Unknown overlay type");
	}
}
