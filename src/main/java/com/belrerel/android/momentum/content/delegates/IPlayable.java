package com.belrerel.android.momentum.content.delegates;

import com.belrerel.android.momentum.content.IPlayableContent;

/**
 * Interface providing the signature and documentation for playable content.
 *
 */
public interface IPlayable
{
    /**
     * As a member of an interface, this enum is implicitly public and static.
     */
    enum PlayState
    {
        /**
         * ContentPlayDelegate starts in RESET. Pause leaves only PLAYING, while play and reset act
         * from any other state.
         */
        RESET, PLAYING, PAUSED
    }

    /**
     * Tells the content to attempt to start playing.
     *
     * @return True if this method causes a state change
     */
    public boolean play();

    /**
     * Tells the content to stop, change state to "pause", then tells the OnPlayStateChangeListener.
     *
     * @return True if this method causes a state change
     */
    public boolean pause();

    /** Tells the content to release all resources, if any are to be managed here, now */
    public void release();

    /**
     * Tells the content to reset all the resources, if any, then tells the OnPlayStateChangeListener.
     *
     * @return True if this method causes a state change
     */
    public boolean reset();

    /**
     * Retreives the current state of the content
     *
     * @return State constant containing the current state.
     */
    public PlayState getPlayState();

    /**
     * Adds an OnPlayStateChangeListener, if null, will set the current listener to null.
     *
     * @param listener
     *         The OnPlayStateChangeListener to attact.  If null, will set the listener to null.
     */
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);

    /**
     * Changes the player's volume if the newVolume is different than the current volume.
     *
     * @param newVolume
     *         Ranges from 0-1
     * @return True if the volume has been changed.
     */
    public boolean changeVolume(float newVolume);

    /**
     * Retrieves the current volume of the player.
     *
     * @return Ranges from 0-1
     */
    public float getVolume();

    /** Used to listen for changes to the content's play state. */
    public interface OnPlayStateChangedListener
    {
        /**
         * Fired whenever the player's state changes.
         *
          * @param player The player that changed state.
          * @param currentState The state of the player.
         */
        public void onPlayStateChange(IPlayableContent player, PlayState currentState);
    }
}
