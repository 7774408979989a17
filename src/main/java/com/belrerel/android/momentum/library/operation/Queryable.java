/*
 * Lookup by string key; a null result is treated as not found.
 */
package com.belrerel.android.momentum.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {
	public T queryForId(String key) throws SQLException;
}
