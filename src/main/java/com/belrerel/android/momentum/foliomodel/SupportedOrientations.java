package com.belrerel.android.momentum.foliomodel;

/**
 * Represents the supported orientations for a folio definition.
 */
public enum SupportedOrientations
{
	NONE("never"), BOTH("always"), LANDSCAPE_ONLY("landscape"), PORTRAIT_ONLY("portrait");
	
	private String _name;
	
	private SupportedOrientations(String value)
	{
		_name = value;
	}
	
	@Override
	public String toString()
	{
		return _name;
	}
	
	/**
	 * Parses the lowercase words such as "never" and "always", ignoring case. Constant names like
	 * "BOTH" throw.
	 */
	public static SupportedOrientations fromString(String s)
	{
		if (s != null)
		{
			for (SupportedOrientations orientation : SupportedOrientations.values())
			{
				if (s.equalsIgnoreCase(orientation.toString()))
				{
					return orientation;
				}
			}
		}
		
		throw new IllegalArgumentException("Unknown orientation");
	}
	
	/**
	 * Calculates the lowest common supported orientation between the two values given. The rule is as follows:
	 * 
	 * <ul>
	 *  <li>If one of the values is NONE, NONE is returned.</li>
	 *  <li>If one of the values is BOTH, the other value is returned.</li>
	 *  <li>If both values are equal, that value is returned.</li>
	 *  <li>If both values are different and not NONE or BOTH, NONE is returned.</li>
	 * </ul>
	 * 
	 * Null values are treated equivalent to a NONE value.
	 * 
	 * @param first The first supported orientations value to compare.
	 * @param second The second supported orientations value to compare.
	 * 
	 * @return The supported orientations common to both values.
	 */
	public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations first, SupportedOrientations second)
	{
		// The null and NONE check runs first, so BOTH paired with null still yields NONE.
		if (first == null || first == NONE || second == null || second == NONE)
		{
			return NONE;
		}
		
		if (first == BOTH)
		{
			return second;
		}
		
		if (second == BOTH)
		{
			return first;
		}
		
		// For example, LANDSCAPE_ONLY with BOTH gives LANDSCAPE_ONLY, and LANDSCAPE_ONLY with
		// PORTRAIT_ONLY falls through to NONE.
		if (first == second)
		{
			return first;
		}
		
		return NONE;
	}
}
