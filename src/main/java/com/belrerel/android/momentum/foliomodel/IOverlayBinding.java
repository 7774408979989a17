package com.belrerel.android.momentum.foliomodel;

/**
 * Implemented by MatchOverlayBinding and OnEventOverlayBinding, and BindableOverlay.bindings holds
 * these.
 */
public interface IOverlayBinding
{
	// This interface deliberately left blank. It is only here to mark certain classes as distinct from actions
}
