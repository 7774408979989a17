package com.belrerel.android.momentum.content;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegate;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.BitmapUtils;
import com.belrerel.android.momentum.utils.UiUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;

import javax.inject.Inject;

/**
 * Draws one raster or PDF asset through its renderer. Rendering starts when the content comes near
 * or into view and the bitmap is dropped when it goes far. A result arrives on a worker thread, is
 * posted on the UI thread and swapped in on the next draw. With a viewport-scalable renderer only
 * the visible part is rendered, and only while the content is zoomed past its default scale.
 */
public class AssetView extends View implements IContent, IScalableContent
{
	@Inject
	ThreadUtils _threadUtils;
	@Inject
	MemoryManager _memoryManager;
	@Inject
	BitmapUtils _bitmapUtils;

	protected final Asset _asset;
	protected final AbstractRenderer _renderer;
	private final ContentLifecycleDelegate _lifecycleDelegate;

	/** The bitmap being drawn. */
	protected RefCountedBitmap _canvasBitmap = null;
	/** A rendered bitmap waiting for the next draw to replace _canvasBitmap. */
	protected RefCountedBitmap _postedBitmap = null;
	/** Where the canvas bitmap was last drawn, in view coordinates. */
	protected final Rect _canvasBitmapRect = new Rect();
	/** The visible part of this view, in its own coordinates; empty until a parent gives one. */
	protected final Rect _currentViewport = new Rect();
	/** The current scale, times _scalingFactorAdjuster. */
	protected float _scalingFactor = 1.0f;
	/** The default (unzoomed) scale, times _scalingFactorAdjuster. */
	protected float _anchorScalingFactor = 1.0f;
	/** Relates the asset's size to the size it is shown at; subclasses set it. */
	protected float _scalingFactorAdjuster = 1.0f;

	private final Paint _bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

	/** The scales last given by the parent, before the adjuster is applied. */
	private float _baseScale = 1.0f;
	private float _scale = 1.0f;

	/** Counts render requests; a result whose number is no longer current is dropped. */
	private int _renderGeneration = 0;
	private ListenableFuture<RefCountedBitmap> _renderFuture = null;
	/** Set while a render was asked for since the last unload; the values it was asked with follow. */
	private boolean _hasRenderRequest = false;
	private float _requestedScalingFactor = 0.0f;
	private float _requestedAnchorScalingFactor = 0.0f;
	private final Rect _requestedViewport = new Rect();

	public AssetView(final Context context, final Asset asset, final AbstractRenderer renderer, final LoadPriority.ContentType contentType, final SignalFactory signalFactory)
	{
		super(context);
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_asset = asset;
		_renderer = renderer;

		// Loading follows the range: NEAR and IN_VIEW render, FAR and beyond drop the bitmap. The
		// state is updated before loading, because the load priority comes from it.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory)
		{
			@Override
			public void onInView()
			{
				super.onInView();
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
				unload();
				super.onFar(position, location);
			}

			@Override
			public void onOutside()
			{
				unload();
				super.onOutside();
			}

			@Override
			public void onExitFar()
			{
				unload();
				super.onExitFar();
			}
		};
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(final int layerType)
	{
		setLayerType(layerType, null);
		return true;
	}

	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState nextLifecycleState)
	{
		int estimate = 0;
		// Only NEAR and IN_VIEW hold a bitmap.
		if (nextLifecycleState == IContentLifecycle.LifecycleState.NEAR || nextLifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
		{
			if (_renderer.isViewportScalable())
			{
				// The viewport layer holds the visible part, and only while zoomed.
				if (isZoomed() && !_currentViewport.isEmpty())
				{
					estimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(_currentViewport.width(), _currentViewport.height());
				}
			}
			else if (_asset.size != null)
			{
				// A PDF page is rendered at the default scale; a raster image is decoded at its size.
				final float scale = (_asset instanceof PdfAsset) ? _anchorScalingFactor : 1.0f;
				estimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * scale), Math.round(_asset.size.height * scale));
			}
		}
		return estimate;
	}

	@Override
	public void setScalingFactor(final float scaleBase, final float scale, final Rect bounds, final boolean isSubViewScaling)
	{
		_baseScale = scaleBase;
		_scale = scale;
		if (bounds != null)
		{
			setCurrentViewport(bounds);
		}
		updateScalingFactors();
		requestRender();
		invalidate();
	}

	@Override
	public void setViewportWhenScaled(final Rect viewportRect, final boolean isSubViewScaling)
	{
		if (viewportRect != null)
		{
			setCurrentViewport(viewportRect);
		}
		else
		{
			_currentViewport.setEmpty();
		}
		requestRender();
		invalidate();
	}

	/**
	 * Keeps the part of this view inside the viewport, which is given in the parent's
	 * coordinates, in this view's coordinates.
	 */
	private void setCurrentViewport(final Rect parentViewport)
	{
		UiUtils.setChildViewportRectRelativeToParentViewportRect(new Rect(getLeft(), getTop(), getRight(), getBottom()), parentViewport, _currentViewport);
	}

	@Override
	protected void onDraw(final Canvas canvas)
	{
		// A posted bitmap replaces the one drawn so far.
		if (_postedBitmap != null)
		{
			if (_canvasBitmap != null)
			{
				_canvasBitmap.release();
			}
			_canvasBitmap = _postedBitmap;
			_postedBitmap = null;
		}

		if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null)
		{
			return;
		}

		if (_renderer.isViewportScalable())
		{
			// The viewport layer is drawn only while zoomed, and only a bitmap rendered at the
			// current scale, over the part of the page it was rendered for.
			final Rect renderedRect = _canvasBitmap.getViewport();
			if (isZoomed() && _canvasBitmap.getScalingFactor() == _scalingFactor && renderedRect != null && !renderedRect.isEmpty())
			{
				// The rect is in page pixels at the current scale; the view may be laid out at a
				// slightly different size than the asset.
				final float xFactor = (_asset.size == null) ? 1.0f : getWidth() / (_asset.size.width * _scalingFactor);
				final float yFactor = (_asset.size == null) ? 1.0f : getHeight() / (_asset.size.height * _scalingFactor);
				_canvasBitmapRect.set(Math.round(renderedRect.left * xFactor), Math.round(renderedRect.top * yFactor),
						Math.round(renderedRect.right * xFactor), Math.round(renderedRect.bottom * yFactor));
				canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, _bitmapPaint);
			}
		}
		else
		{
			// The whole asset fills the view.
			_canvasBitmapRect.set(0, 0, getWidth(), getHeight());
			canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, _bitmapPaint);
		}
	}

	private boolean isZoomed()
	{
		return _scalingFactor != _anchorScalingFactor;
	}

	private boolean isInLoadingRange()
	{
		return _lifecycleDelegate.getLifecycleState().ordinal() >= IContentLifecycle.LifecycleState.NEAR.ordinal();
	}

	private void updateScalingFactors()
	{
		_anchorScalingFactor = _baseScale * _scalingFactorAdjuster;
		_scalingFactor = _scale * _scalingFactorAdjuster;
	}

	private void load()
	{
		_renderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
		// A subclass may have set the adjuster after construction.
		updateScalingFactors();
		requestRender();
	}

	/**
	 * Starts a render when the content is in loading range and what is shown (or on its way) does
	 * not match the current scale and viewport.
	 */
	private void requestRender()
	{
		if (!isInLoadingRange())
		{
			return;
		}

		if (_renderer.isViewportScalable())
		{
			// At the default scale the full page below is sharp enough.
			if (!isZoomed() || _currentViewport.isEmpty())
			{
				return;
			}
			if (_hasRenderRequest && _requestedScalingFactor == _scalingFactor && _requestedViewport.equals(_currentViewport))
			{
				return;
			}
		}
		else if (_hasRenderRequest && (_requestedAnchorScalingFactor == _anchorScalingFactor || !(_asset instanceof PdfAsset)))
		{
			// A raster image does not depend on the scale; a PDF page is rendered again only for a
			// new default scale.
			return;
		}

		startRender();
	}

	private void startRender()
	{
		// A render still running for older values is dropped.
		if (_renderFuture != null)
		{
			_renderFuture.cancel(true);
			_renderer.cancel();
		}

		final int generation = ++_renderGeneration;
		_hasRenderRequest = true;
		_requestedScalingFactor = _scalingFactor;
		_requestedAnchorScalingFactor = _anchorScalingFactor;
		_requestedViewport.set(_currentViewport);

		_renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
		if (_renderer.isViewportScalable())
		{
			_renderer.setViewport(_currentViewport);
		}

		DpsLog.v(DpsLogCategory.RENDERER, "AssetView render %s scale %f anchor %f", _renderer, _scalingFactor, _anchorScalingFactor);
		_renderFuture = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>()
		{
			@Override
			public void onSuccess(final RefCountedBitmap result)
			{
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onRendered(generation, result);
					}
				});
			}

			@Override
			public void onFailure(final Throwable t)
			{
				_threadUtils.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						onRenderFailed(generation, t);
					}
				});
			}
		});
	}

	private void onRendered(final int generation, final RefCountedBitmap result)
	{
		// A result that arrives after an unload or a newer request is released at once.
		if (generation != _renderGeneration || !isInLoadingRange())
		{
			if (result != null)
			{
				result.release();
			}
			return;
		}
		_renderFuture = null;

		if (result == null)
		{
			DpsLog.w(DpsLogCategory.RENDERER, "AssetView got no bitmap from %s", _renderer);
			_hasRenderRequest = false;
			return;
		}

		if (_postedBitmap != null)
		{
			_postedBitmap.release();
		}
		_postedBitmap = result;
		invalidate();
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
	}

	private void onRenderFailed(final int generation, final Throwable t)
	{
		if (generation != _renderGeneration)
		{
			return;
		}
		_renderFuture = null;
		// The next load asks again.
		_hasRenderRequest = false;

		if (t instanceof OutOfMemoryError)
		{
			// The memory manager shrinks the loading windows and has the content loaded again.
			_memoryManager.onOutOfMemory(this, _lifecycleDelegate.getLifecycleState());
		}
		else if (!(t instanceof CancellationException))
		{
			DpsLog.w(DpsLogCategory.RENDERER, t, "AssetView failed to render %s", _renderer);
		}
	}

	private void unload()
	{
		++_renderGeneration;
		_hasRenderRequest = false;
		if (_renderFuture != null)
		{
			_renderFuture.cancel(true);
			_renderFuture = null;
		}
		_renderer.cancel();
		_renderer.unload();

		if (_postedBitmap != null)
		{
			_postedBitmap.release();
			_postedBitmap = null;
		}
		if (_canvasBitmap != null)
		{
			_canvasBitmap.release();
			_canvasBitmap = null;
		}
		invalidate();
		_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
	}
}
