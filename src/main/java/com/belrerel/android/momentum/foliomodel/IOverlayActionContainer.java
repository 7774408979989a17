package com.belrerel.android.momentum.foliomodel;

/**
 * Marks classes that can contain at least one overlay action.
 */
public interface IOverlayActionContainer
{
	// This interface deliberately left blank. It is only here to mark certain classes as containers of Actions
}
