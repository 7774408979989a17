/*
 * Maps asset type keywords to constants, and each constant's toString returns its keyword.
 */
package com.belrerel.android.momentum.foliomodel.parser;

enum AssetType {
	RASTER("raster"),
	PDF("pdf"),
	HTML("web") ;

	private String _name;
	
	private AssetType(String type) {
		this._name = type;
	}
	
	@Override
	public String toString(){
		return this._name;
	}
	
	/**
	 * Case-insensitive, so "PDF" gives PDF and "Web" gives HTML; a null name throws
	 * NullPointerException at the first equalsIgnoreCase call.
	 */
	static AssetType fromString(String name) {
		for(AssetType type : AssetType.values()) {
			if(name.equalsIgnoreCase(type.toString())) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown asset type");
	}
}
