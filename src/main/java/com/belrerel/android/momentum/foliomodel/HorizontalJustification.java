/*
 * Maps horizontal justification values to and from their lowercase text names.
 */
package com.belrerel.android.momentum.foliomodel;

/**
 * Represents horizontal justifications available within a rectangular bounding box.
 */
public enum HorizontalJustification 
{
	LEFT("left"), RIGHT("right"), CENTER("center");
	
	private String _name;
	
	private HorizontalJustification(String value)
	{
		_name = value;
	}
	
	@Override
	public String toString()
	{
		return _name;
	}
	
	/**
	 * Accepts any CharSequence, compared by content; matching is exact and case-sensitive, so
	 * "center" gives CENTER, but "Center", null or an unknown value throws
	 * IllegalArgumentException.
	 */
	public static HorizontalJustification fromString(CharSequence s)
	{
		if (s != null)
		{
			for (HorizontalJustification justification : HorizontalJustification.values())
			{
				if (justification.toString().contentEquals(s))
				{
					return justification;
				}
			}
		}
		
		throw new IllegalArgumentException("Unknown justification value");
	}
}
