/*
 * Base for single actions, adding the name of the target they act on.
 */
package com.belrerel.android.momentum.foliomodel;

public abstract class OverlayAction extends BaseOverlayAction
{
	public String target;
}
