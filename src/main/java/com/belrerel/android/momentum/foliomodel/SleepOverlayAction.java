/*
 * Action that waits timeInMs milliseconds, zero by default.
 */
package com.belrerel.android.momentum.foliomodel;

public final class SleepOverlayAction extends OverlayAction
{
	public int timeInMs = 0;
}
