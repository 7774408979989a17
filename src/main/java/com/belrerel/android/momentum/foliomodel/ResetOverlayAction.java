package com.belrerel.android.momentum.foliomodel;

/**
ResetOverlayAction: An overlay action that performs a reset operation.
*/
public final class ResetOverlayAction extends OverlayAction
{
}
