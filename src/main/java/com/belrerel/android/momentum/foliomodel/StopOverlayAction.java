package com.belrerel.android.momentum.foliomodel;

/**
StopOverlayAction: An overlay action that performs a stop operation.
*/
public final class StopOverlayAction extends OverlayAction
{
}
