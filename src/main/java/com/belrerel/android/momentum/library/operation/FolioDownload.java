/*
 * Downloads a folio, section by section, as a BaseFolioDownload stored through its own DAO. It
 * starts a SectionDownload for every section that is not installed. Callers can push an article
 * forward with prioritizeArticle. Once pre-download is done and the article's section has an
 * active SectionDownload, the request goes straight to it. Otherwise the article waits in a queue,
 * which preDownloadExtra later sends to the first active section's download. When a watched
 * section download fires its priority-done signal, the folio is marked viewable and saved on the
 * executor. The track methods turn start, resume, pause, cancel, completion and error events into
 * analytics calls.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.analytics.AnalyticsFolioDownloadErrorType;
import com.belrerel.android.momentum.analytics.AnalyticsFolioDownloadPathingState;
import com.belrerel.android.momentum.analytics.PurchaseType;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.operation.exceptions.FolioDownloadException;
import com.belrerel.android.momentum.library.operation.exceptions.ManifestRetrievalFailedException;
import com.belrerel.android.momentum.library.operation.exceptions.MetadataRetrievalFailedException;
import com.belrerel.android.momentum.library.operation.exceptions.SectionDownloadException;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Section;
import com.belrerel.android.momentum.persistence.ModelObjectCache;
import com.belrerel.android.momentum.signal.Signal;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload>
{
    /**
     * One DAO is shared by every instance and created on first use.
     */
    private static Dao<FolioDownload, String> _dao = null;
    public static Dao<FolioDownload, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }

        return _dao;
    }

    /**
     * The last article sent to a section download, compared by reference; a repeat request for it
     * returns at once.
     */
    private Article _lastPrioratized = null;
    /**
     * Articles waiting for a section download, oldest first. Access is guarded by synchronizing on
     * the deque itself.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

    @Override
    public void postConstruct()
    {
        // A restored object with an id is put into the DAO's object cache under that id, before
        // the superclass's postConstruct runs.
        if (this.getId() != null)
        {
            try
            {
                ((ModelObjectCache)FolioDownload.getDao().getObjectCache()).silentPut(FolioDownload.class, this.getId(), this);
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
            }
        }

        super.postConstruct();
    }
    /**
     * Prioritizes an article so that it can be downloaded as soon as possible.
     * Calling this multiple times on the same article after it has actually been prioritized already
     * is a no op.
     * @param article to be prioritized
     * @return false if the folio is not viewable, true otherwise
     */
    public boolean prioritizeArticle(final Article article)
    {
        // no operation if we are calling with the same article as the last call
        if (article == _lastPrioratized)
        {
            return true;
        }

        // A folio that is not viewable rejects the request, and the article is not queued.
        if (!_getFolio().isViewable())
        {
            return false;
        }
        // _preDownloadComplete is set in preDownloadExtra. Before that, every request goes to the
        // queue.
        if (_preDownloadComplete)
        {
            Section section = article.getSection();
            // The direct route needs the article's section to be one of the active sections and
            // its current operation to be an active SectionDownload.
            if (_getActiveSections().contains(section))
            {
                Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
                if (
                    currentStateChangingOperation instanceof SectionDownload &&
                    currentStateChangingOperation.isActive()
                )
                {
                    // Recorded before forwarding, so an immediate repeat request returns early.
                    _lastPrioratized = article;
                    ((SectionDownload) currentStateChangingOperation).reprioritizeArticle(article);
                    return true;
                }
            }
        }

        // If we can't reprioritize right now then we need to wait until the prioritized article
        // request hits the front of the queue.
        synchronized (_pendingPrioritizedArticleQueue)
        {
            // Removing and then adding moves a repeated article to the tail, so each article
            // appears once. For example, with [B, A] queued, a request for B gives [A, B].
            _pendingPrioritizedArticleQueue.remove(article);
            _pendingPrioritizedArticleQueue.add(article);
        }
        return true;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException
    {
        return getDao();
    }

    @Override
    protected void preDownloadExtra()
    {
        // Moves the reported progress into the DOWNLOADING stage.
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);

        // Manually reprioritize the pending articles now that the pre-download section has begun downloading
        _preDownloadComplete = true;
        // Only the first active section's download receives the queued articles. With no active
        // sections, the queue is left as it is.
        if (_getActiveSections().size() > 0)
        {
            prioritizePendingArticles(
                (SectionDownload)
                    _getActiveSections()
                        .toArray(
                            new Section[] {}
                        )[0]
                        .getCurrentStateChangingOperation()
            );
        }
    }

    @Override
    protected boolean shouldDownloadSection(Section section)
    {
        // Installed sections are skipped, so only missing content is fetched.
        return !section.isInstalled();
    }

    @Override
    protected void downloadSection(Section section)
    {
        Operation operation = _operationFactory.createSectionDownload(section);
        // watchOperation reads the section's current operation rather than the local variable, and
        // the watch is set up before the download starts.
        watchOperation(section);
        try
        {
            operation.start(_executor);
        }
        catch (Operation.DoubleStartException e)
        {
            /* Lets not crash the device in this case.  Something really weird has happened. */
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void watchOperation(Section section)
    {
        super.watchOperation(section);

        // addOnce attaches the handler for a single dispatch per section download.
        Operation currentStateChangingOperation = section.getCurrentStateChangingOperation();
        if (currentStateChangingOperation instanceof SectionDownload)
        {
            ((SectionDownload) currentStateChangingOperation).getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
        }
    }

    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(Void value)
        {
            // Once the priority download is done, mark the folio viewable and persist it in the background.
            if (!_getFolio().isViewable())
            {
                // Only the first dispatch changes anything. Later dispatches find the folio
                // already viewable and skip.
                _getFolio().setViewable(_key, true);
                // Held in a final local so the background task saves the same folio that was just
                // updated.
                final Folio folioToPersist = _getFolio();
                Runnable persistFolioTask = new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            folioToPersist.persist();
                        }
                        catch (SQLException e)
                        {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
                        }
                    }
                };
                // The database write runs on the executor instead of the thread that dispatched
                // the signal.
                _executor.execute(persistFolioTask);
            }
        }
    };

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation)
    {
    }

    private void prioritizePendingArticles(SectionDownload sectionToReprioritize)
    {
        synchronized (_pendingPrioritizedArticleQueue)
        {
            // When the queue has articles and there is a target, each article is forwarded oldest
            // first and the newest becomes _lastPrioratized. For example, [B, A] forwards B and
            // then A, leaving A. The queue is cleared in every case, including when the target is
            // null.
            if (!_pendingPrioritizedArticleQueue.isEmpty() && sectionToReprioritize != null)
            {
                for (Article article : _pendingPrioritizedArticleQueue)
                {
                    sectionToReprioritize.reprioritizeArticle(article);
                }

                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }
            _pendingPrioritizedArticleQueue.clear();
        }
    }

    @Override
    protected void trackStartResume()
    {
        Folio folio = _getFolio();

        // Nothing active and zero bytes downloaded counts as a fresh start. Only then is the
        // entitlement type worked out and stored on the folio; trackComplete reads it back from
        // there.
        if (_getActiveSections().isEmpty() && _progress.getBytesDownloaded() == 0)
        {
            PurchaseType purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);
            folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());

            _trackerService.trackFolioDownloadStarted(
                folio.getId(),
                folio.getIssueId(),
                purchaseType,
                folio.getSubscriberId(),
                folio.getSubscriberType()
            );
        }
        else
        {
            // Any active section or downloaded bytes means an earlier run made progress, so this
            // is reported as a resume.
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete()
    {
        Folio folio = _getFolio();
        _trackerService.trackFolioDownloadCompleted(
            folio.getId(),
            folio.getIssueId(),
            PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
            folio.getSubscriberId(),
            folio.getSubscriberType()
        );
    }

    @Override
    protected void trackFailure(Throwable error)
    {
        AnalyticsFolioDownloadErrorType errorType;

        // Both retrieval exceptions are read as ViewerException for their code.
        // NETWORK_UNAVAILABLE maps to a network error, PARSE_ERROR and INTERNAL_SERVER_ERROR map
        // to fulfillment, and any other code maps to a viewer error.
        if (error instanceof MetadataRetrievalFailedException || error instanceof ManifestRetrievalFailedException)
        {
            ViewerExceptionCode code = ((ViewerException)error).getErrorCode();
            if (code == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
            }
            else if (code == ViewerExceptionCode.PARSE_ERROR || code == ViewerExceptionCode.INTERNAL_SERVER_ERROR)
            {
                errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
            }
            else
            {
                errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            }
        }
        else
        {
            errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        }

        _trackerService.trackFolioDownloadFailed(_getFolio(), errorType);
    }

    @Override
    protected void trackCancel()
    {
        // The inverse of the start test in trackStartResume: a cancel is reported only if the
        // download had already made progress.
        if (!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0)
        {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable error)
    {
        // Stays null for exceptions of neither kind and becomes VIEWER_ERROR further down. For
        // example, NO_FREE_DISK_SPACE gives DISK_ERROR.
        AnalyticsFolioDownloadErrorType errorType = null;
        if (error instanceof SectionDownloadException) {
            SectionDownloadException sdException = (SectionDownloadException) error;
            switch (sdException.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                default:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            }
        } else if (error instanceof FolioDownloadException) {
            FolioDownloadException folioDownloadException = (FolioDownloadException) error;
            // For a FolioDownloadException, only DOWNLOAD_COMPLETE_NOT_ACCEPTED is tracked; any
            // other code returns without an analytics call.
            if (folioDownloadException.getErrorCode() == ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
                errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            } else {
                return;
            }
        }

        errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
    }

    @Override
    protected void trackPaused()
    {
        // Paused by the user, as opposed to trackPausedByAnotherDownload, which is paused because
        // another download took over.
        _trackerService.trackFolioDownloadPause(
            _getFolio(),
            AnalyticsFolioDownloadPathingState.PAUSED_BY_USER
        );
    }

    @Override
    protected void trackPausedByAnotherDownload()
    {
        _trackerService.trackFolioDownloadPause(
            _getFolio(),
            AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD
        );
    }
}
