/*
 * Builds the collaborators of FolioPreviewProvider: the memory and disk caches, the remote
 * provider and prefetchers. It passes along the shared executor, signal, file, bitmap and stream
 * services it received through injection. Each create method returns a new object on every call.
 */
package com.belrerel.android.momentum.library.preview;

import android.content.Context;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.persistence.ApplicationOpenHelper;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory {
	
	/**
	 * Field-injected after the constructor runs; createDiskCache reads it, so disk caches must be
	 * created only after injection.
	 */
	@Inject ApplicationOpenHelper _helper;
	
	private final SignalFactory _signalFactory;
	private final BackgroundExecutor _executor;
	private final FileUtils _fileUtils;
	private final BitmapFactory _bitmapFactory;
	private final StreamFactory _streamFactory;
	private final DistributionService _distributionService;
	
	@Inject
	public FolioPreviewProviderDependencyFactory (SignalFactory signalFactory, BackgroundExecutor executor, FileUtils fileUtils, 
			BitmapFactory bitmapFactory, StreamFactory streamFactory, DistributionService distributionService){
		
		_signalFactory = signalFactory;
		_executor = executor;
		_fileUtils = fileUtils;
		_bitmapFactory = bitmapFactory;
		_streamFactory = streamFactory;
		_distributionService = distributionService;
	}
	
	private static File getCacheDirectory(){
		// getDir creates the private app directory if it is missing. The fixed name means every
		// disk cache from this factory shares one directory.
		return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
	}
	
	//Interface
	public PreviewCache createDiskCache(){
		
		return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils, _streamFactory, _bitmapFactory, _executor);
	}
	
	public PreviewCache createMemoryCache(){
		
		return new MemoryPreviewCache();
	}
	
	public PreviewProvider createRemotePreviewProvider(){
		
		return new RemotePreviewProvider(_distributionService, _bitmapFactory);
	}
	
	/**
	 * The prefetcher is returned unstarted; FolioPreviewProvider calls start on it itself.
	 */
	public PreviewPrefetcher createPreviewPrefetcher(PreviewCache previewCache, FolioPreviewProvider previewProvider, PreviewLoadPriority.PreviewLoadPriorityGenerator loadLocation, 
			int portraitWidth, int landscapeWidth, List<Folio> folios, Orientation highPriorityOrientation){
		
		return new PreviewPrefetcher(previewCache, previewProvider, loadLocation, portraitWidth, landscapeWidth, folios, highPriorityOrientation, _signalFactory, _executor);
	}
}
