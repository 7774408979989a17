/*
 * Action that starts its target, optionally stopping at the end.
 */
package com.belrerel.android.momentum.foliomodel;

public final class StartOverlayAction extends OverlayAction
{
	public boolean stopAtEnd = false;
	
	public StartOverlayAction()
	{
	}
}
