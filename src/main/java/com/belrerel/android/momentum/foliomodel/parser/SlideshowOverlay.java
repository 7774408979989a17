/*
 * Holds slideshow overlay settings: playback and gesture flags with declared defaults, a Layout of
 * display bounds and buttons for each orientation, and assets for each orientation keyed by string
 * in insertion order. The layouts and asset maps are not created here and start null.
 */
package com.belrerel.android.momentum.foliomodel.parser;

import android.graphics.Rect;

import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {
	static final class Layout {
		public Rect displayBounds;
		public List<Button> buttons;
	}

	/**
	 * Each button has its own bounds rectangle and names a target id plus default and selected
	 * ids.
	 */
	static final class Button {
	    public String targetId;
	    public Rect bounds;
	    public String defaultId;
	    public String selectedId;
	    public boolean stopEnabled;
	}
	
    public boolean crossFadeImages = true;
    public float crossFadeImageDelay = 0.5f;
    public boolean defaultSelected = true;
    public boolean autoStart = false;
    public float autoStartDelay = 0.0f;
    public int loopCount = -1;
    public boolean reverseImageOrder = false;
    public boolean tapEnabled = true;
    public boolean swipeEnabled = true;
    public boolean swipeStop = false;
    public float autoTransitionDuration = 2.0f;
    public boolean autoPlayStopAtLast = false;

    public Layout portraitLayout;
    public Layout landscapeLayout;
    
	public LinkedHashMap<String, Asset> portraitAssets;
	public LinkedHashMap<String, Asset> landscapeAssets;
	
	public SlideshowOverlay(String id)
	{
		super(id);
	}
}
