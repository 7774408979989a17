/*
 * Groups overlay actions, which may themselves be groups, to run as a sequence or in parallel.
 */
package com.belrerel.android.momentum.foliomodel;

import java.util.List;

/**
OverlayActionGroup: A class to house actions that should execute in parallel or sequentially.
*/
public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
// Public access
	public enum Type
	{
		SEQUENCE ("sequence"),
		PARALLEL ("parallel");
		
		private String _name;
		private Type (String newValue)
		{
			_name= newValue;
		}
		
		public String toString()
		{
			return _name;
		}
		
		/**
		 * Matching is exact and case-sensitive, so "parallel" gives PARALLEL, but "Parallel" or
		 * null throws IllegalArgumentException.
		 */
		public static Type fromString(String newString)
		{
			if (newString != null)
			{
				for (Type type : Type.values())
				{
					if (newString.equals(type.toString()))
					{
						return type;
					}
				}
			}
			
			throw new IllegalArgumentException("Unknown group type");
		}
	}	
	
	public Type type;
	/**
	 * Not created by the constructor; it stays null until a caller assigns a list.
	 */
	public List<BaseOverlayAction> actions;

// Constructor
	public OverlayActionGroup(Type groupType)
	{
		super();
		
		this.type = groupType;
	}
}
