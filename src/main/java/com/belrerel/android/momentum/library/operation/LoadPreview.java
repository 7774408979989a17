/*
 * Downloads a folio's preview image for one orientation into the image loader's disc cache and
 * reports where the cached file lives. The constructor stores the folio and orientation, and
 * postConstruct registers the folio as owner. doWork, which the base class's run calls on a worker
 * thread, gets the URL from the distribution service and downloads only when the cached file is
 * missing. A missing bitmap becomes a thrown exception. getPreviewImagePath returns a value only
 * after doWork has finished normally.
 */
package com.belrerel.android.momentum.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.folioview.controller.FolioViewUtils;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Orientation;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

/**
 * Load a folio preview image into the image loader's disc cache.
 */
public class LoadPreview extends Operation<Void>
{

	@Inject
	DistributionService _distributionService;
	@Inject
	FolioViewUtils _folioViewUtils;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	ImageLoader	_imageloader;

	private Folio _folio;
	private Orientation _orientation;
	private String _previewImageURL;

	protected LoadPreview(Folio folio, Orientation orientation, int imageWidthForRequest, int imageHeightForRequest)
	{
		// Passing false marks this operation as not state-changing; the flag is fixed for the
		// object's lifetime.
		super(false);
		_folio = folio;
		_orientation = orientation;
		_imageloader = ImageLoader.getInstance();
	}

	@Override
	public void postConstruct()
	{
		super.postConstruct();

		// The base postConstruct must run first because it creates the signals and registers with
		// the manager; the owner set here is the one triggerCompletion later tells that the
		// operation finished.
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable
	{
		// calculate preview image url and filesystem cache location
		String previewImageUrl = _distributionService.getLibraryPreviewURL(_folio, _orientation);
		// The disc cache maps the URL to a file location whether or not that file exists yet, so
		// the exists check below decides if a download is needed.
		File cachedFilePath = _imageloader.getDiscCache().get(previewImageUrl);

		// download if not already downloaded
		if (!cachedFilePath.exists())
		{
			DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.",
					Process.myTid(), _folio.getId());
			// Blocks this operation's thread until the load ends; a null result is the only
			// failure signal this code checks.
			Bitmap bitmap = _imageloader.loadImageSync(previewImageUrl);

			if (bitmap != null)
			{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.",
						Process.myTid(), _folio.getId());
			}
			else
			{
				DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.",
						Process.myTid(), _folio.getId());

				// The exception reaches Operation.run, which records it and sets FAILED unless the
				// operation was suspended meanwhile.
				throw new FileNotFoundException(_folio.getId() + " download failed.");
			}
		}

		// Set both after a fresh download and when the file was already cached.
		_previewImageURL = cachedFilePath.getAbsolutePath();
	}

	public String getPreviewImagePath()
	{
		return _previewImageURL;
	}
}
