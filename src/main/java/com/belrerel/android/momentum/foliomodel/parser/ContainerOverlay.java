/*
 * Describes a container overlay built on the bindable overlay base: separate child overlay lists
 * for portrait and landscape, named states each mapped to a set of strings, a default state name
 * and a list of events. Scalar settings are public fields with declared defaults, and the nested
 * LayoutPolicy enum turns a layout keyword into a constant.
 */
package com.belrerel.android.momentum.foliomodel.parser;

import com.belrerel.android.momentum.foliomodel.BindableOverlay;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.OverlayEvent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

class ContainerOverlay extends BindableOverlay {
	public LayoutPolicy layoutPolicy = LayoutPolicy.NONE;
	public boolean showScrollIndicators = true;
	public boolean hiddenUntilTriggered = false;
	public boolean circularViewEnabled = false;
	public int stateTransitionDuration = 500;
	
	public final List<Overlay> portraitChildren = new ArrayList<Overlay>();
	public final List<Overlay> landscapeChildren = new ArrayList<Overlay>();
	
    public String defaultState;
    /**
     * LinkedHashMap keeps states in insertion order, so iteration follows the order in which they
     * were added.
     */
    public final LinkedHashMap<String, Set<String>> overlayStates = new LinkedHashMap<String, Set<String>>();
    public final List<OverlayEvent> overlayEvents = new ArrayList<OverlayEvent>();
	
	public ContainerOverlay(String id)
	{
		super(id);
	}
	
	enum LayoutPolicy {
		NONE("none"),
		SNAP("snap");
		
		private String _name;
		
		private LayoutPolicy(String type) {
			this._name = type;
		}
		
		@Override
		public String toString(){
			return this._name;
		}
		
		/**
		 * Exact, case-sensitive match: "snap" gives SNAP, while "Snap" or null throws
		 * IllegalArgumentException.
		 */
		public static LayoutPolicy fromString(CharSequence name) {
			if(name != null) {
				for(LayoutPolicy type: LayoutPolicy.values()) {
					if(type.toString().contentEquals(name)) {
						return type;
					}
				}
			}
			
			throw new IllegalArgumentException("Unknown container overlay layout type");
		}
	}
}
