/*
 * Pairs a swipe event type with the handler that reacts to it, scrolling or changing state, and a
 * flag to reverse direction.
 */
package com.belrerel.android.momentum.foliomodel;

public class OverlayEvent 
{
	public static enum Type
	{
		VERTICAL_SWIPE("verticalSwipe"),
		HORIZONTAL_SWIPE ("horizontalSwipe");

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
		 * Case-sensitive: only "verticalSwipe" and "horizontalSwipe" match, and null or any other
		 * text throws IllegalArgumentException.
		 */
		public static Type fromString(String newString)
		{
			if (newString != null)
			{
				for(Type type : Type.values()) 
				{
					if(newString.equals(type.toString())) 
					{
						return type;
					}
				}
			}
			
			throw new IllegalArgumentException("Unknown container event type");
		}
	}
	
	public static enum Handler
	{
		SCROLL ("scroll"),
		CHANGE_STATE ("changeState");
		
		private String _name;
		private Handler (String newValue)
		{
			_name= newValue;
		}
		
		public String toString()
		{
			return _name;
		}
		
		/**
		 * Same exact matching as Type, against "scroll" and "changeState".
		 */
		public static Handler fromString(String newString)
		{
			if (newString != null)
			{
				for (Handler handler : Handler.values())
				{
					if (newString.equals(handler.toString()))
					{
						return handler;
					}
				}
			}
			
			throw new IllegalArgumentException("Unknown container event handler");
		}
	}
	
// Public access
	public OverlayEvent.Type type;
	/**
	 * Like type, this stays null until assigned, since no default handler is chosen.
	 */
	public OverlayEvent.Handler handler;
	public boolean reverseDirection = false;
}
