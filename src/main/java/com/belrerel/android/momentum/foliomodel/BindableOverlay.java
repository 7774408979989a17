/*
 * Base for overlays carrying bindings in a final, initially empty list that callers fill rather
 * than replace.
 */
package com.belrerel.android.momentum.foliomodel;

import java.util.ArrayList;
import java.util.List;

public abstract class BindableOverlay extends Overlay 
{
	public final List<IOverlayBinding> bindings = new ArrayList<IOverlayBinding>();
	
	public BindableOverlay(String id)
	{
		super(id);
	}
}
