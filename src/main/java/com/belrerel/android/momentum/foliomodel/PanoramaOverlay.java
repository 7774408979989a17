/*
 * Describes a panorama: viewing limits, initial rotation, and a field of view starting at 55
 * within a range of 0 to 100.
 */
package com.belrerel.android.momentum.foliomodel;

public class PanoramaOverlay extends Overlay 
{
	public float upLimit = 0;
	public float downLimit = 0;
	public float leftLimit = 0;
	public float rightLimit = 0;
	public float rotX = 0;
	public float rotY = 0;
	public float initialFieldOfView = 55;
	public float minFieldOfView = 0;
	public float maxFieldOfView = 100;
	public boolean useRectilinearFieldOfView = false;
	/**
	 * Arrays of six slots per orientation, each null until an asset is assigned.
	 */
	public Asset[] portraitAssets = new Asset[6];
	public Asset[] landscapeAssets= new Asset[6];

	public PanoramaOverlay(String id) 
	{
		super(id);
	}
}
