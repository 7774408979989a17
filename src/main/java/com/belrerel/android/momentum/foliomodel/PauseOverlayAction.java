package com.belrerel.android.momentum.foliomodel;

/**
PauseOverlayAction: An overlay action that performs a pause operation.
*/
public final class PauseOverlayAction extends OverlayAction
{
}
