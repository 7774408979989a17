package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.operation.exceptions.OperationException;
import com.belrerel.android.momentum.library.operation.exceptions.SectionDownloadException;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.FolioPart;
import com.belrerel.android.momentum.model.Section;
import com.belrerel.android.momentum.persistence.Persistable;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.persistence.PostConstruct;
import com.belrerel.android.momentum.signal.Signal;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Abstract operation that downloads the parts of one section through PartDownload operations,
 * a few at a time. ORMLite stores it as a row holding the section as a foreign key. Subclasses
 * decide which parts are queued and what happens before the parts are fetched.
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable, PostConstruct {

	/**
	 * Byte counters of one section. Each update is a new snapshot, so a kept snapshot never
	 * changes.
	 */
	public static class Progress extends DownloadProgress {
		/**
		 * Last progress seen for each part download. It is static so a part's partial progress
		 * still counts when a later section operation picks the part up again in this process.
		 */
		static final Map<FolioPart<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<FolioPart<?>, PartDownload.Progress>();

		private final Section _section;

		public Progress(Section section, long totalBytes) {
			super(totalBytes);
			_section = section;
		}

		public Section getSection() {
			return _section;
		}

		@Override
		public Progress clone() {
			Progress clone = new Progress(_section, getTotalBytes());
			override(clone, null, null, null, null);
			return clone;
		}
	}

	@Inject @SuppressWarnings("rawtypes") static PersistenceManager _persistenceManager;
	@Inject static PersistenceUtils _persistenceUtils;
	@Inject OperationFactory _operationFactory;

	/**
	 * How many parts download at once. SectionDownload lowers it to 1 when an article is
	 * prioritized.
	 */
	protected static int NUM_SIMULTANEOUS_PART_DOWNLOADS = 3;

	/**
	 * A prioritized article comes first, then the parts' own download order.
	 */
	private final Comparator<FolioPart<?>> _partComparator = new Comparator<FolioPart<?>>() {
		@Override
		public int compare(FolioPart<?> lhs, FolioPart<?> rhs) {
			Article prioritized = _prioritizedArticle;
			if (lhs == prioritized || rhs == prioritized) {
				return lhs == rhs ? 0 : (lhs == prioritized ? -1 : 1);
			}
			return lhs.compareTo(rhs);
		}
	};

	/**
	 * Parts waiting to be downloaded. Code that changes it together with _activeDownloads locks
	 * _activeDownloads first, then this queue.
	 */
	protected final PriorityBlockingQueue<FolioPart<?>> _downloadQueue = new PriorityBlockingQueue<FolioPart<?>>(11, _partComparator);
	/**
	 * Parts whose PartDownload runs now. Guarded by its own monitor.
	 */
	protected final Collection<FolioPart<?>> _activeDownloads = new HashSet<FolioPart<?>>();
	protected volatile Article _prioritizedArticle = null;

	private AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
	/**
	 * After a database restore this may hold only the section id. _getSection replaces it with
	 * the full row on first use.
	 */
	@DatabaseField(columnName = "sectionId", foreign = true) private Section _section;

	/**
	 * Part failures of the current run. Once one is recorded no new part starts, and the run
	 * throws them together when the active parts have finished.
	 */
	private final List<Throwable> _partFailures = new ArrayList<Throwable>();

	private final Object _workLock = new Object();
	private boolean _moreWork = false;

	private final Object _persistenceLock = new Object();
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	public BaseSectionDownload() {
		super(true);
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
	}

	public abstract Dao<T, String> getInternalDao() throws SQLException;

	/**
	 * Runs before the parts are fetched, after the queue and progress are built.
	 */
	protected abstract void preDownloadSection();

	/**
	 * Called each time a part download has finished.
	 */
	protected void notifyOthersPartDone() {
	}

	/**
	 * Queues every part of the section that is neither installed nor queued nor downloading, and
	 * builds the progress: installed parts count as done, and parts with a known partial progress
	 * count with it.
	 */
	protected void createQueuesAndProgress() {
		long bytesTotal = 0;
		long bytesDownloaded = 0;
		long bytesExtracted = 0;
		long bytesValidated = 0;

		synchronized (_activeDownloads) {
			synchronized (_downloadQueue) {
				for (FolioPart<?> part : _getSection().getPartsMap().values()) {
					bytesTotal += part.getDownloadSize();
					if (part.isInstalled()) {
						bytesDownloaded += part.getDownloadSize();
						bytesExtracted += part.getDownloadSize();
						bytesValidated += part.getDownloadSize();
					} else {
						PartDownload.Progress partProgress = Progress._partProgressMap.get(part);
						if (partProgress != null) {
							bytesDownloaded += partProgress.getBytesDownloaded();
							bytesExtracted += partProgress.getBytesExtracted();
							bytesValidated += partProgress.getBytesValidated();
						}

						if (!_downloadQueue.contains(part) && !_activeDownloads.contains(part)) {
							_downloadQueue.add(part);
						}
					}
				}
			}
		}

		Progress progress = new Progress(_getSection(), bytesTotal);
		progress.override(progress, null, bytesDownloaded, bytesExtracted, bytesValidated);
		updateProgress(progress);
	}

	/**
	 * Marks the section as loaded so _getSection never replaces it with a database copy, and
	 * makes the section the owner.
	 */
	public void setSection(Section section) {
		_section = section;
		_haveLoadedSection.set(true);
		setOwner(section);
	}

	public Section getSection() {
		return _getSection();
	}

	/**
	 * On first use after a restore, loads the full section row by id.
	 */
	protected Section _getSection() {
		synchronized (_haveLoadedSection) {
			if (!_haveLoadedSection.getAndSet(true)) {
				try {
					setSection(Section.getDao().queryForId(_section.getLocalStorageId()));
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
					_haveLoadedSection.set(false);
				}
			}
		}
		return _section;
	}

	protected PriorityBlockingQueue<FolioPart<?>> _getDownloadQueue() {
		return _downloadQueue;
	}

	/**
	 * Built lazily, under the progress lock, the first time it is read.
	 */
	@Override
	public Progress getProgress() {
		synchronized (_progressLock) {
			if (super.getProgress() == null) {
				createQueuesAndProgress();
			}
			return super.getProgress();
		}
	}

	/**
	 * Builds the queue, runs the subclass step, then keeps up to NUM_SIMULTANEOUS_PART_DOWNLOADS
	 * part downloads running until nothing is queued or active. Failed parts are thrown together
	 * as a SectionDownloadException; otherwise the section is installed.
	 */
	@Override
	protected void doWork() throws Throwable {
		// A failure keeps this operation with its section so the folio download can resume it.
		synchronized (_isFailureTerminalLock) {
			_isFailureTerminal = false;
		}

		if (_getSection() == null) {
			throw new IllegalStateException("setSection was never called for " + getClass().getSimpleName());
		}

		synchronized (_partFailures) {
			_partFailures.clear();
		}

		synchronized (_progressLock) {
			createQueuesAndProgress();
		}

		preDownloadSection();

		while (true) {
			checkForInterruption();

			try {
				processQueue();
			} catch (PausedException e) {
				// paused in between: the check above waits for the resume
				continue;
			}

			synchronized (_activeDownloads) {
				synchronized (_downloadQueue) {
					if (_activeDownloads.isEmpty() && (_downloadQueue.isEmpty() || hasPartFailures())) {
						break;
					}
				}
			}

			synchronized (_workLock) {
				while (!_moreWork) {
					_workLock.wait();
				}
				_moreWork = false;
			}
		}

		checkForInterruption();

		synchronized (_partFailures) {
			if (!_partFailures.isEmpty()) {
				throw new SectionDownloadException("Failed to download " + _partFailures.size() + " part(s) of section " + _getSection(), new ArrayList<Throwable>(_partFailures));
			}
		}

		_getSection().setInstalled(_key, true);
	}

	/**
	 * Starts queued parts while there is a free slot and no part has failed. A part that still has
	 * a running download is watched and resumed instead. A part whose earlier operation is still
	 * finishing waits in the queue until that operation is removed.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void processQueue() throws InterruptedException {
		checkForInterruption(true);

		List<FolioPart<?>> notReady = new ArrayList<FolioPart<?>>();

		synchronized (_activeDownloads) {
			synchronized (_downloadQueue) {
				while (_activeDownloads.size() < NUM_SIMULTANEOUS_PART_DOWNLOADS && !hasPartFailures()) {
					FolioPart<?> part = _downloadQueue.poll();
					if (part == null) {
						break;
					}

					if (part.isInstalled()) {
						continue;
					}

					Operation<?> operation = part.getCurrentStateChangingOperation();
					if (operation == null) {
						downloadPart(part);
					} else if (operation instanceof PartDownload && !operation.isDone()) {
						watchPartDownload((PartDownload) operation);
						operation.resume();
						_activeDownloads.add(part);
					} else {
						((Operation) operation).getRemovedSignal().addOnce(_otherOperationRemovedHandler);
						notReady.add(part);
					}
				}

				_downloadQueue.addAll(notReady);
			}
		}
	}

	private void downloadPart(FolioPart<?> part) {
		PartDownload operation = _operationFactory.createPartDownload(part);
		watchPartDownload(operation);
		_activeDownloads.add(part);
		try {
			operation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e);
		}
	}

	private void watchPartDownload(PartDownload operation) {
		operation.getProgressSignal().add(_partProgressHandler);
		operation.getRemovedSignal().addOnce(_partRemovedHandler);
	}

	private boolean hasPartFailures() {
		synchronized (_partFailures) {
			return !_partFailures.isEmpty();
		}
	}

	/**
	 * Wakes the loop in doWork.
	 */
	private void doMoreWork() {
		synchronized (_workLock) {
			_moreWork = true;
			_workLock.notifyAll();
		}
	}

	/**
	 * Pausing suspends the running part downloads; their parts go back to the queue and resume
	 * from the bytes already fetched.
	 */
	@Override
	public boolean pause() {
		if (super.pause()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] %s w/ ID %s, %d active parts", getClass().getSimpleName(), getId(), _activeDownloads.size());
			for (Operation<?> operation : getActivePartOperations()) {
				operation.suspend();
			}
			persistIfStarted();
			return true;
		}
		return false;
	}

	@Override
	public boolean resume() {
		if (super.resume()) {
			persistIfStarted();
			doMoreWork();
			return true;
		}
		return false;
	}

	@Override
	public boolean cancel() {
		if (super.cancel()) {
			for (Operation<?> operation : getActivePartOperations()) {
				operation.cancel();
			}
			doMoreWork();
			return true;
		}
		return false;
	}

	@Override
	public boolean suspend() {
		if (super.suspend()) {
			for (Operation<?> operation : getActivePartOperations()) {
				operation.suspend();
			}
			doMoreWork();
			return true;
		}
		return false;
	}

	private List<Operation<?>> getActivePartOperations() {
		List<Operation<?>> operations = new ArrayList<Operation<?>>();
		synchronized (_activeDownloads) {
			for (FolioPart<?> part : _activeDownloads) {
				Operation<?> operation = part.getCurrentStateChangingOperation();
				if (operation != null) {
					operations.add(operation);
				}
			}
		}
		return operations;
	}

	/**
	 * Writes the row asynchronously on the executor.
	 */
	@SuppressWarnings("unchecked")
	public void persist() throws SQLException {
		if (!_unpersisted.get()) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (_persistenceLock) {
						try {
							getInternalDao().createOrUpdate((T) BaseSectionDownload.this);
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist %s", BaseSectionDownload.this);
						}
					}
				}
			});
		}
	}

	/**
	 * Only the first call schedules the delete, and it turns later persist calls into no-ops.
	 */
	@SuppressWarnings("unchecked")
	public void unpersist() throws SQLException {
		if (!_unpersisted.getAndSet(true)) {
			_executor.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (_persistenceLock) {
						try {
							getInternalDao().delete((T) BaseSectionDownload.this);
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist %s", BaseSectionDownload.this);
						}
					}
				}
			});
		}
	}

	protected void persistIfStarted() {
		if (_started.get()) {
			try {
				persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}

	/**
	 * The row is removed once the operation is finished for good, which is every end except a
	 * failure that can still be resumed.
	 */
	@Override
	protected void triggerCompletion(boolean hadException) throws OperationException {
		super.triggerCompletion(hadException);

		if (hadException || getState() != OperationState.FAILED || isFailureTerminal()) {
			try {
				unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}

	/**
	 * Adds only the difference to the last snapshot of the part, so a resumed part download that
	 * reports bytes fetched earlier adds nothing for them.
	 */
	private final Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public synchronized void onDispatch(Operation<PartDownload.Progress> operation) {
			FolioPart<?> part = (FolioPart<?>) operation.getOwner();
			PartDownload.Progress partProgress = operation.getProgress();
			PartDownload.Progress lastProgress = Progress._partProgressMap.put(part, partProgress);

			long downloadedChange = partProgress.getBytesDownloaded() - (lastProgress != null ? lastProgress.getBytesDownloaded() : 0);
			long extractedChange = partProgress.getBytesExtracted() - (lastProgress != null ? lastProgress.getBytesExtracted() : 0);
			long validatedChange = partProgress.getBytesValidated() - (lastProgress != null ? lastProgress.getBytesValidated() : 0);

			synchronized (_progressLock) {
				Progress current = getProgress();
				Progress progress = current.clone();
				current.override(progress, null,
						current.getBytesDownloaded() + downloadedChange,
						current.getBytesExtracted() + extractedChange,
						current.getBytesValidated() + validatedChange);
				updateProgress(progress);
			}
		}
	};

	/**
	 * Called once per part download, after it has left its part. A failure is recorded; a part
	 * that is still not installed (suspended or cancelled) goes back to the queue.
	 */
	private final Signal.Handler<Operation<PartDownload.Progress>> _partRemovedHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
		@Override
		public void onDispatch(Operation<PartDownload.Progress> operation) {
			operation.getProgressSignal().remove(_partProgressHandler);
			FolioPart<?> part = (FolioPart<?>) operation.getOwner();

			synchronized (_activeDownloads) {
				synchronized (_downloadQueue) {
					// A newer download of the same part may already be active.
					Operation<?> current = part.getCurrentStateChangingOperation();
					if (current == null || current == operation) {
						_activeDownloads.remove(part);
					}

					if (operation.getState() == OperationState.FAILED) {
						synchronized (_partFailures) {
							_partFailures.add(operation.getThrowable());
						}
					}

					if (part.isInstalled()) {
						Progress._partProgressMap.remove(part);
					} else if (!_downloadQueue.contains(part) && !_activeDownloads.contains(part)) {
						_downloadQueue.add(part);
					}
				}
			}

			notifyOthersPartDone();
			doMoreWork();
		}
	};

	@SuppressWarnings("rawtypes")
	private final Signal.Handler<Operation> _otherOperationRemovedHandler = new Signal.Handler<Operation>() {
		@Override
		public void onDispatch(Operation operation) {
			doMoreWork();
		}
	};
}
