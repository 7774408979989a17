package com.belrerel.android.momentum.model;

import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.signal.collection.SignalingHashMap;
import com.belrerel.android.momentum.signal.collection.SignalingMap;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * A group of a folio's parts that is downloaded and updated as one. A folio without sections of
 * its own has one default section holding all its parts. The folio's modification key is accepted
 * as well as the section's own.
 */
@DatabaseTable
public class Section extends ContentImpl<Section> implements Comparable<Section> {

	@Inject static PersistenceManager _persistenceManager;

	private static Dao<Section, String> _dao = null;

	public static Dao<Section, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Section.class);
		}
		return _dao;
	}

	@DatabaseField(columnName = "name")
	protected String _name;

	/**
	 * After a database load this may be a stub holding only the folio's id; getFolio replaces it.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	protected Folio _folio;

	/** The section's parts by their server id. */
	private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();

	/**
	 * Used by ORMLite when a stored section is loaded.
	 */
	Section() {
		super();
	}

	Section(NewInstanceKey k) {
		super(k);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		addToCache(Section.class);
	}

	String getName() {
		_readLock.lock();
		try {
			return _name;
		} finally {
			_readLock.unlock();
		}
	}

	public Folio getFolio() {
		Folio folio;
		_readLock.lock();
		try {
			folio = _folio;
		} finally {
			_readLock.unlock();
		}

		Folio loaded = Folio.loadStub(folio, this);
		if (loaded != folio) {
			_writeLock.lock();
			try {
				_folio = loaded;
			} finally {
				_writeLock.unlock();
			}
		}
		return loaded;
	}

	/**
	 * Makes this section one of the folio's sections. A section loaded on its own gets its parts
	 * when the folio loads its content.
	 */
	public void associateFolio(Folio folio) {
		_writeLock.lock();
		try {
			if (_folio == null || !folio.getLocalStorageId().equals(_folio.getLocalStorageId())) {
				_persisted.set(false);
			}
			_folio = folio;
		} finally {
			_writeLock.unlock();
		}

		folio.addSection(this);
	}

	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		// The folio fills in its sections' parts when it loads its content.
		Folio folio = getFolio();
		if (folio != null) {
			folio.getSections();
		}
		return _parts;
	}

	void addPart(FolioPart<?> part) {
		synchronized (_parts) {
			if (_parts.get(part.getId()) != part) {
				_parts.put(part.getId(), part);
			}
		}
	}

	void removePart(FolioPart<?> part) {
		synchronized (_parts) {
			if (_parts.get(part.getId()) == part) {
				_parts.remove(part.getId());
			}
		}
	}

	List<FolioPart<?>> getParts() {
		synchronized (_parts) {
			return new ArrayList<FolioPart<?>>(_parts.values());
		}
	}

	/**
	 * The sum of its parts' download sizes.
	 */
	@Override
	public long getDownloadSize() {
		long size = 0;
		for (FolioPart<?> part : getParts()) {
			size += part.getDownloadSize();
		}
		return size;
	}

	@Override
	public boolean validateKey(ModificationKey key) {
		if (super.validateKey(key)) {
			return true;
		}
		Folio folio = getFolio();
		return folio != null && folio.validateKey(key);
	}

	/**
	 * Sets the version the server has of this section, as the folio learns it.
	 */
	void setCurrentServerVersion(int serverVersion) {
		List<PropertyChange<Section>> changes = new ArrayList<PropertyChange<Section>>();
		_writeLock.lock();
		try {
			if (_currentServerVersion != serverVersion) {
				Queue<Object> oldValues = getCalculatedPropertyValues();
				changes.add(new PropertyChange<Section>(this, "currentServerVersion", _currentServerVersion, serverVersion));
				_currentServerVersion = serverVersion;
				_persisted.set(false);
				changes.addAll(getCalculatedChanges(oldValues));
			}
		} finally {
			_writeLock.unlock();
		}

		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}

	/**
	 * Takes the section back to not installed, for a folio being reset.
	 */
	void reset(ModificationKey key) {
		setInstalled(key, false);
		setInstalledVersion(key, -1);
	}

	/**
	 * Sections download in order of their names.
	 */
	@Override
	public int compareTo(Section other) {
		String name = getName();
		String otherName = other.getName();
		if (name == null) {
			return otherName == null ? 0 : -1;
		}
		return otherName == null ? 1 : name.compareTo(otherName);
	}

	@Override
	protected Dao<Section, String> getInternalDao() throws SQLException {
		return getDao();
	}

	@Override
	public String toString() {
		return "Section[" + _name + ", " + _localStorageId + "]";
	}
}
