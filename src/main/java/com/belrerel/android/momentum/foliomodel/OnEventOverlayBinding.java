package com.belrerel.android.momentum.foliomodel;

/**
"OnEvent" is a type of binding. It has an event type (click, doubleclick, etc) and one associated action.
It's a container of an action
*/
public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
// Public access
	public String target;
	public Type type;
	/**
	 * Holds exactly one action, which may be a single OverlayAction or an OverlayActionGroup,
	 * because both extend BaseOverlayAction.
	 */
	public BaseOverlayAction action;
	
	public enum Type
	{
		CLICK ("click"),
		DOUBLECLICK("doubleclick"),
		ENTERVIEW ("enterview");

		private String _name;
		private Type (String newValue)
		{
			_name = newValue;
		}
		
		public String toString()
		{			
			return _name;
		}
		
		/**
		 * Matching ignores case, unlike OverlayActionGroup.Type and OverlayEvent parsing. Null or
		 * unknown text throws.
		 */
		public static Type fromString(String newString)
		{
			if (newString != null)
			{
				for(Type type : Type.values()) 
				{
					if(newString.equalsIgnoreCase(type.toString())) 
					{
						return type;
					}
				}
			}
			
			throw new IllegalArgumentException("Unknown event type value");
		}
	}
	
// Constructors
	public OnEventOverlayBinding(Type bindingType)
	{
		super();
		
		this.type = bindingType;
	}
}
