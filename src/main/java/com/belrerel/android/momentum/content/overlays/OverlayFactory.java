/*
 * Turns folio overlay model objects into the views that display them, choosing a view class by the
 * overlay's runtime type and passing each view the shared services it needs. contentForOverlay is
 * the entry point. Image overlays may be wrapped in a crossfade of thumbnail, full-resolution and
 * viewport layers. Hyperlink overlays are rebuilt as button overlays whose click binding opens the
 * link. MultiStateOverlayView and StateView receive this factory itself, and two package-visible
 * helpers supply the audio notification's remote view and builder.
 */
package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.analytics.overlays.OverlayTracker;
import com.belrerel.android.momentum.content.LoadPriority;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.RendererFactory;
import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.content.overlays.web.WebOverlayView;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.AudioOverlay;
import com.belrerel.android.momentum.foliomodel.ButtonOverlay;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.HyperlinkOverlay;
import com.belrerel.android.momentum.foliomodel.ImageOverlay;
import com.belrerel.android.momentum.foliomodel.ImagePanOverlay;
import com.belrerel.android.momentum.foliomodel.ImageSequenceOverlay;
import com.belrerel.android.momentum.foliomodel.MultiStateOverlay;
import com.belrerel.android.momentum.foliomodel.OnEventOverlayBinding;
import com.belrerel.android.momentum.foliomodel.OpenLinkAction;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.foliomodel.RasterAsset;
import com.belrerel.android.momentum.foliomodel.ScrollableFrameOverlay;
import com.belrerel.android.momentum.foliomodel.VideoOverlay;
import com.belrerel.android.momentum.foliomodel.WebviewOverlay;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.folioview.model.VideoOverlayViewModel;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ActivityLifecycleService;
import com.belrerel.android.momentum.utils.BitmapUtils;
import com.belrerel.android.momentum.utils.MediaUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per object graph, so every view built here shares the same injected service
 * objects.
 */
@Singleton
public class OverlayFactory
{
	/**
	 * Filled by field injection after construction; each stays null until then, so no method
	 * should be called on a factory built by hand.
	 */
	@Inject RendererFactory _rendererFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject PdfManager _pdfManager;
	@Inject FolioViewModel _folioViewModel;
	@Inject ThreadUtils _threadUtils;
	@Inject SignalFactory _signalFactory;
	@Inject ActivityLifecycleService _activityLifecycleService;
	@Inject OverlayBindingActionService _bindingService;
	@Inject BitmapUtils _bitmapUtils;
	@Inject BackgroundExecutor _executor;
	@Inject MediaPlaybackManager _mediaManager;
	@Inject MediaUtils _mediaUtils;

	/**
	 * Type checks run in order and the first match wins, so a class that extends an earlier-listed
	 * overlay type takes that earlier branch. The result is null for an unlisted type, for an
	 * image overlay with no asset in this orientation, and for a hyperlink overlay with no bounds
	 * in this orientation, so callers must handle null.
	 */
	public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		IOverlayView result = null;
				
		if(overlay instanceof ImageOverlay)
		{
			result = contentForImageOverlay(context, article, (ImageOverlay)overlay, orientation);
		}
		else if(overlay instanceof HyperlinkOverlay)
		{
			result = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay) overlay, dataStore, orientation);
		}
		else if(overlay instanceof MultiStateOverlay)
		{
			result = contentForContainerOverlay(context, article, (MultiStateOverlay) overlay, dataStore, orientation);
		}
		else if(overlay instanceof ButtonOverlay)
		{
			result = contentForButtonOverlay(context, article, (ButtonOverlay) overlay, dataStore, orientation);
		}
		else if(overlay instanceof WebviewOverlay)
		{
			result = new WebOverlayView(context, article, (WebviewOverlay)overlay, dataStore, _activityLifecycleService, _signalFactory);
		}
		else if (overlay instanceof VideoOverlay)
		{
			// Video views are built from the view model's entry for this overlay and article
			// rather than from the raw overlay. The cast throws ClassCastException if that entry
			// is not a VideoOverlayViewModel.
			VideoOverlayViewModel video = (VideoOverlayViewModel)_folioViewModel.getOverlay(overlay, article);
			result = new VideoOverlayView(context, article, video, orientation, _bindingService, _activityLifecycleService, _signalFactory);
		}
		else if(overlay instanceof ScrollableFrameOverlay)
		{
			result = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay)overlay, orientation, _signalFactory);
		}
		else if(overlay instanceof ImageSequenceOverlay)
		{
			result = new ImageSequenceOverlayView(article, (ImageSequenceOverlay)overlay, context, orientation, _bitmapUtils, _activityLifecycleService);
		}
		else if(overlay instanceof ImagePanOverlay)
		{
			result = new ImagePanOverlayView(context, article, (ImagePanOverlay)overlay, orientation, _signalFactory);
		}
		else if (overlay instanceof AudioOverlay)
		{
			// Audio needs the widest set of services: the executor, thread and media helpers, the
			// playback manager and the bitmap utilities.
			result = new AudioOverlayView(context, 
					article, 
					(AudioOverlay)overlay, 
					orientation, 
					_bindingService, 
					_executor, 
					_activityLifecycleService, 
					_threadUtils,					
					_mediaUtils,
					_mediaManager,
					_bitmapFactory,
					_bitmapUtils,
					_signalFactory);
		}
		return result;
	}
	
	/**
	 * Builds one to three ImageOverlayView layers for the orientation's asset. A single
	 * full-resolution layer is returned as is; any extra layer makes the result a
	 * CrossfadeOverlayView that holds all of them.
	 */
	private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation)
	{
		IOverlayView result;
		Asset asset = null;
		Asset thumbnail = null;

		// Any orientation other than PORTRAIT takes the landscape asset and thumbnail.
		if(orientation == Orientation.PORTRAIT)
		{
			asset = overlay.portraitAsset;
			thumbnail = overlay.portraitPdfThumbnail;
		}
		else
		{
			asset = overlay.landscapeAsset;
			thumbnail = overlay.landscapePdfThumbnail;
		}

		// With no asset for this orientation no view is built, even when a thumbnail exists; the
		// case is logged as a warning.
		if(asset == null)
		{
			DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
			result = null;
		}
		else
		{
			boolean isPdf = (asset instanceof PdfAsset);
			
			ImageOverlayView viewportImage = null;
			ImageOverlayView thumbnailImage = null;
			ImageOverlayView fullResOverlay = null;

			if(thumbnail != null)
			{
				// a PDF asset renders its thumbnail, otherwise the asset itself is rendered
				thumbnailImage = new ImageOverlayView(context, 
						article, 
						overlay, 
						thumbnail, 
						orientation, 
						(isPdf) ? 
							_rendererFactory.rendererForAsset(article, thumbnail) : 
								_rendererFactory.rendererForAsset(article, asset), 
						LoadPriority.ContentType.OVERLAY_BACKGROUND, 
						_signalFactory,
						!isPdf);
			}
				
			// For a PDF asset the full-resolution layer uses rendererForPdfAsset with flags true
			// and false, and the viewport layer below uses true and true. Raster assets use the
			// generic renderer.
			fullResOverlay = new ImageOverlayView(context, 
					article, 
					overlay, 
					asset, 
					orientation, 
					(isPdf) ? 
						_rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, false) : 
							_rendererFactory.rendererForAsset(article, asset), 
					LoadPriority.ContentType.OVERLAY, 
					_signalFactory,
					!isPdf);
			
			// Only PDF assets get a viewport layer, which loads with OVERLAY_VIEWPORT priority.
			if(isPdf)
			{
				viewportImage = new ImageOverlayView(context, 
						article, 
						overlay, 
						asset, 
						orientation, 
						_rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true), 
						LoadPriority.ContentType.OVERLAY_VIEWPORT, 
						_signalFactory,
						!isPdf);

			}
			
			// For example, a raster asset with a thumbnail gives a crossfade of thumbnail and full
			// resolution with no viewport, and a raster asset without one returns the
			// full-resolution view alone. A PDF asset always ends up in a crossfade, because its
			// viewport layer is never null.
			if(viewportImage != null || thumbnailImage != null)
				result = new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY, thumbnailImage, fullResOverlay, viewportImage, _signalFactory, article, overlay, -1);
			else
				result = fullResOverlay;
			
			// The description goes on the outermost view, which is the crossfade when one was
			// built.
			if(overlay.contentDescriptionForAutomation != null)
				result.getView().setContentDescription(overlay.contentDescriptionForAutomation);
		}

		return result;
	}

	/**
	 * Converts the hyperlink into a ButtonOverlay with the same id, bounds and automation
	 * description, plus a CLICK binding carrying an OpenLinkAction, and builds it through the
	 * ordinary button path.
	 */
	private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		ButtonOverlayView result;
		Rect bounds;

		if(orientation == Orientation.PORTRAIT)
			bounds = overlay.portraitBounds;
		else
			bounds = overlay.landscapeBounds;
		
		// Missing bounds for the current orientation give no view, even if the other orientation
		// has bounds.
		if(bounds == null)
			result = null;
		else
		{		
			ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);

			buttonOverlay.portraitBounds = overlay.portraitBounds;
			buttonOverlay.landscapeBounds = overlay.landscapeBounds;
			buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

			OnEventOverlayBinding clickBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
			clickBinding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
			buttonOverlay.bindings.add(clickBinding);
	
			// The same raster asset fills both orientation slots and is sized from the current
			// orientation's bounds. For example, portrait bounds of 200 by 80 give a 200 by 80
			// dimension in the landscape slot as well.
			if(overlay.upStateAssetUri != null)						
				buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
			
			if(overlay.downStateAssetUri != null)						
				buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
	
			result = contentForButtonOverlay(context, article, buttonOverlay, dataStore, orientation);
			// Own tracking is switched off on every button view made from a hyperlink.
			result.getTracker().setOwnTrackingEnabled(false);
		}
		
		return result;
		
	}
	
	private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		return new ButtonOverlayView(article, overlay, dataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
	}
	
	private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Orientation orientation)
	{
		// The multi-state view receives this factory and a new slideshow task factory on each
		// call, so no slideshow task factory is shared between views.
		return new MultiStateOverlayView(article, overlay, dataStore, context, orientation, this, _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils, _bindingService);
	}
	
	/**
	 * Package-visible so views in this package can build the view for one state; the caller
	 * supplies the tracker instead of the view making its own.
	 */
	StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore, Orientation orientation, OverlayTracker tracker)
	{
		return new StateView(context,  article,  state, dataStore,  orientation, this,  _folioViewUtils,  _threadUtils, tracker, _signalFactory);
	}
	
	RemoteViews getViewForAudioNotification()
	{
		// The package name comes from the application context rather than from a passed context.
		return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.notification_content_audio);
	}
	
	NotificationCompat.Builder getBuilderForAudioNotification(Context context)
	{
		// Each call returns a new builder, so notification settings aren't carried over between
		// callers.
		return new NotificationCompat.Builder(context);
	}
}
