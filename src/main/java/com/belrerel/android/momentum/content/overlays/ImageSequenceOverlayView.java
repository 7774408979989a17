package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.analytics.overlays.ITrackableOverlay;
import com.belrerel.android.momentum.analytics.overlays.OverlayStartTracker;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.ImageSequenceOverlay;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.folioview.gesture.HasOnDoubleTapListener;
import com.belrerel.android.momentum.folioview.gesture.HasOnGestureListener;
import com.belrerel.android.momentum.folioview.gesture.OnGestureListener;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.BitmapUtils;
import com.belrerel.android.momentum.utils.UiUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * View for an {@link ImageSequenceOverlay} ("360"): one image of a sequence at a time. A swipe
 * turns through the images, a tap plays or stops the sequence, and it may play by itself once in
 * view. Playing shows framesPerSecond images a second for loopCount passes after the first
 * (negative loops until stopped), then stops on the last image with autoPlayStopAtLast, or back
 * on the first. Images are decoded on the background executor and swapped in on the next draw.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, ITrackableOverlay, HasOnGestureListener, HasOnDoubleTapListener
{
	@Inject com.belrerel.android.momentum.image.BitmapFactory _bitmapFactory;
	@Inject BackgroundExecutor _executor;
	@Inject ThreadUtils _threadUtils;
	@Inject SignalFactory _signalFactory;

	private final Article _article;
	private final ImageSequenceOverlay _overlay;
	private final List<Asset> _frames;
	private final int _memoryEstimate;
	private final OverlayStartTracker _tracker;
	private final OverlayLifecycleDelegate _lifecycleDelegate;

	/** The image shown, or asked for; only touched on the UI thread. */
	private int _frameIndex = 0;
	private boolean _isPlaying = false;
	private int _completedPasses = 0;
	/** How far the current swipe went since the last image change, in pixels. */
	private int _swipeDistance = 0;

	/**
	 * Decoded images under _swapLock: current is drawn, next waits for the next draw, and spare
	 * is an old one handed to the next decode for reuse.
	 */
	private final Object _swapLock = new Object();
	private BitmapFactory.Options _currentOptions = null;
	private BitmapFactory.Options _nextOptions = null;
	private BitmapFactory.Options _spareOptions = null;
	private int _decodedFrame = -1;
	private int _requestedFrame = -1;
	private boolean _decodePending = false;
	private boolean _loaded = false;
	private final Rect _canvasRect = new Rect();

	public ImageSequenceOverlayView(final Article article,
									final ImageSequenceOverlay overlay,
									final Context context,
									final Orientation orientation,
									final BitmapUtils bitmapUtils,
									final ActivityLifecycleService activityLifecycleService)
	{
		super(context);
		// Injection has to run first: the executor and the signal factory are used below.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_overlay = overlay;
		_tracker = new OverlayStartTracker(overlay, article, OverlayType.IMAGE_SEQUENCE);
		setContentDescription(overlay.contentDescriptionForAutomation);

		final List<Asset> assets = (orientation == Orientation.PORTRAIT) ? overlay.portraitAssets : overlay.landscapeAssets;
		_frames = (assets == null) ? new ArrayList<Asset>() : new ArrayList<Asset>(assets);
		if (overlay.reverseImageOrder)
		{
			Collections.reverse(_frames);
		}

		// Two images are held at most: the one drawn and the next one.
		final Dimension size = _frames.isEmpty() ? null : _frames.get(0).size;
		_memoryEstimate = (size == null) ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height) * Math.min(_frames.size(), 2);

		_lifecycleDelegate = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _executor, activityLifecycleService, _signalFactory)
		{
			@Override
			public void onInView()
			{
				super.onInView();
				_tracker.trackView();
				load();
			}

			@Override
			public void onNear(final int position, final WindowLocation location)
			{
				super.onNear(position, location);
				load();
			}

			@Override
			public void onFar(final int position, final WindowLocation location)
			{
				stop();
				unload();
				super.onFar(position, location);
			}

			@Override
			public void onOutside()
			{
				stop();
				unload();
				super.onOutside();
			}

			@Override
			public void onExitFar()
			{
				stop();
				unload();
				super.onExitFar();
			}

			@Override
			public void onUnfocus()
			{
				super.onUnfocus();
				// The sequence starts over on the next visit.
				stop();
				showFrame(0);
				_tracker.trackStop();
			}

			@Override
			public void onAutoStart()
			{
				// May run on the executor after the start delay.
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						_tracker.trackStart(true);
						play();
					}
				});
			}
		};
	}

	// ======================
	// Playing
	// ======================

	private final Runnable _playRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (!_isPlaying)
			{
				return;
			}

			final int lastFrame = _frames.size() - 1;
			if (_frameIndex < lastFrame)
			{
				showFrame(_frameIndex + 1);
				if (_frameIndex == lastFrame && _overlay.autoPlayStopAtLast && isFinalPass())
				{
					stop();
					return;
				}
			}
			else
			{
				// Past the last image a pass is complete.
				_completedPasses++;
				showFrame(0);
				if (!_overlay.autoPlayStopAtLast && _overlay.loopCount >= 0 && _completedPasses > _overlay.loopCount)
				{
					stop();
					return;
				}
			}
			postDelayed(this, getFrameInterval());
		}
	};

	/** Whether the pass playing is the last one. */
	private boolean isFinalPass()
	{
		return _overlay.loopCount >= 0 && _completedPasses >= _overlay.loopCount;
	}

	private long getFrameInterval()
	{
		return _overlay.framesPerSecond > 0 ? Math.round(1000.0f / _overlay.framesPerSecond) : 1000L;
	}

	private void play()
	{
		if (_isPlaying || _frames.size() < 2 || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)
		{
			return;
		}
		_isPlaying = true;
		_completedPasses = 0;
		removeCallbacks(_playRunnable);
		postDelayed(_playRunnable, getFrameInterval());
	}

	private void stop()
	{
		_isPlaying = false;
		removeCallbacks(_playRunnable);
	}

	/** Moves by the given number of images, going round at the ends when the view is circular. */
	private void stepFrames(final int steps)
	{
		final int count = _frames.size();
		if (count == 0)
		{
			return;
		}
		int index = _frameIndex + steps;
		if (_overlay.circularViewEnabled)
		{
			index = ((index % count) + count) % count;
		}
		else
		{
			index = Math.max(0, Math.min(index, count - 1));
		}
		showFrame(index);
	}

	private void showFrame(final int index)
	{
		_frameIndex = index;
		requestDecode(index);
	}

	// ======================
	// Loading
	// ======================

	private void load()
	{
		synchronized (_swapLock)
		{
			_loaded = true;
		}
		requestDecode(_frameIndex);
	}

	private void unload()
	{
		synchronized (_swapLock)
		{
			_loaded = false;
			_decodedFrame = -1;
			_requestedFrame = -1;
			_currentOptions = recycle(_currentOptions);
			_nextOptions = recycle(_nextOptions);
			_spareOptions = recycle(_spareOptions);
		}
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
		invalidate();
	}

	private static BitmapFactory.Options recycle(final BitmapFactory.Options options)
	{
		if (options != null && options.inBitmap != null)
		{
			options.inBitmap.recycle();
		}
		return null;
	}

	/** Asks for an image; while a decode runs only the latest request is kept. */
	private void requestDecode(final int index)
	{
		if (index < 0 || index >= _frames.size())
		{
			return;
		}
		synchronized (_swapLock)
		{
			if (!_loaded)
			{
				return;
			}
			_requestedFrame = index;
			if (index == _decodedFrame)
			{
				return;
			}
			if (!_decodePending)
			{
				_decodePending = true;
				_executor.execute(_decodeRunnable);
			}
		}
	}

	private final Runnable _decodeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			while (true)
			{
				final int frame;
				final BitmapFactory.Options spare;
				synchronized (_swapLock)
				{
					frame = _requestedFrame;
					if (!_loaded || frame < 0 || frame == _decodedFrame)
					{
						_decodePending = false;
						return;
					}
					spare = _spareOptions;
					_spareOptions = null;
				}

				// Decoding runs outside the lock, so drawing is not held up.
				final BitmapFactory.Options decoded = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay,
						_lifecycleDelegate.getLifecycleState(), _frames.get(frame), spare);

				synchronized (_swapLock)
				{
					if (!_loaded || decoded.inBitmap == null)
					{
						// Unloaded meanwhile, or out of memory (the memory manager has been told).
						recycle(decoded);
						_decodePending = false;
						return;
					}
					if (_nextOptions != null)
					{
						// An image never drawn is replaced by a newer one.
						if (_spareOptions == null)
						{
							_spareOptions = _nextOptions;
						}
						else
						{
							recycle(_nextOptions);
						}
					}
					_nextOptions = decoded;
					_decodedFrame = frame;
				}

				UiUtils.postInvalidateWithCompatibility(ImageSequenceOverlayView.this);
				_threadUtils.runOnUiThread(_readyRunnable);
			}
		}
	};

	private final Runnable _readyRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			final boolean hasImage;
			synchronized (_swapLock)
			{
				hasImage = _loaded && (_nextOptions != null || _currentOptions != null);
			}
			if (hasImage)
			{
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
			}
		}
	};

	@Override
	protected void onDraw(final Canvas canvas)
	{
		synchronized (_swapLock)
		{
			if (_nextOptions != null)
			{
				// The old image goes to the next decode.
				if (_spareOptions == null)
				{
					_spareOptions = _currentOptions;
				}
				else
				{
					recycle(_currentOptions);
				}
				_currentOptions = _nextOptions;
				_nextOptions = null;
			}

			final Bitmap bitmap = (_currentOptions == null) ? null : _currentOptions.inBitmap;
			if (bitmap == null || bitmap.isRecycled())
			{
				return;
			}

			// Fits the image inside the view without changing its aspect ratio, centred.
			final float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
			final int width = Math.round(bitmap.getWidth() * scale);
			final int height = Math.round(bitmap.getHeight() * scale);
			final int left = (getWidth() - width) / 2;
			final int top = (getHeight() - height) / 2;
			_canvasRect.set(left, top, left + width, top + height);
			// Drawing stays inside the lock, so unload cannot recycle the bitmap mid-draw.
			canvas.drawBitmap(bitmap, null, _canvasRect, null);
		}
	}

	// ======================
	// Gestures
	// ======================

	@Override
	public OnGestureListener getOnGestureListener()
	{
		return _gestureListener;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
	{
		return _gestureListener;
	}

	private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener()
	{
		@Override
		public boolean onDown(final MotionEvent e)
		{
			_swipeDistance = 0;
			return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
		}

		/** Takes horizontal scrolls when swiping is enabled; others are left to the page. */
		@Override
		public OnGestureListener.ScrollDescriptor canScroll(final OnGestureListener.Vector2D delta)
		{
			if (!_overlay.swipeEnabled || _frames.size() < 2 || delta.x == 0 || Math.abs(delta.x) <= Math.abs(delta.y))
			{
				return null;
			}
			final OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
			descriptor.delta = new OnGestureListener.Vector2D(delta);
			descriptor.consumed = new OnGestureListener.Vector2D(delta);
			return descriptor;
		}

		/** A swipe across the whole overlay turns through every image once. */
		@Override
		public OnGestureListener.Vector2D doScroll(final OnGestureListener.Vector2D delta, final OnGestureListener.Vector2D consumed, final OnGestureListener.ScrollDescriptor descriptor)
		{
			stop();
			_lifecycleDelegate.manuallyStart();
			_tracker.trackStart(false);

			_swipeDistance += delta.x;
			final int pixelsPerFrame = Math.max(1, getWidth() / Math.max(1, _frames.size()));
			final int steps = _swipeDistance / pixelsPerFrame;
			if (steps != 0)
			{
				_swipeDistance -= steps * pixelsPerFrame;
				stepFrames(steps);
			}
			return delta;
		}

		@Override
		public boolean onSingleTapConfirmed(final MotionEvent e)
		{
			if (!_overlay.tapEnabled || _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)
			{
				return false;
			}
			_lifecycleDelegate.manuallyStart();
			if (_isPlaying)
			{
				stop();
			}
			else
			{
				_tracker.trackStart(false);
				play();
			}
			return true;
		}
	};

	// ======================
	// IOverlayView
	// ======================

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public boolean setLayerType(final int layerType)
	{
		return false;
	}

	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState lifecycleState)
	{
		// Images are held in NEAR and IN_VIEW only.
		switch (lifecycleState)
		{
			case IN_VIEW:
			case NEAR:
				return _memoryEstimate;
			default:
				return 0;
		}
	}

	@Override
	public ImageSequenceOverlay getData()
	{
		return _overlay;
	}

	@Override
	public Article getArticle()
	{
		return _article;
	}

	@Override
	public OverlayTracker getTracker()
	{
		return _tracker;
	}
}
