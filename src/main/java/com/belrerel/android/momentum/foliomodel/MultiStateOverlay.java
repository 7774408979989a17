/*
 * Describes an overlay with named states, each holding its own portrait and landscape child
 * overlays, plus swipe, hiding, circular view and transition options.
 */
package com.belrerel.android.momentum.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay 
{
	public static enum SwipeBehavior
	{
		NONE,
		VERTICAL,
		VERTICAL_REVERSE,
		HORIZONTAL,
		HORIZONTAL_REVERSE
	}
	
	public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;
	
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;
	public MultiStateOverlay.State defaultState;
	/**
	 * The LinkedHashMap keeps states in insertion order, keyed by id; defaultState is assigned
	 * separately and is not checked against this map.
	 */
	public final Map<String, MultiStateOverlay.State> states = new LinkedHashMap<String, MultiStateOverlay.State>();

	public MultiStateOverlay(String id)
	{
		super(id);
	}

	/**
	 * Each state keeps a back-reference to its owning overlay, and its final child lists start
	 * empty and are filled in place.
	 */
	public static class State
	{
		public final List<Overlay> portraitChildren;
		public final List<Overlay> landscapeChildren;
		
		public final MultiStateOverlay parent;
		public final String id;
		
		public State(String id, MultiStateOverlay parent)
		{
			this.id = id;
			this.parent = parent;
			
			portraitChildren = new ArrayList<Overlay>();
			landscapeChildren = new ArrayList<Overlay>();
		}
		
		@Override
		public String toString()
		{
			return id;
		}
	}
}
