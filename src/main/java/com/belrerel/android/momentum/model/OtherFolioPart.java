package com.belrerel.android.momentum.model;

import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * A part of a folio that is not an article, such as the folio's shared HTML resources. Its
 * folder in the folio's root is named by its server id, so the replacement of an updated part
 * lands in the same place.
 */
@DatabaseTable
public class OtherFolioPart extends FolioPart<OtherFolioPart> {

	@Inject static PersistenceManager _persistenceManager;

	private static Dao<OtherFolioPart, String> _dao = null;

	public static Dao<OtherFolioPart, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(OtherFolioPart.class);
		}
		return _dao;
	}

	/**
	 * Used by ORMLite when a stored part is loaded.
	 */
	OtherFolioPart() {
		super();
	}

	OtherFolioPart(NewInstanceKey k) {
		super(k);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		addToCache(OtherFolioPart.class);
	}

	public void setRoot(ModificationKey key, File root) {
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		_writeLock.lock();
		try {
			_root = root;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	@Override
	protected String getRootName() {
		return getId();
	}

	@Override
	protected Dao<OtherFolioPart, String> getInternalDao() throws SQLException {
		return getDao();
	}
}
