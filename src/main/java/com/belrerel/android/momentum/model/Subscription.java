package com.belrerel.android.momentum.model;

import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.persistence.PostConstruct;
import com.belrerel.android.momentum.purchasing.Receipt;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;

/**
 * A subscription bought in the store: one subscription period of a product. A period with no end
 * date is the one running now. Subscriptions belong to the library model, whose modification key
 * changes them.
 */
@DatabaseTable
public class Subscription implements PostConstruct {

	/**
	 * Identifies a subscription period: the product and the start date.
	 */
	public static class SubscriptionHashKey {
		private final String _productId;
		private final Date _startDate;

		public SubscriptionHashKey(String productId, Date startDate) {
			_productId = productId;
			_startDate = startDate;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SubscriptionHashKey)) {
				return false;
			}
			SubscriptionHashKey other = (SubscriptionHashKey) o;
			return Objects.equal(_productId, other._productId) && Objects.equal(_startDate, other._startDate);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(_productId, _startDate);
		}

		/**
		 * Also the subscription's id in the database.
		 */
		@Override
		public String toString() {
			return _productId + "|" + (_startDate == null ? "" : Long.toString(_startDate.getTime()));
		}
	}

	@Inject static PersistenceManager _persistenceManager;

	private static Dao<Subscription, String> _dao = null;

	public static Dao<Subscription, String> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Subscription.class);
		}
		return _dao;
	}

	@Inject SignalFactory _signalFactory;
	@Inject LibraryModel _libraryModel;

	/** The hash key as text, so a receipt for a known period replaces its row. */
	@DatabaseField(columnName = "id", id = true)
	protected String _id;

	@DatabaseField(columnName = "productId")
	protected String _productId;

	@DatabaseField(columnName = "startDate")
	protected Date _startDate;

	@DatabaseField(columnName = "endDate")
	protected Date _endDate;

	private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;
	private boolean _hasPostConstructed = false;

	/**
	 * Used by ORMLite when a stored subscription is loaded.
	 */
	Subscription() {
	}

	Subscription(String productId, Date startDate, Date endDate) {
		_productId = productId;
		_startDate = startDate;
		_endDate = endDate;
		_id = getHashKey().toString();
	}

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}

	public synchronized SubscriptionHashKey getHashKey() {
		return new SubscriptionHashKey(_productId, _startDate);
	}

	/**
	 * Null while the subscription runs.
	 */
	public synchronized Date getEndDate() {
		return _endDate;
	}

	public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
		return _changedSignal;
	}

	/**
	 * Takes the end date of a newer receipt for the same period.
	 *
	 * @return whether the end date changed
	 */
	public boolean updateWith(ModificationKey key, Receipt receipt) {
		if (!_libraryModel.validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");

		List<PropertyChange<Subscription>> changes = null;
		synchronized (this) {
			if (!Objects.equal(_endDate, receipt.subscriptionEndDate)) {
				changes = PropertyChange.createList(this, "endDate", _endDate, receipt.subscriptionEndDate);
				_endDate = receipt.subscriptionEndDate;
			}
		}

		if (changes != null) {
			_changedSignal.dispatch(changes);
			return true;
		}
		return false;
	}

	public void persist() throws SQLException {
		getDao().createOrUpdate(this);
	}

	public void unpersist() throws SQLException {
		getDao().delete(this);
	}
}
