package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.signal.Signal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Runs folio downloads last in, first out: a download that starts pauses the others, and when it
 * stops running the most recent one it paused is resumed. Built with new by ApplicationModule, so
 * it has no injected fields.
 */
public class StackDownloadManager implements DownloadManager {

	/**
	 * Monitored downloads, the most recent first.
	 */
	private final LinkedList<BaseFolioDownload<?>> _downloadStack = new LinkedList<BaseFolioDownload<?>>();
	/**
	 * Downloads this manager paused. Only these are resumed by it; a download the user paused
	 * stays paused.
	 */
	private final Set<BaseFolioDownload<?>> _pausedByAnotherDownload = new HashSet<BaseFolioDownload<?>>();

	/**
	 * ApplicationModule passes the application; nothing here needs it.
	 */
	public StackDownloadManager(MainApplication application) {
	}

	/**
	 * Called each time a download starts or restarts running. It goes on top of the stack and
	 * every other running download is paused.
	 */
	@Override
	public void monitor(BaseFolioDownload<?> download) {
		List<BaseFolioDownload<?>> toPause = new ArrayList<BaseFolioDownload<?>>();

		synchronized (this) {
			_downloadStack.remove(download);
			_pausedByAnotherDownload.remove(download);

			for (BaseFolioDownload<?> other : _downloadStack) {
				if (other.isActive()) {
					toPause.add(other);
					_pausedByAnotherDownload.add(other);
				}
			}

			_downloadStack.addFirst(download);
		}

		download.getWorkDoneSignal().add(_workDoneHandler);

		// paused outside the lock, since pausing persists and signals
		for (BaseFolioDownload<?> other : toPause) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "Pausing download [%s] for download [%s]", other.getId(), download.getId());
			other.trackPausedByAnotherDownload();
			other.pause();
		}
	}

	/**
	 * A folio being archived leaves the stack.
	 */
	@Override
	public void informOfArchive(Folio folioToArchive) {
		BaseFolioDownload<?> next = null;

		synchronized (this) {
			boolean removedTop = false;
			Iterator<BaseFolioDownload<?>> iterator = _downloadStack.iterator();
			boolean isTop = true;
			while (iterator.hasNext()) {
				BaseFolioDownload<?> download = iterator.next();
				if (download.getFolio() == folioToArchive) {
					iterator.remove();
					_pausedByAnotherDownload.remove(download);
					download.getWorkDoneSignal().remove(_workDoneHandler);
					removedTop |= isTop;
				}
				isTop = false;
			}

			if (removedTop) {
				next = takeNextToResume();
			}
		}

		resume(next);
	}

	/**
	 * Forgets every download but the top one; none of them is resumed by this manager afterwards.
	 */
	@Override
	public void clearDownloadQueueExceptTop() {
		synchronized (this) {
			while (_downloadStack.size() > 1) {
				BaseFolioDownload<?> download = _downloadStack.removeLast();
				_pausedByAnotherDownload.remove(download);
				download.getWorkDoneSignal().remove(_workDoneHandler);
			}
		}
	}

	/**
	 * Returns the most recent download that this manager paused and that is still paused, and
	 * clears its mark. Must be called holding this object's monitor.
	 */
	private BaseFolioDownload<?> takeNextToResume() {
		for (BaseFolioDownload<?> download : _downloadStack) {
			if (_pausedByAnotherDownload.remove(download) && download.isPaused()) {
				return download;
			}
		}
		return null;
	}

	private void resume(BaseFolioDownload<?> download) {
		if (download != null) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "Resuming download [%s]", download.getId());
			download.resume();
		}
	}

	/**
	 * A download that stops running, whatever the reason, leaves the stack. When it was the top,
	 * the download below it that this manager paused resumes.
	 */
	private final Signal.Handler<Operation<FolioDownloadProgress>> _workDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> operation) {
			operation.getWorkDoneSignal().remove(this);

			BaseFolioDownload<?> next = null;
			synchronized (StackDownloadManager.this) {
				boolean wasTop = !_downloadStack.isEmpty() && _downloadStack.getFirst() == operation;
				_downloadStack.remove(operation);
				_pausedByAnotherDownload.remove(operation);

				if (wasTop) {
					next = takeNextToResume();
				}
			}

			resume(next);
		}
	};
}
