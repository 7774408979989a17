package com.belrerel.android.momentum.model;

import com.belrerel.android.momentum.model.vo.ArticleDescriptor;
import com.belrerel.android.momentum.model.vo.ArticleInstallationDescriptor;
import com.belrerel.android.momentum.model.vo.DownloadPriority;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * A downloadable piece of a folio: an article or another part (shared resources). Each part
 * belongs to one folio and to one section of it, and is downloaded and installed on its own.
 * The folio's modification key is accepted as well as the part's own, so whoever changes the
 * folio may change its parts.
 */
public abstract class FolioPart<T> extends ContentImpl<T> implements Comparable<FolioPart<?>> {

	/**
	 * Looks the id up among the articles first, then among the other parts.
	 */
	public static FolioPart<?> queryForId(String id) throws SQLException {
		FolioPart<?> part = Article.getDao().queryForId(id);
		if (part == null) {
			part = OtherFolioPart.getDao().queryForId(id);
		}
		return part;
	}

	/** The server's id of the part, shared by the old and the new copy of an updated part. */
	@DatabaseField(columnName = "id")
	protected String _id;

	/**
	 * After a database load this may be a stub holding only the folio's id; getFolio replaces it.
	 * Null once the part is orphaned.
	 */
	@DatabaseField(columnName = "folioId", foreign = true)
	protected Folio _folio;

	/** The name of the section this part belongs to. */
	@DatabaseField(columnName = "section")
	protected String _sectionName;

	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = 0;

	@DatabaseField(columnName = "uncompressedSize")
	protected long _uncompressedSize = 0;

	@DatabaseField(columnName = "md5")
	protected String _md5;

	@DatabaseField(columnName = "downloadPriority")
	protected DownloadPriority _downloadPriority = DownloadPriority.MEDIUM;

	protected Section _section;

	FolioPart() {
		super();
	}

	FolioPart(NewInstanceKey k) {
		super(k);
	}

	//region Accessors

	public String getId() {
		_readLock.lock();
		try {
			return _id;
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

	public Section getSection() {
		Section section;
		String name;
		_readLock.lock();
		try {
			section = _section;
			name = _sectionName;
		} finally {
			_readLock.unlock();
		}

		if (section == null) {
			Folio folio = getFolio();
			if (folio != null) {
				section = folio.getSections().get(name);
			}
		}
		return section;
	}

	@Override
	public long getDownloadSize() {
		_readLock.lock();
		try {
			return _downloadSize;
		} finally {
			_readLock.unlock();
		}
	}

	public String getMd5() {
		_readLock.lock();
		try {
			return _md5;
		} finally {
			_readLock.unlock();
		}
	}

	public DownloadPriority getDownloadPriority() {
		_readLock.lock();
		try {
			return _downloadPriority;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * A part without a root of its own lives in a folder of its folio's root, named by
	 * getRootName.
	 */
	@Override
	public File getRoot() {
		boolean hasOwnRoot;
		_readLock.lock();
		try {
			hasOwnRoot = _root != null;
		} finally {
			_readLock.unlock();
		}

		Folio folio = hasOwnRoot ? null : getFolio();
		if (folio != null) {
			File folioRoot = folio.getRoot();
			return folioRoot == null ? null : _fileUtils.createFile(folioRoot, getRootName());
		}
		return super.getRoot();
	}

	/**
	 * The name of the part's folder in the folio's root.
	 */
	protected String getRootName() {
		return getLocalStorageId();
	}

	//endregion

	//region Association

	/**
	 * Makes this part one of the section's parts. With addToSection false only the part's side is
	 * set.
	 */
	public void associateSection(Section section, boolean addToSection) {
		_writeLock.lock();
		try {
			_section = section;
			if (section != null && !Objects.equal(_sectionName, section.getName())) {
				_sectionName = section.getName();
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		if (addToSection && section != null) {
			section.addPart(this);
		}
	}

	/**
	 * Makes this part one of the folio's parts.
	 */
	public void associateFolio(Folio folio) {
		_writeLock.lock();
		try {
			if (_folio == null || !Objects.equal(_folio.getLocalStorageId(), folio.getLocalStorageId())) {
				_persisted.set(false);
			}
			_folio = folio;
		} finally {
			_writeLock.unlock();
		}

		folio.addPart(this);
	}

	/**
	 * Takes the part out of its folio and section, for a part replaced or dropped by an update.
	 * The part keeps the folder it was installed in as its own root, so its files can still be
	 * found; the folio is no longer stored with it, so it does not come back with the folio.
	 */
	public void orphan() {
		Folio folio = getFolio();
		Section section = getSection();
		File root = getRoot();

		_writeLock.lock();
		try {
			if (_root == null && root != null) {
				_root = root;
			}
			_folio = null;
			_section = null;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}

		if (section != null) {
			section.removePart(this);
		}
		if (folio != null) {
			folio.removePart(this);
		}
	}

	//endregion

	//region Modification

	@Override
	public boolean validateKey(ModificationKey key) {
		if (super.validateKey(key)) {
			return true;
		}
		Folio folio = getFolio();
		Section section = getSection();
		return (folio != null && folio.validateKey(key)) || (section != null && section.validateKey(key));
	}

	/**
	 * Takes the part back to not installed, for a folio being reset.
	 */
	void reset(ModificationKey key) {
		setInstalled(key, false);
		setInstalledVersion(key, -1);
	}

	/**
	 * Merges the descriptor into this part (null fields are left alone) and dispatches the
	 * changes.
	 *
	 * @return whether anything changed
	 */
	boolean mergeWith(ArticleDescriptor descriptor) {
		Queue<Object> oldValues = getCalculatedPropertyValues();
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			mergeFields(descriptor, changes);
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		changes.addAll(getCalculatedChanges(oldValues));
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
		return !changes.isEmpty();
	}

	/**
	 * Called with the write lock held. Adds a change for every field the descriptor changes.
	 */
	protected void mergeFields(ArticleDescriptor d, List<PropertyChange<T>> changes) {
		if (d.id != null && !d.id.equals(_id)) {
			changes.add(new PropertyChange<T>(this, "id", _id, d.id));
			_id = d.id;
		}
		if (d.serverVersion != null && d.serverVersion != _currentServerVersion) {
			changes.add(new PropertyChange<T>(this, "currentServerVersion", _currentServerVersion, d.serverVersion));
			_currentServerVersion = d.serverVersion;
		}
		if (d.downloadSize != null && d.downloadSize != _downloadSize) {
			changes.add(new PropertyChange<T>(this, "downloadSize", _downloadSize, d.downloadSize));
			_downloadSize = d.downloadSize;
		}
		if (d.uncompressedSize != null && d.uncompressedSize != _uncompressedSize) {
			changes.add(new PropertyChange<T>(this, "uncompressedSize", _uncompressedSize, d.uncompressedSize));
			_uncompressedSize = d.uncompressedSize;
		}
		if (d.md5 != null && !d.md5.equals(_md5)) {
			changes.add(new PropertyChange<T>(this, "md5", _md5, d.md5));
			_md5 = d.md5;
		}
		if (d.downloadPriority != null && d.downloadPriority != _downloadPriority) {
			changes.add(new PropertyChange<T>(this, "downloadPriority", _downloadPriority, d.downloadPriority));
			_downloadPriority = d.downloadPriority;
		}
		if (d.root != null && !d.root.equals(_root)) {
			_root = d.root;
			_persisted.set(false);
		}
	}

	/**
	 * A descriptor of this part that a replacement part can be made from. With
	 * includeInstallationState the part's local id and install state are filled in too.
	 */
	public ArticleInstallationDescriptor createArticleInstallationDescriptor(boolean includeInstallationState) {
		ArticleInstallationDescriptor d = new ArticleInstallationDescriptor();
		_readLock.lock();
		try {
			fillDescriptor(d);
			if (includeInstallationState) {
				d.isInstalled = _isInstalled;
				d.installedVersion = _installedVersion;
				d.localStorageId = _localStorageId;
			}
		} finally {
			_readLock.unlock();
		}
		return d;
	}

	/**
	 * Called with the read lock held.
	 */
	protected void fillDescriptor(ArticleDescriptor d) {
		d.id = _id;
		d.serverVersion = _currentServerVersion;
		d.downloadSize = _downloadSize;
		d.uncompressedSize = _uncompressedSize;
		d.md5 = _md5;
		d.section = _sectionName;
		d.downloadPriority = _downloadPriority;
	}

	//endregion

	/**
	 * Download order: high priority first, then other parts before articles, then articles by
	 * index.
	 */
	@Override
	public int compareTo(FolioPart<?> other) {
		int result = priorityRank(getDownloadPriority()) - priorityRank(other.getDownloadPriority());
		if (result == 0) {
			result = orderInPriority() - other.orderInPriority();
		}
		return result;
	}

	/**
	 * Within one priority, the position of this part in the download order.
	 */
	protected int orderInPriority() {
		return -1;
	}

	private static int priorityRank(DownloadPriority priority) {
		if (priority == DownloadPriority.HIGH) {
			return 0;
		} else if (priority == DownloadPriority.LOW) {
			return 2;
		}
		return 1;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + _id + ", " + _localStorageId + "]";
	}
}
