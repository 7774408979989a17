/*
 * A TextView that takes its typeface and three text colors from styled attributes. The font
 * attribute names a file under fonts/ in the assets and falls back to Roboto-Regular. Each color
 * attribute holds a color resource id and has its own default. The view starts in the default
 * color, and the three public setters switch between the stored colors.
 */
package com.belrerel.android.momentum.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.belrerel.android.momentum.R;

public class CoverTextView extends TextView {
    private int _defaultColor;
    private int _highlightColor;
    private int _darkColor;

    public CoverTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        processAttributes(context, attrs);
    }

    public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        processAttributes(context, attrs);
    }
    
    private void processAttributes(Context context, AttributeSet attrs) {
        Resources res = context.getResources();
        // The TypedArray is read for the font and all three colors, then recycled at the end of
        // this method.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
        String font = ta.getString(R.styleable.CoverTextView_font);
        if (font == null) font = "Roboto-Regular";
        // Example: font "Roboto-Regular" resolves to the asset path fonts/Roboto-Regular.ttf.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + font + ".ttf");
        if (tf != null)
            this.setTypeface(tf);
        
        // The attribute is read as a resource id, with the default id as fallback, and then
        // resolved to an actual color value through Resources.
        _defaultColor = res.getColor(ta.getResourceId(R.styleable.CoverTextView_defaultColor, R.color.dps_default_text_color));
        _highlightColor = res.getColor(ta.getResourceId(R.styleable.CoverTextView_highlightColor, android.R.color.holo_blue_bright));
        _darkColor = res.getColor(ta.getResourceId(R.styleable.CoverTextView_darkColor, R.color.dps_dark_text_color));
        
        setDefaultColor();
        ta.recycle();
    }

    public void setDefaultColor() {
        setTextColor(_defaultColor);
    }

    public void setHighlightColor() {
        setTextColor(_highlightColor);
    }

    public void setDarkColor() {
        setTextColor(_darkColor);
    }
}
