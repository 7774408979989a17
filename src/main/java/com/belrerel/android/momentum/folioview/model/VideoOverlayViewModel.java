/*
 * Keeps the playback state of one video overlay: its seek position and whether it is playing.
 * Setters write under the inherited write lock and getters read under the read lock. When asked, a
 * setter then dispatches its signal with the sender as payload, outside the lock. An analytics
 * tracker is built for the same video and article.
 */
package com.belrerel.android.momentum.folioview.model;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.analytics.overlays.VideoOverlayTracker;
import com.belrerel.android.momentum.content.overlays.CustomVideoView;
import com.belrerel.android.momentum.foliomodel.VideoOverlay;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.signal.SignalFactory;

public class VideoOverlayViewModel extends ContentViewModel<VideoOverlay>
{
	public VideoOverlayViewModel(VideoOverlay video, Article article)
	{
		// The super constructor injects _signalFactory, which the signal field initializers below
		// need; they run after this call returns and before the next line.
		super(video, article);
		
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_tracker = new VideoOverlayTracker(video, article);
	}
	
	//Current seek location - offset from the beginning that the video should seek to on preparation
	//isPlaying - whether the video is playing
	private int _seekTime = 0;
	private boolean _isPlaying = false;
	/**
	 * Starts at -1; reset leaves it unchanged, and it is read and written without the lock.
	 */
	private int _finishedPlayingSeekTime = -1;
	
	//Write lock is to be used when the state of the video overlay is changing
	//Read lock is used when the state of the video overlay is being read from
	private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
	private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
	
	private VideoOverlayTracker _tracker;
	
	public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal()
	{
		return _seekTimeChangedSignal;
	}
	
	public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange)
	{
		_writeLock.lock();
		
		try
		{
			_seekTime = seekTime;
		}
		finally
		{
			_writeLock.unlock();
		}
		
		// Dispatching after unlocking means listeners that call getSeekTime do not run while the
		// write lock is held; passing NO lets a caller update the value without notifying anyone.
		if (dispatchChange == DispatchChange.YES)
			_seekTimeChangedSignal.dispatch(sender);
	}
	
	public int getSeekTime()
	{
		_readLock.lock();
		
		try
		{
			return _seekTime;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal()
	{
		return _isPlayingChangedSignal;
	}
	
	public void setPlaying(boolean isPlaying, Object sender, DispatchChange dispatchChange)
	{
		_writeLock.lock();
		
		try
		{
			_isPlaying = isPlaying;
		}
		finally
		{
			_writeLock.unlock();
		}
		
		if (dispatchChange == DispatchChange.YES)
			_isPlayingChangedSignal.dispatch(sender);
	}
	
	public boolean isPlaying()
	{
		_readLock.lock();
		
		try
		{
			return _isPlaying;
		}
		finally
		{
			_readLock.unlock();
		}
	}
	
	public void setFinishedSeekTime(int finishedPlayingSeekTime)
	{
		this._finishedPlayingSeekTime = finishedPlayingSeekTime;
	}
	
	public int getFinishedSeekTime()
	{
		return _finishedPlayingSeekTime;
	}
	
	/**
	 * Restores the initial seek time of 0 and the stopped state without dispatching either signal.
	 */
	public void reset()
	{
		_writeLock.lock();
		
		try
		{
			_isPlaying = false;
			_seekTime = 0;
		}
		finally
		{
			_writeLock.unlock();
		}
	}

	public VideoOverlayTracker getTracker()
	{
		return _tracker;
	}
}
