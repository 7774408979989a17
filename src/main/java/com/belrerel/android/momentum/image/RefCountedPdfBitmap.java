package com.belrerel.android.momentum.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * A reference counted bitmap of a rendered PDF page (or part of one), which also carries the
 * page's crop box when the renderer reports it.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {

	private Rect _cropBox = null;

	RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap) {
		super(pool, bitmap);
	}

	RefCountedPdfBitmap(Reference reference) {
		super(reference);
	}

	/**
	 * @return The crop box of the page, or null when the renderer gave none.
	 */
	public Rect getCropBox() {
		return _cropBox;
	}

	public void setCropBox(Rect cropBox) {
		_cropBox = (cropBox == null) ? null : new Rect(cropBox);
	}
}
