package com.belrerel.android.momentum.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * 
 * Responsible for creating StorageLocation instances.
 *  
 */
@Singleton
public class StorageLocationFactory {

	@Inject
	public StorageLocationFactory(){}

	/**
	 * Returns null when setting up the marker files throws an IOException. A null file still
	 * throws NullPointerException.
	 */
	StorageLocation createStorageLocation(File file){
		StorageLocation location = null;
		try {
			location = new StorageLocation(file);
		} catch (IOException e) {
			// returns null when the location can't be set up
		}
		return location;
	}

	/**
	 * This never returns null and touches no files.
	 */
	StorageLocation createStorageLocation(String volumeId, long totalBytes){
		return new StorageLocation(volumeId, totalBytes);
	}
}
