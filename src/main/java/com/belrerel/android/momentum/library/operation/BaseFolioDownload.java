/*
 * Downloads a whole folio as a pausable, cancellable Operation. doWork checks the network, the
 * folio and its compatibility, then loops. Each round runs a pre-download once, which fetches the
 * quota, entitlement, storage, manifest and metadata checks through the executor, and feeds queued
 * sections one at a time into section downloads. Between rounds the loop blocks on _workLock until
 * a section finishes or the state changes. Section operations report back through _progressHandler
 * and _doneHandler, which fold their bytes into the folio progress, record errors, requeue a
 * section after a terminal failure and wake the loop. persist stores the pending queue and the
 * active set as a Base64 column, and both are restored lazily on first access, as is the folio
 * row.
 */
package com.belrerel.android.momentum.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.StatFs;
import android.util.Base64;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.LibraryActivity;
import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.analytics.TrackerService;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.distribution.EntitlementVerificationResponse;
import com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.library.operation.exceptions.FolioDownloadException;
import com.belrerel.android.momentum.library.operation.exceptions.ManifestRetrievalFailedException;
import com.belrerel.android.momentum.library.operation.exceptions.MetadataRetrievalFailedException;
import com.belrerel.android.momentum.library.operation.exceptions.NetworkUnavailableException;
import com.belrerel.android.momentum.library.operation.exceptions.OperationException;
import com.belrerel.android.momentum.library.operation.exceptions.SectionDownloadException;
import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;
import com.belrerel.android.momentum.logging.LoggingService;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Section;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.persistence.Persistable;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.persistence.PostConstruct;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.AlertUtils;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.NotificationHelper;
import com.belrerel.android.momentum.utils.PreferencesService;
import com.belrerel.android.momentum.utils.StorageLocation;
import com.belrerel.android.momentum.utils.StorageUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.factories.StreamFactory;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * T is the concrete type stored by getInternalDao. persist and unpersist cast this object to T, so
 * a subclass must name itself as T.
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct {

	/**
	 * Set on the first call to _getSectionQueue or _getActiveSections, so the serialized queues
	 * are restored at most once per instance.
	 */
	private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);

	/**
	 * Static, so it is filled by BaseFolioDownload$$StaticInjection rather than by the members
	 * injector.
	 */
	@Inject @SuppressWarnings("rawtypes") static PersistenceManager _persistenceManager;
	@Inject AlertUtils _alertUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject DownloadManager _downloadManager;
	@Inject FileUtils _fileUtils;
	@Inject FolioPreviewProvider _folioPreviewProvider;
	@Inject FolioXmlReader _folioXmlReader;
	@Inject LoggingService _loggingService;
	@Inject NotificationHelper _notificationHelper;
	@Inject OperationFactory _operationFactory;
	@Inject PersistenceUtils _persistenceUtils;
	@Inject PreferencesService _preferencesService;
	@Inject SettingsService _settingsService;
	@Inject StorageUtils _storageUtils;
	@Inject StreamFactory _streamFactory;
	@Inject TrackerService _trackerService;

	@Inject DistributionService _distributionService;
	@Inject BackgroundExecutor _executor;
	@Inject NetworkUtils _networkUtils;

	/**
	 * Sections waiting to start, taken in Section's natural order. With no comparator given,
	 * Section must be Comparable for add to work.
	 */
	private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
	/**
	 * Capacity one, so at most one section downloads at a time. This matches the size() < 1 loop
	 * in processQueue; an add beyond capacity throws IllegalStateException.
	 */
	private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);

	/**
	 * Base64 text of the queue and the active set, written by persist and read back once by
	 * loadSerializedPersistenceData.
	 */
	@DatabaseField(columnName = "serializedPersistenceData") protected String _serializedPersistenceData;

	private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);
	/**
	 * As an ORM foreign field, this may hold only the id after a restore. _getFolio reloads the
	 * full row the first time it is called, and setFolio marks the folio as loaded.
	 */
	@DatabaseField(columnName = "folioId", foreign = true) private Folio _folio;

	/**
	 * Set by preDownload. postDownload reads its completion nonce, so the completion step depends
	 * on a finished pre-download.
	 */
	protected EntitlementVerificationResponse _er;

	/**
	 * Last progress seen for each section operation. _progressHandler subtracts it from each new
	 * report to get the change to add to the folio totals.
	 */
	private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

	/**
	 * The error that stops the loop. A failing section or the metered-network handler sets it,
	 * resume clears it, and checkForFailure rethrows it. It is also stored as a serialized column.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE) private Throwable _executionException = null;
	private final Object _workLock = new Object();
	private final Object _persistenceLock = new Object();
	/**
	 * Once unpersist has queued the delete, persist does nothing, so a later persist cannot write
	 * the row back.
	 */
	private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

	/**
	 * Reset by resume so the pre-download checks run again after every resume.
	 */
	protected boolean _preDownloadComplete = false;

	private WifiManager.WifiLock _wifiLock = null;

	private final Object _exceptionLock = new Object();

	/**
	 * On a switch to a metered network, when the user has not allowed metered downloads, this
	 * records an IOException and pauses. Setting the error before pause also makes pause skip
	 * trackPaused, so the stop is not tracked as a user pause.
	 */
	private Signal.Handler<NetworkInfo> _networkChangedHandler = new Signal.Handler<NetworkInfo>() {
		public void onDispatch(NetworkInfo networkInfo) {
			if (!_preferencesService.getBoolean(R.string.user_preference_allow_metered_download, false) && _networkUtils.isNetworkMetered()) {
				_executionException = new IOException("Mimicking legacy switch from mobile to wifi network");
				pause();
			}
		};
	};

	/**
	 * Analytics hooks the subclass implements, each called at the matching point of the download's
	 * life.
	 */
	protected abstract void trackCancel();
	protected abstract void trackComplete();
	protected abstract void trackFailure(Throwable e);
	protected abstract void trackPaused();
	protected abstract void trackPausedByAnotherDownload();
	protected abstract void trackRecoverableError(Throwable e);
	protected abstract void trackStartResume();

	/**
	 * shouldDownloadSection filters both addSection and each poll in processQueue. processQueue
	 * does not watch new sections itself, so a new section's progress and completion reach this
	 * class only if downloadSection calls watchOperation.
	 */
	protected abstract boolean shouldDownloadSection(Section section);
	protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> section);
	protected abstract void downloadSection(Section section);

	public BaseFolioDownload() {
		super(true);
		// These flags tell Operation's callers that this download can be cancelled and paused and
		// that it reports determinate progress.
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// A download restored in CANCELLED state is finished in the background: the folio is reset
		// under _key and completion is triggered with hadException true, which unpersists the row.
		if (getState().equals(OperationState.CANCELLED)) {
			_executor.execute(new Runnable() {
				public void run() {
					_getFolio().reset(BaseFolioDownload.this._key);
					try {
						BaseFolioDownload.this.triggerCompletion(true);
					} catch (OperationException e) {
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			});
		}
	}

	public void setFolio(Folio folio) {
		// Marking the folio as loaded stops _getFolio from querying it again. setOwner makes the
		// folio the owner of this operation.
		_folio = folio;
		_haveLoadedFolio.set(true);
		setOwner(folio);
	}

	@Override
	public FolioDownloadProgress getProgress() {
		// Created lazily under _progressLock, so concurrent first callers share one progress
		// object. resetProgress rebuilds the totals from the active and installed sections.
		synchronized (_progressLock) {
			if (super.getProgress() == null) {
				resetProgress();
			}
			return super.getProgress();
		}
	}

	@Override
	public void doWork() throws Throwable {
		try {
			_downloadManager.monitor(this);

			synchronized(_isFailureTerminalLock) {
				// Cleared at the start of each run, so a resumed download starts out recoverable
				// and a later failure decides the flag again.
				_isFailureTerminal = false;
			}

			// The wifi lock and the network listener are always released in the finally block,
			// whatever way the run ends.
			acquireWifiLock();
			_networkUtils.monitorNetworkState();
			_networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

			if (!_networkUtils.isOnline()) {
				// Being offline fails at once, but still passes through handleDownloadException
				// and the finally cleanup.
				throw new NetworkUnavailableException();
			}

			// A restored folio id that matches no row leaves the folio null here.
			if (_getFolio() == null) {
				throw new IllegalStateException("setFolio was never called for FolioDownload");
			}

			if (!_getFolio().isCompatible()) {
				throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
						"Attempting to downlaod a " + _getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion() + ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
			}

			// Queued on the executor and returns at once. It saves the row before any network
			// work, so a restart can restore this download.
			persist();

			checkForInterruption(false);

			// The version being fetched is recorded as installed up front. Every folio change
			// passes this operation's _key.
			_getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());

			// A folio keeps the volume picked on its first download, so a resumed download writes
			// to the same storage; only a folio without a volume takes the currently selected one.
			if (_getFolio().getVolumeId() == null) {
				_getFolio().setVolumeId(_key, _storageUtils.getSelectedLocationVolumeId());
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Setting volume id '%s' on folio", _getFolio().getVolumeId());
			}
			else {
				DpsLog.d(DpsLogCategory.DOWNLOAD, "Using existing volume id '%s'", _getFolio().getVolumeId());
			}

			long downloadStartTime = System.currentTimeMillis();

			// only fill the queue with the folio's sections when nothing is queued or active yet
			if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
				_getSectionQueue().addAll(_getFolio().getSections().values());
			}

			// Repeats until pre-download is done and the queue and active set are both empty.
			// Because the active set holds one section, a queue of 3 sections needs at least 3
			// rounds, each woken by a section's done handler.
			while (!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
				preDownloadIfNecessary();

				if (_preDownloadComplete) {
					try {
						// A pause raised while starting sections is swallowed here; the checks at
						// the end of the round decide whether the run stops.
						processQueue();
					} catch (PausedException e) {
						// fall through
					}
				}

				// wait while pre-download is incomplete or sections are still downloading
				if (!_preDownloadComplete || !_getActiveSections().isEmpty()) {
					// doMoreWork will trigger this lock to release
					synchronized (_workLock) {
						// Releases _workLock while waiting. doMoreWork and cancel notify it.
						_workLock.wait();
					}
				}

				// make sure we're not paused or in a failure state before another round
				checkForInterruption();
				// Rethrows an error recorded by the handlers, after pausing the download.
				checkForFailure();
			}

			// Reached only when the loop exits normally: pre-download is done and no section is
			// queued or active.
			postDownload();
			DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), (System.currentTimeMillis() - downloadStartTime));
		} catch (Throwable th) {
			handleDownloadException(th);
			// The alert is shown first, then the error is rethrown so Operation still sees the
			// failure.
			throw th;
		} finally {
			// Same id as in updateProgress, the hash of the folio's local storage id, so the
			// progress notification is the one removed.
			_notificationHelper.managerCancel(_getFolio().getLocalStorageId().hashCode());

			releaseWifiLock();
			_networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
			_networkUtils.stopMonitoringNetworkState();
		}
	}

	/**
	 * A pause during pre-download is swallowed and _preDownloadComplete stays false, so the next
	 * round runs the whole pre-download again.
	 */
	private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException {
		if (!_preDownloadComplete) {
			try {
				preDownload();
			} catch (PausedException e) {
			}
		}
	}

	/**
	 * Shows a dialog only for a ViewerException with a user-facing message, and only when the
	 * current activity is a LibraryActivity that does not disable native alerts. Every failure on
	 * the way is ignored, so doWork still rethrows the original error.
	 */
	private void handleDownloadException(Throwable e) {
		if (e instanceof ViewerException) {
			final ViewerException viewerException = (ViewerException) e;
			if (viewerException.getUserFacingErrorMessage() != null) {
				Activity currentActivity;
				try {
					currentActivity = MainApplication.getCurrentActivity();

					// only show the native alert from a library activity that allows it
					if (currentActivity instanceof LibraryActivity && !((LibraryActivity)currentActivity).shouldDisableNativeAlert()) {
						// Dialogs have to be shown from the UI thread
						currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								String message = viewerException.getUserFacingErrorMessage();
								try {
									AlertDialog.Builder alertBuilder = _alertUtils.createAlertBuilder();

									if (alertBuilder != null) {
										alertBuilder.setMessage(message);
										alertBuilder.setNegativeButton(R.string.button_ok, null);
										AlertDialog dialogue = alertBuilder.create();

										// Checked again on the UI thread, since the foreground
										// activity may have changed after the runnable was posted.
										if(MainApplication.getCurrentActivity() instanceof LibraryActivity)
										{
											dialogue.show();
										}
									}
								}
								catch (Throwable t) {
								}
							}
						});
					}
				} catch (Throwable ignored) {
					// nothing we can do here
				}
			}
		}
	}

	@Override
	public boolean cancel() {
		boolean cancelled = false;
		// The section operations are cancelled only if this download accepted the cancel.
		// notifyAll then wakes doWork from its wait so it can leave the loop.
		if(super.cancel()) {
			for(Section sect : _getActiveSections()) {
				Operation<?> op = sect.getCurrentStateChangingOperation();
				if(op != null) {
					op.cancel();
				}
			}
			synchronized(_workLock) {
				_workLock.notifyAll();
			}

			cancelled = true;
		}

		return cancelled;
	}

	@Override
	public boolean suspend() {
		boolean suspended = false;
		// Unlike cancel and resume, this neither wakes the loop nor persists; unlike pause, it
		// does not persist.
		if(super.suspend()) {
			for(Section sect : _getActiveSections()) {
				Operation<?> op = sect.getCurrentStateChangingOperation();
				if(op != null) {
					op.suspend();
				}
			}

			suspended = true;
		}

		return suspended;
	}

	@Override
	public boolean pause() {
		boolean paused = false;

		// track before we lose our exception reason
		if(_executionException == null) {
			trackPaused();
		}

		if(super.pause()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
			for(Section sect : _getActiveSections()) {
				Operation<?> op = sect.getCurrentStateChangingOperation();
				if(op != null) {
					op.pause();
				}
			}

			persistIfStarted();

			paused = true;
		}

		return paused;
	}

	@Override
	public boolean resume() {
		boolean resumed = false;
		// Both resets happen even if super.resume refuses. A resumed run therefore repeats the
		// checks and does not rethrow the previous error.
		_preDownloadComplete = false;

		_executionException = null;

		if(super.resume()) {
			DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());

			// The state goes back to QUOTA_PENDING until pre-download reports METADATA and then
			// DOWNLOADING.
			updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
			persistIfStarted();

			// force a re-loop to find new options
			doMoreWork();

			resumed = true;
		}

		return resumed;
	}

	/**
	 * Accepts only a section that belongs to this folio and that shouldDownloadSection allows, and
	 * adds its size to the requested bytes. For example, 5,000 requested bytes plus a 2,000-byte
	 * section gives 7,000.
	 */
	public boolean addSection(Section section) {
		boolean added = false;

		if(_getFolio().getSections().values().contains(section) && shouldDownloadSection(section)) {
			synchronized(_getSectionQueue()) {
				added = _getSectionQueue().add(section);
				updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
				persistIfStarted();
			}
		}

		return added;
	}

	/**
	 * Serializes both section collections and writes the row, all on the executor, so callers
	 * never block on the database. Does nothing once unpersist has run.
	 */
	public void persist() throws SQLException {
		if (!_unpersisted.get()) {
			_executor.execute(new Runnable() {
				@SuppressWarnings("unchecked")
				public void run() {
					DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);

					ArrayList<Collection<Section>> collections = new ArrayList<Collection<Section>>(2);
					// Order matters: loadSerializedPersistenceData reads the queue first and then
					// the active set.
					collections.add(0, _getSectionQueue());
					collections.add(1, _getActiveSections());

					try {
						_serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
					} catch (IOException e) {
						// If serialization fails, the row is still written below with the
						// previously serialized value.
						DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
					}

					// Keeps this write and the delete in unpersist from running at the same time
					// on the executor.
					synchronized (_persistenceLock) {
						try {
							getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
						}
					}
				}
			});
		}
	}

	public abstract Dao<T, String> getInternalDao() throws SQLException;

	public void unpersist() throws SQLException {
		// getAndSet queues the delete only once and blocks every later persist.
		if (!_unpersisted.getAndSet(true)) {
			_executor.execute(new Runnable() {

				@Override
				@SuppressWarnings("unchecked")
				public void run() {
					synchronized (_persistenceLock) {
						try {
							getInternalDao().delete((T) BaseFolioDownload.this);
						} catch (SQLException e) {
							DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
						}
					}
				}
			});
		}
	}

	public Folio getFolio() {
		return _getFolio();
	}

	/**
	 * On first use after a restore, loads the full folio row by id. If the query fails the flag
	 * is cleared, so the next call tries again, and the partial object is kept meanwhile. If the
	 * row is missing the folio becomes null and doWork stops with IllegalStateException.
	 */
	protected Folio _getFolio() {
		synchronized(_haveLoadedFolio) {
			if(!_haveLoadedFolio.getAndSet(true)) {
				try {
					setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
					_haveLoadedFolio.set(false);
				}
			}
		}
		return _folio;
	}

	@Override
	protected void cleanUp() {
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
		}

		_getFolio().reset(_key);
	}

	@Override
	protected void triggerCompletion(boolean hadException) throws OperationException {
		super.triggerCompletion(hadException);

		if(getState() == OperationState.CANCELLED) {
			trackCancel();
		}

		if(hadException || getState() != OperationState.FAILED || isFailureTerminal()) {
			try {
				unpersist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
			}
		}
	}

	public String getFolioName() {
		return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
	}

	/**
	 * Both accessors restore the persisted queues on first use, so the collections must always be
	 * read through them, not through the fields.
	 */
	protected PriorityBlockingQueue<Section> _getSectionQueue() {
		loadSerializedPersistenceData();
		return _sectionQueue;
	}

	protected Collection<Section> _getActiveSections() {
		loadSerializedPersistenceData();
		return _activeSections;
	}

	/**
	 * Runs once per instance. The flag is set before reading, so a failed read is not retried and
	 * the collections keep whatever was read. A null or empty string means nothing was stored.
	 * Each stored section is resolved by a query on the Section DAO by id.
	 */
	private void loadSerializedPersistenceData() {
		synchronized (_haveLoadedQueues) {
			if (!_haveLoadedQueues.getAndSet(true)) {
				try {
					if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
						byte[] serializedPersistenceDataBytes = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
						ByteArrayInputStream byteOut = new ByteArrayInputStream(serializedPersistenceDataBytes);
						ObjectInputStream objectIn = new ObjectInputStream(byteOut);

						Queryable<Section> sectionQueryable = new Queryable<Section>() {
							@Override
							public Section queryForId(String id) throws SQLException {
								return Section.getDao().queryForId(id);
							}
						};

						_persistenceUtils.readPersistedObjectCollection(objectIn, _sectionQueue, sectionQueryable);
						_persistenceUtils.readPersistedObjectCollection(objectIn, _activeSections, sectionQueryable);

						objectIn.close();
					}
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				} catch (SQLException e) {
					DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
				}
			}
		}
	}

	/**
	 * Creates a new full-mode wifi lock on each run, tagged with the DOWNLOAD category name. With
	 * no context or no wifi service, nothing is held and releaseWifiLock does nothing.
	 */
	private void acquireWifiLock() {
		Context context = MainApplication.getAppContext();
		if (context != null) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

			if(wifiManager != null) {
				_wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
				if(!_wifiLock.isHeld()) {
					_wifiLock.acquire();
				}
			}
		}
	}

	private void releaseWifiLock() {
		if (_wifiLock != null && _wifiLock.isHeld()) {
			_wifiLock.release();
		}
	}

	/**
	 * Starts the entitlement, quota, manifest and metadata requests together, then waits for them
	 * in a fixed order, checking for interruption between steps. The storage check starts only
	 * after the entitlement has updated the folio, because it reads the folio's format version,
	 * volume and size. Execution failures are unwrapped: argument, manifest and metadata errors
	 * are rethrown as they are, an IOException cause as itself, and any other cause is wrapped in
	 * an IOException.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException, IOException {
		checkForInterruption(true);

		FutureTask<Boolean> verifyAllowedTask = new FutureTask<Boolean>(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return _distributionService.verifyDownloadAllowed();
			};
		});

		FutureTask<EntitlementVerificationResponse> verifyEntitlementTask = new FutureTask<EntitlementVerificationResponse>(new Callable<EntitlementVerificationResponse>() {
			@Override
			public EntitlementVerificationResponse call() throws Exception {
				return _distributionService.verifyEntitlement(_getFolio());
			}
		});

		FutureTask<FolioDownloadException> verifyStorageTask = new FutureTask<FolioDownloadException>(new Callable<FolioDownloadException>() {
			@Override
			public FolioDownloadException call() throws Exception {
				FolioDownloadException folioDownloadException = null;

				if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
					folioDownloadException = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,
							"Attempting to download a " + _folio + "which format version (" + _folio.getFormatVersion() + ") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
				} else {
					StorageLocation storageLocation;
					/*
					 * Make sure the location we are downloading to allows writing
					 */
					storageLocation = _storageUtils.getLocation(_folio.getVolumeId());
					if (storageLocation == null || !storageLocation.canWrite()) {
						folioDownloadException = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR,
								"External storage is not present! Cannot download content.");
					} else {
						/*
						 * Make sure that we have enough space to download to
						 * the desired location
						 */

						StatFs stats = _fileUtils.createStatFs(_getFolio().getRoot().getParent());

						long freeBytes;
						long blockSize;

						// getAvailableBlocksLong and getBlockSizeLong need API 18
						if (Build.VERSION.SDK_INT < 18) {
							freeBytes = (long) stats.getAvailableBlocks();
							blockSize = (long) stats.getBlockSize();
						} else {
							freeBytes = stats.getAvailableBlocksLong();
							blockSize = stats.getBlockSizeLong();
						}

						// Free space is available blocks times block size. For example, 1,000
						// blocks of 4,096 bytes give 4,096,000 bytes, so a 5,000,000-byte folio
						// fails.
						if (blockSize * freeBytes < _getFolio().getDownloadSize()) {
							folioDownloadException = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD,
									"There is not enough space to download " + _getFolio());
						}
					}
				}

				return folioDownloadException;
			}
		});

		FutureTask<FolioDescriptor> retrieveManifestTask = getManifestFuture();
		FutureTask<FolioDescriptor> retrieveMetadataTask = getMetadataFuture();

		_executor.execute(verifyEntitlementTask);

		_executor.execute(verifyAllowedTask);
		_executor.execute(retrieveManifestTask);
		_executor.execute(retrieveMetadataTask);

		try {
			if (!verifyAllowedTask.get()) {
				throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, "It appears that this publisher account has run out of downloads.");
			}
			checkForInterruption(true);

			_er = verifyEntitlementTask.get();
			checkForInterruption(true);
			if (_er == null) {
				throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the "
						+ _getFolio() + " does not appear to be valid");
			}
			_getFolio().updateWith(_key, _er.folioDescriptor);

			_executor.execute(verifyStorageTask);

			checkForInterruption(true);
			FolioDownloadException folioDownloadException = verifyStorageTask.get();
			if (folioDownloadException != null) {
				throw folioDownloadException;
			}
			checkForInterruption(true);

			long totalRequestedBytes = 0;
			for (Section section : _getSectionQueue()) {
				totalRequestedBytes += section.getDownloadSize();
			}

			// Requested bytes come from the queued sections only when no positive total exists
			// yet, so a resume keeps the value built by addSection. Sections of 300 and 700 bytes
			// with no prior total give 1,000.
			updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(),
					getProgress().getTotalRequestedBytes() <= 0 ? totalRequestedBytes : null,
					null, null, null, FolioDownloadProgress.State.METADATA));

			// Tracked only after the quota, entitlement and storage checks have all passed.
			trackStartResume();

			FolioDescriptor folioDescriptor = retrieveManifestTask.get();
			checkForInterruption(true);
			if (folioDescriptor != null) {
				_getFolio().updateWith(_key, folioDescriptor);
			} else {
				ManifestRetrievalFailedException bailException = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
				trackFailure(bailException);
				throw bailException;
			}
			checkForInterruption(true);

			folioDescriptor = retrieveMetadataTask.get();
			checkForInterruption(true);
			if (folioDescriptor != null) {
				_getFolio().updateWith(_key, folioDescriptor);
			} else {
				MetadataRetrievalFailedException bailException = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
				trackFailure(bailException);
				throw bailException;
			}
		}
		catch(ExecutionException e) {
			Throwable cause = e.getCause();
			if(cause instanceof IllegalArgumentException) {
				trackFailure(cause);
				throw (IllegalArgumentException) cause;
			} else if(cause instanceof ManifestRetrievalFailedException) {
				trackFailure(cause);
				throw (ManifestRetrievalFailedException) cause;
			} else if(cause instanceof MetadataRetrievalFailedException) {
				trackFailure(cause);
				throw (MetadataRetrievalFailedException) cause;
			} else {
				DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
				trackFailure(cause);
				if (cause instanceof IOException) {
					throw (IOException) cause;
				}
				throw new IOException("Pre-download request failed", cause);
			}
		}

		checkForInterruption(true);

		// persist the folio, which now carries the data from the metadata and manifest requests
		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					_getFolio().persist();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
				}
			}
		});

		preDownloadExtra();
	}

	/**
	 * An override must still set _preDownloadComplete, or doWork keeps running pre-download every
	 * round.
	 */
	protected void preDownloadExtra() {
		updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
		_preDownloadComplete = true;
	}

	private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
		return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
			public FolioDescriptor call() throws Exception {
				return _distributionService.retrieveManifest(_folio);
			};
		});
	}

	private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
		return new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
			public FolioDescriptor call() throws Exception {
				return _distributionService.retrieveMetadata(_folio);
			};
		});
	}

	/**
	 * Sends the entitlement's completion nonce. If the service refuses it, the run ends with an
	 * exception and the folio is never marked installed or viewable.
	 */
	protected void postDownload() throws FolioDownloadException {
		updateProgressState(FolioDownloadProgress.State.NONCE);
		if (!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce)) {
			throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
		}
		updateProgressState(FolioDownloadProgress.State.COMPLETED);

		// track complete
		trackComplete();

		_getFolio().setInstalled(_key, true);
		_getFolio().setViewable(_key, true);
	}

	/**
	 * First starts, resumes or re-watches the sections already active, for example after a
	 * restore. Then, while the single slot is free, it polls the queue, skipping sections that are
	 * no longer needed. When the queue runs out it returns early without persisting; otherwise it
	 * saves the queue changes.
	 */
	private void processQueue() throws InterruptedException {
		checkForInterruption(true);

		// making sure _activeSections isn't mutated
		synchronized(this) {

			// start, resume or re-watch the sections that are already active
			if(!_getActiveSections().isEmpty()) {
				for(Section section : _getActiveSections()) {
					Operation<?> operation = section.getCurrentStateChangingOperation();
					if(operation == null) {
						// new section, never added to a SectionDownload
						downloadSection(section);
					} else {
						if(!operation.isActive()) {
							watchOperation(section);
							operation.resume();
						} else {
							// already resumed, but manually make sure we're watching
							watchOperation(section);
						}
					}
				}
			}

			// add resumed/new sections to the active download queue
			while(_getActiveSections().size() < 1) {
				Section section;
				// making sure nothing gets add/removed/checked/changed during operation
				synchronized(_getSectionQueue()) {
					section = _getSectionQueue().poll();
				}

				// the queue is empty
				if(section == null) {
					return;
				}

				// skip sections that no longer need to be downloaded
				if(!shouldDownloadSection(section)) {
					continue;
				}

				_getActiveSections().add(section);

				Operation<?> operation = section.getCurrentStateChangingOperation();
				if(operation != null) {
					// an existing operation of this section gets resumed
					watchOperation(section);
					operation.resume();
				} else {
					// new section, never added to a SectionDownload
					downloadSection(section);
				}
			}
		}

		// persist the queue changes
		try {
			persist();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
		}
	}

	/**
	 * Connects the section's progress and completion signals to this download's handlers;
	 * _doneHandler removes both again. Operations that are not BaseSectionDownload are not
	 * watched.
	 */
	protected void watchOperation(Section section) {
		Operation<?> operation = section.getCurrentStateChangingOperation();

		if(operation instanceof BaseSectionDownload) {
			BaseSectionDownload rawOperation = (BaseSectionDownload) operation;
			rawOperation.getProgressSignal().add(_progressHandler);
			rawOperation.getWorkDoneSignal().add(_doneHandler);
		}
	}

	// wakes the waiting loop in doWork
	private void doMoreWork() {
		synchronized(_workLock) {
			// notify wakes a single waiter; in this class only doWork waits on this lock.
			_workLock.notify();
		}
	}

	/**
	 * The download's notification shows the folio and its progress while doWork runs.
	 */
	@Override
	protected void updateProgress(FolioDownloadProgress progress) {
		super.updateProgress(progress);
		// Percent is bytes downloaded times 100 over total bytes, and Math.max avoids dividing by
		// zero when the total is 0. For example, 250 of 1,000 bytes shows 25.
		_notificationHelper.managerNotify(_getFolio().getLocalStorageId().hashCode(), _notificationHelper.getNewBuilder().setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(_getFolio().getMagazineTitle()).setProgress(100, (int) (progress.getBytesDownloaded() * 100 / Math.max(1, progress.getTotalBytes())), false).build());
	}

	private void updateDownloadProgress(DownloadProgress progress) {
		synchronized (_progressLock) {
			// Replaces the byte counts and passes null for the requested bytes and the state.
			updateProgress(getProgress().cloneForUpdate(progress.getTotalBytes(), null, progress.getBytesDownloaded(), progress.getBytesExtracted(), progress.getBytesValidated(), null));
		}
	}

	protected void updateProgressState(FolioDownloadProgress.State state) {
		synchronized (_progressLock) {
			updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
		}
	}

	protected void updateRequestedBytesProgress(long totalRequestedBytes) {
		synchronized (_progressLock) {
			updateProgress(getProgress().cloneForUpdate(null, totalRequestedBytes, null, null, null, null));
		}
	}

	/**
	 * A FAILED state while the loop is still running is treated as an illegal state. A recorded
	 * error pauses the download, is tracked as recoverable and is rethrown; it stays set until
	 * resume clears it.
	 */
	private void checkForFailure() throws Throwable {
		if(getState() == OperationState.FAILED) {
			throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
		}

		synchronized(_exceptionLock) {
			if(_executionException != null) {
				// pause so the download can be resumed later
				pause();

				trackRecoverableError(_executionException);
				throw _executionException;
			}
		}
	}

	/**
	 * Bytes downloaded are the bytes each active section operation has reported plus the full size
	 * of each installed section. For example, one active section at 400 bytes and two installed
	 * sections of 1,000 bytes give 2,400. The per-operation snapshots are seeded too, so later
	 * reports add only their change.
	 */
	private void resetProgress() {
		FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());

		long bytesDownloaded = 0;
		for(Section section : _getActiveSections()) {
			section.associateFolio(_getFolio());
			if(section.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
				BaseSectionDownload sectionDownload = (BaseSectionDownload) section.getCurrentStateChangingOperation();
				BaseSectionDownload.Progress sectionDownloadProgress = sectionDownload.getProgress();
				bytesDownloaded += sectionDownloadProgress.getBytesDownloaded();
				_operationProgress.put(sectionDownload, sectionDownloadProgress);
			}
		}

		for(Section section : _getFolio().getSections().values()) {
			if(section.isInstalled()) {
				bytesDownloaded += section.getDownloadSize();
			}
		}

		progress.setBytesDownloaded(bytesDownloaded);
		setProgress(progress);
	}

	/**
	 * Does nothing before the operation has started, such as when sections are added before doWork
	 * runs.
	 */
	protected void persistIfStarted() {
		if(_started.get()) {
			try {
				persist();
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
			}
		}
	}

	/**
	 * Adds a section's new progress to the folio totals as the difference from the last snapshot
	 * for that operation. For example, last seen 300 bytes, now 500, with a folio total of 2,000,
	 * gives 2,200. The snapshot is stored in every state, but the folio progress changes only
	 * while ACTIVE. The method is synchronized, so reports are applied one at a time.
	 */
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
		@Override
		public synchronized void onDispatch(Operation<BaseSectionDownload.Progress> downloadOperation) {
			long currentSectionDownloadedBytes, currentSectionExtractedBytes, currentSectionValidatedBytes;
			BaseSectionDownload.Progress currentProgress = _operationProgress.get(downloadOperation);
			if (currentProgress == null) {
				currentSectionDownloadedBytes = 0;
				currentSectionExtractedBytes = 0;
				currentSectionValidatedBytes = 0;
			} else {
				currentSectionDownloadedBytes = currentProgress.getBytesDownloaded();
				currentSectionExtractedBytes = currentProgress.getBytesExtracted();
				currentSectionValidatedBytes = currentProgress.getBytesValidated();
			}

			long bytesDownloadChange = downloadOperation.getProgress().getBytesDownloaded() - currentSectionDownloadedBytes;
			long bytesExtractedChange = downloadOperation.getProgress().getBytesExtracted() - currentSectionExtractedBytes;
			long bytesValidationChange = downloadOperation.getProgress().getBytesValidated() - currentSectionValidatedBytes;

			FolioDownloadProgress folioDownloadProgress = getProgress().cloneForUpdate(null, null,
					getProgress().getBytesDownloaded() + bytesDownloadChange,
					getProgress().getBytesExtracted() + bytesExtractedChange,
					getProgress().getBytesValidated() + bytesValidationChange, null);

			_operationProgress.put(downloadOperation, downloadOperation.getProgress().clone());

			if (OperationState.ACTIVE.equals(getState())) {
				updateDownloadProgress(folioDownloadProgress);
			}
		}
	};

	/**
	 * Records the section's error and removes both handlers. When the section ended terminally or
	 * no error is recorded, it leaves the active set, and if there is an error it goes back into
	 * the queue. A recoverable error leaves it active so processQueue resumes it later. Finally it
	 * calls the subclass hook and wakes the loop.
	 */
	private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {

		@Override
		public void onDispatch(Operation<BaseSectionDownload.Progress> downloadOperation) {

			synchronized(_exceptionLock) {

				if (downloadOperation.getThrowable() != null) {
					_executionException = downloadOperation.getThrowable();
				}
			}

			// stop listening to the finished operation
			downloadOperation.getWorkDoneSignal().remove(this);
			downloadOperation.getProgressSignal().remove(_progressHandler);

			if(downloadOperation.isFailureTerminal() || _executionException == null) {
				// cleanup, operation is complete
				_getActiveSections().remove(((BaseSectionDownload) downloadOperation).getSection());
				_operationProgress.remove(downloadOperation);

				// put the section back into the queue after a failure
				if(_executionException != null) {
					_getSectionQueue().add((Section) downloadOperation.getOwner());
				}
			}

			onSectionDownloadDone(downloadOperation);

			doMoreWork();
		}
	};

}
