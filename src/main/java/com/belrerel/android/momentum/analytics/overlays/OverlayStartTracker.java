/*
 * Reports an overlay start only once until a matching stop: the first trackStart sets a flag that
 * blocks later starts, and trackStop forwards only while that flag is set, then clears it so the
 * next start is sent again.
 */
package com.belrerel.android.momentum.analytics.overlays;

import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.model.Article;

public class OverlayStartTracker extends OverlayTracker {

	private boolean _isStartAlreadyTracked;
	
	public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType) {
		super(overlay, article, overlayType);
	}
	
	
	@Override
	public void trackStart(boolean autoStarted) {
		if(!_isStartAlreadyTracked) {
			_isStartAlreadyTracked = true;
			super.trackStart(autoStarted);
		}
	}
	
	@Override
	public void trackStop() {
		if(_isStartAlreadyTracked) {
			_isStartAlreadyTracked = false;
			super.trackStop();
		}
	}
	
	public boolean isStartAlreadyTracked() {
		return _isStartAlreadyTracked;
	}
	
	/**
	 * Callers can force the flag; passing false lets the next trackStart through, and true blocks
	 * it.
	 */
	public void setStartAlreadyTracked(boolean isStartAlreadyTracked) {
		_isStartAlreadyTracked = isStartAlreadyTracked;
	}
	
}
