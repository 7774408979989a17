/*
 * Draws an image overlay's raster or PDF asset inside an article page. When asset scaling is on,
 * sizing and drawing are left entirely to AssetView. Otherwise the constructor fixes the overlay
 * and asset sizes for the given orientation and sets up the renderer, and onSizeChanged replaces
 * the window size with the real view size. onDraw swaps in any posted bitmap and positions it
 * through updateRects, which uses PdfUtils.calculateOverlayRect and the bitmap's viewport and crop
 * box. It then fills the overlay's background colour around the image. The bitmaps, scaling factor
 * and destination rect are state shared with AssetView.
 */
package com.belrerel.android.momentum.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.belrerel.android.momentum.content.AbstractRenderer;
import com.belrerel.android.momentum.content.AssetView;
import com.belrerel.android.momentum.content.LoadPriority;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Asset;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.ImageOverlay;
import com.belrerel.android.momentum.foliomodel.PdfAsset;
import com.belrerel.android.momentum.foliomodel.RasterAsset;
import com.belrerel.android.momentum.foliomodel.ScalingBehavior;
import com.belrerel.android.momentum.image.RefCountedPdfBitmap;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView
{
  /**
   * Rects and paint are kept and reused on every draw so onDraw allocates nothing for the
   * background.
   */
  private final Background      _background = new Background();
  private final Article         _article;
  private final ImageOverlay    _overlay;
  /**
   * When true, every geometry field below stays null; they are read only in the non-asset-scaling
   * branches of onSizeChanged and onDraw.
   */
  private final boolean         _useAssetScaling;
  private final Rect            _screenRect;
  private final Rect            _cropBox;
  private final Rect            _overlayRect;
  private final Dimension       _overlayDimensions;
  private final Dimension       _assetDimensions;

  private class Background
  {
    public final Rect  above   = new Rect();
    public final Rect  bottom  = new Rect();
    public final Rect  left    = new Rect();
    public final Rect  right   = new Rect();
    public final Paint paint   = new Paint();
  }
  
  public ImageOverlayView(final Context                   context,
                          final Article                   article,
                          final ImageOverlay              overlay,
                          final Asset                     asset,
                          final Orientation               orientation,
                          final AbstractRenderer          renderer,
                          final LoadPriority.ContentType contentType,
                          final SignalFactory             signalFactory,
                          final boolean                   useAssetScaling)
  {
    super(context, asset, renderer, contentType, signalFactory);
    
    if (article == null) throw new IllegalArgumentException("Article is null");
    if (overlay == null) throw new IllegalArgumentException("Overlay is null");
    
    this._article           = article;
    this._overlay           = overlay;
    this._useAssetScaling   = useAssetScaling;
    
    if (_useAssetScaling) {
      _screenRect        = null;
      _cropBox           = null;
      _overlayRect       = null;
      _overlayDimensions = null;
      _assetDimensions   = null;
    } else {
      _screenRect      = new Rect();
      _cropBox         = new Rect();
      _overlayRect     = new Rect();
      
      if (orientation == Orientation.PORTRAIT) {
        _screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
        _overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
      } else {
        _screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
        _overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
      }
      
      // For a raster asset, the declared size comes from the overlay's asset for this orientation,
      // not from the raster itself. The crop box and scaling therefore follow that asset's size,
      // and construction fails if it has none.
      if (_asset instanceof RasterAsset) {
        final Asset pdfAsset = (orientation == Orientation.PORTRAIT) ? overlay.portraitAsset : overlay.landscapeAsset;
        if (pdfAsset.size != null) {
          _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
        } else {
          throw new IllegalArgumentException("pdfAsset size is null");
        }

        _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
      } else {
        _cropBox.set(0, 0, _asset.size.width, _asset.size.height);

        _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
      }

      // The adjuster is the smaller of the two ratios, so the asset fits both ways. Example:
      // overlay 600x400 and asset 1200x1000 give 0.5 and 0.4, so 0.4 is used.
      if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
        final float widthRatio  = ((float) _overlayDimensions.width  / (float) _assetDimensions.width);
        final float heightRatio = ((float) _overlayDimensions.height / (float) _assetDimensions.height);

        _scalingFactorAdjuster = Math.min(widthRatio, heightRatio);
      }
          
      _renderer.setScalingBehavior(_overlay.scalingBehavior);
      _renderer.setContentDeclaredSize(_assetDimensions);
      _renderer.setWindowSize(_overlayDimensions);
      _renderer.setHorizontalJustification(_overlay.horizontalJustification);
      _renderer.setVerticalJustification(_overlay.verticalJustification);
    }
  }
  
  @Override
  public void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
  {
    if (_useAssetScaling) {
      super.onSizeChanged(w, h, oldw, oldh);
    } else {
      // The real view size replaces the bounds-based size set in the constructor, both for
      // placement and for the renderer.
      _screenRect.set(0, 0, w, h);
      _renderer.setWindowSize(new Dimension(w, h));
      
      DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
    }
  }
  
  @Override
  public void onDraw(final Canvas canvas) {
    if (_useAssetScaling) {
      super.onDraw(canvas);
    } else {

      // If we have a "posted" bitmap then release the current canvas bitmap and
      // replace it with the posted bitmap.
      if (_postedBitmap != null) {
        // The old bitmap is released before being replaced, and the posted bitmap passes to
        // _canvasBitmap, so only one reference is held.
        if (_canvasBitmap != null) {
          _canvasBitmap.release();
          _canvasBitmap = null;
        }
        _canvasBitmap = _postedBitmap;
        _postedBitmap = null;
      }

      if (_renderer.isViewportScalable()) {
        // A scalable viewport is drawn only when the bitmap has a non-empty viewport, the zoom
        // differs from the anchor, and the bitmap was rendered at the current scaling factor.
        // Otherwise the canvas is cleared to transparent.
        if ((_canvasBitmap != null) && (_canvasBitmap.getViewport() != null) && !_canvasBitmap.getViewport().isEmpty() &&
                _scalingFactor != _anchorScalingFactor && _canvasBitmap.getScalingFactor() == _scalingFactor) {
          updateRects(_canvasBitmap.getViewport());
          canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
        } else {
          canvas.drawColor(0x00000000);
        }
      } else {
        // With no bitmap yet, the current viewport is used so the placeholder area matches where
        // the image will go.
        updateRects((_canvasBitmap == null) ? _currentViewport : _canvasBitmap.getViewport());
        paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);
        if ((_canvasBitmap != null) && (_canvasBitmap.getBitmap() != null)) {
          canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
        } else {
          // Fill the space, so that the "transparent" areas of the PDF get the background color of the PDF.
          canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
          canvas.drawColor(_overlay.pdfBackgroundColor);
        }
      }
    }
  }

  private void paintBackgroundColor(final Canvas canvas, final Rect avoidRect, final int color)
  {
    // Above and below span the full width; left and right cover only the overlay's rows, so no
    // area is painted twice. Empty bands, such as a zero-height top band when the overlay touches
    // the top, are skipped.
    _background.above.set(   0,                  0,              canvas.getWidth(), avoidRect.top);
    _background.bottom.set(  0,                  avoidRect.bottom, canvas.getWidth(), canvas.getHeight());
    _background.left.set(    0,                  avoidRect.top,    avoidRect.left,    avoidRect.bottom);
    _background.right.set(   avoidRect.right,     avoidRect.top,    canvas.getWidth(), avoidRect.bottom);

    _background.paint.setColor(color);

    if (!_background.above.isEmpty()) {
      canvas.drawRect(_background.above, _background.paint);
    }
    if (!_background.left.isEmpty()) {
      canvas.drawRect(_background.left, _background.paint);
    }
    if (!_background.right.isEmpty()) {
      canvas.drawRect(_background.right, _background.paint);
    }
    if (!_background.bottom.isEmpty()) {
      canvas.drawRect(_background.bottom, _background.paint);
    }
  }

  private void updateRects(final Rect pageEntryViewport) {
    // Only a PDF bitmap holding pixels supplies a crop box. If that box is empty or missing, the
    // crop box from the constructor or an earlier draw stays in use.
    final Rect cropBox = ((_canvasBitmap instanceof RefCountedPdfBitmap) && (_canvasBitmap.getBitmap() != null))
            ? ((RefCountedPdfBitmap)_canvasBitmap).getCropBox()
            : null;
    if ((cropBox != null) && !cropBox.isEmpty()) {
      _cropBox.set(cropBox);
    }
    // A missing size gives no rect, and the last one stays.
    final Rect overlayRect = PdfUtils.calculateOverlayRect(
                    new Dimension(_screenRect.width(), _screenRect.height()),
                    new Dimension(_cropBox.width(), _cropBox.height()),
                    _overlay.scalingBehavior,
                    _scalingFactor,
                    _overlay.verticalJustification,
                    _overlay.horizontalJustification);
    if (overlayRect != null) {
      this._overlayRect.set(overlayRect);
    }

    // The drawing origin is pushed to at least the viewport's top-left. Example: overlay left 0
    // and viewport left 200 give left 200.
    int left = _overlayRect.left;
    int top= _overlayRect.top;

    if (pageEntryViewport != null && !pageEntryViewport.isEmpty()) {
      left = Math.max(left, pageEntryViewport.left);
      top= Math.max(top, pageEntryViewport.top);
    }
    // A PDF in a scalable viewport is drawn at the bitmap's own pixel size; otherwise the bitmap
    // is stretched to the overlay rect.
    if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && (_canvasBitmap != null) && (_canvasBitmap.getBitmap() != null)) {
      // Republish rect in case left or top have changed.
      _canvasBitmapRect.set(left, top, _canvasBitmap.getBitmap().getWidth() + left, _canvasBitmap.getBitmap().getHeight() + top);
    } else {
      _canvasBitmapRect.set(left, top, _overlayRect.width() + left, _overlayRect.height() + top);
    }

    // Applies only to isomorphic overlays whose size equals the asset size, and whose crop box is
    // within 2 pixels of it. Example on a 1024-wide screen: left 2 becomes 0 and right 1022
    // becomes 1024. The overlay rect then copies the snapped rect, so the background bands leave
    // no sliver.
    if ((_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC) && _overlayDimensions.equals(_assetDimensions) &&
            (Math.abs(_assetDimensions.width - _cropBox.width()) < 3) && (Math.abs(_assetDimensions.height - _cropBox.height()) < 3)) {
      // Snap to the screen edges if within three pixels

      _canvasBitmapRect.left   = ((Math.abs(_canvasBitmapRect.left - _screenRect.left)  < 3) ? _screenRect.left   : _canvasBitmapRect.left);
      _canvasBitmapRect.top    = ((Math.abs(_canvasBitmapRect.top - _screenRect.top)    < 3) ? _screenRect.top    : _canvasBitmapRect.top);
      _canvasBitmapRect.right  = ((Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3) ? _screenRect.right  : _canvasBitmapRect.right);
      _canvasBitmapRect.bottom = ((Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3) ? _screenRect.bottom : _canvasBitmapRect.bottom);

      _overlayRect.set(_canvasBitmapRect);
    }
  }

  @Override
  public ImageOverlay getData() {
    return _overlay;
  }
  
  @Override
  public Article getArticle() {
    return _article;
  }
}
