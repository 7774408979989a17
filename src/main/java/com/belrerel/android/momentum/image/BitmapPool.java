package com.belrerel.android.momentum.image;

import android.graphics.Bitmap;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out reference counted bitmaps and takes them back on their last release, so a bitmap of
 * the same size and config can be reused instead of allocated again. The bitmaps the pool knows
 * of (in use and free) are kept within a byte budget of half the heap; free bitmaps beyond it are
 * recycled.
 */
@Singleton
public class BitmapPool {

	/**
	 * The budget for all the bitmaps the pool knows of.
	 */
	private final long _maxPoolBytes = Runtime.getRuntime().maxMemory() / 2;

	/**
	 * Released bitmaps that wait to be reused.
	 */
	private final List<Bitmap> _freeBitmaps = new ArrayList<Bitmap>();

	/**
	 * Bytes of the free bitmaps.
	 */
	private long _freeBytes = 0;

	/**
	 * Bytes of the bitmaps handed out and not yet released.
	 */
	private long _usedBytes = 0;

	/**
	 * Number of the bitmaps handed out and not yet released.
	 */
	private int _usedCount = 0;

	@Inject
	public BitmapPool() {
	}

	/**
	 * Gets a mutable bitmap of exactly the size and config given: a free one when the pool has
	 * one, otherwise a new one.
	 * @param size The size of the bitmap.
	 * @param config The bitmap config.
	 * @param erase Whether the bitmap must be cleared to transparent; a new bitmap always is.
	 * @return A reference the caller must release, or null when the size is empty.
	 */
	public RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean erase) {
		if (size == null || size.width <= 0 || size.height <= 0) {
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap: invalid size %s", size);
			return null;
		}

		Bitmap bitmap = takeFreeBitmap(size.width, size.height, config);
		if (bitmap != null) {
			if (erase) {
				bitmap.eraseColor(0);
			}
		} else {
			if (!canCreateBitmap(size.width, size.height, config)) {
				drain();
			}
			bitmap = Bitmap.createBitmap(size.width, size.height, config);
		}
		return new RefCountedBitmap(this, onHandedOut(bitmap));
	}

	/**
	 * Puts a bitmap that was made elsewhere (decoded, copied) under the pool's reference count.
	 * @param bitmap The bitmap; null gives null.
	 * @param options The decode options; nothing reads them back.
	 * @return A reference the caller must release.
	 */
	public RefCountedBitmap refCountBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
		if (bitmap == null) {
			return null;
		}
		return new RefCountedBitmap(this, onHandedOut(bitmap));
	}

	/**
	 * As {@link #refCountBitmap}, for a rendered PDF page.
	 */
	public RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, android.graphics.BitmapFactory.Options options) {
		if (bitmap == null) {
			return null;
		}
		return new RefCountedPdfBitmap(this, onHandedOut(bitmap));
	}

	/**
	 * @return true when a new bitmap of this size and config fits within the pool's budget
	 *     together with the bitmaps the pool already knows of.
	 */
	public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
		return _usedBytes + _freeBytes + byteCount(width, height, config) <= _maxPoolBytes;
	}

	/**
	 * Recycles every free bitmap. Bitmaps in use are not touched.
	 */
	public void drain() {
		List<Bitmap> drained;
		synchronized (this) {
			drained = new ArrayList<Bitmap>(_freeBitmaps);
			_freeBitmaps.clear();
			_freeBytes = 0;
		}
		for (Bitmap bitmap : drained) {
			bitmap.recycle();
		}
		if (!drained.isEmpty()) {
			DpsLog.d(DpsLogCategory.BITMAP_POOLING, "BitmapPool drained %d bitmaps", drained.size());
		}
	}

	/**
	 * Frees what the pool holds.
	 * @param verifyIsEmpty Whether to report bitmaps that are still in use.
	 */
	public void releaseResources(boolean verifyIsEmpty) {
		drain();
		if (verifyIsEmpty) {
			synchronized (this) {
				if (_usedCount != 0) {
					DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool still has %d bitmaps (%d bytes) in use", _usedCount, _usedBytes);
				}
			}
		}
	}

	/**
	 * Called by {@link RefCountedBitmap} when the last reference to a bitmap is released.
	 */
	void onReleased(Bitmap bitmap) {
		boolean keep;
		synchronized (this) {
			long bytes = byteCount(bitmap);
			_usedBytes -= bytes;
			_usedCount--;
			keep = bitmap.isMutable() && !bitmap.isRecycled() && (_usedBytes + _freeBytes + bytes <= _maxPoolBytes);
			if (keep) {
				_freeBitmaps.add(bitmap);
				_freeBytes += bytes;
			}
		}
		if (!keep && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private synchronized Bitmap onHandedOut(Bitmap bitmap) {
		_usedBytes += byteCount(bitmap);
		_usedCount++;
		return bitmap;
	}

	private synchronized Bitmap takeFreeBitmap(int width, int height, Bitmap.Config config) {
		for (Iterator<Bitmap> it = _freeBitmaps.iterator(); it.hasNext();) {
			Bitmap bitmap = it.next();
			if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
				it.remove();
				_freeBytes -= byteCount(bitmap);
				return bitmap;
			}
		}
		return null;
	}

	private static long byteCount(Bitmap bitmap) {
		return byteCount(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
	}

	private static long byteCount(int width, int height, Bitmap.Config config) {
		int bytesPerPixel;
		if (config == Bitmap.Config.ALPHA_8) {
			bytesPerPixel = 1;
		} else if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) {
			bytesPerPixel = 2;
		} else if (config == Bitmap.Config.RGBA_F16) {
			bytesPerPixel = 8;
		} else {
			bytesPerPixel = 4;
		}
		return (long) width * height * bytesPerPixel;
	}
}
