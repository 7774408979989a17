/*
 * Action carrying the name of the state to change its target to.
 */
package com.belrerel.android.momentum.foliomodel;

public final class ChangeStateOverlayAction extends OverlayAction
{
	public String	state;
}
