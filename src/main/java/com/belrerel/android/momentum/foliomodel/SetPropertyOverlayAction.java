/*
 * Action that sets one named property on its target to a string value.
 */
package com.belrerel.android.momentum.foliomodel;

public final class SetPropertyOverlayAction extends OverlayAction
{
	public String	propertyName;
	public String	propertyValue;
}
