package com.belrerel.android.momentum.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Helpers for decoding bitmaps and estimating their memory.
 */
@Singleton
public class BitmapUtils {

	/**
	 * Bytes per pixel of the ARGB_8888 bitmaps the viewer decodes into.
	 */
	private static final int BYTES_PER_PIXEL = 4;

	@Inject
	public BitmapUtils() {
	}

	/**
	 * Creates decode options that decode into a mutable bitmap, reusing the given one when there
	 * is one.
	 * @param bitmapToRecycle The bitmap to decode into (inBitmap), or null to allocate a new one.
	 * @param inSampleSize The sample size to decode with.
	 * @return The options.
	 */
	public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToRecycle, int inSampleSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inSampleSize = inSampleSize;
		options.inBitmap = bitmapToRecycle;
		return options;
	}

	/**
	 * @return The bytes an ARGB_8888 bitmap of the given size takes.
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height) {
		return width * height * BYTES_PER_PIXEL;
	}
}
