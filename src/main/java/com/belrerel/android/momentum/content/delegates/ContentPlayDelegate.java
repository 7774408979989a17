/*
 * Tracks play state and volume for one playable content item without driving any media itself.
 * play, pause and reset move between RESET, PLAYING and PAUSED, tell the one optional listener
 * about each real change, and return whether the state changed. Volume is only range-checked and
 * stored.
 */
package com.belrerel.android.momentum.content.delegates;

import com.belrerel.android.momentum.content.IPlayableContent;

/**
 * Main implementation of IPlayable
 *
 */
public class ContentPlayDelegate implements IPlayable
{
    /**
     * Single listener slot: setting a new one replaces the old, and null silences notifications.
     */
    private OnPlayStateChangedListener _listener;
    private PlayState _state = PlayState.RESET;
    private float _volume = 1.0f;
    private final IPlayableContent _playable;

    /**
     * Instantiates a new ContentPlayDelegate
     * @param content The content associated with this delegate
     */
    public ContentPlayDelegate(IPlayableContent content)
    {
        _playable = content;
    }

    @Override
    public boolean play()
    {
        boolean wasChanged = false;
        // Both RESET and PAUSED move to PLAYING; calling play while already PLAYING returns false
        // and fires nothing.
        if (_state != PlayState.PLAYING)
        {
            _state = PlayState.PLAYING;
            if (_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            }
            wasChanged = true;
        }

        return wasChanged;
    }

    @Override
    public boolean pause()
    {
        boolean wasChanged = false;

        // Only PLAYING can be paused, so pause from RESET returns false and the state stays RESET.
        if (_state == PlayState.PLAYING)
        {
            _state = PlayState.PAUSED;
            if (_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            }
            wasChanged = true;
        }

        return wasChanged;
    }

    @Override
    public void release()
    {
        if (_state == PlayState.PLAYING)
        {
            
        }
    }

    @Override
    public boolean reset()
    {
        boolean wasChanged = false;

        // Works from PLAYING or PAUSED; the listener receives the content passed at construction,
        // not this delegate.
        if (_state != PlayState.RESET)
        {
            _state = PlayState.RESET;
            if (_listener != null)
            {
                _listener.onPlayStateChange(_playable, PlayState.RESET);
            }
            wasChanged = true;
        }

        return wasChanged;
    }

    @Override
    public PlayState getPlayState()
    {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener)
    {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float newVolume)
    {
        // Bounds are inclusive: 0 and 1 pass, while 1.5 or -0.1 throw before any field changes.
        if (newVolume < 0 || newVolume > 1)
        {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }

        boolean wasChanged = false;

        // Exact float comparison: setting 0.5 twice returns true, then false. No listener hears
        // about volume changes.
        if (_volume != newVolume)
        {
            wasChanged = true;
            _volume = newVolume;
        }

        return wasChanged;
    }

    @Override
    public float getVolume()
    {
        return _volume;
    }

}
