/*
 * Action that steps to the next or previous state, chosen by isForwardDirection; stopAtEnd
 * defaults to false.
 */
package com.belrerel.android.momentum.foliomodel;

public final class NextStateOverlayAction extends OverlayAction
{
	public boolean isForwardDirection;
	public boolean stopAtEnd = false;

	public NextStateOverlayAction(boolean isForwardDirection)
	{
		this.isForwardDirection = isForwardDirection;
	}
}
