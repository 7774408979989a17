/*
 * Holds one article's stored metadata as an ORMLite row, together with its page layout in memory,
 * all guarded by the read and write locks inherited from FolioPart. Getters take the read lock.
 * updateWith and reset change fields under the write lock, collect PropertyChange entries, and
 * dispatch them on _changedSignal only after the lock is released. updateWith also adds changes to
 * calculated properties by comparing values captured before the update. Changes to stored fields
 * clear _persisted. The scroll position and named anchor have signals of their own, which are
 * likewise dispatched outside the lock.
 */
package com.belrerel.android.momentum.model;

import android.net.Uri;

import com.belrerel.android.momentum.foliomodel.LayoutType;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.foliomodel.Tile;
import com.belrerel.android.momentum.model.vo.ArticleDescriptor;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.signal.ChangeSignalMessage;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Queue;

import javax.inject.Inject;

/**
 * An article of a folio. Its metadata comes with the folio's descriptors and is stored; its
 * pages (tiles and layout) come from the article's own manifest, parsed each time the folio is
 * read, and are held in memory only.
 */
@DatabaseTable
public class Article extends FolioPart<Article> {

	/**
	 * This field is static and injected, so it must be set before the first call to getDao.
	 */
	@Inject static PersistenceManager _persistenceManager;

	private static Dao<Article, String> _dao = null;

	/**
	 * The DAO is created on the first call and then shared by every article. getInternalDao
	 * returns it for FolioPart's storage.
	 */
	public static Dao<Article, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Article.class);
		}
		return _dao;
	}

	/* Stored properties */
	@DatabaseField(columnName = "articleScrollPosition", dataType = DataType.SERIALIZABLE)
	protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	/**
	 * Null means the article has no orientations of its own; getOrientations then falls back to
	 * the folio.
	 */
	@DatabaseField(columnName = "orientations")
	protected SupportedOrientations _orientations;

	@DatabaseField(columnName = "title")
	protected String _title;

	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	protected String _description;

	@DatabaseField(columnName = "author")
	protected String _author;

	@DatabaseField(columnName = "kicker")
	protected String _kicker;

	@DatabaseField(columnName = "isAdvertisement")
	protected boolean _isAdvertisement = false;

	@DatabaseField(columnName = "hideFromToc")
	protected boolean _hideFromToc = false;

	@DatabaseField(columnName = "portraitPages")
	protected int _portraitPages = -1;

	@DatabaseField(columnName = "landscapePages")
	protected int _landscapePages = -1;

	@DatabaseField(columnName = "portraitSmoothScrolling")
	protected boolean _isPortraitSmoothscrolling = false;

	@DatabaseField(columnName = "landscapeSmoothScrolling")
	protected boolean _isLandscapeSmoothscrolling = false;

	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	protected TargetDimension _targetDimensions;

	@DatabaseField(columnName = "tocThumbnail")
	protected String _tocThumbnail;

	/**
	 * The index stays -1 until a descriptor supplies one, and orderInPriority returns it.
	 */
	@DatabaseField(columnName = "index")
	protected int _index = -1;

	@DatabaseField(columnName = "isTrustedContent")
	protected boolean _isTrustedContent = false;

	/** One bit per page the reader has seen, for analytics. */
	@DatabaseField(columnName = "pagesViewed", dataType = DataType.SERIALIZABLE)
	protected BitSet _pagesViewed = new BitSet();

	/* From the article's manifest, in memory only */
	protected boolean _isArticleManifestLoaded = false;
	/**
	 * These fields are null until updateWith supplies them, and reset sets them back to null.
	 */
	protected List<Tile> _portraitTiles;
	protected List<Tile> _landscapeTiles;
	protected LayoutType _portraitLayoutPolicy;
	protected LayoutType _landscapeLayoutPolicy;

	/** An anchor inside the article to go to, taken by the first view that shows the article. */
	protected String _namedAnchor;

	/* Signals */
	protected SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;
	protected SignalFactory.SignalImpl<ChangeSignalMessage<String>> _namedAnchorChangedSignal;

	/**
	 * Used by ORMLite when a stored article is loaded.
	 */
	Article() {
		// The fields keep their declared defaults until ORMLite fills in the stored columns.
		super();
	}

	Article(NewInstanceKey k) {
		super(k);
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		// The signals are null until this runs, so the setters and signal getters depend on
		// postConstruct having been called.
		_scrollPositionChangedSignal = _signalFactory.createSignal();
		_namedAnchorChangedSignal = _signalFactory.createSignal();
		addToCache(Article.class);
	}

	//region Accessors

	public int getIndex() {
		// Reading under the read lock means a getter never sees a field partway through updateWith
		// or reset, which hold the write lock.
		_readLock.lock();
		try {
			return _index;
		} finally {
			_readLock.unlock();
		}
	}

	public String getTitle() {
		_readLock.lock();
		try {
			return _title;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDescription() {
		_readLock.lock();
		try {
			return _description;
		} finally {
			_readLock.unlock();
		}
	}

	public String getAuthor() {
		_readLock.lock();
		try {
			return _author;
		} finally {
			_readLock.unlock();
		}
	}

	public String getKicker() {
		_readLock.lock();
		try {
			return _kicker;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The stored thumbnail is a URI, an absolute path or a path relative to the article's folder.
	 */
	public Uri getTocThumbnail() {
		String thumbnail;
		_readLock.lock();
		try {
			thumbnail = _tocThumbnail;
		} finally {
			_readLock.unlock();
		}

		if (thumbnail == null) {
			return null;
		}
		Uri uri = Uri.parse(thumbnail);
		if (uri.getScheme() != null) {
			return uri;
		}
		File file = new File(thumbnail);
		if (!file.isAbsolute()) {
			File root = getRoot();
			if (root == null) {
				// If the root folder is unknown, a relative thumbnail cannot be resolved, so no
				// URI is returned.
				return null;
			}
			file = new File(root, thumbnail);
		}
		return Uri.fromFile(file);
	}

	public boolean hideFromToc() {
		_readLock.lock();
		try {
			return _hideFromToc;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isAdvertisement() {
		_readLock.lock();
		try {
			return _isAdvertisement;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isTrustedContent() {
		_readLock.lock();
		try {
			return _isTrustedContent;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isArticleManifestLoaded() {
		_readLock.lock();
		try {
			return _isArticleManifestLoaded;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Without orientations of its own, the article follows its folio.
	 */
	public SupportedOrientations getOrientations() {
		SupportedOrientations orientations;
		_readLock.lock();
		try {
			orientations = _orientations;
		} finally {
			_readLock.unlock();
		}

		// The folio is asked only after the read lock is released, so this article's lock is never
		// held while the folio is called.
		if (orientations == null) {
			Folio folio = getFolio();
			if (folio != null) {
				orientations = folio.getSupportedOrientations();
			}
		}
		return orientations;
	}

	/**
	 * Without dimensions of its own, the article follows its folio.
	 */
	public TargetDimension getTargetDimensions() {
		TargetDimension dimensions;
		_readLock.lock();
		try {
			dimensions = _targetDimensions;
		} finally {
			_readLock.unlock();
		}

		if (dimensions == null) {
			Folio folio = getFolio();
			if (folio != null) {
				dimensions = folio.getTargetDimensions();
			}
		}
		return dimensions;
	}

	public LayoutType getPortraitLayoutPolicy() {
		_readLock.lock();
		try {
			return _portraitLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	public LayoutType getLandscapeLayoutPolicy() {
		_readLock.lock();
		try {
			return _landscapeLayoutPolicy;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * -1 when the manifest gives no count.
	 */
	public int getPortraitPages() {
		_readLock.lock();
		try {
			return _portraitPages;
		} finally {
			_readLock.unlock();
		}
	}

	public int getLandscapePages() {
		_readLock.lock();
		try {
			return _landscapePages;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getPortraitTiles() {
		_readLock.lock();
		try {
			// The list itself is returned, not a copy, and it is null before the manifest is
			// loaded.
			return _portraitTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public List<Tile> getLandscapeTiles() {
		_readLock.lock();
		try {
			return _landscapeTiles;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isPortraitSmoothscrolling() {
		_readLock.lock();
		try {
			return _isPortraitSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isLandscapeSmoothscrolling() {
		_readLock.lock();
		try {
			return _isLandscapeSmoothscrolling;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * The live set; whoever sets a bit calls pagesViewedWasModified so it gets stored.
	 */
	public BitSet getPagesViewed() {
		_readLock.lock();
		try {
			return _pagesViewed;
		} finally {
			_readLock.unlock();
		}
	}

	public void pagesViewedWasModified() {
		// Only _persisted is cleared; no signal is dispatched.
		_persisted.set(false);
	}

	//endregion

	//region Scroll position and anchor

	public ScrollPosition getScrollPosition() {
		_readLock.lock();
		try {
			return _scrollPosition;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Listeners get the old and new position with the given sender. An unchanged position is
	 * dispatched only when forced.
	 */
	public void setScrollPosition(ScrollPosition scrollPosition, Object sender, boolean force) {
		ScrollPosition oldPosition;
		_writeLock.lock();
		try {
			oldPosition = _scrollPosition;
			// Objects.equal treats two nulls as equal. With force set, the position is still
			// assigned, _persisted is cleared and the signal is dispatched.
			if (!force && Objects.equal(oldPosition, scrollPosition)) {
				return;
			}
			_scrollPosition = scrollPosition;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
		// The dispatch happens after the unlock, so listeners run without the write lock held.
		_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		return _scrollPositionChangedSignal;
	}

	/**
	 * Asks the views of this article to go to the anchor; the message's sender is the article.
	 */
	public void setNamedAnchor(String namedAnchor) {
		String oldAnchor;
		_writeLock.lock();
		try {
			// Unlike the scroll position, the anchor is dispatched even when it is unchanged.
			oldAnchor = _namedAnchor;
			_namedAnchor = namedAnchor;
		} finally {
			_writeLock.unlock();
		}
		_namedAnchorChangedSignal.dispatch(new ChangeSignalMessage<String>(oldAnchor, namedAnchor, this));
	}

	public String getAndResetNamedAnchor() {
		// The write lock is taken because the anchor is cleared. The first caller gets the anchor
		// and later callers get null until it is set again.
		_writeLock.lock();
		try {
			String anchor = _namedAnchor;
			_namedAnchor = null;
			return anchor;
		} finally {
			_writeLock.unlock();
		}
	}

	public Signal<ChangeSignalMessage<String>> getNamedAnchorChangedSignal() {
		return _namedAnchorChangedSignal;
	}

	//endregion

	//region Modification

	/**
	 * Applies the article's parsed manifest: merges the descriptor (null fields are left alone),
	 * takes its tiles and layout, and marks the manifest loaded.
	 */
	public void updateWith(ModificationKey key, ArticleDescriptor descriptor) {
		// The key must pass validateKey, which FolioPart defines.
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		// Calculated values are captured before any field changes, so getCalculatedChanges can
		// compare them afterwards.
		Queue<Object> oldValues = getCalculatedPropertyValues();
		List<PropertyChange<Article>> changes = new ArrayList<PropertyChange<Article>>();
		_writeLock.lock();
		try {
			mergeFields(descriptor, changes);

			// Tiles and layout policies are replaced without change entries; only the switch of
			// the loaded flag is reported.
			if (descriptor.portraitTiles != null) {
				_portraitTiles = descriptor.portraitTiles;
			}
			if (descriptor.landscapeTiles != null) {
				_landscapeTiles = descriptor.landscapeTiles;
			}
			if (descriptor.portraitLayoutPolicy != null) {
				_portraitLayoutPolicy = descriptor.portraitLayoutPolicy;
			}
			if (descriptor.landscapeLayoutPolicy != null) {
				_landscapeLayoutPolicy = descriptor.landscapeLayoutPolicy;
			}
			if (!_isArticleManifestLoaded) {
				changes.add(new PropertyChange<Article>(this, "isArticleManifestLoaded", false, true));
				_isArticleManifestLoaded = true;
			}
			// _persisted is cleared even when the descriptor changed nothing.
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}

		changes.addAll(getCalculatedChanges(oldValues));
		// Listeners are not called when nothing changed.
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
	}

	@Override
	protected void mergeFields(ArticleDescriptor d, List<PropertyChange<Article>> changes) {
		super.mergeFields(d, changes);

		// d.index is unboxed for the comparison. For example, d.index 3 against _index -1 records
		// the change from -1 to 3 and assigns it, while a null d.index keeps -1.
		if (d.index != null && d.index != _index) {
			changes.add(new PropertyChange<Article>(this, "index", _index, d.index));
			_index = d.index;
		}
		if (d.title != null && !d.title.equals(_title)) {
			changes.add(new PropertyChange<Article>(this, "title", _title, d.title));
			_title = d.title;
		}
		if (d.description != null && !d.description.equals(_description)) {
			changes.add(new PropertyChange<Article>(this, "description", _description, d.description));
			_description = d.description;
		}
		if (d.author != null && !d.author.equals(_author)) {
			changes.add(new PropertyChange<Article>(this, "author", _author, d.author));
			_author = d.author;
		}
		if (d.kicker != null && !d.kicker.equals(_kicker)) {
			changes.add(new PropertyChange<Article>(this, "kicker", _kicker, d.kicker));
			_kicker = d.kicker;
		}
		if (d.tocThumbnail != null && !d.tocThumbnail.equals(_tocThumbnail)) {
			changes.add(new PropertyChange<Article>(this, "tocThumbnail", _tocThumbnail, d.tocThumbnail));
			_tocThumbnail = d.tocThumbnail;
		}
		if (d.isAdvertisement != null && d.isAdvertisement != _isAdvertisement) {
			changes.add(new PropertyChange<Article>(this, "isAdvertisement", _isAdvertisement, d.isAdvertisement));
			_isAdvertisement = d.isAdvertisement;
		}
		if (d.hideFromToc != null && d.hideFromToc != _hideFromToc) {
			changes.add(new PropertyChange<Article>(this, "hideFromToc", _hideFromToc, d.hideFromToc));
			_hideFromToc = d.hideFromToc;
		}
		if (d.isTrustedContent != null && d.isTrustedContent != _isTrustedContent) {
			changes.add(new PropertyChange<Article>(this, "isTrustedContent", _isTrustedContent, d.isTrustedContent));
			_isTrustedContent = d.isTrustedContent;
		}
		if (d.orientations != null && d.orientations != _orientations) {
			changes.add(new PropertyChange<Article>(this, "orientations", _orientations, d.orientations));
			_orientations = d.orientations;
		}
		// Target dimensions are compared with equals, so an equal descriptor value produces no
		// change entry.
		if (d.targetDimensions != null && !d.targetDimensions.equals(_targetDimensions)) {
			changes.add(new PropertyChange<Article>(this, "targetDimensions", _targetDimensions, d.targetDimensions));
			_targetDimensions = d.targetDimensions;
		}
		if (d.portraitPages != null && d.portraitPages != _portraitPages) {
			changes.add(new PropertyChange<Article>(this, "portraitPages", _portraitPages, d.portraitPages));
			_portraitPages = d.portraitPages;
		}
		if (d.landscapePages != null && d.landscapePages != _landscapePages) {
			changes.add(new PropertyChange<Article>(this, "landscapePages", _landscapePages, d.landscapePages));
			_landscapePages = d.landscapePages;
		}
		if (d.isPortraitSmoothscrolling != null && d.isPortraitSmoothscrolling != _isPortraitSmoothscrolling) {
			changes.add(new PropertyChange<Article>(this, "isPortraitSmoothscrolling", _isPortraitSmoothscrolling, d.isPortraitSmoothscrolling));
			_isPortraitSmoothscrolling = d.isPortraitSmoothscrolling;
		}
		if (d.isLandscapeSmoothscrolling != null && d.isLandscapeSmoothscrolling != _isLandscapeSmoothscrolling) {
			changes.add(new PropertyChange<Article>(this, "isLandscapeSmoothscrolling", _isLandscapeSmoothscrolling, d.isLandscapeSmoothscrolling));
			_isLandscapeSmoothscrolling = d.isLandscapeSmoothscrolling;
		}
	}

	@Override
	protected void fillDescriptor(ArticleDescriptor d) {
		super.fillDescriptor(d);
		// Every stored field is copied, including the -1 defaults, so merging this descriptor back
		// produces no changes. Tiles and layout policies are not copied.
		d.index = _index;
		d.title = _title;
		d.description = _description;
		d.author = _author;
		d.kicker = _kicker;
		d.tocThumbnail = _tocThumbnail;
		d.isAdvertisement = _isAdvertisement;
		d.hideFromToc = _hideFromToc;
		d.isTrustedContent = _isTrustedContent;
		d.orientations = _orientations;
		d.targetDimensions = _targetDimensions;
		d.portraitPages = _portraitPages;
		d.landscapePages = _landscapePages;
		d.isPortraitSmoothscrolling = _isPortraitSmoothscrolling;
		d.isLandscapeSmoothscrolling = _isLandscapeSmoothscrolling;
	}

	/**
	 * Besides going back to not installed, the parsed manifest is dropped.
	 */
	@Override
	void reset(ModificationKey key) {
		// super.reset runs first, so its own changes happen before the manifest fields are
		// dropped.
		super.reset(key);

		boolean wasLoaded;
		_writeLock.lock();
		try {
			wasLoaded = _isArticleManifestLoaded;
			_isArticleManifestLoaded = false;
			_portraitTiles = null;
			_landscapeTiles = null;
			_portraitLayoutPolicy = null;
			_landscapeLayoutPolicy = null;
		} finally {
			_writeLock.unlock();
		}

		// No signal is sent when the manifest was not loaded, because the flag is then unchanged.
		if (wasLoaded) {
			_changedSignal.dispatch(PropertyChange.<Article>createList(this, "isArticleManifestLoaded", true, false));
		}
	}

	//endregion

	@Override
	protected int orderInPriority() {
		// The priority follows the index, which is -1 while no descriptor has given one.
		return getIndex();
	}

	@Override
	protected Dao<Article, String> getInternalDao() throws SQLException {
		// FolioPart's storage goes through the same static DAO that getDao creates.
		return getDao();
	}
}
