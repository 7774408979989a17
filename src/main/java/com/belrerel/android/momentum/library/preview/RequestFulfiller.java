package com.belrerel.android.momentum.library.preview;

import android.os.Process;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.concurrent.PrioritizedTaskScheduler;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/** Attempts to fulfill an individual preview request, if not already in memory. Holds the request futures that are
 * updated when the preview has been loaded (or the request has been given up). */

class RequestFulfiller {

    /**
     * Value dispatched on the done signal, pairing the fulfiller with its outcome. previewBitmap
     * is null when every future was removed or no provider produced a bitmap.
     */
    public static class Result {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    /**
     * States only move forward: INITIALIZED, then LOADING_FROM_DISK, then LOADING_REMOTE_RESOURCE,
     * then DONE. A memory-cache hit goes straight to DONE. Once DONE, no future is accepted.
     */
    private static enum State {
        INITIALIZED, LOADING_FROM_DISK, LOADING_REMOTE_RESOURCE, DONE
    }

    /** Current state of this fulfiller context. */
    private State _state = State.INITIALIZED;

    /** The descriptor for the preview that this request fulfiller will provide. */
    private final PreviewDescriptor _descriptor;

    /** A set of futures that are ultimately waiting on this RequestFulfiller. */
    private final Set<FolioPreviewProvider.RequestFuture> _requestFutures = new LinkedHashSet<>();

    private final PreviewCache _memoryCache;

    private final PreviewCache _diskCache;

    private final PreviewProvider _remoteProvider;

    /** Scheduler that loads the preview images from the disk cache. */
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    /** Scheduler that loads the preview images from remote resources. */
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;

    /** The task that is currently being run for this request context. */
    private FutureTask<RefCountedBitmap> _currentTask = null;

    private final SignalFactory.SignalImpl<Result> _doneSignal;

    public RequestFulfiller(PreviewDescriptor descriptor, PreviewCache memoryCache, PreviewCache diskCache,
                            PreviewProvider remoteProvider,
                            PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
                            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler,
                            SignalFactory signalFactory) {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    /** Adds a future to be updated when this request context has fulfilled the Preview. */
    public synchronized boolean addRequestFuture(FolioPreviewProvider.RequestFuture future) {
        // The priority is read before the new future is added, so the comparison below is against
        // the priority the running task was scheduled with.
        PreviewLoadPriority currentHighestPriority = getHighestRequestPriority();

        boolean added = false;
        if (_state != State.DONE && _requestFutures.add(future)) {
            added = true;
            // The first future starts the load. Later futures reschedule only when they outrank
            // every existing one, where a smaller compareTo means a higher priority.
            if (_requestFutures.size() == 1) {
                beginWork();
            } else if (currentHighestPriority != null
                    && future.getPriority().compareTo(currentHighestPriority) < 0) {
                // If the priority of the new request surpasses that of the current preview load task,
                // that task should be updated.
                updateCurrentLoadTask();
            }
        }

        // False when the fulfiller is already DONE or already holds this future.
        return added;
    }

    /** Removes a future from this request context. */
    public void removeRequestFuture(FolioPreviewProvider.RequestFuture future) {
        synchronized (this) {
            if (_state != State.DONE) {
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[Request Context] [%s] Removing future.", _descriptor,
                        future.getPriority().toString());
                if (_requestFutures.remove(future)) {
                    PreviewLoadPriority nextSmallestPriority = getHighestRequestPriority();
                    // A null priority means the set is empty. Removing the last future gives the
                    // request up and dispatches done with a null bitmap.
                    if (nextSmallestPriority == null) {
                        if (_requestFutures.size() != 0) {
                            throw new IllegalStateException("Couldn't find next priority, yet there are outstanding requests!");
                        }

                        // No futures left! Just cancel the current task and release resources.
                        handleCompletion(null);
                    } else if (future.getPriority().compareTo(nextSmallestPriority) < 0) {
                        // If the removed future had a higher priority than the next highest priority, and there are
                        // still futures remaining, update the task.
                        updateCurrentLoadTask();
                    }
                }
            }
        }
    }

    public PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    /** Gets a signal that is dispatched when the RequestFulfiller has done its job (loading a preview into memory or
     * cancelling itself). */
    public Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    /**
     * Returns the smallest priority by compareTo, which is the most urgent, or null when no
     * futures are held.
     */
    private synchronized PreviewLoadPriority getHighestRequestPriority() {
        PreviewLoadPriority highestPriority = null;
        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            PreviewLoadPriority current = future.getPriority();
            if (highestPriority == null || current.compareTo(highestPriority) < 0) {
                highestPriority = current;
            }
        }

        return highestPriority;
    }

    /** Starts working on this work. */
    private synchronized void beginWork() {
        // Guards against starting a second load while one is already tracked.
        if (_currentTask == null) {
            // Check if this is already in the cache. If so, reap the benefits!
            RefCountedBitmap previewBitmap = null;
            try {
                previewBitmap = _memoryCache.getPreview(_descriptor);
            } catch (InterruptedException e) {
                // We don't expect this to be interrupted. Just inform the developer, and continue as this wasn't fatal.
                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, "Retrieval from the memory cache isn't expected to be interruptable!");
            }

            if (previewBitmap != null) {
                DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Loaded from memory cache.",
                        Process.myTid(), _descriptor);
                // handleCompletion releases the bitmap once after handing it out, so this retain
                // keeps the cache's own reference balanced.
                previewBitmap.retain();
                handleCompletion(previewBitmap);
            } else {
                // The state must be set before updateCurrentLoadTask, which throws in any state
                // other than the two loading ones.
                _state = State.LOADING_FROM_DISK;
                updateCurrentLoadTask();
            }
        }
    }

    /** Updates the Future that contains the task to load the preview. */
    private synchronized void updateCurrentLoadTask() {
        // Determine which mechanism we are using to load this preview.
        PrioritizedTaskScheduler<PreviewLoadPriority> scheduler;
        final PreviewProvider provider;
        if (_state == State.LOADING_FROM_DISK) {
            scheduler = _diskLoadScheduler;
            provider = _diskCache;
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to load from disk.",
                    Process.myTid(), _descriptor);
        } else if (_state == State.LOADING_REMOTE_RESOURCE) {
            scheduler = _remoteLoadScheduler;
            provider = _remoteProvider;
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Updating task to remote load.",
                    Process.myTid(), _descriptor);
        } else {
            throw new IllegalStateException("Unexpected call to updateCurrentLoadTask.");
        }

        final AtomicReference<RefCountedBitmap> refCountedBitmap = new AtomicReference<>(null);
        final ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
            @Override
            public RefCountedBitmap call() throws Exception {
                refCountedBitmap.set(provider.getPreview(_descriptor));
                return refCountedBitmap.get();
            }
        });
        // Runs on the thread that completes or cancels the task, under the fulfiller lock. It runs
        // for cancellations as well as for normal completion.
        task.addListener(new Runnable() {
            @Override
            public void run() {
                // If the task was cancelled, it may have been superceded by another, or it may be due to a removal
                // of futures due to users having scrolled away.
                synchronized (RequestFulfiller.this) {
                    if (task.isCancelled()) {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task [%s] about to be cancelled.",
                                Process.myTid(), _descriptor, System.identityHashCode(this));
                        // Only the current task's cancellation acts. A superseded task sees
                        // _currentTask already pointing at its replacement, because the assignment
                        // below happens before the old task is cancelled.
                        if (_currentTask == task) {
                            if (_requestFutures.size() > 0) {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted but futures still exist.",
                                        Process.myTid(), _descriptor);
                                updateCurrentLoadTask();
                            } else {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task preempted and no more futures.",
                                            Process.myTid(), _descriptor);
                                handleCompletion(null);
                            }
                        }

                        // Otherwise, the given task was superseded by another one, which is left to complete.
                        return;
                    }

                    // A task that finished just as it was superseded no longer speaks for this
                    // context; its bitmap is given back.
                    if (_currentTask != task) {
                        try {
                            RefCountedBitmap staleBitmap = task.get();
                            if (staleBitmap != null) {
                                staleBitmap.release();
                            }
                        } catch (Exception ex) {
                        }
                        return;
                    }

                    // Try to get the result from the task. If it was interrupted, it wasn't the fault of the provider,
                    // so if it wasn't just because the task was cancelled, just rerun it with the same scheduler that
                    // run it unsuccessfully before (returning early), otherwise, just proceed with what this overall
                    // context is in this case.
                    RefCountedBitmap newBitmap = null;
                    try {
                        // The task is done when the listener runs, so get() does not block here.
                        newBitmap = task.get();
                    } catch (Exception ex) {
                        // An InterruptedException thrown by the provider arrives wrapped as the
                        // cause. Only a remote load that still has futures is retried. An
                        // interrupted disk load falls through with a null bitmap and moves on to
                        // remote.
                        if (ex.getCause() instanceof InterruptedException && !task.isCancelled()) {
                            // If the preview context was already performing a load from remote and it went afoul
                            // (rather than being interrupted by a cancellation), rerun the load. Otherwise,
                            // just let whatever was supposed to happen next happen.
                            if (_state == State.LOADING_REMOTE_RESOURCE && _requestFutures.size() > 0) {
                                DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Task interrupted but not cancelled: Retry load task.",
                                        Process.myTid(), _descriptor);
                                updateCurrentLoadTask();
                                return;
                            }
                        }
                    }

                    // A null result from disk, whether a miss or a failure, escalates to the
                    // remote provider. A null result from remote completes with null.
                    if (newBitmap == null && _state == State.LOADING_FROM_DISK) {
                        // Well, we should try the remote provider...
                        _state = State.LOADING_REMOTE_RESOURCE;
                        updateCurrentLoadTask();
                    } else {
                        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Load task finished with bitmap [%s] in state [%s]",
                                Process.myTid(), _descriptor, System.identityHashCode(newBitmap), _state);
                        handleCompletion(newBitmap);
                    }
                }
            }
        }, MoreExecutors.directExecutor());

        // The task is scheduled with the most urgent priority among the futures held at this
        // moment.
        PreviewLoadPriority priority = getHighestRequestPriority();
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Starting task [%s]",
                Process.myTid(), _descriptor, System.identityHashCode(task));
        scheduler.schedule(task, priority);
        // Swap in the new task before cancelling the old one. The old task's cancellation listener
        // then sees it is no longer current and returns instead of rescheduling.
        FutureTask<RefCountedBitmap> oldTask = _currentTask;
        _currentTask = task;
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Current task now [%s]",
                Process.myTid(), _descriptor, System.identityHashCode(task));

        if (oldTask != null) {
            // Cancel the previous load task.
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cancelling task [%s]",
                    Process.myTid(), _descriptor, System.identityHashCode(oldTask));
            oldTask.cancel(true);
        }
    }

    /**
     * DONE is set first so that addRequestFuture rejects new futures and removeRequestFuture
     * ignores late removals.
     */
    private synchronized void handleCompletion(RefCountedBitmap bitmap) {
        // Set the state to done, so the other threads that attempt to add to the request list are prevented from doing so.
        _state = State.DONE;

        // Fill in the futures that are hooked up to this preview provider.
        for (FolioPreviewProvider.RequestFuture future : _requestFutures) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Setting bitmap [%s] on future [%s].",
                    Process.myTid(), _descriptor, System.identityHashCode(bitmap), System.identityHashCode(future));
            future.setFinalResult(bitmap);
        }

        // Dispatch happens before the release, so handlers receive the bitmap while this
        // fulfiller's reference is still held.
        _doneSignal.dispatch(new Result(this, bitmap));

        if (bitmap != null) {
            bitmap.release();
        }

        cleanUp();
    }

    /**
     * Drops every future and cancels any outstanding load. cancel(true) also interrupts a load
     * that is already running.
     */
    private synchronized void cleanUp() {
        _requestFutures.clear();
        if (_currentTask != null) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Context] [%s] Cleaning up current task [%s]",
                    Process.myTid(), _descriptor, System.identityHashCode(_currentTask));
            FutureTask<RefCountedBitmap> oldTask = _currentTask;
            _currentTask = null;
            oldTask.cancel(true);
        }
    }
}
