/*
 * Root of all overlays: an id, separate portrait and landscape bounds, and a description for
 * automation.
 */
package com.belrerel.android.momentum.foliomodel;

import android.graphics.Rect;

public abstract class Overlay
{
	public String id;
	public Rect portraitBounds;
	public Rect landscapeBounds;
	public String contentDescriptionForAutomation;

	protected Overlay (String id)
	{
		this.id = id;
	}
}
