/*
 * Maps the vertical and horizontal layout types to and from their text names.
 */
package com.belrerel.android.momentum.foliomodel;

/**
 * Represents alignment or layout types for overlays and folios.
 */
public enum LayoutType
{
	VERTICAL("vertical"), HORIZONTAL("horizontal");
	
	private String _name;
	
	private LayoutType(String value)
	{
		_name = value;
	}

	@Override
	public String toString()
	{
		return _name;
	}
	
	/**
	 * Unlike the justification parser this match ignores case, so "Vertical" gives VERTICAL; null
	 * or any other text throws IllegalArgumentException.
	 */
	public static LayoutType fromString(String s)
	{
		if (s != null)
		{
			for (LayoutType layoutType : LayoutType.values())
			{
				if (s.equalsIgnoreCase(layoutType.toString()))
				{
					return layoutType;
				}
			}
		}
		
		throw new IllegalArgumentException("Unknown layout");
	}
}
