/*
 * Reports video playback events for one video overlay, reusing the stack and screen indexes
 * computed by OverlayTracker. A flag lets only the first trackVideoStart after construction, or
 * after each trackVideoStop, send a start event, so repeated starts during playback are dropped.
 * Pause and resume are always forwarded.
 */
package com.belrerel.android.momentum.analytics.overlays;

import com.belrerel.android.momentum.foliomodel.Overlay;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.model.Article;

public class VideoOverlayTracker extends OverlayTracker {

	private boolean _shouldSendVideoStart;

	public VideoOverlayTracker(Overlay overlay, Article overlayArticle) {
		super(overlay, overlayArticle, OverlayType.VIDEO);
		_shouldSendVideoStart = true;
	}

	public void trackVideoStart(int msec, int totalMsec) {
		if(_shouldSendVideoStart) {
			_shouldSendVideoStart = false;
			_trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, msec, totalMsec);
		}
	}
	
	public void trackVideoStop(int msec) {
		//Allow the next trackVideoStart() call to send a start event again
		_shouldSendVideoStart = true;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, msec);
	}
	
	/**
	 * Pause leaves the start flag cleared, so a later start call does not send a second start
	 * event.
	 */
	public void trackVideoPause(int msec) {
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, msec);
	}
	
	public void trackVideoResume(int msec) {
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, msec);
	}
}
