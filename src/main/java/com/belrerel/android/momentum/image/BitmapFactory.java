package com.belrerel.android.momentum.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.content.MemoryManager;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.utils.BitmapUtils;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.FileUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory for creating common types of bitmap.
 */
@Singleton
public class BitmapFactory {
	/**
	 * Computed once at class load from the system display metrics, not per activity: 2048 when the
	 * longest display side is at most 2048 pixels, otherwise 4096.
	 */
	public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

	@Inject FileUtils _fileUtils;
	@Inject SettingsService _settingService;
	@Inject BitmapUtils _bitmapUtils;
	@Inject static DeviceUtils _deviceUtils;
	@Inject BitmapPool _bitmapPool;
	@Inject FolioViewModel _model;
	@Inject MemoryManager _memoryManager;
	
	/**
	 * Constructor.
	 */
	@Inject
	public BitmapFactory() {
		// Injects the fields through the application graph, so they are set before any method runs
		// even when the class is created with new.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Create Options to decode bitmap for the given asset. Bitmap is not added to bitmap pool.
	 * The caller is responsible for freeing returned options and its bitmap.
	 * @param article The article.
	 * @param overlay The overlay; provided for out-of-memory purposes.
	 * @param state The lifecycle state; provided for out-of-memory purposes.
	 * @param asset The asset.
	 * @param options Optional options to reuse.
	 * @return The Options; its inBitmap is null if unable to decode asset.
	 */
	public android.graphics.BitmapFactory.Options decodeAssetWithoutBitmapPool(Article article, Overlay overlay,
			IContentLifecycle.LifecycleState state, Asset asset, android.graphics.BitmapFactory.Options options) {
		Bitmap bitmap = null;
		if (options == null) {
			options = new android.graphics.BitmapFactory.Options();
			// Mutable so that the decoded bitmap can later be passed back as inBitmap for reuse.
			options.inMutable = true;
			options.inSampleSize = this.getMinimumInSampleSize(asset.size);
		} else if ((options.inBitmap != null)
						&& ((options.inSampleSize != 1) || (asset.size.width != options.inBitmap.getWidth()) 
								|| (asset.size.height != options.inBitmap.getHeight()))) {
			// The bitmap to reuse does not fit the asset.
			options.inBitmap.recycle();
			// Cleared after recycling so the decoder allocates a new bitmap instead of writing
			// into a recycled one; reuse is kept only at sample size 1 with an exact size match.
			options.inBitmap = null;
			// The caller's sample size may not suit this asset, so it is recomputed for the new
			// allocation.
			options.inSampleSize = this.getMinimumInSampleSize(asset.size);
		}
		
		final String path = asset.uri.getPath();
		try {
			// When reuse applies, the decoder writes into options.inBitmap and returns that same
			// bitmap.
			bitmap = android.graphics.BitmapFactory.decodeFile(path, options);
		}  catch (OutOfMemoryError error) {
			// On out-of-memory the bitmap stays null, so the returned options carry a null
			// inBitmap, which is the failure signal for callers.
			_memoryManager.onOutOfMemory(overlay, state);
		}

		options.inBitmap = bitmap;
		return options;
	}

	/**
	 * Create bitmap from the file specified.
	 * <p/>
	 * @param path The file path.
	 * @return A reference counted bitmap that has been scaled down to the specified {@link #MAX_BITMAP_SIZE} if necessary.
	 */
	public RefCountedBitmap decodeFile(String path) {
		// Normalized once so that the bounds read and the full decode open the same file.
		path = _fileUtils.normalizeUnicodeInFilePath(path);
		// Bounds only; an unreadable file reports -1 sizes, which are never above the maximum, so
		// the sample size is 1.
		final Dimension dimensions = getDimensions(path);
		final int inSampleSize = getMinimumInSampleSize(dimensions);
		final Dimension scaledDimensions = getScaledDimensions(dimensions, inSampleSize);

		RefCountedBitmap refCountedBitmap;
		Bitmap decodeResult;
		// A pooled bitmap is reused only at sample size 1, where the decoded size equals the
		// pooled size. Larger sample sizes decode into a new bitmap that is then registered with
		// the pool.
		if (inSampleSize == 1) {
			refCountedBitmap = _bitmapPool.getBitmap(scaledDimensions, Bitmap.Config.ARGB_8888, false);
			if (refCountedBitmap != null) {
				android.graphics.BitmapFactory.Options decodeOptions = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), inSampleSize);
				decodeResult = android.graphics.BitmapFactory.decodeFile(path, decodeOptions);
				// A different or null result means the pooled bitmap was not used. The reference
				// is released and null is returned, and no fresh decode is tried.
				if ((decodeResult == null) || (decodeResult != refCountedBitmap.getBitmap())) {
					refCountedBitmap.release();
					refCountedBitmap = null;
				} else {
					// The options are kept with the bitmap so it can be offered again as inBitmap.
					refCountedBitmap.setOptions(decodeOptions);
				}
			}
		} else {
			android.graphics.BitmapFactory.Options decodeOptions = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
			decodeResult = android.graphics.BitmapFactory.decodeFile(path, decodeOptions);
			refCountedBitmap = _bitmapPool.refCountBitmap(decodeResult, decodeOptions);
		}
		if (refCountedBitmap == null) {
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
		}

		return refCountedBitmap;
	}

	/**
	 * Create bitmap from the array specified.
	 * <p/>
	 * @param data The bitmap data.
	 * @param offset The offset where bitmap data starts.
	 * @param length The number of bytes in data.
	 * @return A reference counted bitmap that has been scaled down to the specified {@link #MAX_BITMAP_SIZE} if necessary.
	 */
	public RefCountedBitmap decodeByteArray(byte[] data, int offset, int length) {
		Dimension dimensions = getDimensions(data, offset, length);
		final int inSampleSize = getMinimumInSampleSize(dimensions);
		final Dimension scaledDimensions = getScaledDimensions(dimensions, inSampleSize);

		RefCountedBitmap refCountedBitmap;
		Bitmap decodeResult;
		// Same reuse rules as decodeFile.
		if (inSampleSize == 1) {
			refCountedBitmap = _bitmapPool.getBitmap(scaledDimensions, Bitmap.Config.ARGB_8888, false);
			if (refCountedBitmap != null) {
				android.graphics.BitmapFactory.Options decodeOptions = _bitmapUtils.createOptionsToRecycle(refCountedBitmap.getBitmap(), 1);
				decodeResult = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, decodeOptions);
				if ((decodeResult == null) || (decodeResult != refCountedBitmap.getBitmap())) {
					DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeByteArray failed.");
					refCountedBitmap.release();
					refCountedBitmap = null;
				} else {
					refCountedBitmap.setOptions(decodeOptions);
				}
			}
		} else {
			android.graphics.BitmapFactory.Options decodeOptions = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
			decodeResult = android.graphics.BitmapFactory.decodeByteArray(data, offset, length, decodeOptions);
			refCountedBitmap = _bitmapPool.refCountBitmap(decodeResult, decodeOptions);
		}
		if (refCountedBitmap == null) {
			DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
		}

		return refCountedBitmap;
	}

	/**
	 * Get the minimum sample size to use when decoding a bitmap with
	 * Options.inSampleSize. The goal is to reduce the bitmap size only if
	 * necessary.
	 * @param dimension The dimensions of the bitmap to decode.
	 * @return The minimum sample size.
	 */
	public int getMinimumInSampleSize(Dimension dimension) {
		int sampleSize;
		// Example with a maximum of 2048 and a width of 5000: 5000/2048 = 2.44, which rounds up to
		// 3. log2(3) = 1.58 rounds up to 2, giving a sample size of 4 and a width of 1250. A side
		// equal to the maximum gives 1.
		if ((dimension.width > MAX_BITMAP_SIZE) || (dimension.height > MAX_BITMAP_SIZE)) {
			double scaleFactor;
			if (dimension.width > dimension.height) {
				scaleFactor = Math.ceil((double) dimension.width / MAX_BITMAP_SIZE);
			} else {
				scaleFactor = Math.ceil((double) dimension.height / MAX_BITMAP_SIZE);
			}
			scaleFactor = (int) scaleFactor;
			// Round the scale factor up to a power of 2.
			double log2ScaleFactor = Math.log(scaleFactor) / Math.log(2);
			// A power of two is required because the decoder rounds any other inSampleSize down to
			// a power of two, which could leave the bitmap above the maximum.
			double sampleSizePower = Math.ceil(log2ScaleFactor);
			sampleSizePower = (int) sampleSizePower;
			sampleSize = (int) Math.pow(2, sampleSizePower);
		} else {
			sampleSize = 1;
		}

		return sampleSize;
	}

	/**
	 * Get the scaled bitmap dimensions that result from using the specified <code>inSampleSize</code>.
	 * @param dimension The input bitmap dimension.
	 * @param inSampleSize The value to use for <code>inSampleSize</code>; must be at least 1.
	 * @return The scaled dimension.
	 */
	public Dimension getScaledDimensions(Dimension dimension, int inSampleSize) {
		if (inSampleSize < 1) {
			throw new IllegalArgumentException("inSample size must be greater than 0");
		}
		Dimension scaledDimension;
		if (inSampleSize == 1) {
			// The same instance is returned, not a copy.
			scaledDimension = dimension;
		} else {
			// Integer division truncates, so 4001 / 4 gives 1000.
			int scaledWidth = dimension.width / inSampleSize;
			int scaledHeight = dimension.height / inSampleSize;
			scaledDimension = new Dimension(scaledWidth, scaledHeight);
		}
		return scaledDimension;
	}

	/**
	 * Create a scaled bitmap from the source bitmap provided.
	 * @param refBitmap The source bitmap to be scaled.
	 * @param scaledWidth The width to scale-to.
	 * @param scaledHeight The height to scale-to.
	 * @return A reference of a scaled bitmap compatible with <code>width</code> and <code>height</code>;
	 *     reuses <code>refBitmap</code> instead of creating a new bitmap if the scaled size is the same as the source.
	 */
	public RefCountedBitmap createScaledBitmap(RefCountedBitmap refBitmap, int scaledWidth, int scaledHeight) {
		Bitmap sourceBitmap = refBitmap.getBitmap();
		int sourceWidth = sourceBitmap.getWidth();
		int sourceHeight = sourceBitmap.getHeight();
		RefCountedBitmap refScaledBitmap;
		if ((scaledWidth != sourceWidth) || (scaledHeight != sourceHeight)) {
			// The target comes from the pool at the requested size, so it can be larger or smaller
			// than the source.
			refScaledBitmap = _bitmapPool.getBitmap(new Dimension(scaledWidth, scaledHeight), Bitmap.Config.ARGB_8888, false);
			Canvas canvas = new Canvas();
			Paint paint = new Paint();
			paint.setFilterBitmap(true);
			Bitmap scaledBitmap = refScaledBitmap.getBitmap();
			canvas.setBitmap(scaledBitmap);
			// A null source rect stretches the whole source into the target, and filtering smooths
			// the resampling.
			canvas.drawBitmap(sourceBitmap, null, new Rect(0, 0, scaledWidth, scaledHeight), paint);
			// The pixels come from drawing, not decoding, so no decode options are attached.
			refScaledBitmap.setOptions(null);
		} else {
			// The caller receives the same reference object; its reference count is not changed
			// here.
			refScaledBitmap = refBitmap;
		}
		
		return refScaledBitmap;
	}

	/**
	 * Copy the given bitmap and create a ref counted bitmap from it.
	 * @param bitmap The bitmap to copy.
	 * @return A reference counted bitmap of the copy of the given bitmap, or null if bitmap is null.
	 */
	public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(Bitmap bitmap) {
		RefCountedPdfBitmap result;
		// inBitmap is set to the copy to make it eligible to be reused.
		if (bitmap != null) {
			// The pool is drained first when it reports no room for a bitmap of this size and
			// config.
			if (! _bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
				_bitmapPool.drain();
			}
			// The copy keeps the source config and mutability, so it matches the pool's reuse
			// checks.
			Bitmap copy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
			android.graphics.BitmapFactory.Options options = _bitmapUtils.createOptionsToRecycle(copy, 1);
			result = _bitmapPool.refCountPdfBitmap(copy, options);
		} else {
			result = null;
		}
		return result;
	}
	
	public void releaseResources(boolean verifyIsEmpty) {
		// Delegates to the pool; verifyIsEmpty is passed through unchanged.
		_bitmapPool.releaseResources(verifyIsEmpty);
	}
	
	private Dimension getDimensions(String path) {
		final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		// Only the bounds are read, with no pixel allocation; on failure outWidth and outHeight
		// are -1.
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeFile(path, options);
		return new Dimension(options.outWidth, options.outHeight);
	}
	
	private Dimension getDimensions(byte[] data, int offset, int length) {
		final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		android.graphics.BitmapFactory.decodeByteArray(data, offset, length, options);
		return new Dimension(options.outWidth, options.outHeight);
	}
	
	private static int getMaxBitmapSize() {
		int maxBitmapSize = 2048;
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// Example: 1920x1080 gives 2048, and 2560x1600 gives 4096. Displays above 4096 are logged
		// and still capped at 4096.
		int maxDisplaySize = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
		if (maxDisplaySize > 2048) {
			if ((maxDisplaySize > 2048) && (maxDisplaySize <= 4096)) {
				maxBitmapSize = 4096;
			} else {
				DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDisplaySize);
				maxBitmapSize = 4096;
			}
		}

		DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSize);
		return maxBitmapSize;
	}
}
