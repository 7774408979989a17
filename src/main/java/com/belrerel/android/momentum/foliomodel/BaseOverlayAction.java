/*
 * Common base for single overlay actions and action groups, carrying a loop count that defaults to
 * 1.
 */
package com.belrerel.android.momentum.foliomodel;

public abstract class BaseOverlayAction
{
	public int loopCount = 1;
}
