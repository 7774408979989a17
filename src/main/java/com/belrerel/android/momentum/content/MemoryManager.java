package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.folioview.controller.WindowLocation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Manage reserving memory for download and loading content
 */
@Singleton
public class MemoryManager
{
	@Inject DeviceUtils _deviceUtils;
	@Inject ThreadUtils _threadUtils;

	/**
	 * This signal is dispatched on the UI thread whenever reserved memory must be recomputed.
	 */
	private final SignalFactory.SignalImpl<Void> _invalidateReservedMemorySignal;

	private boolean _memoryUpdateActive = false;
	private boolean _loadWindowsDecreased = false;
	private int _reservedMemory = 0;
	private final int _maxDeviceMemory;
	private final int _maxReservedMemory;
	/**
	 * This becomes false once IN_VIEW content overflows the budget. From then until the next pass,
	 * only IN_VIEW content may be added.
	 */
	private boolean _inViewContentCanFit = true;

	/**
	 * Holds content already reported as out of memory. It is cleared only by
	 * onLifecycleWindowsInvalidated.
	 */
	private final Set<Object> _outOfMemoryContent = new HashSet<Object>();

	private final Runnable _invalidateReservedMemoryRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			_invalidateReservedMemorySignal.dispatch(null);
		}
	};

	@Inject
	public MemoryManager(SignalFactory signalFactory)
	{
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_invalidateReservedMemorySignal = signalFactory.createSignal();
		// The value is scaled by 1024 * 1024. For example, 256 gives 268435456.
		_maxDeviceMemory = (int) Math.min(Integer.MAX_VALUE, _deviceUtils.getMaxMemory() * 1024L * 1024L);
		// The budget is 40% of the maximum. For example, 268435456 * 0.4 gives 107374182.
		_maxReservedMemory = (int)(_maxDeviceMemory * 0.4f);
	}

	public Signal<Void> getInvalidateReservedMemorySignal()
	{
		return _invalidateReservedMemorySignal;
	}

	/**
	 * Start a memory update pass. This resets the reserved memory so that content can reserve memory again.
	 */
	public synchronized void startMemoryPass()
	{
		// Passes may not nest. Each start must be matched by endMemoryPass.
		if (_memoryUpdateActive)
		{
			throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
		}

		DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
		_reservedMemory = 0;
		_inViewContentCanFit = true;
		_memoryUpdateActive = true;
	}

	/**
	 * @param content The content to reserve memory for.
	 * @param windowLocation The rendering window of the provided content
	 * @param lifecycleState The lifecycle state that the content is transitioning into
	 * @return True if the content could be added and false if there was not enough space.
	 */
	public boolean addContent(final IContent content, final WindowLocation windowLocation, final IContentLifecycle.LifecycleState lifecycleState)
	{
		boolean addContentResult = false;

		// After an IN_VIEW overflow, adding non-IN_VIEW content throws instead of returning false.
		if (_inViewContentCanFit || lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
		{
			final int memoryEstimate = content.getMemoryEstimate(lifecycleState);
			// The estimate stays counted even when the result is false, so later adds in this pass
			// see the total including the rejected content.
			_reservedMemory += memoryEstimate;

			DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, content.getClass().getSimpleName(), memoryEstimate);

			// Once in view content does not fit, no further out of view content may be added in this pass.
			if (_reservedMemory > _maxReservedMemory)
			{
				if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
				{
					_inViewContentCanFit = false;
				}
			}
			else
			{
				addContentResult = true;
			}
		}
		else
		{
			throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
		}

		return addContentResult;
	}

	/**
	 * @param content The content to remove from memory consideration
	 * @param windowLocation The rendering window of the provided content
	 * @param lifecycleState The lifecycle state that the content is transitioning into
	 */
	public void removeContent(final IContent content, final WindowLocation windowLocation, final IContentLifecycle.LifecycleState lifecycleState)
	{
		final int memoryEstimate = content.getMemoryEstimate(lifecycleState);
		// Pass the same lifecycle state used in addContent so the estimate cancels exactly.
		_reservedMemory -= memoryEstimate;

		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, content.getClass().getSimpleName(), memoryEstimate);
	}

	/**
	 * End the current memory pass. This will mark that the current memory pass has completed and will allow a new memory pass to begin.
	 */
	public synchronized void endMemoryPass()
	{
		if (_memoryUpdateActive)
		{
			DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
		}
		else
		{
			// Ending a pass that was never started throws.
			throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
		}

		_memoryUpdateActive = false;
	}

	public synchronized boolean isMemoryPassActive()
	{
		return _memoryUpdateActive;
	}

	/**
	 * Notify the memory manager that an out of memory error was encountered. This is used to decrease the content loading windows and
	 * to attempt to recreate out of memory content.
	 *
	 * @param content The content encountering an error
	 * @param lifecycleState The lifecycle state in which the content was attempting to load
	 */
	public synchronized void onOutOfMemory(final Object content, final IContentLifecycle.LifecycleState lifecycleState)
	{
		// Each content is handled only once, and the loading windows are decreased only once until the windows are invalidated.

		if (_outOfMemoryContent.contains(content))
		{
			DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, content);
		}
		else
		{
			_outOfMemoryContent.add(content);

			// The first new out-of-memory shrinks every window except IN_VIEW to OUTSIDE and
			// invalidates at once. Later ones only retry IN_VIEW content after 3000 ms.
			if (!_loadWindowsDecreased)
			{
				_loadWindowsDecreased = true;
				DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, content);

				for (final WindowLocation windowLocation : WindowLocation.values())
				{
					if (windowLocation != WindowLocation.IN_VIEW)
					{
						windowLocation.setLifecycleState(IContentLifecycle.LifecycleState.OUTSIDE);
					}
				}
				// Dispatches the invalidate signal on the UI thread with no delay.
				_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
			}
			else
			{
				if (lifecycleState == IContentLifecycle.LifecycleState.IN_VIEW)
				{
					DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, content.getClass().getSimpleName(), 3000);
					_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);
				}
				else
				{
					DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, content);
				}
			}
		}
	}

	/**
	 * Reset the lifecycle windows, clear the out of memory records and invalidate the reserved memory.
	 */
	public synchronized void onLifecycleWindowsInvalidated()
	{
		// Restores the windows, allows them to be decreased again, and lets previously reported
		// content be handled again.
		for (final WindowLocation windowLocation : WindowLocation.values())
		{
			windowLocation.reset();
		}
		_loadWindowsDecreased = false;
		_outOfMemoryContent.clear();
		_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
	}
}
