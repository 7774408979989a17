package com.belrerel.android.momentum.image;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;

/**
 * A bitmap shared through a reference count. Whoever receives one holds one reference and must
 * release it; {@link #retain()} takes another. When the last reference is released the bitmap goes
 * back to the {@link BitmapPool} it came from, and
 * {@link #getBitmap()} returns null from then on.
 * <p/>
 * {@link #toPdf()} gives a second view of the same bitmap, with its own reference, that also
 * carries the PDF crop box. Both views share one count.
 */
public class RefCountedBitmap {

	/**
	 * The state shared by every view of one bitmap.
	 */
	static final class Reference {
		final BitmapPool pool;
		Bitmap bitmap;
		int count = 1;

		Reference(BitmapPool pool, Bitmap bitmap) {
			this.pool = pool;
			this.bitmap = bitmap;
		}
	}

	protected final Reference _reference;

	/**
	 * The part of the content the bitmap shows, in the scaled content's coordinates.
	 */
	private Rect _viewport = null;

	/**
	 * The scaling factor the bitmap was rendered at.
	 */
	private float _scalingFactor = 1.0f;

	/**
	 * Creates the first reference to a bitmap.
	 * @param pool The pool the bitmap returns to on its last release.
	 * @param bitmap The bitmap.
	 */
	RefCountedBitmap(BitmapPool pool, Bitmap bitmap) {
		this(new Reference(pool, bitmap));
	}

	RefCountedBitmap(Reference reference) {
		_reference = reference;
	}

	/**
	 * @return The bitmap, or null once every reference has been released.
	 */
	public Bitmap getBitmap() {
		synchronized (_reference) {
			return _reference.bitmap;
		}
	}

	/**
	 * Called by BitmapFactory with the decode options of the bitmap; nothing reads them back.
	 */
	public void setOptions(android.graphics.BitmapFactory.Options options) {
	}

	/**
	 * Takes one more reference.
	 */
	public void retain() {
		synchronized (_reference) {
			if (_reference.count <= 0) {
				throw new IllegalStateException("Cannot retain a released bitmap");
			}
			_reference.count++;
		}
	}

	/**
	 * Gives up one reference. The last release returns the bitmap to its pool.
	 */
	public void release() {
		Bitmap released = null;
		synchronized (_reference) {
			if (_reference.count <= 0) {
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap released more often than retained");
				return;
			}
			_reference.count--;
			if (_reference.count == 0) {
				released = _reference.bitmap;
				_reference.bitmap = null;
			}
		}
		if (released != null) {
			_reference.pool.onReleased(released);
		}
	}

	/**
	 * @return A PDF view of the same bitmap holding a reference of its own; the caller still holds
	 *     (and must release) this one.
	 */
	public RefCountedPdfBitmap toPdf() {
		retain();
		RefCountedPdfBitmap pdfBitmap = new RefCountedPdfBitmap(_reference);
		pdfBitmap.setViewport(_viewport);
		pdfBitmap.setScalingFactor(_scalingFactor);
		return pdfBitmap;
	}

	public Rect getViewport() {
		return _viewport;
	}

	public void setViewport(Rect viewport) {
		_viewport = (viewport == null) ? null : new Rect(viewport);
	}

	public float getScalingFactor() {
		return _scalingFactor;
	}

	public void setScalingFactor(float scalingFactor) {
		_scalingFactor = scalingFactor;
	}
}
