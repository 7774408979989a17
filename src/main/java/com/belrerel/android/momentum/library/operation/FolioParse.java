/*
 * Parses every article of a folio in the background, choosing the order so articles near the
 * reader's position go first. doWork builds a priority queue with WindowThenRemainderOrder, polls
 * it, and runs an ArticleParse for each installed article whose manifest is not yet loaded.
 * Articles not yet installed are parked in _needToBeInstalled with a change handler; it re-queues
 * them once they are installed, or once their PartDownload is removed. Scroll changes update
 * _currentArticleIndex and set a flag, and the loop then rebuilds the queue. Queue changes, the
 * flag and waiting all go through _lock, and cancel and suspend notify it to wake a sleeping loop.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.model.Article;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.model.ScrollPosition;
import com.belrerel.android.momentum.signal.ChangeSignalMessage;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

public class FolioParse extends Operation<FolioParse.Progress>
{
    /**
     * Progress report carrying the article whose parse just completed.
     */
    public static final class Progress
    {
        Progress(Article article)
        {
            _article = article;
        }

        private Article _article;
    }

    /**
     * The initial index is only a hint and is clamped when the queue is built; the folio becomes
     * the operation's owner.
     */
    public FolioParse(Folio folio, int initialArticleIndex)
    {
        super(false);

        // Inherited flags: this parse can be cancelled but not paused, and it reports determinate
        // progress.
        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;

        _folio = folio;

        _currentArticleIndex = initialArticleIndex;
        setOwner(_folio);
    }

    public String getFolioId()
    {
        return _folio.getId();
    }

    @Override
    public void doWork() throws Throwable
    {
        // cache the binding direction for the whole parse
        final boolean isRightBinding = _folio.isRightBinding();

        synchronized (_lock)
        {
            // Built under _lock because the scroll and install handlers also touch the queue; null
            // means the folio has no articles.
            _articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightBinding);
        }

        if (_articleQueue == null)
        {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
            return;
        }

        try
        {
            // The finally block removes this handler and every pending article handler, whether
            // the loop ends normally, by cancellation, by suspension or by error.
            _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                    "LazyFolios: Starting parse of %d articles, current article index = %d",
                    _articleQueue.size(), _currentArticleIndex);
            boolean recentlySlept = false;
            // The loop keeps going while articles still await installation, even with an empty
            // queue, and sleeps below until a handler queues them.
            while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty())
            {
                // Checked once per pass, before any queue work, so interruption is looked for
                // between article parses.
                checkForInterruption(true);
                synchronized (_lock)
                {
                    if (_needToReprioritize)
                    {
                        _needToReprioritize = false;
                        // Once the loop has slept, or with at most one article left, the flag is
                        // cleared without a rebuild; recentlySlept is never reset, so after the
                        // first sleep later position changes no longer reorder the queue.
                        if (recentlySlept || _articleQueue.size() <= 1)
                        {
                            continue;
                        }
                        // current index has moved; reprioritize the queue
                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                                "LazyFolios: Reprioritizing parse of %d articles, current article index = %d",
                                _articleQueue.size(), _currentArticleIndex);
                        // The old queue is drained into a new one ordered around the new index and
                        // is left empty.
                        _articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightBinding);
                    }
                }

                // poll does not block; null means everything queued so far is done, though
                // installs may still be pending.
                final Article article = _articleQueue.poll();
                if (article == null)
                {
                    synchronized (_lock)
                    {
                        // Waits until a handler adds an article and notifies, or until cancel or
                        // suspend moves the state off ACTIVE and notifies; the condition is
                        // checked again after each wake-up.
                        while (_articleQueue.size() == 0
                                && getState().equals(OperationState.ACTIVE))
                        {
                            _lock.wait();
                        }
                        recentlySlept = true;
                        continue;
                    }
                }

                // Articles already parsed, including any queued twice by the install handlers, are
                // skipped.
                final boolean isArticleParsed = article.isArticleManifestLoaded();
                if (!isArticleParsed)
                {
                    if (article.isInstalled() && article.isNewStateChangingOperationAllowed())
                    {
                        parseArticle(article);
                    }
                    else
                    {
                        // The handler is registered first and the state checked again afterwards.
                        // This covers an article that finishes installing between the first check
                        // and the registration, a change the handler would never see. If the
                        // second check passes, the handler is removed and the article is parsed
                        // now.
                        addSignalHandler(article);
                        // check state of the article again in order to prevent a race condition
                        if (article.isInstalled() && article.isNewStateChangingOperationAllowed())
                        {
                            removeSignalHandler(article);
                            parseArticle(article);
                        }
                    }

                }
            }
        }
        catch (Throwable error)
        {
            if (error instanceof CancellationException)
            {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
            }
            else if (error instanceof SuspensionException)
            {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
            }
            // Every error is rethrown after logging; only the two interruption types get a log
            // message.
            throw error;
        }
        finally
        {
            _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);
            synchronized (_lock)
            {
                // Handlers for articles that never got installed are detached, so they no longer
                // add to this operation's queue after it ends.
                for (Article article : _needToBeInstalled)
                {
                    article.getChangedSignal().remove(_changeHandler);
                }
                _needToBeInstalled.clear();
            }
        }

        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
    }

    @Override
    public boolean cancel()
    {
        // notify wakes the doWork thread if it is waiting on _lock for more articles, so it sees
        // the non-ACTIVE state and leaves its wait loop.
        if (super.cancel())
        {
            synchronized (_lock)
            {
                _lock.notify();
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean suspend()
    {
        // Same wake-up as cancel, so a suspended parse does not stay blocked waiting for installs.
        if (super.suspend())
        {
            synchronized (_lock)
            {
                _lock.notify();
            }
            return true;
        }
        return false;
    }

    private void parseArticle(final Article article) throws Throwable
    {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)",
                article.getIndex(), article.getId());
        // The article parse runs synchronously on this thread, and its stored throwable is
        // rethrown, so one failed article ends the whole folio parse.
        ArticleParse parseOp = _operationFactory.createArticleParse(article, _folio.isRightBinding());
        parseOp.run();
        Throwable throwable = parseOp.getThrowable();
        if (throwable != null)
        {
            throw throwable;
        }
        else if (_folio.getSupportedOrientations() != article.getOrientations())
        {
            // An article whose orientations differ from the folio's supported orientations fails
            // the parse even if it parsed successfully.
            throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
        }

        updateProgress(new Progress(article));
    }

    private void addSignalHandler(final Article article)
    {
        _needToBeInstalled.add(article);
        article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandler(final Article article)
    {
        _needToBeInstalled.remove(article);
        article.getChangedSignal().remove(_changeHandler);
    }

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
        {
            // A flag is set only when the focus index actually moves; the rebuild itself happens
            // in doWork's loop.
            int newArticleIndex = message.getNewValue().getFocusIndex();
            synchronized (_lock)
            {
                if (_currentArticleIndex != newArticleIndex)
                {
                    _currentArticleIndex = newArticleIndex;
                    _needToReprioritize = true;
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes)
        {
            for (PropertyChange<Article> change : changes)
            {
                // Only isInstalled changes matter, and only the transition to installed.
                if (change.getPropertyName().equals("isInstalled"))
                {
                    Article article = change.getChangedObject();
                    if (article.isInstalled())
                    {
                        // An article can report installed while its state-changing operation is
                        // still attached. The cast assumes that operation is a PartDownload, and
                        // the article is then queued from _partDownloadDoneHandler when the
                        // removed signal fires once.
                        if (article.getCurrentStateChangingOperation() != null)
                        {
                            //Add a signal handler so that we can add the article to the list after
                            //the download/unzip is complete
                            ((PartDownload)article.getCurrentStateChangingOperation()).getRemovedSignal().addOnce(_partDownloadDoneHandler);
                        }
                        else
                        {
                            synchronized (_lock)
                            {
                                // Queueing, unregistering and notifying happen together under
                                // _lock, so the waiting loop sees the new article and the pending
                                // set matches the queue.
                                _articleQueue.add(article);
                                removeSignalHandler(article);
                                _lock.notify();
                            }
                        }
                    }
                }
            }
        }
    };

    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation)
        {
            Article article = (Article) operation.getOwner();
            // If the article is not installed when the download is removed, it stays in the
            // pending set with its change handler attached.
            if (article.isInstalled())
            {
                synchronized (_lock)
                {
                    _articleQueue.add(article);
                    removeSignalHandler(article);
                    _lock.notify();
                }
            }
        }
    };

    @Inject
    OperationFactory _operationFactory;

    /**
     * Returns null when there are no articles; otherwise it returns a queue of all articles
     * ordered around the clamped index. For example, index 10 with 4 articles clamps to 3, and -2
     * clamps to 0.
     */
    static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articles, int initialArticleIndex, boolean isRightBinding)
    {
        final int articleCount = articles.size();

        if (articleCount < 1)
        {
            return null;
        }

        // ensure that the initial article index value is valid
        initialArticleIndex = Math.max(0, Math.min(initialArticleIndex, articleCount - 1));

        Comparator<Article> articleCompare = new WindowThenRemainderOrder(initialArticleIndex, isRightBinding);

        PriorityBlockingQueue<Article> queue = new PriorityBlockingQueue<Article>(articles.size(), articleCompare);

        for (int i = 0; i < articleCount; i++)
        {
            queue.add(articles.get(i));
        }
        return queue;
    }

    /**
     * Unlike buildPrioritizedArticleList, the index is not clamped, and only articles still in the
     * queue are carried over; drainTo empties originalQueue.
     */
    static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> originalQueue, int initialArticleIndex, boolean isRightBinding)
    {
        Comparator<Article> articleCompare = new WindowThenRemainderOrder(initialArticleIndex, isRightBinding);

        PriorityBlockingQueue<Article> newQueue = new PriorityBlockingQueue<Article>(originalQueue.size(), articleCompare);

        originalQueue.drainTo(newQueue);

        return newQueue;
    }

    private final Folio _folio;

    /**
     * Written by the scroll handler under _lock; volatile so the start-of-parse log line, read
     * outside the lock, sees the latest value.
     */
    private volatile int _currentArticleIndex;
    private final Object _lock = new Object();
    private boolean _needToReprioritize = false;

    /**
     * Replaced whole on reprioritization; handlers add to whichever queue is current when they
     * take _lock.
     */
    PriorityBlockingQueue<Article> _articleQueue = null;
    private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

    /**
     * Orders articles for parsing: the initial article first, then those within three of it, then
     * the rest, with articles after the index ahead of those before it. With initial index 5 and
     * left-to-right binding, articles 0 to 11 come out as 5, 6, 7, 8, 4, 3, 2, 9, 10, 11, 1, 0.
     * Right-to-left puts the earlier side of the window first, and outside the window it places
     * farther articles before nearer ones.
     */
    private static final class WindowThenRemainderOrder implements Comparator<Article>
    {
        WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft)
        {
            _initialArticleIndex = initialArticleIndex;
            _isRightToLeft = isRightToLeft;
        }

        public int compare(Article a1, Article a2)
        {
            int thisArticleIndex = a1.getIndex();
            if (thisArticleIndex == _initialArticleIndex)
            {
                return -1;
            }

            int otherArticleIndex = a2.getIndex();
            if (otherArticleIndex == _initialArticleIndex)
            {
                return 1;
            }

            // a window of articles around the initial index should be parsed first
            int thisAbsDiff = Math.abs(thisArticleIndex - _initialArticleIndex);
            int otherAbsDiff = Math.abs(otherArticleIndex - _initialArticleIndex);
            boolean thisForward = (thisArticleIndex > _initialArticleIndex);
            boolean otherForward = (otherArticleIndex > _initialArticleIndex);
            // With index 0 every other article is forward, so the window is skipped and the
            // forward rule decides; left to right then gives 0, 1, 2 and so on.
            if (_initialArticleIndex > 0)
            {
                // if the initial article index is zero
                // don't bother to check for an article close to it

                final int articleParseRadius = 3; // parse the three articles in either direction
                boolean thisInWindow = (thisAbsDiff <= articleParseRadius);
                boolean otherInWindow = (otherAbsDiff <= articleParseRadius);

                if (thisInWindow && otherInWindow)
                {
                    if (thisForward != otherForward) // if directions diff
                    {
                        if (_isRightToLeft)
                        {
                            return thisForward ? 1 : -1; // backward is preferred for r2l
                        }
                        // else left to right:
                        return thisForward ? -1 : 1; // forward is preferred for l2r
                    }
                    else if (thisAbsDiff < otherAbsDiff)
                    {
                        // both are in the same direction; nearer is better
                        return -1;
                    }
                    return 1;
                }
                else if (thisInWindow)
                {
                    // this item has priority
                    return -1;
                }
                else if (otherInWindow)
                {
                    return 1; // other item has priority
                }
            }

            // neither of the articles are in the window
            // whichever is ahead should be parsed first so that users don't read ahead of parse
            if (thisForward && !otherForward)
            {
                return -1;
            }
            else if (!thisForward && otherForward)
            {
                return 1;
            }

            // else, if a tie, order is based on directionality:
            if (_isRightToLeft)
            {
                // Right-to-left reverses the distance order, so with index 5 article 11 comes
                // before 9 and article 0 before 1.
                return thisAbsDiff < otherAbsDiff ? 1 : -1;
            }
            return thisAbsDiff < otherAbsDiff ? -1 : 1;
        }

        final boolean _isRightToLeft;
        final int _initialArticleIndex;
    }
}
