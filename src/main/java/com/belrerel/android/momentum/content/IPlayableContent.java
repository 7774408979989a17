/*
 * Exposes the play delegate of content that can be played.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.content.delegates.IPlayable;

public interface IPlayableContent
{
	IPlayable getPlayDelegate();
}
