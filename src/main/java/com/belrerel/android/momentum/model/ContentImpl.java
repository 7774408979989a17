package com.belrerel.android.momentum.model;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.persistence.ModelObjectCache;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.persistence.PostConstruct;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.signal.collection.SignalingHashMap;
import com.belrerel.android.momentum.signal.collection.SignalingMap;
import com.belrerel.android.momentum.utils.FileUtils;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.belrerel.android.momentum.utils.StorageLocation;
import com.belrerel.android.momentum.utils.StorageUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.google.common.base.Objects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Provides foundational functionality to a Content object.  This doesn't represent
 * actual content, but can provide some information about it.
 * 
 * This is a passive representation of a piece of content.  It is never used as 
 * a driver for modification.
 */
public abstract class ContentImpl<T>
	implements Content<T>, PostConstruct {
	//region State
	
	/* Injected Services */
	@Inject                      PersistenceManager _persistenceManager;
	@Inject                      SignalFactory _signalFactory;
	@Inject 					 BackgroundExecutor _executor;
	@Inject 					 FileUtils _fileUtils;
	@Inject						 StorageUtils _storageUtils;
	
	/* Locks */
	protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	protected final Lock _readLock = _lock.readLock();
	protected final Lock _writeLock = _lock.writeLock();
	
	/*Content Handle*/
	protected ModificationKey modificationKey = new ModificationKey();
	
	/*Signals*/
	protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;
	
	/*Operations*/
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	
	/*Simple Properties*/
	@DatabaseField(columnName = "currentServerVersion")
	protected int _currentServerVersion = -1;
	
	@DatabaseField(columnName = "installedVersion")
	protected int _installedVersion = -1;

	@DatabaseField(columnName = "isInstalled")
	protected boolean _isInstalled = false;
	
	@DatabaseField(columnName = "shouldPersist")
	protected boolean _shouldPersist = true;
	
	/**
	 * False means _currentStateChangingOperation may still be a database stub carrying only an id.
	 * This object is also the monitor for the one-time lazy load.
	 */
	private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);

	/**
	 * As a foreign field, only the operation's id is stored, so after loading this holds a stub
	 * until _getCurrentStateChangingOperation replaces it.
	 */
	@DatabaseField(columnName="currentStateChangingOperation",foreign=true)
	protected Operation<?> _currentStateChangingOperation = null; //Lazy-loaded
	
	@DatabaseField(columnName = "volumeId")
	protected String _volumeId;

	@DatabaseField(columnName = "tempFile", dataType=DataType.SERIALIZABLE)
	protected File _tempFile = null;
	
	@DatabaseField(columnName = "localRoot", dataType=DataType.SERIALIZABLE)
	protected File _root = null;
	
	/*Persistence Flags*/
	protected final AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * Once set by unpersist(), persist() never writes this record again.
	 */
	protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
	
	@DatabaseField(columnName="localStorageId", id=true)
	protected String _localStorageId;
	
	//endregion
	
	//region Instantiation
	
	public static final NewInstanceKey NEW_INSTANCE = new NewInstanceKey();
    protected static class NewInstanceKey {}
    private boolean _hasPostConstructed = false;
	
	/**
	 * Used when an existing record is loaded. It starts as persisted so an unchanged record isn't
	 * written back, and the state-changing operation is left to lazy-load.
	 */
	ContentImpl() {
		_persisted.set(true);
	}
	
	/**
	 * A new item gets a fresh random local id. It has no stored operation to load and is marked
	 * unpersisted, so the first persist() writes it.
	 */
	public ContentImpl(NewInstanceKey k) {
		_localStorageId = UUID.randomUUID().toString();
		_haveLoadedCurrentStateChangingOperation.set(true);
		_persisted.set(false);
	}
	
	@Override
	public void postConstruct() {
		// The signal is created here rather than in a constructor because _signalFactory is only
		// set after construction. Dispatching before postConstruct would fail on a null signal.
		_hasPostConstructed = true;
		_changedSignal = _signalFactory.createSignal();
	}
	
	@Override
	public boolean shouldPostConstruct() {
		return !_hasPostConstructed;
	}
	
	protected void addToCache(Class<T> clazz) {
        try {
            // Puts this instance into the DAO's object cache under its local storage id. A failure
            // is only logged.
            ModelObjectCache objectCache = (ModelObjectCache) getInternalDao().getObjectCache();
            objectCache.silentPut(clazz, _localStorageId, getTyped());
        } catch (SQLException exception) {
        	DpsLog.e(DpsLogCategory.DATABASE, exception, "The was a problem adding an [%s] to the database cache", this);
        }
    }
	
	//endregion
	
	//region Accessors
	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		// The lock covers only reading the reference. Callers get the live map, not a copy.
		_readLock.lock();
		try {
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}
	
	public Operation<?> getCurrentStateChangingOperation() {
		return _getCurrentStateChangingOperation();
	}
	
	protected Operation<?> _getCurrentStateChangingOperation() {
		// getAndSet makes the load run at most once, even if it throws or finds nothing. Later
		// calls return whatever is held.
		synchronized(_haveLoadedCurrentStateChangingOperation) {
			if(!_haveLoadedCurrentStateChangingOperation.getAndSet(true)) {
				if(_currentStateChangingOperation != null) {
					//We need to load the operation from the database
					try {
						// This can become null when no stored operation has that id. The stub is
						// then dropped and a new state-changing operation is allowed.
						_currentStateChangingOperation = Operation.getOperationById(this, _currentStateChangingOperation.getId());
						if(_currentStateChangingOperation != null) {
							_currentStateChangingOperation.setOwner(this);
							//Begin observing
							_currentOperations.put(_currentStateChangingOperation.getId(),_currentStateChangingOperation);
						}	
					} catch (SQLException exception) {
						DpsLog.e(DpsLogCategory.DATABASE, exception, "Unable to load [%s] from the database", this);
					}
					
				}
			}
		}
		_readLock.lock();
		try {
			return _currentStateChangingOperation;
		} finally {
			_readLock.unlock();
		}
	}

    /**
     * Attempts to register an operation with this Content.  This may fail if the operation is 
     * to change state and there is already an operation registered to change state.<br>
     * <br>
     * Registering an operation and changing state are not tied together.  Once the operation begins
     * executing it will have the privileges it claims.
     * 
     * @param operation
     */
    @Override
	public void registerOperation(Operation<?> operation) {
    	List<PropertyChange<T>> changes = null;
    	_writeLock.lock();
    	Queue<Object> oldValues = null; 
    	try {
    		// Snapshot canDownload/canArchive/canUpdate before changing anything, so the
    		// differences can be reported afterwards.
    		oldValues = getCalculatedPropertyValues();
    		if(operation.isStateChanging()) {
    			Operation<?> stateOp = _getCurrentStateChangingOperation();
        		// Rejects only a different state-changing operation with a non-null, different id.
        		// Registering the same operation again, or one with the same id, is accepted.
        		if(stateOp != null && !stateOp.equals(operation) 
        			&& stateOp.getId() != null && !stateOp.getId().equals(operation.getId())){
        			throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
        		}
        		
        		if(_getCurrentStateChangingOperation() != operation) {
        			_currentStateChangingOperation = operation;
        			_persisted.set(false);
        			
        			changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _getCurrentStateChangingOperation());
        		}
        		// This key is what validateKey checks, so only the registered state-changing
        		// operation can call the setters.
        		operation.provideKey(modificationKey);
        		// Saving only happens when the held operation actually changed. It runs on the
        		// executor, not on the caller's thread.
        		if(changes != null)
        			backgroundPersist();
    		} 
			// Every operation, state-changing or not, is tracked here by id.
			_currentOperations.put(operation.getId(), operation);
    	} finally {
    		_writeLock.unlock();
    		// Listeners run after the write lock is released. The calculated values are then
    		// re-read under read locks.
    		if(changes != null) {
    			changes.addAll(getCalculatedChanges(oldValues));
    			_changedSignal.dispatch(changes);
    		}
    	}
	}
    
    private void backgroundPersist() {
    	FutureTask<Void> task = new FutureTask<Void>(new Runnable(){
			@Override
			public void run() {
				try {
					persist();
				} catch (SQLException exception) {
					DpsLog.e(DpsLogCategory.DATABASE, exception, "Unable to persist content [%s]", ContentImpl.this);
				}
		}}, null);
    	
    	_executor.execute(task);
    }
    
    @Override
	public void operationComplete(Operation<?> operation) {
    	List<PropertyChange<T>> changes = null;
		_writeLock.lock();
		Queue<Object> oldValues = null; 
    	try {
    		oldValues = getCalculatedPropertyValues();
    		_currentOperations.remove(operation.getId());
        	// Identity comparison. Only the exact held instance clears the state-changing slot.
        	if(_getCurrentStateChangingOperation() == operation) {
        		_currentStateChangingOperation = null;
        		_persisted.set(false);
        		// A new key invalidates the one given to the finished operation, so it can no
        		// longer modify this item.
        		modificationKey = new ModificationKey();
        		changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
         	}
    	} finally {
    		_writeLock.unlock();
    		if(changes != null) {
    			changes.addAll(getCalculatedChanges(oldValues));
    			_changedSignal.dispatch(changes);
    		}
    	}
    	
    	//Once the operation is complete we should trigger to persist the item
    	try {
			// Runs synchronously for every completed operation. It writes nothing if no change is
			// pending.
			persist();
		} catch (SQLException exception) {
			DpsLog.e(DpsLogCategory.DATABASE, exception, "Unable to persist content [%s]", this);
		}
	}
	
    /**
	 * The version of the Content Item described in the data source,
	 * not necessarily the version installed (if any).
	 * 
	 * @return the most recent server version
	 */
	public int getCurrentServerVersion() {
	    _readLock.lock();
		try {
			return _currentServerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * This content is considered deleted if it's currentServerVersion is invalid (-1);
	 * this sets it to -1.
	 */
	public void markForDeletion(ModificationKey key) {
		if(!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		
		_writeLock.lock();
		int oldValue = _currentServerVersion;
		Queue<Object> oldValues = null; 
		try {
			oldValues = getCalculatedPropertyValues();

			// With -1, canUpdate becomes false, and a change is dispatched even if the version was
			// already -1.
			_currentServerVersion = -1;
		} finally {
			_writeLock.unlock();
			List<PropertyChange<T>> changes = PropertyChange.createList(this, "currentServerVersion", oldValue, _currentServerVersion);
			changes.addAll(getCalculatedChanges(oldValues));
			_changedSignal.dispatch(changes);
		}
	}

	/**
	 * The version of the Content Item that's currently installed.
	 * 
	 * @return the currently installed version
	 */
	public int getInstalledVersion() {
	    _readLock.lock();
		try {
			return _installedVersion;
		} finally {
			_readLock.unlock();
		}
	}

	/**
	 * Whether the Content is currently installed.
	 * 
	 * @return whether the Content is currently installed.
	 */
	public boolean isInstalled() {
		_readLock.lock();
		try {
			return _isInstalled;
		} finally {
			_readLock.unlock();
		}
	}
	
	/**
	 * Whether transient (generally unsavable) content should be persisted,
	 * as opposed to re-created even if a record already exists.
	 * 
	 * @return whether the content should be persisted
	 */
	public boolean shouldPersist() {
		_readLock.lock();
		try {
			return _shouldPersist;
		} finally {
			_readLock.unlock();
		}
	}

	//endregion
	
	//region Calculated Properties, potentially change what can/can not happen
	
	public boolean canDownload() {
		// Computed before taking the read lock, since the check may trigger the lazy load.
		boolean allowed = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			// Only content never installed (version -1) and not currently installed can be
			// downloaded.
			return allowed && !_isInstalled && _installedVersion == -1;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean canArchive() {
		boolean allowed = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			return allowed && _isInstalled;
		} finally {
			_readLock.unlock();
		}
	}

	public boolean canUpdate() {
		boolean allowed = isNewStateChangingOperationAllowed();
		_readLock.lock();
		try {
			// For example, installed 3 and server 5 gives true. Server -1 (marked for deletion) or
			// installed -1 gives false.
			return allowed && _installedVersion > -1 
				&& _currentServerVersion != -1 
				&& _installedVersion != _currentServerVersion;
		} finally {
			_readLock.unlock();
		}
	}

	public void setInstalledVersion(ModificationKey key, int installedVersion) {
		if(!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		_writeLock.lock();
		try {
			// Setting the same value changes nothing and dispatches no signal.
			if(_installedVersion != installedVersion) {
		        Queue<Object> oldValues = getCalculatedPropertyValues();
				changes.add(new PropertyChange<T>(this, "installedVersion", _installedVersion, installedVersion));
				_installedVersion = installedVersion;
				_persisted.set(false);
		        changes.addAll(getCalculatedChanges(oldValues));
			} 
		} finally {
			_writeLock.unlock();
			
			if(changes.size() > 0) {
				_changedSignal.dispatch(changes);
			}
		}
	}

	public void setInstalled(ModificationKey key, boolean installed) {
		if(!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		
		if(_isInstalled != installed) {
			List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		    Queue<Object> oldValues = getCalculatedPropertyValues();
			changes.add(new PropertyChange<T>(this, "isInstalled", _isInstalled, installed));
			_writeLock.lock();
			try {
				_isInstalled = installed;
				_persisted.set(false);
			} finally {
				_writeLock.unlock();
				
			    changes.addAll(getCalculatedChanges(oldValues));
				if(changes.size() > 0) {
					_changedSignal.dispatch(changes);
				}
			}
		} 
	}
	
	public void setShouldPersist(ModificationKey key, boolean shouldPersist) {
		if(!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		
		// Only marks the record dirty. No change signal is sent for this property.
		if(_shouldPersist != shouldPersist) {
			_writeLock.lock();
			try {
				_shouldPersist = shouldPersist;
				_persisted.set(false);	
			} finally {
				_writeLock.unlock();
			}
		}
	}

	public File getTempFile(ModificationKey key)
	throws IOException {
		_writeLock.lock();
		try {
			if(!validateKey(key))
				throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
				
			// A temp file that was deleted from disk is recreated, and the new path marks the
			// record for saving.
			if(_tempFile == null || !_tempFile.exists()) {
				//File is not created yet
				File directory = MainApplication.getAppContext().getCacheDir();
				// The UUID prefix meets createTempFile's three-character minimum. The suffix is
				// appended as given, without an added dot.
				_tempFile = File.createTempFile(_localStorageId, "temp_folio", directory);
				_persisted.set(false);
			}
			
			return _tempFile;
		} finally {
			_writeLock.unlock();
		}
	}
	
	public File getRoot() {
		_writeLock.lock();
		try {
			// Without a volume id, the path comes from the currently selected location on each
			// call and is not cached. With a volume id, it is cached and saved. Null is returned
			// when the location or its file is unavailable.
			if(_root == null) {
				if(_volumeId == null) {
					StorageLocation location = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
					if(location == null) return null;
					File file = location.getFile();
					if(file == null) return null;
					return _fileUtils.createFile(file, getLocalStorageId());
				} else {
					StorageLocation location = _storageUtils.getLocation(_volumeId);
					if(location == null) return null;
					File file = location.getFile();
					if(file == null) return null;
					_root = _fileUtils.createFile(file, getLocalStorageId());
					_persisted.set(false);
				}
			}
			
			return _root;
		} finally {
			_writeLock.unlock();
		}
	}
	
	public String getLocalStorageId() {
		_readLock.lock();
		try {
			return _localStorageId;
		} finally {
			_readLock.unlock();
		}
	}
	
	public void setVolumeId(ModificationKey key, String volumeId) {
		if(!validateKey(key))
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		
		_writeLock.lock();
		try {
			if(!Objects.equal(volumeId, _volumeId)) {
				_volumeId = volumeId;
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	public String getVolumeId() {
		_readLock.lock();
		try {
			return _volumeId;
		} finally {
			_readLock.unlock();
		}
	}
	
	public Signal<List<PropertyChange<T>>> getChangedSignal() {
		// Null until postConstruct has run.
		return _changedSignal;
	}

	public boolean isNewStateChangingOperationAllowed() {
		// May trigger the one-time load of the stored operation.
		return _getCurrentStateChangingOperation() == null;
	}
	
	/**
	 * Obtains all of the property values that could be calculated based on
	 * pending Operations.
	 * @return the ordered calculated property values.
	 */
	protected Queue<Object> getCalculatedPropertyValues() {
		// The order here must match the order in which getCalculatedChanges removes entries.
		Queue<Object> oldValues = new LinkedList<Object>();
        oldValues.add(canDownload());
        oldValues.add(canArchive());
        oldValues.add(canUpdate());
        
        return oldValues;
	}
	
	/**
	 * Obtains the differences in calculated properties vs the old values and returns 
	 * all of the PropertyChanges.
	 * @param oldValues - the values from before a change was made.
	 * @return the property changes that occurred.
	 */
	protected List<PropertyChange<T>> getCalculatedChanges(Queue<Object> oldValues){
		List<PropertyChange<T>> changes = new ArrayList<PropertyChange<T>>();
		Object oldValue;
		/*CanDownload*/
		if((Boolean)oldValues.peek() == null)
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		
		if((Boolean)(oldValue = oldValues.remove()) != canDownload()) {
        	changes.add(new PropertyChange<T>
        		(this, "canDownload", oldValue, canDownload()));
        }
		
		/*CanArchive*/
		if((Boolean)oldValues.peek() == null)
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		
		if((Boolean)(oldValue = oldValues.remove()) != canArchive()) {
	        changes.add(new PropertyChange<T>
	    		(this, "canArchive", oldValue, canArchive()));
	    }
		
		/*CanUpdate*/
		if((Boolean)oldValues.peek() == null)
			throw new IllegalArgumentException("The provided oldValues appears to be malformed");
		if((Boolean)(oldValue = oldValues.remove()) != canUpdate()) {
	        changes.add(new PropertyChange<T>
	    		(this, "canUpdate", oldValue, canUpdate()));
        }
		
		return changes;
	}

	//endregion
	
	//region Utility Methods
	/**
	 * Helper method to ensure that nulls don't get assigned as non-nullable
	 * @return if the input is not null return the value, otherwise false
	 */
	protected boolean safeAssign(Boolean value) {
		// Nulls map to false, or to -1 for numbers, the same value used for an unset version.
		return (value != null) ? value.booleanValue() : false;
	}
	
	protected int safeAssign(Integer value) {
		return (value != null) ? value.intValue() : -1;
	}
	
	protected long safeAssign(Long value) {
		return (value != null) ? value.longValue() : -1;
	}
	
	public boolean validateKey(ModificationKey key) {
		_readLock.lock();
		try {
			// Identity check, so only the exact key instance handed out passes. After a
			// state-changing operation completes, its key is rejected.
			return key == modificationKey;
		} finally {
			_readLock.unlock();
		}
	}

	//endregion
	
	//region Persistence Methods
	protected abstract Dao<T,String> getInternalDao()
			throws SQLException;
	
	private T getTyped() {
		// Unchecked cast. Subclasses must themselves be of type T.
		return (T) this;
	}
	
	public void persist() throws SQLException{
		_readLock.lock();
		try{
			// The flag is set before writing, so concurrent callers save a given change at most
			// once; a failed write clears it again. Nothing is written after unpersist().
			if(!_persisted.getAndSet(true) && !_unpersisted.get()) {
				boolean written = false;
				try {
					getInternalDao().createOrUpdate(getTyped());
					written = true;
				} finally {
					if(!written) _persisted.set(false);
				}
			}
		} finally {
			_readLock.unlock();
		}
	}
	
	public void unpersist() throws SQLException{
		_writeLock.lock();
		try {
			// Deletes only once. Marking it persisted stops later persist() calls from writing.
			if(!_unpersisted.getAndSet(true)) {
				getInternalDao().delete(getTyped());
				_persisted.set(true);
			}
		} finally {
			_writeLock.unlock();
		}
	}
	
	//endregion
	
}
