/*
 * Archives one folio as a background operation that is also stored as an OrmLite row pointing at
 * that folio. doWork first records the archive, then tells the download and playback managers
 * about it and resets the folio. If the content-viewer setting is on and no user is authenticated,
 * it also removes the folio from the library. When the operation completes, the row is deleted
 * unless a failed run can still be retried. A restored row that was PAUSED resumes when it is
 * constructed. Row writes and deletes share one lock, and once the row has been deleted, persist
 * does nothing.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.exceptions.OperationException;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.persistence.Persistable;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class FolioArchive extends Operation<Void> implements Persistable
{
    /**
     * One DAO is shared by every instance; it is created on first use from the statically injected
     * PersistenceManager.
     */
    private static Dao<FolioArchive, String> _dao = null;
    /**
     * False on an ORM-loaded object, whose _folio carries only the id; the first _getFolio call
     * then loads the full row. setFolio sets it to true.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    public static Dao<FolioArchive, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            // Needs the static injection to have run already; otherwise _persistenceManager is
            // still null here.
            _dao = _persistenceManager.createDao(FolioArchive.class);
        }

        return _dao;
    }

    /**
     * Makes createOrUpdate and delete on this row run one at a time per instance.
     */
    private final Object _persistenceLock = new Object();
    /**
     * A one-way flag: after unpersist sets it, persist skips the write, so a deleted row is not
     * written again by a later persist.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @SuppressWarnings("UnusedDeclaration")
    @DatabaseField(foreign = true, columnName = "folioId")
    private Folio _folio;

    @Inject LibraryModel _libraryModel;
    @Inject FileUtils _fileUtils;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject SettingsService _settingsService;
    /**
     * Static field, written by the static injector rather than by the per-instance adapter.
     */
    @Inject static PersistenceManager _persistenceManager;
    @Inject DownloadManager _downloadManager;
    @Inject AuthenticationProvider _authenticationProvider;

    //OrmLite requires a no-args constructor
    @SuppressWarnings("UnusedDeclaration")
    protected FolioArchive() {super(true);}

    @Override
    public void postConstruct() {
        super.postConstruct();
        // An archive restored in the PAUSED state is resumed right away, so an interrupted archive
        // carries on without anyone having to call it.
        if(getState().equals(OperationState.PAUSED)) {
            resume();
        }
    }

    public void setFolio(Folio folio)
    {
        _folio = folio;
        // Marking the folio as loaded stops _getFolio from replacing the caller's folio with a
        // fresh database read.
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    public void persist() throws SQLException {
        if (!_unpersisted.get())
        {
            // The log argument calls _getFolio, which may run a folio query on first use.
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());

            synchronized (_persistenceLock)
            {
                FolioArchive.getDao().createOrUpdate(this);
            }
        }
    }

    public void unpersist() throws SQLException
    {
        // getAndSet lets only the first call, even among concurrent ones, issue the delete; later
        // calls do nothing.
        if (!_unpersisted.getAndSet(true))
        {
            synchronized (_persistenceLock)
            {
                FolioArchive.getDao().delete(this);
            }
        }
    }

    /**
     * The first call after a load swaps the id-only folio for the full row. On SQLException the
     * id-only folio stays in place and the flag is cleared, so the next call tries again.
     */
    protected Folio _getFolio() {
        // Locking on the flag object stops two threads from both reloading the folio at the same
        // time.
        synchronized (_haveLoadedFolio)
        {
            if (!_haveLoadedFolio.getAndSet(true))
            {
                try
                {
                    this.setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                    _haveLoadedFolio.set(false);
                }
            }
        }

        return _folio;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // The archive row is written before any side effect runs, so a record of the archive
        // exists while the work is in progress.
        persist();

        _downloadManager.informOfArchive(_folio);
        _mediaPlaybackManager.informOfArchive(_folio);

        // Resets the folio, passing the operation's _key.
        _folio.reset(_key);

        // Adobe Content Viewer without an authenticated user: drop the folio from the library
        if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated())
        {
            // removeFolios takes a list, so the single folio is wrapped in one.
            List<Folio> folios = new ArrayList<Folio>();
            folios.add(_folio);
            _libraryModel.removeFolios(_key, folios);

            // The folio's own row is deleted and the library is saved again, so the stored library
            // no longer lists it.
            _folio.unpersist();
            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(boolean completeState) throws OperationException {
        // getState is read only after the superclass has handled completion.
        super.triggerCompletion(completeState);
        // keep the record only while a failure can still be retried
        if(completeState ||
                getState() != OperationState.FAILED || isFailureTerminal()) {
            // Success deletes the row, and so does any state other than FAILED. A FAILED run whose
            // failure is terminal is deleted too, so only a retryable failure keeps its row.
            try {
                unpersist();
            } catch (SQLException e) {
                // The database error is logged and swallowed, so triggerCompletion does not throw
                // because of it.
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }


}
