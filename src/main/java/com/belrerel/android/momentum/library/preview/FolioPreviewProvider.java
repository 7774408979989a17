/*
 * Serves preview bitmaps by collapsing all concurrent requests for the same descriptor onto one
 * RequestFulfiller, and drives background prefetching into the memory and disk caches. Callers get
 * a RequestFuture from getPreviewFuture and pass it to submit. submit finds or registers the
 * fulfiller mapped to that descriptor in _descriptorToFulfillerMap and attaches the future to it.
 * When a fulfiller signals done, _fulfillerDoneHandler unmaps it. If the bitmap fits the current
 * widths and its folio is in a cache list, the handler also writes it to that cache on the
 * executor. The synchronized setters hold the prefetch configuration and restart the prefetchers
 * whenever it changes.
 */
package com.belrerel.android.momentum.library.preview;

import android.os.Process;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.image.RefCountedBitmap;
import com.belrerel.android.momentum.library.preview.PreviewLoadPriority.LoadReason;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.PrioritizedTaskScheduler;
import com.belrerel.android.momentum.utils.concurrent.PrioritizedTaskScheduler.PreemptionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProvider {
	
	//Dependencies
	FolioPreviewProviderDependencyFactory _dependencyFactory;
	/**
	 * Built once by the dependency factory and shared with every fulfiller and prefetcher this
	 * provider creates.
	 */
	private final PreviewCache _memoryCache;
	private final PreviewCache _diskCache;
	private final PreviewProvider _remoteProvider;
	
	SignalFactory _signalFactory;
	
	BackgroundExecutor _executor;
	/**
	 * Both schedulers run on the shared executor and are handed to every new RequestFulfiller, one
	 * for disk loads and one for remote loads.
	 */
	private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
	private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
	
	//Prefetching 
	private PreviewPrefetcher _memoryCachePrefetcher;
	private PreviewPrefetcher _diskCachePrefetcher;
	
	/**
	 * Null until set. A null or empty list stops the matching prefetcher from starting. A finished
	 * bitmap is cached only when its folio is in the list.
	 */
	private List<Folio> _foliosToCacheInMemory = null;
	private List<Folio> _foliosToCacheOnDisk = null;
	/**
	 * 0 means unset. Prefetchers start only when at least one width is positive.
	 * descriptorMatchesCurrentConfiguration compares descriptor widths against these values.
	 */
	private int _portraitWidth = 0;
	private int _landscapeWidth = 0;
	private Orientation _highPriorityOrientation = null;
	
	//Request fulfilling state
	private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = 
			new Signal.Handler<RequestFulfiller.Result>(){

				@Override
				public void onDispatch(RequestFulfiller.Result result) {
					
					RequestFulfiller fulfiller = result.fulfiller;
					PreviewDescriptor previewDescriptor = fulfiller.getDescriptor();
					// Unsubscribing keeps this handler from running again for the same fulfiller.
					fulfiller.getDoneSignal().remove(this);
					// The two-argument remove deletes the entry only if it still maps to this
					// fulfiller, so a newer fulfiller registered for the same descriptor is left
					// in place.
					_descriptorToFulfillerMap.remove(previewDescriptor, fulfiller);
					
					//If the bitmap wasn't null, caches it for later use if its folio is set to be cached
					final RefCountedBitmap previewBitmap = result.previewBitmap;
					if (previewBitmap != null){
						
						// Keeps the bitmap alive while the caching decision is made; the release
						// below balances it. Each cacheInBackgroundThread call takes its own
						// retain, so the bitmap outlives this handler until the write finishes.
						previewBitmap.retain();
						
						//Creates futures to fulfill our caching needs
						synchronized(FolioPreviewProvider.this){
							
							// Checked under the provider lock so widths and lists cannot change
							// mid-decision. Example: a PORTRAIT descriptor of width 768 with
							// _portraitWidth 768 is cached. If the width was changed to 1024
							// first, nothing is cached.
							if (descriptorMatchesCurrentConfiguration(previewDescriptor)){
								//Determines whether we should cache the bitmap in memory
								if (_foliosToCacheInMemory != null 
									&& _foliosToCacheInMemory.contains(previewDescriptor.folio)){

									cacheInBackgroundThread(previewBitmap, previewDescriptor, _memoryCache);
								}
								
								//Determines whether we should cache the bitmap on disk
								if (_foliosToCacheOnDisk != null 
									&& _foliosToCacheOnDisk.contains(previewDescriptor.folio)){

									cacheInBackgroundThread(previewBitmap, previewDescriptor, _diskCache);
								}
							}
						}
						
						previewBitmap.release();
					}
				}
	};
	
	private Signal.Handler<RequestFuture> _requestFutureCleanupHandler =
			new Signal.Handler<FolioPreviewProvider.RequestFuture>() {

				@Override
				public void onDispatch(RequestFuture future) {

					// done also fires when a future completes normally. Only a cancelled future is
					// detached from its fulfiller.
					if (future.isCancelled()){
						RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(future.getDescriptor());
						// The fulfiller may already have finished and been unmapped, in which case
						// there is nothing to detach.
						if (fulfiller != null){
							fulfiller.removeRequestFuture(future);
						}
					}
				}
	};
	
	/**
	 * Lets submit run without the provider lock; putIfAbsent keeps at most one mapped fulfiller
	 * per descriptor at a time.
	 */
	private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();
	
	@Inject
	FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory, SignalFactory signalFactory, BackgroundExecutor executor){
		
		_dependencyFactory = dependencyFactory;
		_signalFactory = signalFactory;
		_executor = executor;
		
		_memoryCache = dependencyFactory.createMemoryCache();
		_diskCache = dependencyFactory.createDiskCache();
		_remoteProvider = dependencyFactory.createRemotePreviewProvider();
		
		_remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PreemptionOptions.ALLOWED);
		_diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PreemptionOptions.ALLOWED);
	}
	
	/**
	 * The future starts empty and nothing loads until it is passed to submit.
	 */
	public RequestFuture getPreviewFuture(PreviewDescriptor descriptor, PreviewLoadPriority priority){
		return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
	}
	
	public void submit (RequestFuture future){

		// Registered first so that a cancellation at any later point still detaches the future
		// from whichever fulfiller ends up holding it.
		future.getDoneSignal().add(_requestFutureCleanupHandler);
		
		PreviewDescriptor previewDescriptor = future.getDescriptor();
		boolean futureSubmitted = false;
		RequestFulfiller fulfiller = null;
		RequestFulfiller curFulfiller = null;
		
		// The outer loop retries when the chosen fulfiller has already finished; the inner loop
		// retries until a mapped fulfiller is obtained.
		while (!futureSubmitted){
			
			while (fulfiller == null){
	
				fulfiller = _descriptorToFulfillerMap.get(previewDescriptor);
				
				//If there is no fulfiller for this preview descriptor, create a new one
				if (fulfiller == null){
		
					fulfiller = new RequestFulfiller(previewDescriptor, 
							_memoryCache, _diskCache, _remoteProvider, _diskLoadScheduler, _remoteLoadScheduler,
							_signalFactory);
					
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].", 
							Process.myTid(), previewDescriptor, System.identityHashCode(fulfiller));
					
					fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
					// putIfAbsent returns the fulfiller another thread mapped first. Our unused
					// one is then discarded, and the next pass picks up the winner.
					curFulfiller = _descriptorToFulfillerMap.putIfAbsent(previewDescriptor, fulfiller);
					//If we couldn't add the fulfiller, null out fulfiller and try again
					if(curFulfiller != null){
						DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.", 
								Process.myTid(), previewDescriptor, System.identityHashCode(curFulfiller));
						
						fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
						fulfiller = null;
					}
				}
				else{
					DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.", 
							Process.myTid(), previewDescriptor, System.identityHashCode(fulfiller));
				}
			}
			
			//Now that we have a fulfiller, try to add the future
			futureSubmitted = fulfiller.addRequestFuture(future);
			// false means the fulfiller completed before the future could join it. Dropping it and
			// looping finds a newer mapped fulfiller or creates one.
			if (!futureSubmitted){
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.", 
						Process.myTid(), previewDescriptor, System.identityHashCode(fulfiller));
				
				fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
				fulfiller = null;
			}
			else{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].", 
						Process.myTid(), previewDescriptor, System.identityHashCode(fulfiller));
			}
		}
	}
	
	//Prefetching interface 
	public synchronized void setHighPriorityPrefetchingOrientation(Orientation orientation){
		
		// Any orientation change restarts both prefetchers, since both use it to order their work.
		_highPriorityOrientation = orientation;
		resetBothPrefetchers();
	}
	
	public synchronized void setPortraitWidthToCache(int widthInPixels){
		
		//Determines whether we are changing the dimensions used for prefetching
		boolean dimensionChanged = false;
		// Examples: 0 then 0 resets, because the first clause is true. 768 then 768 does not
		// reset. 768 then 1024 resets.
		if (_portraitWidth == 0 || _portraitWidth != widthInPixels){
			dimensionChanged = true;
		}
		
		_portraitWidth = widthInPixels;

		if (dimensionChanged){
			resetBothPrefetchers();
		}
	}
	
	public synchronized void setFoliosToCacheInMemory(List<Folio> folios){
		
		// The synchronized view lets the done handler call contains from other threads. Because it
		// is a view, later changes the caller makes to its list are visible here.
		_foliosToCacheInMemory = Collections.synchronizedList(folios);
		resetMemoryPrefetcher();
	}
	
	public synchronized void setFoliosToCacheOnDisk(List<Folio> folios){
		
		_foliosToCacheOnDisk = Collections.synchronizedList(folios);
		resetDiskPrefetcher();
	}
	
	/**
	 * Empties the memory list and cancels both prefetchers, but keeps _foliosToCacheOnDisk.
	 * Neither prefetcher restarts until a setter triggers a reset.
	 */
	public synchronized void stopCachingAndClearMemoryCache(){
		
		_foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
		
		if (_memoryCachePrefetcher != null){
			_memoryCachePrefetcher.cancel();
		}
		
		if (_diskCachePrefetcher != null){
			_diskCachePrefetcher.cancel();
		}
		
		//Cleanup memory cache
		try {
			// The empty list is passed to trimCache, so no folio is named as one to keep.
			_memoryCache.trimCache(_foliosToCacheInMemory);
		} catch (InterruptedException e) {
		}
	}
	
	/**
	 * Always cancels the running prefetcher. It starts a new one only when orientation, a
	 * non-empty folio list and a positive width are all set. Example: PORTRAIT, 3 folios and
	 * portrait width 768 with landscape width 0 starts one.
	 */
	private synchronized void resetMemoryPrefetcher(){
		
		if (_memoryCachePrefetcher != null){
			_memoryCachePrefetcher.cancel();
		}
		
		if (_highPriorityOrientation != null
				&& _foliosToCacheInMemory != null && !_foliosToCacheInMemory.isEmpty()
				&& (_portraitWidth > 0 || _landscapeWidth > 0)){
			
			// The MEMORY_PRE_CACHE reason tells the priorities of these requests apart from disk
			// prefetching, which uses DISK_PRE_CACHE.
			_memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_memoryCache, this, 
					new PreviewLoadPriority.PreviewLoadPriorityGenerator(LoadReason.MEMORY_PRE_CACHE),
					_portraitWidth, _landscapeWidth, _foliosToCacheInMemory, _highPriorityOrientation);
			_memoryCachePrefetcher.start();
		}
	}
	
	private synchronized void resetDiskPrefetcher(){
		
		if (_diskCachePrefetcher != null){
			_diskCachePrefetcher.cancel();
		}
		
		if (_highPriorityOrientation != null
				&& _foliosToCacheOnDisk != null && !_foliosToCacheOnDisk.isEmpty()
				&& (_portraitWidth > 0 || _landscapeWidth > 0)){
			
			_diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_diskCache, this, 
					new PreviewLoadPriority.PreviewLoadPriorityGenerator(LoadReason.DISK_PRE_CACHE),
					_portraitWidth, _landscapeWidth, _foliosToCacheOnDisk, _highPriorityOrientation);
			_diskCachePrefetcher.start();
		}
	}
	
	/**
	 * Memory is reset before disk, and both run under the same lock, so no setter can interleave
	 * between them.
	 */
	private synchronized void resetBothPrefetchers(){
		
		resetMemoryPrefetcher();
		resetDiskPrefetcher();
	}
	
	//Utility methods
	
	private synchronized boolean descriptorMatchesCurrentConfiguration(PreviewDescriptor previewDescriptor){
		
		boolean descriptorMatchesCurrentConfiguration = false;
		// Any other orientation, or a null one, yields false. Example: LANDSCAPE at width 1024
		// with _landscapeWidth 0 does not match.
		if ((previewDescriptor.orientation == Orientation.PORTRAIT 
				&& previewDescriptor.dimensions.width == _portraitWidth)
				||(previewDescriptor.orientation == Orientation.LANDSCAPE
				&& previewDescriptor.dimensions.width == _landscapeWidth)){
			
			descriptorMatchesCurrentConfiguration = true;
		}
		
		return descriptorMatchesCurrentConfiguration;
	}
	
	/**
	 * Takes a retain for the background task. FutureTask.done runs after success, an exception or
	 * cancellation, so the matching release always happens.
	 */
	private synchronized void cacheInBackgroundThread(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor, final PreviewCache cache){

		bitmap.retain();
		_executor.execute(new FutureTask<Void>(new Callable<Void>(){
			@Override
			public Void call() throws Exception {
				
				cache.cachePreview(bitmap, descriptor);
				return null;
			}
		}){

			@Override
			protected void done() {
				bitmap.release();

			}
		
		});
	}
	
	//Static types
	/**
	 * Future for a preview request; its result is set through {@link #setFinalResult(RefCountedBitmap)}.
	 */
	public static class RequestFuture extends FutureTask<RefCountedBitmap> {
		
		private final PreviewDescriptor _descriptor;
		private final PreviewLoadPriority _priority;
		private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;
		/**
		 * Volatile and cleared after setFinalResult, so the future stops referencing the callable
		 * once its result is delivered.
		 */
		private volatile RequestCallable _callable;
		
		RequestFuture(RequestCallable callable, PreviewDescriptor descriptor, PreviewLoadPriority priority, SignalFactory signalFactory){
			
			// The callable given to FutureTask returns whatever was stored in it, so running the
			// future completes it with that bitmap.
			super(callable);
			_callable = callable;
			_descriptor = descriptor;
			_priority = priority;
			_doneSignal = signalFactory.createSignal();
		}
		
		//Direct access
		public void setFinalResult(RefCountedBitmap refCountedBitmap){
			
			//Stores the result in the callable, then runs the future so it completes with that result
			_callable.setFinalResult(refCountedBitmap);
			// FutureTask.run does nothing if the future is already cancelled or done, so a late
			// result is not delivered. Only one call is expected, because the callable reference
			// is dropped afterwards.
			run();
			_callable = null;
		}
		
		//Accessors
		public PreviewLoadPriority getPriority(){
			return _priority;
		}
		
		public PreviewDescriptor getDescriptor(){
			return _descriptor;
		}
		
		public Signal<RequestFuture> getDoneSignal(){
			return _doneSignal;
		}
		
		/**
		 * Dispatches on normal completion and on cancellation alike, which is how the provider's
		 * cleanup handler learns of cancellations.
		 */
		@Override
		protected void done() {
			super.done();
			_doneSignal.dispatch(this);
		}
	}
	
	/**
	 * Holds a result instead of computing one. call returns null if no result was set before the
	 * future ran.
	 */
	static class RequestCallable implements Callable<RefCountedBitmap>{

		private volatile RefCountedBitmap _refCountedBitmap = null;
		
		@Override
		public RefCountedBitmap call() throws Exception {
			return _refCountedBitmap;
		}
		
		public void setFinalResult(RefCountedBitmap bitmap){
			_refCountedBitmap = bitmap;
		}
	}
}
