/*
 * Fetches the changed or missing sections of an installed folio and then removes the parts that
 * the finished section updates replaced. The DAO is created on the first call to getDao and then
 * shared by all instances. postConstruct puts the instance into that DAO's object cache before the
 * parent's postConstruct runs. For each section that shouldDownloadSection accepts,
 * downloadSection starts a SectionUpdate on the executor. onSectionDownloadDone cleans up after a
 * section update has completed, and the tracking hooks do nothing.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.model.FolioPart;
import com.belrerel.android.momentum.model.Section;
import com.belrerel.android.momentum.persistence.ModelObjectCache;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * An update of an installed folio, stored as a row in its own table. Sections whose server
 * version changed, and sections never installed, are fetched through SectionUpdate operations.
 * Updates are not reported to analytics.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate>
{
    private static Dao<FolioUpdate, String> _dao = null;
    public static Dao<FolioUpdate, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }

        return _dao;
    }

    @Override
    public void postConstruct()
    {
        // An instance without an id is not put into the cache, and a cache failure is only logged,
        // so construction still continues.
        if (this.getId() != null)
        {
            try
            {
                ((ModelObjectCache)FolioUpdate.getDao().getObjectCache()).silentPut(FolioUpdate.class, this.getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }

        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        // An installed section that cannot update is skipped. A section that is not installed is
        // fetched even when canUpdate is false.
        return section.canUpdate() || !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section)
    {
        Operation operation = _operationFactory.createSectionUpdate(section);
        watchOperation(section);
        // A second start of the same operation is only logged, and downloadSection returns
        // normally.
        try
        {
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    /**
     * Once a section update has completed, the parts it replaced are deleted from storage and from
     * the database, together with the backup directories of replaced other folio parts.
     */
    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
    {
        // Section updates that failed or were cancelled, and operations of other types, leave the
        // replaced parts untouched.
        if (operation instanceof SectionUpdate && operation.getState() == OperationState.COMPLETED)
        {
            SectionUpdate.SectionBackupInfo backupInfo = ((SectionUpdate) operation).getSectionBackupInfo();

            // a directory that a new part uses is kept
            Set<File> newRoots = new HashSet<File>();
            for (FolioPart<?> newPart : backupInfo.getNewParts())
            {
                newRoots.add(newPart.getRoot());
            }

            for (FolioPart<?> orphanedPart : backupInfo.getOrphanedParts())
            {
                File root = orphanedPart.getRoot();
                // If an orphaned part and a new part share the root /a, then /a stays on disk and
                // only the orphan's database row is removed.
                if (root != null && !newRoots.contains(root))
                {
                    _fileUtils.recursiveDelete(root, null);
                }

                // The part is unpersisted even when its root is null or kept. A failure is logged
                // and the loop moves on to the next part.
                try
                {
                    orphanedPart.unpersist();
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove replaced part [%s]", orphanedPart);
                }
            }
        }
    }

    @Override
    protected void trackStartResume()
    {
    }

    @Override
    protected void trackComplete()
    {
    }

    @Override
    protected void trackFailure(Throwable error)
    {
    }

    @Override
    protected void trackCancel()
    {
    }

    @Override
    protected void trackRecoverableError(Throwable error)
    {
    }

    @Override
    protected void trackPaused()
    {
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
    }
}
