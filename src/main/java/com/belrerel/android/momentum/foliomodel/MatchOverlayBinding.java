/*
 * Binding data: an attribute-value test, and the target attribute values to set when it matches or
 * not.
 */
package com.belrerel.android.momentum.foliomodel;

public class MatchOverlayBinding implements IOverlayBinding
{
	public String attributeToMatch;
	public String valueToMatch;
	public String target;
	public String attributeToSet;
	public String valueToSetIfMatch;
	public String valueToSetIfNoMatch;
}
