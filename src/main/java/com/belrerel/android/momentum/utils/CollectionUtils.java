package com.belrerel.android.momentum.utils;

import android.util.SparseArray;

import java.util.HashSet;
import java.util.Set;

/**
 * Helpers for collections.
 */
public final class CollectionUtils {

	private CollectionUtils() {
	}

	/**
	 * @return A new set of the values held in the sparse array.
	 */
	public static <T> Set<T> sparseArrayToSet(SparseArray<T> sparseArray) {
		Set<T> set = new HashSet<T>();
		for (int i = 0; i < sparseArray.size(); i++) {
			set.add(sparseArray.valueAt(i));
		}
		return set;
	}
}
