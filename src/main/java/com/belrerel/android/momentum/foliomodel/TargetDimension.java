package com.belrerel.android.momentum.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public final int narrowDimension;
	public final int wideDimension;

	/**
	 * Rejects negative values and any pair where wide is smaller than narrow; 0x0 is allowed.
	 * Arguments go wide first, then narrow.
	 */
	public TargetDimension(int wide, int narrow) {
		if(wide < 0 || narrow < 0 || wide < narrow)
			throw new IllegalArgumentException("Invalid target dimensions");
		
		this.wideDimension = wide;
		this.narrowDimension = narrow;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof TargetDimension) {
			TargetDimension oSize = (TargetDimension)o;
			return (oSize == this ||
					(this.wideDimension == oSize.wideDimension && this.narrowDimension == oSize.narrowDimension));
		}
		
		return false;
	}

	@Override
	public int hashCode()
	{
		// Agrees with equals because it uses the same two fields, e.g. 1024x768 gives 37*1024+768
		// = 38656.
		return 37 * this.wideDimension + this.narrowDimension;
	}
	
	/**
	 * Serializes the target dimension as a string of format "WxH"
	 */
	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		// Wide comes first, so the output parses back through fromString to an equal value.
		return String.format("%dx%d", wideDimension, narrowDimension);
	}
	
	/************** 
	 * Static members 
	 */
	/**
	 * The regular expression to use when parsing dimensions
	 */
	private static Pattern _dimensionParsePattern = null;
	
	/**
	 * Parses a string in format of WxH and returns TargetDimension that denotes it
	 * 
	 * @param input The string to parse
	 * @return TargetDimension that is represented by the string
	 */
	public static TargetDimension fromString(String input) {
		TargetDimension result;
		int width;
		int height;
		
		/*Check for an empty target dimension*/
		if(input == null || input.isEmpty()) {
			result = new TargetDimension(0, 0);
		} else {	
			// Compiled on first non-empty input and reused after that.
			if(_dimensionParsePattern == null)
				_dimensionParsePattern = Pattern.compile("x");
			
			String[] parsed = _dimensionParsePattern.split(input);
			
			// Split drops trailing empty strings, so "800x" has one part and is rejected. Only a
			// lowercase 'x' separates.
			if(parsed.length != 2) {
				throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
			}
			
			// Non-numeric or empty parts, such as "x600", throw NumberFormatException. Negative
			// numbers get as far as the constructor.
			width = Integer.parseInt(parsed[0]);
			height = Integer.parseInt(parsed[1]);
			
			// The swap makes "768x1024" equal to "1024x768" and meets the constructor's wide >=
			// narrow rule.
			if(width < height) {
				int temp = width;
				width = height;
				height = temp;
			}
			
			result = new TargetDimension(width, height);
		}
		
		return result;
	}
}
