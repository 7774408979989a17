/*
 * Describes an audio overlay: its source URI, play and pause button images per orientation, and
 * options for autostart and playing on in the background.
 */
package com.belrerel.android.momentum.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay
{
	public Uri uri;
	public List<Asset> portraitPlayAssets;
	public List<Asset> portraitPauseAssets;
	public List<Asset> landscapePlayAssets;
	public List<Asset> landscapePauseAssets;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean continuePlayingInBackground = false;

	public AudioOverlay(String id)
	{
		super(id);
	}
}
