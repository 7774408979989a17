/*
 * Tracks a fixed list of content items and tells a listener, under an opaque key, when every item
 * has reached at least a target ready state, and again when any item drops below it. It registers
 * itself as a ready-state handler on each item's lifecycle delegate and keeps each item in either
 * a pending set or a ready set by comparing enum ordinals. The listener is called only when the
 * combined state changes. Dispatches that arrive off the main thread are re-posted to the UI
 * thread, but the constructor and setEnabled do not re-post and change the same state on whatever
 * thread calls them.
 */
package com.belrerel.android.momentum.content;

import com.belrerel.android.momentum.content.delegates.IContentLifecycle;
import com.belrerel.android.momentum.content.overlays.IOverlayView;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A dispatch handler which listens to a list of content and notifies its listener when
 * <em>all</em> of the content has reached a specific ready state, and again when any of it
 * falls back below that state.
 */
public class ContentReadyHandler implements Signal.Handler<IContent> {

	private final Object _key;
	private final IContentLifecycle.ReadyState _readyState;
	/**
	 * Readiness is a plain ordinal comparison, so ReadyState values must be declared in increasing
	 * order of readiness. For example, with a target ordinal of 2, an item at ordinal 3 counts as
	 * ready and one at ordinal 1 is pending.
	 */
	private final int _readyStateOrdinal;
	private final List<IContent> _contentList;
	/**
	 * While enabled, each item sits in exactly one of these sets; set membership depends on
	 * IContent's equals and hashCode.
	 */
	private final Set<IContent> _pendingContent = new HashSet<IContent>();
	private final Set<IContent> _readyContent = new HashSet<IContent>();
	private final ContentReadyListener _listener;
	private boolean _enabled = true;
	/**
	 * Holds the last notification sent, so the listener never gets two shows or two hides in a
	 * row.
	 */
	private boolean _contentShown = false;
	private final ThreadUtils _threadUtils;

	public ContentReadyHandler(
			final Object key, 
			final List<IContent> contentList, 
			final ContentReadyListener listener, 
			final IContentLifecycle.ReadyState readyState,
			final ThreadUtils threadUtils) {
		
		_threadUtils = threadUtils;
		_key = key;
		_listener = listener;
		_contentList = contentList;
		_readyState = readyState;
		_readyStateOrdinal = readyState.ordinal();

		for (final IContent content : contentList) {
			if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
				_readyContent.add(content);
			} else {
				_pendingContent.add(content);
			}

			// Each item is classified before the handler is registered on it, and later changes
			// reach onDispatch.
			content.getLifecycleDelegate().addReadyToDisplayHandler(this);
		}

		// With an empty content list the pending set is empty, so onShowContent fires from inside
		// the constructor.
		updateContentShown();
	}

	public void setEnabled(final boolean enabled) {
		// Setting the value it already has does nothing, so the handler is never registered twice
		// on the same item.
		if (!(_enabled == enabled)) {
			_enabled = enabled;
			for (final IContent content : _contentList) {
				if (_enabled) {
					if (content.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
						_readyContent.add(content);
						_pendingContent.remove(content);
					} else {
						_pendingContent.add(content);
						_readyContent.remove(content);
					}
					content.getLifecycleDelegate().addReadyToDisplayHandler(this);

				} else {
					// Disabling unregisters from every item and empties both sets but leaves
					// _contentShown unchanged and sends no hide, so after re-enabling, the
					// listener is notified only if the recomputed state differs from the last one
					// reported.
					content.getLifecycleDelegate().removeReadyToDisplayHandler(this);
					_pendingContent.clear();
					_readyContent.clear();
				}
			}
			
			if (_enabled) {
				updateContentShown();
			}
		}
	}

	@Override
	public void onDispatch(final IContent data) {
		// The re-posted call reads the item's ready state when it runs on the UI thread, not when
		// the event was dispatched.
		if (!_threadUtils.isMainThread()) {
			_threadUtils.runOnUiThread(
				new Runnable() {
					
					@Override
					public void run() {
						ContentReadyHandler.this.onDispatch(data);
					}
				}
			);
			
			return;
		}
		
		// This check drops re-posted events that were queued before the handler was disabled.
		if (_enabled) {
			final IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();

			// An item that was not in the original list is still added to one of the sets and then
			// affects the show or hide decision.
			if (readyState.ordinal() >= _readyStateOrdinal) {
				_readyContent.add(data);
				_pendingContent.remove(data);
			} else {
				_pendingContent.add(data);
				_readyContent.remove(data);
			}

			DpsLog.v(
					DpsLogCategory.FOLIO_VIEW, 
					"ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", 
					_key,
					readyState, 
					_readyState, 
					_pendingContent.size(), 
					_readyContent.size(), 
					data.getClass().getSimpleName(), 
					((data instanceof IOverlayView) ? ((IOverlayView) data).getData().id : null));

			updateContentShown();
		}
	}

	private void updateContentShown() {
		// Example: with three items, two ready and one pending, nothing fires; when the third
		// becomes ready the pending set empties and onShowContent fires once; if any item then
		// drops back, onHideContent fires once.
		if (_pendingContent.isEmpty()) {
			if (!_contentShown) {
				_contentShown = true;
				_listener.onShowContent(_key);
			}
		} else {
			if (_contentShown) {
				_contentShown = false;
				_listener.onHideContent(_key);
			}
		}
	}

	/**
	 * Both callbacks receive the key given to the constructor, so one listener can tell several
	 * handlers apart.
	 */
	public static interface ContentReadyListener {
		void onShowContent(Object key);
		void onHideContent(Object key);
	}
}
