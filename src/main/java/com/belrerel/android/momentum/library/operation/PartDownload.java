package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.distribution.DistributionService;
import com.belrerel.android.momentum.library.operation.exceptions.DistributionException;
import com.belrerel.android.momentum.library.operation.exceptions.PartDownloadException;
import com.belrerel.android.momentum.model.FolioPart;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.HttpUtils;
import com.belrerel.android.momentum.utils.factories.StreamFactory;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.inject.Inject;

/**
 * Downloads one folio part: its archive is fetched over HTTP into the part's temp file (resuming
 * from the bytes already there when the server accepts a range), checked against the part's MD5,
 * and unzipped into the part's root. The part is then marked installed.
 */
public class PartDownload extends Operation<PartDownload.Progress> {

	/**
	 * Byte counters of one part download. Each update is a new snapshot.
	 */
	public static class Progress extends DownloadProgress {

		public Progress(long totalBytes) {
			super(totalBytes);
		}

		/**
		 * Returns a copy with each non-null argument replacing this snapshot's value.
		 */
		public Progress cloneForUpdate(Long downloaded, Long extracted, Long validated) {
			Progress clone = new Progress(getTotalBytes());
			override(clone, null, downloaded, extracted, validated);
			return clone;
		}
	}

	private static final int BUFFER_SIZE = 32 * 1024;

	@Inject DistributionService _distributionService;
	@Inject FileUtils _fileUtils;
	@Inject HttpUtils _httpUtils;
	@Inject StreamFactory _streamFactory;

	private final FolioPart<?> _part;

	/**
	 * Kept so cleanUp can delete it after a cancel.
	 */
	private File _tempFile = null;

	public PartDownload(FolioPart<?> part) {
		super(true);
		_part = part;
		_isCancelable = true;
		_isPausable = true;
		_isDeterminate = true;
		// Progress is readable from the start, before any byte arrives.
		_progress = new Progress(part.getDownloadSize());
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_part);
	}

	@Override
	protected void doWork() throws Throwable {
		File root = _part.getRoot();
		if (root == null) {
			throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "No storage location for " + _part);
		}

		_tempFile = _part.getTempFile(_key);

		download(_tempFile);
		checkForInterruption();

		validate(_tempFile);
		checkForInterruption();

		extract(_tempFile, root);

		_tempFile.delete();

		_part.setInstalledVersion(_key, _part.getCurrentServerVersion());
		_part.setInstalled(_key, true);
	}

	/**
	 * Appends to the temp file when it already holds bytes and the server answers the range with
	 * 206. Otherwise the file is written from the start. A failed request deletes the file.
	 */
	private void download(File tempFile) throws Throwable {
		long downloaded = tempFile.length();
		String url = _distributionService.getPartUrl(_part);

		HttpURLConnection connection = _httpUtils.createConnection(url, null, downloaded);
		if (connection == null) {
			throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "No connection for " + url);
		}

		InputStream input = null;
		OutputStream output = null;
		try {
			int responseCode;
			try {
				responseCode = connection.getResponseCode();
			} catch (IOException e) {
				throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to reach " + url, e);
			}

			// 416: the range starts at the end of the file, so every byte is already here
			if (responseCode == 416 && downloaded > 0) {
				updateProgress(getProgress().cloneForUpdate(downloaded, null, null));
				return;
			}

			if (!HttpUtils.isHttpSuccessful(responseCode)) {
				// the next attempt starts with an empty file
				tempFile.delete();
				throw new DistributionException(ViewerExceptionCode.BAD_RESPONSE, "Part download failed. ", null, connection.getURL(), responseCode);
			}

			boolean append = downloaded > 0 && HttpUtils.canSupportRange(responseCode);
			if (!append) {
				downloaded = 0;
			}

			try {
				input = connection.getInputStream();
			} catch (IOException e) {
				throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Unable to read " + url, e);
			}

			try {
				output = _streamFactory.createFileOutputStream(tempFile, append, BUFFER_SIZE);
			} catch (IOException e) {
				throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + tempFile, e);
			}

			updateProgress(getProgress().cloneForUpdate(downloaded, null, null));

			byte[] buffer = new byte[BUFFER_SIZE];
			while (true) {
				int read;
				try {
					read = input.read(buffer);
				} catch (IOException e) {
					throw new PartDownloadException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Download of " + url + " was interrupted", e);
				}
				if (read == -1) {
					break;
				}

				checkForInterruption();

				try {
					output.write(buffer, 0, read);
				} catch (IOException e) {
					throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + tempFile, e);
				}

				downloaded += read;
				updateProgress(getProgress().cloneForUpdate(downloaded, null, null));
			}

			try {
				output.close();
				output = null;
			} catch (IOException e) {
				throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to write " + tempFile, e);
			}
		} finally {
			closeQuietly(input);
			closeQuietly(output);
			connection.disconnect();
		}
	}

	/**
	 * Compares the archive's MD5 with the one the part carries. A part without one is taken as
	 * valid. A mismatch deletes the archive so the next attempt fetches it again.
	 */
	private void validate(File tempFile) throws Throwable {
		String expectedMd5 = _part.getMd5();
		if (Strings.isNullOrEmpty(expectedMd5)) {
			updateProgress(getProgress().cloneForUpdate(null, null, tempFile.length()));
			return;
		}

		MessageDigest digest = _streamFactory.getMD5Digest();
		long validated = 0;
		InputStream input = null;
		try {
			input = _streamFactory.createFileInputStream(tempFile, BUFFER_SIZE);
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = input.read(buffer)) != -1) {
				checkForInterruption();
				digest.update(buffer, 0, read);
				validated += read;
				updateProgress(getProgress().cloneForUpdate(null, null, validated));
			}
		} catch (IOException e) {
			throw new PartDownloadException(ViewerExceptionCode.INTERNAL_FILESYSTEM_EXCEPTION, "Unable to read " + tempFile, e);
		} finally {
			closeQuietly(input);
		}

		StringBuilder md5 = new StringBuilder();
		for (byte b : digest.digest()) {
			md5.append(String.format("%02x", b & 0xff));
		}

		if (!md5.toString().equalsIgnoreCase(expectedMd5)) {
			tempFile.delete();
			throw new PartDownloadException(ViewerExceptionCode.INVALID_MD5, "MD5 of " + _part + " is " + md5 + ", expected " + expectedMd5);
		}
	}

	/**
	 * Unzips the archive into root. Extracted bytes count the compressed size of each entry, so
	 * they end at the archive size. A broken archive is deleted along with what was extracted.
	 */
	private void extract(File tempFile, File root) throws Throwable {
		long archiveSize = tempFile.length();
		long extracted = 0;
		ZipInputStream zip = null;
		try {
			zip = _streamFactory.createZipInputStream(_streamFactory.createFileInputStream(tempFile, BUFFER_SIZE));
			if (!root.isDirectory() && !root.mkdirs()) {
				throw new PartDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "Unable to create " + root);
			}

			byte[] buffer = new byte[BUFFER_SIZE];
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				checkForInterruption();

				File target = new File(root, entry.getName());
				String rootPath = root.getCanonicalPath();
				String targetPath = target.getCanonicalPath();
				if (!targetPath.equals(rootPath) && !targetPath.startsWith(rootPath + File.separator)) {
					throw new IOException("Entry " + entry.getName() + " lies outside " + root);
				}
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					OutputStream output = _streamFactory.createFileOutputStream(target, false, BUFFER_SIZE);
					try {
						int read;
						while ((read = zip.read(buffer)) != -1) {
							output.write(buffer, 0, read);
						}
					} finally {
						output.close();
					}
				}
				zip.closeEntry();

				if (entry.getCompressedSize() > 0) {
					extracted = Math.min(archiveSize, extracted + entry.getCompressedSize());
					updateProgress(getProgress().cloneForUpdate(null, extracted, null));
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Unable to extract %s", _part);
			tempFile.delete();
			_fileUtils.recursiveDelete(root, null);
			throw new PartDownloadException(ViewerExceptionCode.EXTRACTION_EXCEPTION, "Unable to extract " + _part, e);
		} finally {
			closeQuietly(zip);
		}

		updateProgress(getProgress().cloneForUpdate(null, archiveSize, null));
	}

	private void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to close stream");
			}
		}
	}

	/**
	 * A cancelled download drops its partial archive. After any other failure the bytes stay, so
	 * the next attempt resumes from them.
	 */
	@Override
	protected void cleanUp() {
		if (isCancelled() && _tempFile != null) {
			_tempFile.delete();
		}
	}
}
