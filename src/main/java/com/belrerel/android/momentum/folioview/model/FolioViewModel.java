/*
 * Holds one shared view state for the open folio: the folio itself, its anchor scale, the
 * orientation, a fullscreen video and a cache of per-overlay view models. Setting a different
 * folio notifies the binding service, detaches scroll listeners from the old folio and its
 * articles, empties the overlay cache, resets the anchor scale and dispatches a change message on
 * the folio-changed signal. Most accessors lock on this instance, while the overlay cache is
 * guarded by its own monitor.
 */
package com.belrerel.android.momentum.folioview.model;

import com.belrerel.android.momentum.content.overlays.binding.OverlayBindingActionService;
import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.VideoOverlay;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.ChangeSignalMessage;
import com.belrerel.android.momentum.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewModel
{
	private volatile Folio _currentFolio = null;
	private volatile float _currentFolioAnchorScale = 1f;
	private volatile Orientation _currentOrientation = null;
	
	/**
	 * Keyed by the overlay model; only video overlays are ever added, and the map is emptied when
	 * the folio changes.
	 */
	private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();
	private VideoOverlayViewModel _fullscreenVideoOverlay = null;
	
	//A reference to the binding service so that we can notify it of the changing folio
	private OverlayBindingActionService _bindingService;
	
	private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;
	
	@Inject
	public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory)
	{
		_bindingService = bindingService;
		_currentFolioChangedSignal = signalFactory.createSignal();
	}
	
	public synchronized void setCurrentFolio(Folio currentFolio)
	{
		_bindingService.setCurrentFolio(currentFolio);
		
		// The cache has its own monitor because getOverlay locks only the map, not this object.
		synchronized (_currentOverlays)
		{
			// Cleanup runs only when a different folio replaces a non-null one; setting the same
			// folio again, or the first folio after null, keeps listeners and cached view models.
			if (_currentFolio != null && _currentFolio != currentFolio)
			{
				_currentFolio.getScrollPositionChangedSignal().removeAll();
				
				for (Article a : _currentFolio.getArticles())
					a.getScrollPositionChangedSignal().removeAll();
				
				_currentOverlays.clear();
			}
		}

		ChangeSignalMessage<Folio> msg = null;
		//Only trigger a change if there is reason TO change
		if (_currentFolio != currentFolio)
			msg = new ChangeSignalMessage<Folio>(_currentFolio, currentFolio, this);
		
		_currentFolio = currentFolio;
		_currentFolioAnchorScale = 1f;
		
		//Dispatch the event to the bound on callbacks
		if (msg != null)
			_currentFolioChangedSignal.dispatch(msg);
	}
	
	public synchronized Folio getCurrentFolio()
	{
		return _currentFolio;
	}
	
	public synchronized void setCurrentFolioAnchorScale(float currentFolioAnchorScale)
	{
		this._currentFolioAnchorScale = currentFolioAnchorScale;
	}
	
	public synchronized float getCurrentFolioAnchorScale()
	{
		return _currentFolioAnchorScale;
	}
	
	public synchronized void setCurrentOrientation(Orientation orientation)
	{
		_currentOrientation = orientation;
	}
	
	public synchronized Orientation getCurrentOrientation()
	{
		return _currentOrientation;
	}
	
	public ContentViewModel<?> getOverlay(final Overlay model, final Article article)
	{
		ContentViewModel<?> overlay = null;
		
		synchronized (_currentOverlays)
		{
			overlay = _currentOverlays.get(model);
			
			//If we didn't find it then make it now
			if (overlay == null)
			{
				// Non-video overlays are never created or cached, so for them this method returns
				// null.
				if (model instanceof VideoOverlay)
				{
					overlay = new VideoOverlayViewModel((VideoOverlay)model, article);
					_currentOverlays.put(model, overlay);
				}
			}
		}
		
		return overlay;
	}
	
	public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel fullscreenVideoOverlay)
	{
		this._fullscreenVideoOverlay = fullscreenVideoOverlay;
	}
	
	public synchronized VideoOverlayViewModel getFullscreenVideoOverlay()
	{
		return _fullscreenVideoOverlay;
	}
	
	/**
	 * Reads the volatile folio without locking and needs one to have been set; with none it
	 * dereferences null.
	 */
	public SupportedOrientations getOrientationToRequest()
	{
		return _currentFolio.getSupportedOrientations();
	}
	
	public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal()
	{
		return _currentFolioChangedSignal;
	}
}
