/*
 * Describes a button overlay with bindings: normal, down and disabled images for each orientation,
 * a selected image for landscape, and a default state transition duration of 500.
 */
package com.belrerel.android.momentum.foliomodel;

public class ButtonOverlay extends BindableOverlay 
{
	public Asset landscapeNormalAsset;
	public Asset landscapeSelectedAsset;
	public Asset landscapeDownAsset;
	public Asset landscapeDisabledAsset;
	public Asset portraitNormalAsset;
	public Asset portraitDownAsset;
	public Asset portraitDisabledAsset;
	public int stateTransitionDuration = 500;

	public ButtonOverlay(String id)
	{
		super(id);
	}
}
