/*
 * Lists where an opened URL is shown, with toString giving the label reported for each one.
 */
package com.belrerel.android.momentum.analytics;

public enum UrlDestination{
	IN_APP_VIEWER("InAppViewer"),
	IN_DEVICE_BROWSER("InDeviceBrowser"),
	IN_WEB_VIEWER("InWebViewer");
	
	private String _destination;

	private UrlDestination(String destination){
		_destination = destination;
	}
	
	@Override
	public String toString()
	{
		return _destination; 
	}
	
}
