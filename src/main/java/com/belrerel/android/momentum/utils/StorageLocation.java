package com.belrerel.android.momentum.utils;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.google.common.base.Charsets;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.inject.Inject;

/**
 * StorageLocation is a class used to represent a storage location on the device (either internal or removable).
 */
public class StorageLocation {

	@Inject StorageUtils _storageUtils;
	@Inject FileUtils _fileUtils;
	private final File _file;
	private String _volumeId = null;
	private Long _totalBytes = null;
	private final boolean _isInternal;

	StorageLocation(File file) throws IOException {
		// Injection has to run first because _fileUtils is used later in this constructor.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		if (file != null) {
			this._file = file;
		} else {
			throw new NullPointerException("file must not be null");
		}

		// A location is internal only when its directory equals the app's
		// getExternalFilesDir(null).
		this._isInternal = _file.equals(MainApplication.getAppContext().getExternalFilesDir(null));

		_fileUtils.ensureDirExists(this._file);

		// First we check for a .volumeid file in our root dir. If found we use it as our volume_id.
		if ( !_isInternal ) {
			// For other locations the volume id is kept as the first line of a .volumeid file in
			// the root directory. A missing, null or unreadable line causes a fresh random UUID to
			// be written.
			File volumeIdFile = _fileUtils.createFile(_file, ".volumeid");
			boolean success = volumeIdFile.exists();
			if (success) {
				try {
					String volumeId = _fileUtils.readFirstLine(volumeIdFile, Charsets.UTF_8);
					success = (volumeId != null);
					if (success == true) {
						_volumeId = volumeId;
					}
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't read volume id file");
					success = false;
				}
			}

			if (!success) {
				// if we couldn't read the volume id file, then write a new one
				String volumeId = UUID.randomUUID().toString();
				try {
					_fileUtils.write(volumeId.getBytes(Charsets.UTF_8), volumeIdFile);
					_volumeId = volumeId;
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .volumeid file");
					// The IOException is rethrown so StorageLocationFactory returns null instead
					// of a location with no volume id.
					throw e;
				}
			}

			// Then we check for a .nomedia file so we don't show up in android's media scanner / gallery, etc.
			File noMediaFile = _fileUtils.createFile(_file, ".nomedia");
			if (!noMediaFile.exists()) {
				try {
					_fileUtils.touch(noMediaFile);
				} catch (IOException e) {
					DpsLog.e(DpsLogCategory.UTILS, "Can't write .nomedia file");
					throw e;
				}
			}
		} else {
			// The internal location always uses the id "internal" and writes no marker files.
			_volumeId = "internal";
		}
	}

	/**
	 * This location has no directory, so free bytes report 0 and total bytes are exactly the given
	 * value.
	 */
	StorageLocation(String volumeId, long totalBytes) {
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_volumeId = volumeId;
		_totalBytes = totalBytes;
		_isInternal = false;
		_file = null;
	}

	/**
	 * Checks whether the location's directory can be written to.
	 */
	public boolean canWrite() {
		return _fileUtils.canWriteCompat(_file);
	}

	public String getVolumeId() {
		return _volumeId;
	}

	public long getTotalBytes() {
		if (_totalBytes == null) {
			// The total is computed once and then cached, while free space is read fresh on each
			// call.
			_totalBytes = (_file == null ? 0 : _file.getTotalSpace());
		}
		return _totalBytes;
	}

	public long getFreeBytes() {
		return (_file == null ? 0 : _file.getUsableSpace());
	}

	public File getFile() {
		return _file;
	}

	public boolean isInternal() {
		return _isInternal;
	}

	@Override
	public int hashCode() {
		// This uses the same fields as equals, so equal locations hash equally.
		return Objects.hashCode(_file, _volumeId);
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof StorageLocation) {
			StorageLocation other = (StorageLocation) obj;
			result = Objects.equal(this._file, other._file) && Objects.equal(this._volumeId, other._volumeId);
		}
		return result;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("file", _file).add("volumedId", _volumeId).toString();
	}
}
