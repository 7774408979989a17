package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.content.delegates.IContentLifecycle;

/**
 * A priority object to be used for setting priority on items to be loaded
 */
public class LoadPriority implements Comparable<LoadPriority>
{
	/**
	 * The order of these constants matters: compareTo breaks its last tie on their ordinals, so
	 * reordering them changes the load order.
	 */
	public enum ContentType
	{
		OVERLAY_VIEWPORT,
		TILE_VIEWPORT,
		OVERLAY,
		TILE_FOREGROUND,
		OVERLAY_BACKGROUND,
		TILE_BACKGROUND
	}

	private final ContentType _contentType;
	private final IContentLifecycle.LifecycleState _lifecycleState;
	/** SubPriority is used as a secondary value when the lifecycle states are equal */
	private final int _subPriority;

	public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority)
	{
		_contentType = contentType;
		_lifecycleState = lifecycleState;
		_subPriority = subPriority;
	}

	/**
	 * Compare the provided priority with this priority to determine the load order.
	 */
	@Override
	public int compareTo(final LoadPriority priority)
	{
		// A null argument gives -1, so this priority orders ahead of null.
		int compareValue = -1;
		if (priority != null)
		{
			// Tile background content is ordered ahead of all other content types.
			if (_contentType == ContentType.TILE_BACKGROUND && priority._contentType != ContentType.TILE_BACKGROUND)
			{
				compareValue = -1;
			}
			else if (_contentType != ContentType.TILE_BACKGROUND && priority._contentType == ContentType.TILE_BACKGROUND)
			{
				compareValue = 1;
			}
			else
			{
				// A higher lifecycle state ordinal orders first.
				if (_lifecycleState.ordinal() > priority._lifecycleState.ordinal())
				{
					compareValue = -1;
				}
				else if (priority._lifecycleState.ordinal() > _lifecycleState.ordinal())
				{
					compareValue = 1;
				}
				else // lifecycle state is the same
				{
					// A lower sub priority orders first. For example, 2 against 5 gives -3, which
					// makes the result -1.
					final int subPriority = _subPriority - priority._subPriority;
					if (subPriority > 0)
					{
						compareValue = 1;
					}
					else if (subPriority < 0)
					{
						compareValue = -1;
					}
					else // Sub priority is the same
					{
						// The final tie goes to the higher content type ordinal. For example, this
						// OVERLAY (2) against TILE_VIEWPORT (1) gives 1 - 2 = -1, so OVERLAY
						// orders first.
						compareValue = priority._contentType.ordinal() - _contentType.ordinal();
					}
				}
			}
		}

		return compareValue;
	}

	public ContentType getContentType()
	{
		return _contentType;
	}

	public IContentLifecycle.LifecycleState getLifecycleState()
	{
		return _lifecycleState;
	}

	public int getSubPriority()
	{
		return _subPriority;
	}

	@Override
	public String toString()
	{
		return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
	}
}
