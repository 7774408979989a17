/*
 * Maps asset scaling behaviors to and from their lowercase text names.
 */
package com.belrerel.android.momentum.foliomodel;

/**
 * Represents overlay asset scaling behaviors.
 */
public enum ScalingBehavior 
{
	ISOMORPHIC("isomorphic"), ANISOMORPHIC("anisomorphic"), NONE("none");
	
	private String _name;
	
	private ScalingBehavior(String value)
	{
		_name = value;
	}
	
	@Override
	public String toString()
	{
		return _name;
	}
	
	/**
	 * Exact, case-sensitive content match on any CharSequence; null or an unknown name such as
	 * "None" throws IllegalArgumentException.
	 */
	public static ScalingBehavior fromString(CharSequence s)
	{
		if (s != null)
		{
			for (ScalingBehavior scaling : ScalingBehavior.values())
			{
				if (scaling.toString().contentEquals(s))
				{
					return scaling;
				}
			}
		}
		
		throw new IllegalArgumentException("Unknown scaling behavior");
	}
}
