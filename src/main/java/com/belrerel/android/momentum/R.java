package com.belrerel.android.momentum;

public final class R {
	
    public static final class styleable {
		public static final int[] CoverGridView = {
			0x01010114, 0x01010115
		};
        /**
          <p>
           This symbol is the offset where the {@link android.R.attr#horizontalSpacing}
           attribute's value can be found in the {@link #CoverGridView} array.

          @attr android:horizontalSpacing
        */
        public static final int CoverGridView_android_horizontalSpacing = 0;
        /**
          <p>
           This symbol is the offset where the {@link android.R.attr#verticalSpacing}
           attribute's value can be found in the {@link #CoverGridView} array.

          @attr android:verticalSpacing
        */
        public static final int CoverGridView_android_verticalSpacing = 1;
        /**
           Attributes that a CoverTextView will have.         
         */
        public static final int[] CoverTextView =
        {
        	0x7f010002, 0x7f010003, 0x7f010004, 0x7f010005
        };
        /**
          <p>
           This symbol is the offset where the font
           attribute's value can be found in the {@link #CoverTextView} array.

          @attr 
        */
        public static final int CoverTextView_font = 0;
        /**
          <p>
           This symbol is the offset where the defaultColor
           attribute's value can be found in the {@link #CoverTextView} array.

          @attr 
        */
        public static final int CoverTextView_defaultColor = 1;
        /**
          <p>
           This symbol is the offset where the highlightColor
           attribute's value can be found in the {@link #CoverTextView} array.

          @attr 
        */
        public static final int CoverTextView_highlightColor = 2;
        /**
          <p>
           This symbol is the offset where the darkColor
           attribute's value can be found in the {@link #CoverTextView} array.

          @attr 
        */
        public static final int CoverTextView_darkColor = 3;
        /**
           Attributes that a CoverView will have.         
         */
        public static final int[] CoverView =
        {
        	0x7f010001
        };
        /**
          <p>
           This symbol is the offset where the selector
           attribute's value can be found in the {@link #CoverView} array.

          @attr 
        */
        public static final int CoverView_selector = 0;
        /**
           Attributes that a ProgressBar (and its supporting 
classes) must have.
         */
        public static final int[] ProgressBar =
        {
        	0x7f010006, 0x7f010007, 0x7f010008, 0x7f010009,
        	0x7f01000a, 0x7f01000b, 0x7f01000c, 0x7f01000d,
        	0x7f01000e, 0x7f01000f, 0x7f010010, 0x7f010011,
        	0x7f010012, 0x7f010013, 0x7f010014
        };
        /**
          <p>
           This symbol is the offset where the max
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_max = 0;
        /**
          <p>
           This symbol is the offset where the progress
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_progress = 1;
        /**
          <p>
           This symbol is the offset where the secondaryProgress
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_secondaryProgress = 2;
        /**
          <p>
           This symbol is the offset where the indeterminate
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */

        public static final int ProgressBar_indeterminate = 3;
        /**
          <p>
           This symbol is the offset where the indeterminateOnly
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_indeterminateOnly = 4;
        /**
          <p>
           This symbol is the offset where the indeterminateDrawable
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_indeterminateDrawable = 5;
        /**
          <p>
           This symbol is the offset where the progressDrawable
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_progressDrawable = 6;
        /**
          <p>
           This symbol is the offset where the indeterminateDuration
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_indeterminateDuration = 7;
        /**
          <p>
           This symbol is the offset where the indeterminateBehavior
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_indeterminateBehavior = 8;
        /**
          <p>
           This symbol is the offset where the minWidth
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_minWidth = 9;
        /**
          <p>
           This symbol is the offset where the maxWidth
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_maxWidth = 10;
        /**
          <p>
           This symbol is the offset where the minHeight
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_minHeight = 11;;
        /**
          <p>
           This symbol is the offset where the maxHeight
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_maxHeight = 12;
        /**
          <p>
           This symbol is the offset where the interpolator
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_interpolator = 13;
        /**
          <p>
           This symbol is the offset where the mirrorForRtl
           attribute's value can be found in the {@link #ProgressBar} array.

          @attr 
        */
        public static final int ProgressBar_mirrorForRtl = 14;
        /**
           Attributes of the application theme.
         */
        public static final int[] AppTheme =
        {
        	0x7f010000
        };
        /**
          <p>
           This symbol is the offset where the progressBarStyle
           attribute's value can be found in the {@link #AppTheme} array.

          @attr 
        */
        public static final int AppTheme_progressBarStyle = 0;
    }
}
