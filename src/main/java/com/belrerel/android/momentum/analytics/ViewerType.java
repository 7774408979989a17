/*
 * Names the viewer build kind, with toString giving its capitalised label.
 */
package com.belrerel.android.momentum.analytics;

public enum ViewerType {
	
	DEVELOPMENT("Development"),
	DISTRIBUTION("Distribution");
	
	String _type;
	ViewerType(String type){
		_type = type;
	}
	@Override
	public String toString(){
		return _type;
	}
	
}
