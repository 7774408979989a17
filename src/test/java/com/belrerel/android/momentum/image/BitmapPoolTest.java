/*
 * Checks how the application's BitmapPool lends and takes back reference-counted bitmaps. The
 * first test expects a released bitmap to come back only for the same size and config, erased on
 * request, no bitmap for a zero width, and an immutable bitmap to be recycled rather than kept.
 * The second test counts references through retain, a PDF handle and one release too many, and
 * expects the bitmap back in the pool only once its last reference goes.
 */
package com.belrerel.android.momentum.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.foliomodel.Dimension;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {
	/**
	 * Not square, so the swapped 4x8 request has the same pixel count but must still miss the
	 * pooled bitmap.
	 */
	private static final Dimension SIZE = new Dimension(8, 4);

	private final BitmapPool _pool = MainApplication.getApplication().getApplicationGraph().get(BitmapPool.class);

	@Test
	public void aReleasedBitmapIsReusedOnlyForItsSizeAndConfig() {
		RefCountedBitmap first = _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false);
		Bitmap bitmap = first.getBitmap();
		// Painted red so that the later pixel read shows whether the reused bitmap was erased.
		bitmap.eraseColor(Color.RED);
		first.release();
		assertNull(first.getBitmap());

		assertNotSame(bitmap, _pool.getBitmap(new Dimension(4, 8), Bitmap.Config.ARGB_8888, false).getBitmap());
		assertNotSame(bitmap, _pool.getBitmap(SIZE, Bitmap.Config.RGB_565, false).getBitmap());
		// The third argument asks for an erased bitmap: the same object comes back, and its red
		// pixel now reads 0.
		RefCountedBitmap again = _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, true);
		assertSame(bitmap, again.getBitmap());
		assertEquals(0, again.getBitmap().getPixel(0, 0));
		// A zero dimension yields null instead of a bitmap.
		assertNull(_pool.getBitmap(new Dimension(0, 4), Bitmap.Config.ARGB_8888, false));

		// a decoded (immutable) bitmap cannot be drawn into again: it is recycled, not kept
		Bitmap decoded = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		// Wraps a bitmap that did not come from the pool, with a null second argument; releasing
		// its only reference is expected to recycle it.
		_pool.refCountBitmap(decoded, null).release();
		assertTrue(decoded.isRecycled());
	}

	@Test
	public void theBitmapGoesBackToThePoolWithItsLastReferenceOnly() {
		RefCountedBitmap ref = _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false);
		Bitmap bitmap = ref.getBitmap();
		ref.retain();
		// After retain the count is two, and the PDF handle shares the same bitmap, so it holds a
		// reference that outlives both releases below.
		RefCountedPdfBitmap pdf = ref.toPdf();
		ref.release();
		ref.release();
		assertSame(bitmap, pdf.getBitmap());
		// The PDF handle still holds the bitmap, so a new request of the same size gets a
		// different one.
		assertNotSame(bitmap, _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false).getBitmap());

		pdf.release();
		assertNull(ref.getBitmap());
		assertNull(pdf.getBitmap());
		try {
			ref.retain();
			fail("retained a released bitmap");
		} catch (IllegalStateException expected) {
		}
		// one release too many is refused, so the bitmap is not handed out twice
		ref.release();
		// Pooled once after the final release, the bitmap is handed out to exactly one of these
		// two requests.
		assertSame(bitmap, _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false).getBitmap());
		assertNotSame(bitmap, _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false).getBitmap());
	}
}
