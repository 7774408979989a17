/*
 * Draws a sequence of poster images for an audio overlay, picking the image from the playback
 * progress that an AudioPlayable reports. Each progress callback picks an asset from the play or
 * pause list by fraction complete and queues a decode on the background executor. The decode
 * publishes its result into _nextOptions, and onDraw swaps that in as the current image on the UI
 * thread. Every field in this handoff is guarded by _swapLock, and progress that arrives during a
 * swap is buffered and replayed from onDraw. The lifecycle delegate turns progress updates on when
 * the view is in view or near, and off when it is far or outside, which recycles the bitmaps it
 * holds. A single tap while in view toggles play and pause on an AudioPlayable, which is reused
 * from the playback manager when it matches this article and overlay.
 */
package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.belrerel.android.momentum.analytics.overlays.ITrackableOverlay;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.content.IPlayableContent;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.content.delegates.IPlayable;
import com.belrerel.android.momentum.content.overlays.binding.IOverlayActionTarget;
import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.AudioOverlay;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.OverlayAction;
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
import com.belrerel.android.momentum.utils.MediaUtils;
import com.belrerel.android.momentum.utils.UiUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.List;

public class AudioOverlayView
	extends View
	implements ITrackableOverlay, IPlayableContent, IOverlayView, IOverlayActionTarget, HasOnDoubleTapListener, HasOnGestureListener {
	
	/**
	 * The inBitmap of _currentOptions is what onDraw paints; _nextOptions holds a decoded result
	 * that onDraw has not yet swapped in.
	 */
	private BitmapFactory.Options _currentOptions = null;
	private Asset _currentAsset = null;
	private BitmapFactory.Options _nextOptions = null;
	/**
	 * Set as soon as a decode is scheduled, before its bitmap exists, so a non-null value alone
	 * marks a transition in progress.
	 */
	private Asset _nextAsset = null;
	/**
	 * Receives the previous current options at each swap and is given to the next decode, then
	 * cleared, so each old options object is handed over at most once.
	 */
	private BitmapFactory.Options _swapOptions = null;
	
	private final Object _swapLock = new Object();
	private final List<Asset> _playAssets;
	private final List<Asset> _pauseAssets;
	private final Rect _canvasRect = new Rect();
	private final AudioOverlay _overlay;
	private final Article _article;
	private final int _memoryEstimate;
	private final ThreadUtils _threadUtils;
	private final OverlayLifecycleDelegate _lifecycle;
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;
	private final com.belrerel.android.momentum.image.BitmapFactory _bitmapFactory;
	private final BackgroundExecutor _executor;
	
	/**
	 * Only the latest values are kept; each buffered update overwrites the previous one.
	 */
	private PendingProgressUpdate _pendingProgressUpdate = null;
	private AudioPlayable _audioPlayable = null;
	
	/**
	 * When false, progress updates will be ignored from _audioPlayable.
	 * They should be disabled when the overlay is offscreen to avoid
	 * intermittently and pointlessly swapping bitmaps when we're not
	 * even drawing.
	 */
	private boolean _progressUpdatesEnabled = false;
	
	/**
	 * Listens for progress updates during playback and updates which poster image is drawn.
	 * When a new asset becomes available, asks _executor to decode it.
	 * When it's time to swap in the newly-available asset, marks the view as
	 * needing repainting so that we'll be called to do the repainting inside onDraw.
	 */
	private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
		@Override
		public void onProgress(boolean isPlaying, int currentProgress, int maxProgress) {
			synchronized (_swapLock) {
				List<Asset> assets;
				
				// Either field being set means a decode is queued or running, or a decoded bitmap
				// is waiting for onDraw.
				if (_nextAsset != null || _nextOptions != null) {
					if (_pendingProgressUpdate == null) {
						_pendingProgressUpdate = new PendingProgressUpdate();
					}
					
					// We're already transitioning to a new asset. Hold this progress
					// update in a buffer until the transition is over.
					_pendingProgressUpdate.isPlaying = isPlaying;
					_pendingProgressUpdate.currentProgress = currentProgress;
					_pendingProgressUpdate.maxProgress = maxProgress;
					return;
				}
				
				// This update is applied now, so a buffered one would be stale.
				_pendingProgressUpdate = null;
				
				// Pause assets are used only while playing past position zero; paused, reset, or
				// playing at zero all use the play assets.
				if (isPlaying && currentProgress != 0) {
					assets = _pauseAssets;
				}
				else {
					assets = _playAssets;
				}
				
				if (assets == null || assets.isEmpty()) {
					return;
				}
				
				// Example: progress 30 of 100 with 4 assets gives 0.3 * 4 = 1.2, so index 1;
				// progress 100/100 gives 4, which is clamped to 3; maxProgress of 0 or less gives
				// index 0.
				float fractionComplete = maxProgress <= 0 ? 0f : ((float)currentProgress / (float)maxProgress);
				int assetIndex = Math.max(0, Math.min((int)(fractionComplete * assets.size()), assets.size() - 1));
				Asset nextAsset = assets.get(assetIndex);
				
				// Compared by reference, so further updates within the same slice of progress do
				// not trigger another decode.
				if (nextAsset == null || nextAsset == _nextAsset || nextAsset == _currentAsset) {
					return;
				}
				
				_nextAsset = nextAsset;
				// Only the scheduling happens under the lock; the decode itself runs on the
				// executor thread.
				_executor.execute(_decodeRunnable);
				DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, currentProgress, maxProgress, _nextAsset.uri);
			}
		}
	};
	
	/**
	 * run is synchronized on the runnable, so at most one decode runs at a time even when it is
	 * queued several times.
	 */
	private final Runnable _decodeRunnable = new Runnable() {
		@Override
		public synchronized void run() {
			final Asset asset;
			final BitmapFactory.Options swapOptions;
			
			synchronized (_swapLock) {
				// Reading _nextAsset at run time means the newest requested asset is decoded; a
				// null value means updates were disabled, and nothing is done.
				asset = _nextAsset;
				if (asset == null) {
					return;
				}
				swapOptions = _swapOptions;
				_swapOptions = null;
			}
			
			// Decoding happens outside _swapLock so progress callbacks and onDraw are not blocked
			// during it.
			final BitmapFactory.Options nextOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_article, _overlay, _lifecycle.getLifecycleState(), asset, swapOptions);
			
			synchronized (_swapLock) {
				
				// Updates may have been disabled while decoding; the cleanup has already run then,
				// so the new bitmap is recycled instead of published.
				if (_progressUpdatesEnabled) {
					_nextOptions = nextOptions;
					// Invalidating from this worker thread leads to onDraw, which performs the
					// swap.
					UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
				}
				else {
					if (nextOptions.inBitmap != null) {
						nextOptions.inBitmap.recycle();
					}
				}
			}
		}
	};
	
	private class PendingProgressUpdate {
		public boolean isPlaying;
		public int currentProgress;
		public int maxProgress;
	}
	
	public AudioOverlayView(Context context,
							final Article article,
							AudioOverlay overlay,
							Orientation orientation,
							OverlayBindingActionService overlayBindingActionService,
							final BackgroundExecutor executor,
							ActivityLifecycleService activityLifecycleService,
							ThreadUtils threadUtils,
							MediaUtils mediaUtils,
							MediaPlaybackManager mediaPlaybackManager,
							com.belrerel.android.momentum.image.BitmapFactory bitmapFactory,
							BitmapUtils bitmapUtils,
							SignalFactory signalFactory) {
		super(context);
		
		_article = article;
		_overlay = overlay;
		_threadUtils = threadUtils;
		_bitmapFactory = bitmapFactory;
		_executor = executor;
		
		setContentDescription(_overlay.contentDescriptionForAutomation);
		
		// Only portrait and landscape select asset lists; any other orientation is rejected.
		switch (orientation) {
			case PORTRAIT:
				_playAssets = _overlay.portraitPlayAssets;
				_pauseAssets = _overlay.portraitPauseAssets;
				break;
			case LANDSCAPE:
				_playAssets = _overlay.landscapePlayAssets;
				_pauseAssets = _overlay.landscapePauseAssets;
				break;
			default:
				throw new IllegalArgumentException("Unsupported orientation " + orientation + " for overlay " + _overlay.id);
		}
		
		if (_pauseAssets == null || _pauseAssets.isEmpty()) {
			_memoryEstimate = 0;
		}
		else {
			// At most two bitmaps are held at once: the current image and the next one.
			Dimension size = _pauseAssets.get(0).size;
			if (size == null) {
				_memoryEstimate = 0;
			}
			else {
				// Only the first pause asset's size is used. Example: five pause assets count
				// twice one bitmap's size, and a single asset counts once; play assets are not
				// counted.
				int nBmps = Math.min(_pauseAssets.size(), 2);
				_memoryEstimate = bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height) * nBmps;
			}
		}
		
		// An existing playable is reused only when it belongs to the same article id and overlay
		// id. Background overlays check the manager's background playable, and the others check
		// the focus content.
		if (_overlay.continuePlayingInBackground) {
			AudioPlayable suppliedAudioPlayable = mediaPlaybackManager.getBackgroundAudioPlayable();
			if (suppliedAudioPlayable != null && suppliedAudioPlayable.getArticle().getId().equals(_article.getId()) && suppliedAudioPlayable.getAudioOverlay().id.equals(_overlay.id)) {
				_audioPlayable = suppliedAudioPlayable;
			}
		}
		else {
			IPlayableContent suppliedAudioPlayable = mediaPlaybackManager.getFocusContent();
			if (suppliedAudioPlayable instanceof AudioPlayable &&
				((AudioPlayable) suppliedAudioPlayable).getArticle().getId().equals(_article.getId()) &&
				((AudioPlayable) suppliedAudioPlayable).getAudioOverlay().id.equals(_overlay.id)) {
				_audioPlayable = (AudioPlayable)suppliedAudioPlayable;
			}
		}
		
		if (_audioPlayable == null) {
			OverlayTracker tracker = new OverlayTracker(overlay, article, OverlayType.AUDIO);
			// The pause asset count is passed as 0 when there is no pause list.
			_audioPlayable = new AudioPlayable(_article, _overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), tracker, threadUtils, mediaUtils, mediaPlaybackManager);
		}
		
		// Overrides tie progress updates to visibility: onInView and onNear enable them, and
		// onFar, onOutside and onExitFar disable them.
		_lifecycle = new OverlayLifecycleDelegate(this, overlayBindingActionService, _overlay.autoStart, _overlay.autoStartDelay, executor, activityLifecycleService, signalFactory) {
			
			@Override
			public void onInView() {
				super.onInView();
				enableProgressUpdates(true);
			}
			
			@Override
			public void onNear(int directionVelocity, WindowLocation location) {
				super.onNear(directionVelocity, location);
				enableProgressUpdates(true);
			}
			
			@Override
			public void onFar(int directionVelocity, WindowLocation location) {
				super.onFar(directionVelocity, location);
				enableProgressUpdates(false);
			}
			
			@Override
			public void onOutside() {
				super.onOutside();
				enableProgressUpdates(false);
			}
			
			@Override
			public void onExitFar() {
				super.onExitFar();
				enableProgressUpdates(false);
			}
			
			@Override
			public void onUnfocus() {
				super.onUnfocus();
				
				// Playback survives unfocus only for overlays marked to continue in the
				// background.
				if (!_overlay.continuePlayingInBackground) {
					_audioPlayable.getPlayDelegate().reset();
					_audioPlayable.getPlayDelegate().release();
				}
			}
			
			@Override
			public void onAutoStart() {
				super.onAutoStart();
				// Auto start is skipped when the playable already has progress, so a reused
				// playable is not restarted from here.
				if (_audioPlayable.getProgress() <= 0) {
					
					// Start playback on the main thread.
					if (!_threadUtils.isMainThread()) {
						// Tracking and play must run on the main thread, so from another thread
						// they are posted with no delay.
						_threadUtils.postOnUiThread(new Runnable() {
							@Override
							public void run() {
								_audioPlayable.getTracker().trackStart(true);
								_audioPlayable.getPlayDelegate().play();
							}
						}, 0L, false);
					}
					
					else {
						_audioPlayable.getTracker().trackStart(true);
						_audioPlayable.getPlayDelegate().play();
					}
				}
			}
			
			@Override
			public IContentLifecycle.ReadyState getReadyState() {
				return IContentLifecycle.ReadyState.FULL;
			}
			
			@Override
			public boolean addVisibilityBlocker(Object toBlock) {
				// While playing, blockers are refused; the short circuit means super is not called
				// at all in that case.
				return _audioPlayable.getPlayDelegate().getPlayState() != IPlayable.PlayState.PLAYING && super.addVisibilityBlocker(toBlock);
			}
		};
		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true only when in view means later gestures in the sequence are
				// claimed only then.
				return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
					_lifecycle.manuallyStart();
					
					IPlayable playDelegate = _audioPlayable.getPlayDelegate();
					// RESET or PAUSED starts playback and PLAYING pauses it; any other state
					// throws.
					switch (playDelegate.getPlayState()) {
						case RESET:
						case PAUSED:
							DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
							playDelegate.play();
							break;
						case PLAYING:
							DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
							playDelegate.pause();
							break;
						default:
							throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
					}
					
					return true;
				}
				
				return false;
			}
		};
	}
	
	@Override
	public boolean setLayerType(int layerType) {
		return false;
	}
	
	/**
	 * Acts only when the flag changes, so repeated calls with the same value do nothing.
	 */
	private void enableProgressUpdates(boolean enable) {
		if (enable) {
			if (!_progressUpdatesEnabled) {
				_progressUpdatesEnabled = true;
				_lifecycle.removeVisibilityBlocker(this);
				
				// The listener is attached only when there is at least one image to show.
				if ((_playAssets != null && _playAssets.size() > 0)|| (_pauseAssets != null && _pauseAssets.size() > 0)) {
					_audioPlayable.setProgressListener(_progressListener);
				}
			}
		}
		else {
			if (_progressUpdatesEnabled) {
				_progressUpdatesEnabled = false;
				_lifecycle.addVisibilityBlocker(this);
				_audioPlayable.setProgressListener(null);
				
				// Hold the lock while we shut down progress animations and
				// bitmap decoding so that _executor can't stick something new
				// into the queue while we're still cleaning up.
				synchronized (_swapLock) {
					_nextAsset = null;
					if (_nextOptions != null && _nextOptions.inBitmap != null) {
						_nextOptions.inBitmap.recycle();
						_nextOptions = null;
					}
					_nextOptions = null;
					
					// Clearing _currentAsset makes the first progress callback after re-enabling
					// decode again, even for the same asset.
					_currentAsset = null;
					if (_currentOptions != null && _currentOptions.inBitmap != null) {
						_currentOptions.inBitmap.recycle();
						_currentOptions = null;
					}
					_currentOptions = null;
					
					if (_swapOptions != null && _swapOptions.inBitmap != null) {
						_swapOptions.inBitmap.recycle();
						_swapOptions = null;
					}
				}
			}
		}
	}
	
	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycle;
	}
	
	@Override
	public IPlayable getPlayDelegate() {
		return _audioPlayable.getPlayDelegate();
	}
	
	@Override
	public OverlayTracker getTracker() {
		return _audioPlayable.getTracker();
	}
	
	// IOverlayView
	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
		// Memory is counted only in IN_VIEW and NEAR, the states whose callbacks enable progress
		// updates and so can hold bitmaps.
		switch (state) {
			case IN_VIEW:
			case NEAR:
				return _memoryEstimate;
			default:
				return 0;
		}
	}
	
	@Override
	public Overlay getData() {
		return _overlay;
	}
	
	@Override
	public Article getArticle() {
		return _article;
	}
	
	// HasOnDoubleTapListener
	
	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		return _gestureListener;
	}
	
	// IOverlayActionTarget
	
	@Override
	public void executeAction(final OverlayAction action,
							  final IOverlayActionTarget.ExecutionDelegate delegate,
							  final OnEventOverlayBinding.Type triggeringEvent) {
		// The action always runs on the UI thread, and delegate.done() is called only after
		// executeAction returns.
		_threadUtils.postOnUiThread(new Runnable() {
			@Override
			public void run() {
				_audioPlayable.executeAction(action, delegate, triggeringEvent);
				delegate.done();
			}
		}, 0L, false);
	}
	
	// HasOnGestureListener
	
	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}
	
	// View
	
	@Override
	public void onDraw(Canvas canvas) {
		final Bitmap bitmap;
		
		// Swap in a newly decoded bitmap, if any, while holding the lock.
		synchronized (_swapLock) {
			if (_nextOptions != null) {
				bitmap = _nextOptions.inBitmap;
				
				// The outgoing current options are not recycled here; they become _swapOptions for
				// the next decode.
				_swapOptions = _currentOptions;
				_currentOptions = _nextOptions;
				_currentAsset = _nextAsset;
				_nextOptions = null;
				_nextAsset = null;
				
				// A progress update arrived while the swap was pending. Apply it
				// now, which schedules _decodeRunnable if a different asset
				// winds up being selected.
				if (_pendingProgressUpdate != null) {
					// The call enters _swapLock again on the same thread, which Java's reentrant
					// monitors allow. With the next fields now null, the update is applied instead
					// of buffered again.
					_progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
				}
			}
			else if (_currentOptions != null && _currentOptions.inBitmap != null) {
				bitmap = _currentOptions.inBitmap;
			}
			else {
				return;
			}
			
			// The swap above still happens when updates are disabled, but nothing is painted.
			if (bitmap == null || !_progressUpdatesEnabled) {
				return;
			}
			
			// Fits the bitmap inside the view, keeping its aspect ratio and centering it. Example:
			// a 400x300 view and a 200x200 bitmap give scale min(2, 1.5) = 1.5, so 300x300 at
			// offset (50, 0), which is rect 50,0,350,300.
			final float scaleFactor = Math.min(getMeasuredWidth() / (float) bitmap.getWidth(), getMeasuredHeight() / (float) bitmap.getHeight());
			final int scaledWidth = Math.round(bitmap.getWidth() * scaleFactor);
			final int scaledHeight = Math.round(bitmap.getHeight() * scaleFactor);
			
			// The halving is integer division, so an odd leftover is rounded down before
			// Math.round sees it.
			final int offsetX = Math.round((getMeasuredWidth() - scaledWidth) / 2);
			final int offsetY = Math.round((getMeasuredHeight() - scaledHeight) / 2);
			_canvasRect.set(offsetX, offsetY, scaledWidth + offsetX, scaledHeight + offsetY);
			
			// A null source rect draws the whole bitmap scaled into _canvasRect.
			canvas.drawBitmap(bitmap, null, _canvasRect, null);
		}
	}
}
