package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.AssetView;
import com.belrerel.android.momentum.content.CrossfadeView;
import com.belrerel.android.momentum.content.IContent;
import com.belrerel.android.momentum.content.LoadPriority;
import com.belrerel.android.momentum.content.RendererFactory;
import com.belrerel.android.momentum.content.delegates.ContentLifecycleDelegate;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.ImagePanOverlay;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.foliomodel.RasterAsset;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.folioview.view.ScrollView2D;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * View for a {@link ImagePanOverlay}.
 */
public class ImagePanOverlayView implements IOverlayView {
   @Inject FolioViewUtils _folioViewUtils;
   @Inject RendererFactory _rendererFactory;
   @Inject ViewFactory _viewFactory;
   private final Article _article;
   private final ImagePanOverlay _overlay;
   private final IContent _contentView;
   private final ContentLifecycleDelegate _lifecycleDelegate;

   /** The scroll2d view that handles scrolling, scaling and animations for the image pan. */
   private final ScrollView2D _scrollView;
   /**
    * Whether the scroll view has scaling enabled.  This is dependent on whether the source asset(s)
    * for the overlay are the appropriate physical size to properly pan and zoom.
    */
   private final boolean _scalingEnabled;
   /** Initial X scroll position of the scroll view. */
   private final int _initialScrollX;
   /** Initial Y scroll position of the scroll view. */
   private final int _initialScrollY;


   /**
    * Primary constructor.
    * 
    * @param context Non-null Context reference for view creation
    * @param overlay Non-null overlay to be used as data
    * @param orientation The current FolioView orientation.
    */
   public ImagePanOverlayView(
      final Context context,
      final Article article,
      final ImagePanOverlay overlay,
      final Orientation orientation,
      final SignalFactory signalFactory
   ) {
      // signalFactory is not checked here and is passed on as given.
      if (context == null || article == null || overlay == null || orientation == null) {
         throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
      }
      // Injection has to run first, because _rendererFactory, _viewFactory and _folioViewUtils are
      // used further down this constructor and are null until it does.
      MainApplication.getApplication().getApplicationGraph().inject(this);
      _article = article;
      _overlay = overlay;

      /* Get the correct asset based on the current orientation */
      Asset asset;
      Rect viewport;
      if (orientation == Orientation.LANDSCAPE) {
         asset = _overlay.landscapeAsset;
         // With no initial viewport the whole asset is the viewport, so initialScale below comes
         // out equal to minScale.
         viewport = _overlay.landscapeInitialViewport == null ? new Rect(0, 0, asset.size.width, asset.size.height) :
            _overlay.landscapeInitialViewport;
      }
      else if (orientation == Orientation.PORTRAIT) {
         asset = _overlay.portraitAsset;
         viewport = _overlay.portraitInitialViewport == null ? new Rect(0, 0, asset.size.width, asset.size.height) :
            _overlay.portraitInitialViewport;
      }
      else {
         throw new IllegalArgumentException("Unexpected orientation: " + orientation);
      }


      if (asset instanceof RasterAsset) {
         _contentView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset),
            LoadPriority.ContentType.OVERLAY, signalFactory);
      }
      else if (asset instanceof PdfAsset) {
         // A PDF gets two renderings of the same asset, a base view and a viewport view, and the
         // CrossfadeView switches between them. The value 200 is passed straight through to
         // CrossfadeView.
         AssetView baseView = new AssetView(context, asset, _rendererFactory.rendererForAsset(article, asset),
               LoadPriority.ContentType.OVERLAY, signalFactory);
         AssetView viewportView = new AssetView(context, asset,
               _rendererFactory.rendererForPdfAsset(article, (PdfAsset) asset, true, true),
               LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);
         _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, baseView, viewportView,
               signalFactory, 200);
      }
      else {
         // Only raster and PDF assets are supported; any other type fails construction.
         throw new IllegalArgumentException("Unhandled asset type " + asset);
      }

      // Each callback runs the overlay's own handling first and then forwards to the content view.
      // The ready state is always FULL.
      _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
         @Override
         public void onInView() {
            super.onInView();
            _contentView.getLifecycleDelegate().onInView();
         }

         @Override
         public void onNear(final int velocityX, final WindowLocation positionOfMedia) {
            super.onNear(velocityX, positionOfMedia);
            _contentView.getLifecycleDelegate().onNear(velocityX, positionOfMedia);
         }

         @Override
         public void onFar(final int velocityX, final WindowLocation positionOfMedia) {
            super.onFar(velocityX, positionOfMedia);
            _contentView.getLifecycleDelegate().onFar(velocityX, positionOfMedia);
         }

         @Override
         public void onOutside() {
            super.onOutside();
            _contentView.getLifecycleDelegate().onOutside();
         }

         @Override
         public void onExitFar() {
            super.onExitFar();
            _contentView.getLifecycleDelegate().onExitFar();
         }

         @Override
         public void onFocus() {
            super.onFocus();
         }

         @Override
         public void onUnfocus() {
            super.onUnfocus();
            // Losing focus always returns the overlay to its hidden, reset state. Gaining focus
            // does not enable it; only a single tap does.
            setOverlayEnabled(false);
         }

         @Override
         public IContentLifecycle.ReadyState getReadyState() {
            return IContentLifecycle.ReadyState.FULL;
         }
      };

      /* Configure the scroll view */
      _scrollView = _viewFactory.createScrollView(context);
      _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
      final Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
      final float overlayWidth = overlayBounds.width();
      final float overlayHeight = overlayBounds.height();

      /* Perform scaling calculations and scroll view configuration */
      final float scaleX = asset.size.width / overlayWidth;
      final float scaleY = asset.size.height / overlayHeight;
      _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, overlayBounds.width(), scaleX,
         overlayBounds.height(), scaleY);

      // The larger of the two ratios lets the scaled asset still cover the overlay on both axes.
      // For example, a 2000x1000 asset in a 500x400 overlay gives 0.25 and 0.4, so minScale is 0.4
      // and the asset shows at 800x400. An asset no bigger than the overlay gives 1, which turns
      // scaling off below.
      final float minScale = Math.min(Math.max(overlayWidth / asset.size.width, overlayHeight / asset.size.height), 1.0f);

      final float viewportScaleX = overlayWidth / viewport.width();
      final float viewportScaleY = overlayHeight / viewport.height();
      // Fits the initial viewport into the overlay, kept between minScale and 1. For example, a
      // 1000x500 viewport in a 500x400 overlay gives 0.5 and 0.8, so the scale is 0.8.
      final float initialScale = Math.min(Math.max(Math.max(viewportScaleX, viewportScaleY), minScale), 1.0f);

      final View contentView = _contentView.getView();
      // insert the view at the zeroth position
      _scrollView.addView(contentView, 0, new RelativeLayout.LayoutParams(asset.size.width, asset.size.height));

      // if the min scale is less than 1 then there is a possibility the asset is physically scalable
      _scalingEnabled = (minScale != 1.0f);
      _scrollView.setScalingEnabled(_scalingEnabled);
      _scrollView.setScalingLimits(minScale, 1.0f, initialScale, true);
      _scrollView.setDoubletapEnabled(false);

      // These positions must be set before the final setOverlayEnabled(false), which scrolls to
      // them. At scale 1 the offset term is 0. For example, left 100, width 500, anchor x 0.5 and
      // scale 0.8 give 100 + 500 * 0.5 * (-0.2) = 50.
      _initialScrollX = (int) (viewport.left + overlayWidth * _overlay.anchorPoint.x * (initialScale - 1));
      _initialScrollY = (int) (viewport.top + overlayHeight * _overlay.anchorPoint.y * (initialScale - 1));

      _scrollView.setVerticalScrollBarEnabled(false);
      _scrollView.setHorizontalScrollBarEnabled(false);

      _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
         @Override
         public boolean onSingleTapConfirmed(final MotionEvent e) {
            // only handle the tap while the content view is hidden; otherwise
            // the tap event bubbles up
            if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
               setOverlayEnabled(true);
               return true;
            }
            return false;
         }

         @Override
         public boolean onDoubleTap(final MotionEvent ev) {
            // if there is a double tap on top of the overlay while the overlay is enabled, we want to return it to the
            // disabled state
            if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
               setOverlayEnabled(false);
               return true;
            }
            return false;
         }
      });

      // start the overlay off disabled
      setOverlayEnabled(false);
   }


   /**
    * Sets parameters of the panning image appropriately for whether or not the overlay should be active or in a
    * disabled state.
    * 
    * @param enabled If true, shows the panning image and activates scrolling and zooming. If false, the image is
    *           hidden, scrolling and zooming get disabled, the scale is reset and the view is scrolled to its
    *           initial position.
    */
   private void setOverlayEnabled(final boolean enabled) {
      if (enabled) {
         _scrollView.getContentView().setVisibility(View.VISIBLE);
         _scrollView.setScrollingEnabled(true);
         // This restores the value decided in the constructor, so an asset that cannot be scaled
         // never becomes zoomable.
         _scrollView.setScalingEnabled(_scalingEnabled);
      }
      else {
         _scrollView.getContentView().setVisibility(View.INVISIBLE);
         _scrollView.setScrollingEnabled(false);
         _scrollView.setScalingEnabled(false);
         // The scale and any animation are settled before the scroll, so the scroll to the initial
         // position is applied last.
         _scrollView.setScaleToDefault();
         _scrollView.finishAnimation();
         _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
      }
   }


   @Override
   public View getView() {
      return _scrollView;
   }


   @Override
   public IContentLifecycle getLifecycleDelegate() {
      return _lifecycleDelegate;
   }


   @Override
   public boolean setLayerType(int layerType) {
      return _contentView.setLayerType(layerType);
   }


   @Override
   public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
      return _contentView.getMemoryEstimate(lifecycleState);
   }


   @Override
   public Overlay getData() {
      return _overlay;
   }


   @Override
   public Article getArticle() {
      return _article;
   }

}
