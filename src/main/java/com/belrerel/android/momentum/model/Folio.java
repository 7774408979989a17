/*
 * Models one folio as an ORMLite row whose fields are read under the base class's read lock and
 * changed under its write lock. Every change first checks a ModificationKey, then compares and
 * assigns under the lock, then dispatches the change signals once the lock is released. The
 * sections, articles and other parts of a stored folio are queried from the database on first
 * access and kept in shared collections that are guarded by a separate monitor. updateWith merges
 * a server descriptor into the fields and then into that content. persist, unpersist and reset
 * carry their work on to the content.
 */
package com.belrerel.android.momentum.model;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.Dimension;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.TargetDimension;
import com.belrerel.android.momentum.library.operation.BaseFolioDownload;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.model.vo.ArticleDescriptor;
import com.belrerel.android.momentum.model.vo.FolioDescriptor;
import com.belrerel.android.momentum.model.vo.SectionDescriptor;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.signal.ChangeSignalMessage;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.signal.collection.SignalingArrayList;
import com.belrerel.android.momentum.signal.collection.SignalingHashMap;
import com.belrerel.android.momentum.signal.collection.SignalingMap;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.belrerel.android.momentum.utils.Version;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * A folio (an issue) of the library: its store and server data, its reading position, and its
 * content in sections of parts (articles and other parts). The content of a stored folio is
 * loaded from the database the first time it is asked for.
 */
@DatabaseTable
public class Folio extends ContentImpl<Folio> {

	/**
	 * Static and injected, so getDao works only after injection has filled it in. Every folio
	 * shares it.
	 */
	@Inject static PersistenceManager _persistenceManager;

	/**
	 * Created on the first getDao call and reused by every later call, including the calls made
	 * from getInternalDao.
	 */
	private static Dao<Folio, String> _dao = null;

	public static Dao<Folio, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Folio.class);
		}
		return _dao;
	}

	/**
	 * A folio that never post-constructed is the stub ORMLite made from the stored id: the folio
	 * stored under that id is returned instead, when it can be loaded. Any other folio, or null,
	 * is returned as it is.
	 */
	static Folio loadStub(Folio folio, Object owner) {
		// A stub is looked up by its local storage id. When no row is found or the query throws,
		// the stub itself is returned, so callers always get back what they passed in at worst.
		if (folio != null && folio.shouldPostConstruct()) {
			try {
				Folio loaded = getDao().queryForId(folio.getLocalStorageId());
				if (loaded != null) {
					return loaded;
				}
			} catch (SQLException e) {
				// owner is used only to name the failing folio in the log.
				DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the folio of [%s]", owner);
			}
		}
		return folio;
	}

	/**
	 * The section of the parts whose descriptors name none.
	 */
	static final String DEFAULT_SECTION_NAME = "default";

	/**
	 * Orders articles by index: ascending, or descending for a right-bound folio, whose first
	 * article is at the end of the list.
	 */
	public static class ArticleComparatorByIndex implements Comparator<Article> {
		/**
		 * Fixed when the comparator is made, which is why sortArticles builds a new comparator
		 * from the folio's current binding on every sort.
		 */
		private final boolean _isRightBinding;

		public ArticleComparatorByIndex(boolean isRightBinding) {
			_isRightBinding = isRightBinding;
		}

		@Override
		public int compare(Article a, Article b) {
			int indexA = a.getIndex();
			int indexB = b.getIndex();
			// An explicit comparison rather than a subtraction, so extreme indices cannot
			// overflow. Example: indices 2 and 5 give -1, which a right-bound folio turns into 1,
			// so article 5 sorts before article 2.
			int result = indexA < indexB ? -1 : (indexA == indexB ? 0 : 1);
			return _isRightBinding ? -result : result;
		}
	}

	/**
	 * The factory makes the new sections and parts in mergeContent. The library model also accepts
	 * modification keys in validateKey and may be null there.
	 */
	@Inject FolioFactory _folioFactory;
	@Inject LibraryModel _libraryModel;

	//region Stored properties

	/** The server's id of the folio. */
	@DatabaseField(columnName = "id")
	protected String _id;

	@DatabaseField(columnName = "productId")
	protected String _productId;

	@DatabaseField(columnName = "issueId")
	protected String _issueId;

	@DatabaseField(columnName = "magazineTitle")
	protected String _magazineTitle;

	@DatabaseField(columnName = "folioNumber")
	protected String _folioNumber;

	@DatabaseField(columnName = "description", dataType = DataType.LONG_STRING)
	protected String _description;

	@DatabaseField(columnName = "storeDescription", dataType = DataType.LONG_STRING)
	protected String _storeDescription;

	@DatabaseField(columnName = "filter")
	protected String _filter;

	@DatabaseField(columnName = "price")
	protected String _price;

	@DatabaseField(columnName = "priceAmountMicros")
	protected String _priceAmountMicros;

	@DatabaseField(columnName = "priceCurrencyCode")
	protected String _priceCurrencyCode;

	@DatabaseField(columnName = "isFree")
	protected boolean _isFree = false;

	@DatabaseField(columnName = "entitlementType")
	protected String _entitlementType;

	/** How the installed copy was obtained, kept for the analytics of the download. */
	@DatabaseField(columnName = "downloadEntitlementType")
	protected String _downloadEntitlementType;

	@DatabaseField(columnName = "subscriberId")
	protected String _subscriberId;

	@DatabaseField(columnName = "subscriberType")
	protected String _subscriberType;

	@DatabaseField(columnName = "date")
	protected Date _date;

	@DatabaseField(columnName = "formatVersion", dataType = DataType.SERIALIZABLE)
	protected Version _formatVersion;

	@DatabaseField(columnName = "targetViewerVersion", dataType = DataType.SERIALIZABLE)
	protected Version _targetViewerVersion;

	@DatabaseField(columnName = "orientation")
	protected SupportedOrientations _supportedOrientations;

	@DatabaseField(columnName = "isRightBinding")
	protected boolean _isRightBinding = false;

	@DatabaseField(columnName = "targetDimensions", dataType = DataType.SERIALIZABLE)
	protected TargetDimension _targetDimensions;

	/**
	 * Stays -1 until a descriptor supplies a landscape preview version. mergeFields then compares
	 * the boxed descriptor value against it.
	 */
	@DatabaseField(columnName = "landscapePreviewVersion")
	protected int _landscapePreviewVersion = -1;

	/**
	 * Same rule as the landscape version: -1 until a descriptor supplies a value.
	 */
	@DatabaseField(columnName = "portraitPreviewVersion")
	protected int _portraitPreviewVersion = -1;

	/**
	 * Stays 0 until a descriptor gives a size.
	 */
	@DatabaseField(columnName = "downloadSize")
	protected long _downloadSize = 0;

	/** Set for a folio staged for testing, next to the published one of the same issue. */
	@DatabaseField(columnName = "subpath")
	protected String _subpath;

	/** Whether the folio can be opened, which may come before it is fully installed. */
	@DatabaseField(columnName = "isInstantViewable")
	protected boolean _isViewable = false;

	/**
	 * Starts at the beginning and changes only through setScrollPosition, which also marks the
	 * folio unsaved.
	 */
	@DatabaseField(columnName = "folioScrollPosition", dataType = DataType.SERIALIZABLE)
	protected ScrollPosition _scrollPosition = ScrollPosition.BEGINNING;

	//endregion

	/** The size the reader lays HTML articles out at when it scales them to fill the screen. */
	protected Dimension _scaleHtmlArticlesToFillDimension;

	/* Content */
	private final Object _childrenLock = new Object();
	/**
	 * False for folios ORMLite loads and true for new ones. It is also the monitor
	 * ensureChildrenLoaded synchronizes on, and persist checks it so that content never loaded is
	 * never written.
	 */
	private final AtomicBoolean _haveLoadedChildren = new AtomicBoolean(false);
	/**
	 * Keyed by section name. Like the article list and the parts map, it is handed out live by the
	 * getters and changed only under _childrenLock.
	 */
	private final SignalingHashMap<String, Section> _sections = new SignalingHashMap<String, Section>();
	/**
	 * Holds only the parts that are Article instances, kept in index order by sortArticles.
	 */
	private final SignalingArrayList<Article> _articles = new SignalingArrayList<Article>();
	/**
	 * Keyed by each part's id. It holds articles as well as other parts, so an article appears
	 * both here and in _articles.
	 */
	private final SignalingHashMap<String, FolioPart<?>> _parts = new SignalingHashMap<String, FolioPart<?>>();

	/* Signals */
	protected SignalFactory.SignalImpl<ChangeSignalMessage<ScrollPosition>> _scrollPositionChangedSignal;

	/**
	 * Used by ORMLite when a stored folio is loaded.
	 */
	Folio() {
		// Leaves _haveLoadedChildren false, so the folio's content is queried the first time it is
		// asked for.
		super();
	}

	/**
	 * A new folio has no stored content to load.
	 */
	Folio(NewInstanceKey k) {
		super(k);
		_haveLoadedChildren.set(true);
	}

	@Override
	public void postConstruct() {
		// The scroll signal exists only after this runs, so setScrollPosition and
		// getScrollPositionChangedSignal need postConstruct to have happened first.
		super.postConstruct();
		_scrollPositionChangedSignal = _signalFactory.createSignal();
		addToCache(Folio.class);
	}

	//region Accessors

	public String getId() {
		// Each getter in the accessor region reads its field under the read lock, so it waits
		// while updateWith or a setter holds the write lock.
		_readLock.lock();
		try {
			return _id;
		} finally {
			_readLock.unlock();
		}
	}

	public String getProductId() {
		_readLock.lock();
		try {
			return _productId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getIssueId() {
		_readLock.lock();
		try {
			return _issueId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getMagazineTitle() {
		_readLock.lock();
		try {
			return _magazineTitle;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFolioNumber() {
		_readLock.lock();
		try {
			return _folioNumber;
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

	public String getStoreDescription() {
		_readLock.lock();
		try {
			return _storeDescription;
		} finally {
			_readLock.unlock();
		}
	}

	public String getFilter() {
		_readLock.lock();
		try {
			return _filter;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPrice() {
		_readLock.lock();
		try {
			return _price;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPriceAmountMicros() {
		_readLock.lock();
		try {
			return _priceAmountMicros;
		} finally {
			_readLock.unlock();
		}
	}

	public String getPriceCurrencyCode() {
		_readLock.lock();
		try {
			return _priceCurrencyCode;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isFree() {
		_readLock.lock();
		try {
			return _isFree;
		} finally {
			_readLock.unlock();
		}
	}

	public String getEntitlementType() {
		_readLock.lock();
		try {
			return _entitlementType;
		} finally {
			_readLock.unlock();
		}
	}

	public String getDownloadEntitlementType() {
		_readLock.lock();
		try {
			return _downloadEntitlementType;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberId() {
		_readLock.lock();
		try {
			return _subscriberId;
		} finally {
			_readLock.unlock();
		}
	}

	public String getSubscriberType() {
		_readLock.lock();
		try {
			return _subscriberType;
		} finally {
			_readLock.unlock();
		}
	}

	public Date getDate() {
		_readLock.lock();
		try {
			return _date;
		} finally {
			_readLock.unlock();
		}
	}

	public Version getFormatVersion() {
		_readLock.lock();
		try {
			return _formatVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public Version getTargetViewerVersion() {
		_readLock.lock();
		try {
			return _targetViewerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * A folio is compatible unless it targets a viewer newer than this one.
	 */
	public boolean isCompatible() {
		// A null target counts as compatible. Otherwise the folio is compatible only when its
		// target compares at or below this viewer's version, so a target one step newer gives
		// false.
		Version target = getTargetViewerVersion();
		return target == null || target.compareTo(MainApplication.VIEWER_VERSION) <= 0;
	}

	public SupportedOrientations getSupportedOrientations() {
		_readLock.lock();
		try {
			return _supportedOrientations;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isRightBinding() {
		_readLock.lock();
		try {
			return _isRightBinding;
		} finally {
			_readLock.unlock();
		}
	}

	public TargetDimension getTargetDimensions() {
		_readLock.lock();
		try {
			return _targetDimensions;
		} finally {
			_readLock.unlock();
		}
	}

	public int getLandscapePreviewVersion() {
		_readLock.lock();
		try {
			return _landscapePreviewVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public int getPortraitPreviewVersion() {
		_readLock.lock();
		try {
			return _portraitPreviewVersion;
		} finally {
			_readLock.unlock();
		}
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

	public boolean isStage() {
		_readLock.lock();
		try {
			// Only a non-empty subpath marks a stage folio. mergeFields ignores a null subpath, so
			// a descriptor can turn the stage flag off only by sending an empty one.
			return !Strings.isNullOrEmpty(_subpath);
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isViewable() {
		_readLock.lock();
		try {
			return _isViewable;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean isDownloading() {
		// True only while the base class's current state-changing operation is a folio download.
		return getCurrentStateChangingOperation() instanceof BaseFolioDownload;
	}

	public void setScaleHtmlArticlesToFillDimension(Dimension dimension) {
		_writeLock.lock();
		try {
			_scaleHtmlArticlesToFillDimension = dimension;
		} finally {
			_writeLock.unlock();
		}
	}

	//endregion

	//region Calculated properties

	/**
	 * Only a free or entitled folio can be downloaded.
	 */
	@Override
	public boolean canDownload() {
		// The base rule is checked first. Example: a paid folio with a null or empty entitlement
		// type gives false even when the base allows the download.
		boolean allowed = super.canDownload();
		_readLock.lock();
		try {
			return allowed && (_isFree || !Strings.isNullOrEmpty(_entitlementType));
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * A folio can be bought when it is neither free, nor entitled, nor installed, and nothing else
	 * is changing it.
	 */
	public boolean canPurchase() {
		// Example: a paid folio with no entitlement that is already installed gives false, because
		// _isInstalled must be false as well.
		boolean allowed = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			return allowed && !_isFree && Strings.isNullOrEmpty(_entitlementType) && !_isInstalled;
		} finally {
			_readLock.unlock();
		}
	}

	@Override
	protected Queue<Object> getCalculatedPropertyValues() {
		// canPurchase is appended after the base class's values. getCalculatedChanges has to
		// remove the values in the same order, so the two overrides must stay in step.
		Queue<Object> oldValues = super.getCalculatedPropertyValues();
		oldValues.add(canPurchase());
		return oldValues;
	}

	@Override
	protected List<PropertyChange<Folio>> getCalculatedChanges(Queue<Object> oldValues) {
		List<PropertyChange<Folio>> changes = super.getCalculatedChanges(oldValues);
		// Removed only after super has taken its own values from the front of the queue, so this
		// is the value added in getCalculatedPropertyValues.
		Object oldValue = oldValues.remove();
		// Compares the boxed old value with the current one. Example: buying the folio sets an
		// entitlement, which turns true into false and adds a canPurchase change.
		if ((Boolean) oldValue != canPurchase()) {
			changes.add(new PropertyChange<Folio>(this, "canPurchase", oldValue, canPurchase()));
		}
		return changes;
	}

	//endregion

	//region Content

	public SignalingMap<String, Section> getSections() {
		// Loads stored content on first use and then returns the live map, not a copy.
		ensureChildrenLoaded();
		return _sections;
	}

	/**
	 * The articles in reading order by index (see ArticleComparatorByIndex).
	 */
	public SignalingArrayList<Article> getArticles() {
		ensureChildrenLoaded();
		return _articles;
	}

	/**
	 * All parts, articles and others, by their server id.
	 */
	public SignalingMap<String, FolioPart<?>> getPartsMap() {
		ensureChildrenLoaded();
		return _parts;
	}

	/**
	 * Loads the stored sections and parts of this folio, once.
	 */
	private void ensureChildrenLoaded() {
		// The flag is set before the queries run. A nested call on the same thread, which the
		// reentrant monitor lets in, returns at once instead of loading again, and another thread
		// waits here until the load has finished.
		synchronized (_haveLoadedChildren) {
			if (!_haveLoadedChildren.getAndSet(true)) {
				try {
					// Selects the rows whose folioId column refers to this folio. SelectArg binds
					// the folio as a query parameter.
					List<Section> sections = Section.getDao().queryBuilder().where().eq("folioId", new SelectArg(this)).query();
					List<FolioPart<?>> parts = new ArrayList<FolioPart<?>>();
					parts.addAll(Article.getDao().queryBuilder().where().eq("folioId", new SelectArg(this)).query());
					parts.addAll(OtherFolioPart.getDao().queryBuilder().where().eq("folioId", new SelectArg(this)).query());

					// The parts loop below looks up each part's section in _sections by name, so
					// the sections are associated first.
					for (Section section : sections) {
						section.associateFolio(this);
					}
					for (FolioPart<?> part : parts) {
						part.associateFolio(this);
						Section section = _sections.get(part._sectionName);
						// A part whose section name matches no loaded section is left without a
						// section.
						if (section != null) {
							part.associateSection(section, true);
						}
					}
					// Sorts once, after every loaded article has been associated.
					sortArticles();
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load the content of [%s]", this);
					// Clearing the flag makes the next content access try the load again.
					_haveLoadedChildren.set(false);
				}
			}
		}
	}

	void addSection(Section section) {
		synchronized (_childrenLock) {
			// Compares instances, not names: putting the same section again does nothing, while a
			// different section with the same name replaces the old one.
			if (_sections.get(section.getName()) != section) {
				_sections.put(section.getName(), section);
			}
		}
	}

	void addPart(FolioPart<?> part) {
		synchronized (_childrenLock) {
			// A different part with the same id replaces the mapped one. An article is appended
			// unsorted, so callers sort afterwards, as the loader and mergeContent do.
			if (_parts.get(part.getId()) != part) {
				_parts.put(part.getId(), part);
			}
			if (part instanceof Article && !_articles.contains(part)) {
				_articles.add((Article) part);
			}
		}
	}

	void removePart(FolioPart<?> part) {
		synchronized (_childrenLock) {
			// The map entry is removed only when it holds this very part, so a newer part stored
			// under the same id survives. The article list is cleaned regardless.
			if (_parts.get(part.getId()) == part) {
				_parts.remove(part.getId());
			}
			if (part instanceof Article) {
				_articles.remove(part);
			}
		}
	}

	private void sortArticles() {
		synchronized (_childrenLock) {
			// Reads the binding at the time of the sort, so after the binding changes, sorting
			// again reverses the order.
			Collections.sort(_articles, new ArticleComparatorByIndex(isRightBinding()));
		}
	}

	/**
	 * Returns a snapshot taken under the lock, so reset, persist and unpersist can loop while
	 * sections are added or removed elsewhere.
	 */
	private List<Section> copySections() {
		ensureChildrenLoaded();
		synchronized (_childrenLock) {
			return new ArrayList<Section>(_sections.values());
		}
	}

	/**
	 * The same snapshot rule as copySections. It also triggers the content load, so callers reach
	 * the stored parts.
	 */
	private List<FolioPart<?>> copyParts() {
		ensureChildrenLoaded();
		synchronized (_childrenLock) {
			return new ArrayList<FolioPart<?>>(_parts.values());
		}
	}

	//endregion

	//region Scroll position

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
			// Objects.equal treats two nulls as equal. Example: moving from BEGINNING to BEGINNING
			// without force returns before marking anything unsaved or dispatching.
			if (!force && Objects.equal(oldPosition, scrollPosition)) {
				return;
			}
			_scrollPosition = scrollPosition;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
		// Dispatched after the write lock is released, so listeners can read the folio without
		// waiting.
		_scrollPositionChangedSignal.dispatch(new ChangeSignalMessage<ScrollPosition>(oldPosition, scrollPosition, sender));
	}

	public Signal<ChangeSignalMessage<ScrollPosition>> getScrollPositionChangedSignal() {
		return _scrollPositionChangedSignal;
	}

	//endregion

	//region Modification

	/**
	 * The library's operations (refresh, sign out) change folios with the library's key.
	 */
	@Override
	public boolean validateKey(ModificationKey key) {
		// Either key source is enough. With no library model, only the base class's keys are
		// accepted.
		return super.validateKey(key) || (_libraryModel != null && _libraryModel.validateKey(key));
	}

	/**
	 * Same sequence as every modifying method here: reject a wrong key with
	 * IllegalArgumentException, change under the write lock, then signal outside it.
	 */
	public void setViewable(ModificationKey key, boolean viewable) {
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		List<PropertyChange<Folio>> changes = null;
		_writeLock.lock();
		try {
			// Setting the same value changes nothing: it dispatches no signal and does not mark
			// the folio unsaved.
			if (_isViewable != viewable) {
				changes = PropertyChange.createList(this, "isViewable", _isViewable, viewable);
				_isViewable = viewable;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		if (changes != null) {
			_changedSignal.dispatch(changes);
		}
	}

	public void setDownloadEntitlementType(ModificationKey key, String downloadEntitlementType) {
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		List<PropertyChange<Folio>> changes = null;
		_writeLock.lock();
		try {
			// Null-safe comparison, so unlike in updateWith this setter can clear the value by
			// passing null.
			if (!Objects.equal(_downloadEntitlementType, downloadEntitlementType)) {
				changes = PropertyChange.createList(this, "downloadEntitlementType", _downloadEntitlementType, downloadEntitlementType);
				_downloadEntitlementType = downloadEntitlementType;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		if (changes != null) {
			_changedSignal.dispatch(changes);
		}
	}

	/**
	 * Merges the descriptor into the folio: null fields are left alone, new sections and parts
	 * are made, known parts are merged. A download in progress is given the new sections.
	 *
	 * @return whether anything changed
	 */
	public boolean updateWith(ModificationKey key, FolioDescriptor descriptor) {
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		// Captured before any field changes, so that the calculated changes at the end compare the
		// state before and after the merge.
		Queue<Object> oldValues = getCalculatedPropertyValues();
		// Read before the merge, so a change of binding can be detected and the articles sorted
		// again.
		boolean wasRightBinding = isRightBinding();
		List<PropertyChange<Folio>> changes = new ArrayList<PropertyChange<Folio>>();
		_writeLock.lock();
		try {
			mergeFields(descriptor, changes);
			if (!changes.isEmpty()) {
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}

		boolean contentChanged = false;
		// Content is merged, and so loaded, only when the descriptor carries sections, articles or
		// a server version. Both descriptor lists must be non-null.
		if (!descriptor.sectionDescriptors.isEmpty() || !descriptor.articleDescriptors.isEmpty() || descriptor.serverVersion != null) {
			contentChanged = mergeContent(descriptor);
		}
		// The article order depends on the binding, so a changed binding sorts the existing
		// articles again.
		if (isRightBinding() != wasRightBinding) {
			sortArticles();
		}

		changes.addAll(getCalculatedChanges(oldValues));
		if (!changes.isEmpty()) {
			_changedSignal.dispatch(changes);
		}
		// True for a content change even when no property change was dispatched.
		return contentChanged || !changes.isEmpty();
	}

	/**
	 * Called with the write lock held.
	 */
	private void mergeFields(FolioDescriptor d, List<PropertyChange<Folio>> changes) {
		// Each field follows the same rule: a null descriptor value leaves the field alone, so a
		// descriptor can set fields but never clear them. Example: a null price keeps the stored
		// price.
		if (d.id != null && !d.id.equals(_id)) {
			changes.add(new PropertyChange<Folio>(this, "id", _id, d.id));
			_id = d.id;
		}
		if (d.productId != null && !d.productId.equals(_productId)) {
			changes.add(new PropertyChange<Folio>(this, "productId", _productId, d.productId));
			_productId = d.productId;
		}
		if (d.issueId != null && !d.issueId.equals(_issueId)) {
			changes.add(new PropertyChange<Folio>(this, "issueId", _issueId, d.issueId));
			_issueId = d.issueId;
		}
		if (d.magazineTitle != null && !d.magazineTitle.equals(_magazineTitle)) {
			changes.add(new PropertyChange<Folio>(this, "magazineTitle", _magazineTitle, d.magazineTitle));
			_magazineTitle = d.magazineTitle;
		}
		if (d.folioNumber != null && !d.folioNumber.equals(_folioNumber)) {
			changes.add(new PropertyChange<Folio>(this, "folioNumber", _folioNumber, d.folioNumber));
			_folioNumber = d.folioNumber;
		}
		if (d.description != null && !d.description.equals(_description)) {
			changes.add(new PropertyChange<Folio>(this, "description", _description, d.description));
			_description = d.description;
		}
		if (d.storeDescription != null && !d.storeDescription.equals(_storeDescription)) {
			changes.add(new PropertyChange<Folio>(this, "storeDescription", _storeDescription, d.storeDescription));
			_storeDescription = d.storeDescription;
		}
		if (d.filter != null && !d.filter.equals(_filter)) {
			changes.add(new PropertyChange<Folio>(this, "filter", _filter, d.filter));
			_filter = d.filter;
		}
		if (d.price != null && !d.price.equals(_price)) {
			changes.add(new PropertyChange<Folio>(this, "price", _price, d.price));
			_price = d.price;
		}
		if (d.priceAmountMicros != null && !d.priceAmountMicros.equals(_priceAmountMicros)) {
			changes.add(new PropertyChange<Folio>(this, "priceAmountMicros", _priceAmountMicros, d.priceAmountMicros));
			_priceAmountMicros = d.priceAmountMicros;
		}
		if (d.priceCurrencyCode != null && !d.priceCurrencyCode.equals(_priceCurrencyCode)) {
			changes.add(new PropertyChange<Folio>(this, "priceCurrencyCode", _priceCurrencyCode, d.priceCurrencyCode));
			_priceCurrencyCode = d.priceCurrencyCode;
		}
		// Both sides of this comparison are unboxed, and so are the Integer and Long comparisons
		// below.
		if (d.isFree != null && d.isFree != _isFree) {
			changes.add(new PropertyChange<Folio>(this, "isFree", _isFree, d.isFree));
			_isFree = d.isFree;
		}
		if (d.entitlementType != null && !d.entitlementType.equals(_entitlementType)) {
			changes.add(new PropertyChange<Folio>(this, "entitlementType", _entitlementType, d.entitlementType));
			_entitlementType = d.entitlementType;
		}
		if (d.subscriberId != null && !d.subscriberId.equals(_subscriberId)) {
			changes.add(new PropertyChange<Folio>(this, "subscriberId", _subscriberId, d.subscriberId));
			_subscriberId = d.subscriberId;
		}
		if (d.subscriberType != null && !d.subscriberType.equals(_subscriberType)) {
			changes.add(new PropertyChange<Folio>(this, "subscriberType", _subscriberType, d.subscriberType));
			_subscriberType = d.subscriberType;
		}
		if (d.date != null && !d.date.equals(_date)) {
			changes.add(new PropertyChange<Folio>(this, "date", _date, d.date));
			_date = d.date;
		}
		if (d.formatVersion != null && !d.formatVersion.equals(_formatVersion)) {
			changes.add(new PropertyChange<Folio>(this, "formatVersion", _formatVersion, d.formatVersion));
			_formatVersion = d.formatVersion;
		}
		if (d.targetViewerVersion != null && !d.targetViewerVersion.equals(_targetViewerVersion)) {
			changes.add(new PropertyChange<Folio>(this, "targetViewerVersion", _targetViewerVersion, d.targetViewerVersion));
			_targetViewerVersion = d.targetViewerVersion;
		}
		if (d.orientation != null && d.orientation != _supportedOrientations) {
			changes.add(new PropertyChange<Folio>(this, "orientation", _supportedOrientations, d.orientation));
			_supportedOrientations = d.orientation;
		}
		if (d.isRightBinding != null && d.isRightBinding != _isRightBinding) {
			changes.add(new PropertyChange<Folio>(this, "isRightBinding", _isRightBinding, d.isRightBinding));
			_isRightBinding = d.isRightBinding;
		}
		if (d.targetDimensions != null && !d.targetDimensions.equals(_targetDimensions)) {
			changes.add(new PropertyChange<Folio>(this, "targetDimensions", _targetDimensions, d.targetDimensions));
			_targetDimensions = d.targetDimensions;
		}
		if (d.landscapePreviewVersion != null && d.landscapePreviewVersion != _landscapePreviewVersion) {
			changes.add(new PropertyChange<Folio>(this, "landscapePreviewVersion", _landscapePreviewVersion, d.landscapePreviewVersion));
			_landscapePreviewVersion = d.landscapePreviewVersion;
		}
		if (d.portraitPreviewVersion != null && d.portraitPreviewVersion != _portraitPreviewVersion) {
			changes.add(new PropertyChange<Folio>(this, "portraitPreviewVersion", _portraitPreviewVersion, d.portraitPreviewVersion));
			_portraitPreviewVersion = d.portraitPreviewVersion;
		}
		if (d.downloadSize != null && d.downloadSize != _downloadSize) {
			changes.add(new PropertyChange<Folio>(this, "downloadSize", _downloadSize, d.downloadSize));
			_downloadSize = d.downloadSize;
		}
		if (d.subpath != null && !d.subpath.equals(_subpath)) {
			changes.add(new PropertyChange<Folio>(this, "subpath", _subpath, d.subpath));
			_subpath = d.subpath;
		}
		if (d.serverVersion != null && d.serverVersion != _currentServerVersion) {
			changes.add(new PropertyChange<Folio>(this, "currentServerVersion", _currentServerVersion, d.serverVersion));
			_currentServerVersion = d.serverVersion;
		}
		// A new root only marks the folio unsaved and records no PropertyChange. A root change
		// alone therefore makes updateWith return false unless the content changed too.
		if (d.root != null && !d.root.equals(_root)) {
			_root = d.root;
			_persisted.set(false);
		}
	}

	/**
	 * Makes the sections and parts the descriptor names and does not have yet, and merges the
	 * others. An article descriptor with an index is an article, one without is another part.
	 * The default section follows the folio's server version.
	 */
	private boolean mergeContent(FolioDescriptor d) {
		boolean changed = false;
		List<Section> newSections = new ArrayList<Section>();
		// Loads the stored content first, so that descriptors for known sections and parts are
		// merged rather than created twice.
		ensureChildrenLoaded();

		for (SectionDescriptor sectionDescriptor : d.sectionDescriptors) {
			// A section descriptor without a name is skipped.
			if (sectionDescriptor.name == null) {
				continue;
			}
			Section section = _sections.get(sectionDescriptor.name);
			if (section == null) {
				section = _folioFactory.createSection(sectionDescriptor.name, this);
				newSections.add(section);
				changed = true;
			}
			// Applies to a section that was just created as well as to one that already existed.
			if (sectionDescriptor.serverVersion != null && sectionDescriptor.serverVersion != section.getCurrentServerVersion()) {
				section.setCurrentServerVersion(sectionDescriptor.serverVersion);
				changed = true;
			}
		}

		boolean partsAdded = false;
		for (ArticleDescriptor articleDescriptor : d.articleDescriptors) {
			// An article descriptor without an id cannot be matched to a part and is skipped.
			if (articleDescriptor.id == null) {
				continue;
			}
			FolioPart<?> part = _parts.get(articleDescriptor.id);
			if (part == null) {
				// Example: a descriptor with no section is placed in "default", and that section
				// is created when it does not exist yet.
				String sectionName = articleDescriptor.section != null ? articleDescriptor.section : DEFAULT_SECTION_NAME;
				Section section = _sections.get(sectionName);
				if (section == null) {
					section = _folioFactory.createSection(sectionName, this);
					newSections.add(section);
				}

				// The index decides the type: a descriptor with an index becomes an Article, which
				// gets sorted, while one without becomes an OtherFolioPart.
				if (articleDescriptor.index != null) {
					part = _folioFactory.createArticle(articleDescriptor, this);
				} else {
					part = _folioFactory.createOtherFolioPart(articleDescriptor, this);
				}
				part.associateSection(section, true);
				part.associateFolio(this);
				partsAdded = true;
			} else if (part.mergeWith(articleDescriptor)) {
				changed = true;
			}
		}
		// Sorts once after all additions rather than once for each new article.
		if (partsAdded) {
			sortArticles();
			changed = true;
		}

		Section defaultSection = _sections.get(DEFAULT_SECTION_NAME);
		// Keeps the default section's server version equal to the folio's, which mergeFields may
		// just have changed.
		if (defaultSection != null && defaultSection.getCurrentServerVersion() != getCurrentServerVersion()) {
			defaultSection.setCurrentServerVersion(getCurrentServerVersion());
			changed = true;
		}

		// Only a download in progress gets the new sections. Any other operation, or none, gets
		// nothing.
		Operation<?> operation = getCurrentStateChangingOperation();
		if (operation instanceof BaseFolioDownload) {
			for (Section section : newSections) {
				((BaseFolioDownload<?>) operation).addSection(section);
			}
		}
		return changed;
	}

	/**
	 * Deletes the folio's files and takes it and its content back to not installed and not
	 * viewable, with no storage volume chosen.
	 */
	public void reset(ModificationKey key) {
		if (!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		// Files are deleted before the model is reset, first the folio's and then each part's.
		File root = getRoot();
		if (root != null && root.exists()) {
			_fileUtils.recursiveDelete(root, null);
		}

		// copyParts may query the content first, so resetting a stored folio also resets parts
		// that were never opened.
		for (FolioPart<?> part : copyParts()) {
			File partRoot = part.getRoot();
			if (partRoot != null && partRoot.exists()) {
				_fileUtils.recursiveDelete(partRoot, null);
			}
			part.reset(key);
		}
		for (Section section : copySections()) {
			section.reset(key);
		}

		// Each of these three setters checks the key again and dispatches its own change signal.
		setInstalled(key, false);
		setInstalledVersion(key, -1);
		setViewable(key, false);

		_writeLock.lock();
		try {
			// Cleared directly, without a change signal.
			_root = null;
			_volumeId = null;
			_persisted.set(false);
		} finally {
			_writeLock.unlock();
		}
	}

	//endregion

	//region Persistence

	/**
	 * Stores the folio and, when they are loaded, its sections and parts.
	 */
	@Override
	public void persist() throws SQLException {
		super.persist();
		// Content that was never loaded is skipped, which also avoids querying it only to write it
		// back.
		if (_haveLoadedChildren.get()) {
			for (Section section : copySections()) {
				section.persist();
			}
			for (FolioPart<?> part : copyParts()) {
				part.persist();
			}
		}
	}

	/**
	 * Removes the folio and its sections and parts from the database.
	 */
	@Override
	public void unpersist() throws SQLException {
		super.unpersist();
		// copySections and copyParts load the content when needed, so stored children are found
		// and removed even if they were never opened.
		for (Section section : copySections()) {
			section.unpersist();
		}
		for (FolioPart<?> part : copyParts()) {
			part.unpersist();
		}
	}

	@Override
	protected Dao<Folio, String> getInternalDao() throws SQLException {
		return getDao();
	}

	//endregion

	@Override
	public String toString() {
		// Reads its fields without the read lock.
		return "Folio[" + _id + ", " + _productId + ", " + _localStorageId + "]";
	}
}
