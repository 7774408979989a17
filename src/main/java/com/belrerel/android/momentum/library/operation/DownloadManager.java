/*
 * Contract for monitoring folio downloads, hearing of folio archives and trimming the download
 * queue to its top.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.model.Folio;

public interface DownloadManager {
	public void monitor(BaseFolioDownload<?> download);
	public void informOfArchive(Folio folioToArchive);
	public void clearDownloadQueueExceptTop();
}
