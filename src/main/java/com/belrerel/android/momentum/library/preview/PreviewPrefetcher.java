package com.belrerel.android.momentum.library.preview;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * A loader which is in charge of iterating over a list of folios and adding
 * their previews to a preview cache. Each preview is scheduled individually as
 * soon as the load of the previous image is complete. Usage is:
 * 
 * (1) Construct a prefetcher. (2) Start the prefetcher when desired. (3)
 * Cancel the prefetcher when desired.
 */
class PreviewPrefetcher {

    /** For loading previews. */
    private final FolioPreviewProvider _previewProvider;

    /** For determining if a preview needs to be fetched or not. */
    private final PreviewCache _cache;

    /** Generates priorities. */
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;

    /** The width of portrait images. */
    private final int _portraitWidth;

    /** The width of landscape images. */
    private final int _landscapeWidth;

    /** The list of folios to cache. */
    private final Collection<Folio> _foliosToCache;

    /** Whether we're caching portrait or landscape folios right now. */
    private Orientation _currentOrientationToFetch;

    /** Whether the other orientation should be cached. */
    private boolean _shouldCacheOtherOrientation;

    /** The signal fired when precaching is complete. */
    private final SignalFactory.SignalImpl<Void> _doneSignal;

    /** The iterator we use to add new images. */
    private Iterator<Folio> _folioIterator;

    /** The background thread used for load and handling of image requests. */
    BackgroundExecutor _executor;

    /** Set once the prefetcher has been cancelled. */
    private volatile boolean _cancelled = false;

    /**
     * The handler called when a particular image load is complete. When
     * complete, store the image in the cache (on a background thread) and then
     * schedule the next precache operation.
     */
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = 
                    new Signal.Handler<FolioPreviewProvider.RequestFuture>() {

        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture receivedRequest) {
            
            // The handler is removed first so that a later dispatch of this request's signal does
            // not re-enter it.
            receivedRequest.getDoneSignal().remove(this); // Don't notify us
            if (!receivedRequest.isCancelled()) {
                
                RefCountedBitmap img = null;
                try {
                    img = receivedRequest.get();
                } catch (InterruptedException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to interruption.",
                            receivedRequest.getDescriptor());
                } catch (ExecutionException e) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, e, "Precaching [%s] failed due to an error.",
                            receivedRequest.getDescriptor());
                }

                // A failed or interrupted load leaves img null. That folio is skipped and the
                // chain moves on instead of stopping.
                if (img == null) {
                    scheduleGetNextPreviewTask();
                } else {
                    // Caching runs on the executor, and that task schedules the next lookup once
                    // done.
                    scheduleCacheTask(img, receivedRequest.getDescriptor());
                }
            } else {
                
                // We were cancelled elsewhere (e.g. download). No additional cache will be done.
                _doneSignal.dispatch(null);
            }
        }
    };

    /**
     * Creates a new image prefetcher which will fetch images from the specified
     * provider and cache them using the specified cache.
     * 
     * @param diskCache
     *            the cache the previews are stored in.
     * @param previewProvider
     *            the provider used to fetch images.
     * @param loadPriorityGenerator
     *            priority generator used to generate priorities.
     * @param portraitWidth
     *            the width of portrait previews to cache
     * @param landscapeWidth
     *            the width of landscape previews to cache
     * @param foliosToCache
     *            the folios to cache, in descending order of importance.
     * @param firstOrientation
     *            the first orientation of previews to cache.
     * @param signalFactory
     *            creates the done signal.
     * @param executor
     *            the executor background tasks run on.
     */
    PreviewPrefetcher(PreviewCache diskCache, FolioPreviewProvider previewProvider,
            PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, int portraitWidth,
            int landscapeWidth, List<Folio> foliosToCache, Orientation firstOrientation,
            SignalFactory signalFactory, BackgroundExecutor executor) {
        _cache = diskCache;
        _previewProvider = previewProvider;
        _loadPriorityGenerator = loadPriorityGenerator;

        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _foliosToCache = foliosToCache;

        // Both orientations are fetched: first every folio in firstOrientation, then, after
        // switchToOtherOrientation, every folio again in the other one.
        _currentOrientationToFetch = firstOrientation;
        _doneSignal = signalFactory.createSignal();
        _executor = executor;
        _shouldCacheOtherOrientation = true;
        // The iterator is taken once here, and switchToOtherOrientation replaces it with a fresh
        // one over the same list.
        _folioIterator = foliosToCache.iterator();
    }

    /**
     * Starts the pre-fetcher. The cache is trimmed to the list of Folios
     * first, then the remaining previews are loaded.
     * 
     * Note that the prefetcher cannot be restarted once stopped.
     * @throws IllegalStateException
     * 	if called after {@link #cancel()}
     */
    public synchronized void start() {
    	// Only cancel() sets this flag, so a start after cancel is rejected.
    	if (_cancelled) {
    		throw new IllegalStateException("Cannot restart a stopped prefetcher!");
    	}

    	// Each step schedules the next one from its done(): trim, find the next uncached
    	// descriptor, load it, cache it, then find the next again.
    	Callable<Void> cleanUpTaskInner = new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Clean up the cached images on a background thread.
                _cache.trimCache(_foliosToCache);
                return null;
            }
        };

        FutureTask<Void> cleanUpTask = new FutureTask<Void>(cleanUpTaskInner) {
            @Override
            protected void done() {
                super.done();
                // done() also runs when call() threw, so a failed trim still starts fetching. Only
                // cancellation of this task ends the run here.
                if (!isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        };

        // Trim the cache, then schedule the first preview
        _executor.execute(cleanUpTask);
    }
    
    /**
     * Stops the prefetcher from fetching any other images. The current image
     * will continue to be cached.
     */
    public void cancel() {
    	// This only sets a flag. Tasks already queued still run, but each scheduling method checks
    	// the flag and queues nothing more. It is volatile so executor threads see the change.
    	_cancelled = true;
    }

    /**
     * Determines if there are any more preview descriptors to be returned.
     * 
     * @return
     *          true if there are more preview descriptors, false otherwise.
     */
    private synchronized boolean hasNextDescriptor() {
        // This must agree with the branches of getNextDescriptor, which returns non-null whenever
        // this is true. A width of 0 or less skips that orientation, since PreviewDescriptor
        // rejects it.
        return (_folioIterator.hasNext() && getCurrentWidth() > 0)
                || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0);
    }
    
    /**
     * Gets the next available preview descriptor.
     * 
     * @return
     *          the next preview descriptor, or null if no more are available.
     */
    private synchronized PreviewDescriptor getNextDescriptor() {
        PreviewDescriptor next = null;
        
        // Figure out which preview to pre-cache next.
        if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
            next = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
        } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
            // switchToOtherOrientation clears the flag, so the recursive call cannot switch again
            // and recurses at most once. The fresh iterator has a folio because the list is not
            // empty.
            switchToOtherOrientation();
            next = getNextDescriptor();
        }
        
        return next;
    }
    
    /**
     * Schedules a task which gets the next preview descriptor that is needed to
     * be cached.
     */
    private synchronized void scheduleGetNextPreviewTask() {
    	
        // Determine whether or not there are any more previews that need to be
        // fetched, and fetch them one at a time.
        if (!_cancelled) {
            
            Callable<PreviewDescriptor> innerGetPreviewTask = new Callable<PreviewDescriptor>() {
                @Override
                public PreviewDescriptor call() throws Exception {
                	PreviewDescriptor toRet = null;
                	// Thread.interrupted() clears the interrupt flag. An interrupt ends the search
                	// with null, which done() below treats as nothing left.
                	while (hasNextDescriptor() && !Thread.interrupted()) {
                		PreviewDescriptor next = getNextDescriptor();
                		// Already cached previews are skipped within this one task, and only a
                		// miss leaves the loop.
                		if (!_cache.isCached(next)) { // Cache miss!
                			toRet = next;
                			break;
                		}
                	}
                    
                    return toRet;
                }
            };
    
            FutureTask<PreviewDescriptor> getPreviewTask = new FutureTask<PreviewDescriptor>(innerGetPreviewTask) {
                @Override
                protected void done() {
                    super.done();
                    // This is the same monitor as the synchronized methods, so scheduling does not
                    // interleave with descriptor iteration.
                    synchronized (PreviewPrefetcher.this) {
                        if (!isCancelled()) {
                            
                            PreviewDescriptor descrToSchedule = null;
                            try {
                                // get() rethrows a failure from call() as ExecutionException. It
                                // is logged, and the run ends with the done signal.
                                descrToSchedule = get();
                            } catch (Exception e) {
                                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, e, 
                                		"Exception while getting next descriptor! Precaching will stop prematurely.");
                            }
                            
                            if (descrToSchedule != null) {
                            	
                            	// We have another preview to precache!
                                scheduleLoadTask(descrToSchedule);
                            } else {
                            	
                            	// There is nothing left to precache.
                            	_doneSignal.dispatch(null);
                            }
                        } else {
                        	
                        	// We were cancelled elsewhere. No additional precache will be done.
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            };
            
            // TODO: Executing this on the background thread is pointless since we lock whenever we're using
            // stored fields (e.g., the image iterator). Perhaps this is fine but if we ever see any missed
            // cache misses in the future we should consider a locking refactor.
            _executor.execute(getPreviewTask);
        }
    }

    /**
     * Schedules a task to load an image and then pass that loaded image to the
     * {@link #_loadDoneHandler} when complete.
     * 
     * @param descriptor
     *            the preview descriptor to load
     */
    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {

        // If we have been cancelled, do not load this image.
        if (!_cancelled) {
            // Each request gets a fresh priority, and the generator's reason ranks it against
            // other preview loads.
            FolioPreviewProvider.RequestFuture future = _previewProvider.getPreviewFuture(descriptor,
                    _loadPriorityGenerator.getNext());

            // Wait for the image load to complete before proceeding.
            future.getDoneSignal().add(_loadDoneHandler);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.",
                    android.os.Process.myTid(), descriptor);
            // The request is submitted only after the handler is added, so its completion reaches
            // _loadDoneHandler.
            _previewProvider.submit(future);
        }
    }
    

    /**
     * Schedules the specified bitmap to be cached on a background thread.
     * 
     * @param bitmapRefCounter
     *            the bitmap to cache.
     * @param descr
     *            the descriptor for the preview.
     */
    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmapRefCounter, final PreviewDescriptor descr) {

        // If we were cancelled, do not cache the image, or attempt to load another.
        if (!_cancelled) {
        	// This reference keeps the bitmap alive until the task's done() releases it.
        	// MemoryPreviewCache takes its own reference when it stores the bitmap.
        	bitmapRefCounter.retain();

	        Callable<Void> callable = new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _cache.cachePreview(bitmapRefCounter, descr);
                    return null;
                }
            };
    
	        FutureTask<Void> cacheTask = new FutureTask<Void>(callable) {
	            @Override
	            protected void done() {
	                super.done();
                    // Releasing in done() balances the retain whether cachePreview finished,
                    // threw, or the task was cancelled before running.
                    bitmapRefCounter.release();
                    if (!isCancelled()) {
                        // A failure in cachePreview does not stop the run; only cancellation of
                        // this task does.
                        scheduleGetNextPreviewTask();
	                } else {
	                    _doneSignal.dispatch(null);
	                }
	            }
	        };
	        
	        // TODO: Saving the the images on the background thread is pointless since 
	        // we lock whenever we're using stored fields (e.g., the image iterator). Perhaps this is fine
	        // but if we ever see any missed cache misses in the future we should consider a locking refactor.
	        _executor.execute(cacheTask);
        }
    }
    
    /**
     * Gets the current width of images we're fetching.
     * 
     * @return current width of images we're fetching.
     */
    private int getCurrentWidth() {
       // Any orientation other than PORTRAIT uses the landscape width.
       return _currentOrientationToFetch == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
    }

    /**
     * Gets the opposite width of images we're fetching.
     * 
     * @return opposite width of images we're fetching.
     */
    private int getOtherWidth() {
        return _currentOrientationToFetch == Orientation.PORTRAIT ? _landscapeWidth : _portraitWidth;
     }
    
    /**
     * Switches to caching the opposite orientation.
     * 
     * @throws IllegalStateException
     *              if _shouldCacheOtherOrientation is false.
     */
    private void switchToOtherOrientation() {
        // Callers check the flag under the lock first. This check keeps a second switch from
        // restarting the iteration.
        if (!_shouldCacheOtherOrientation) {
            throw new IllegalStateException("Should not cache other orientation!");
        }
        _currentOrientationToFetch = _currentOrientationToFetch == Orientation.PORTRAIT ? Orientation.LANDSCAPE
                : Orientation.PORTRAIT;
        // Iteration restarts from the first folio for the new orientation.
        _folioIterator = _foliosToCache.iterator();
        // The flag is cleared so the switch happens once. Afterwards hasNextDescriptor depends on
        // the iterator alone.
        _shouldCacheOtherOrientation = false;
    }
}
