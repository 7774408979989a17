/*
 * Keeps the registry of current operations keyed by id and hands out ids of the form Native- plus
 * a random UUID. The next UUID is computed ahead on the background executor, so a registration
 * usually takes a value that is already ready. Registration and completion change the map under
 * the write lock.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.signal.collection.SignalingHashMap;
import com.belrerel.android.momentum.signal.collection.SignalingMap;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager {
	private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
	private Lock _readLock = _lock.readLock();
	private Lock _writeLock = _lock.writeLock();
	private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	/**
	 * Pending computation of the next id; after construction it is only replaced inside
	 * generateOperationId, which runs under the write lock.
	 */
	private FutureTask<String> _uuidRequest = null;

	private Callable<String> _uuidCallable = new Callable<String>() {
		@Override
		public String call() throws Exception {
			// Example result: Native- followed by a 36-character UUID string.
			return "Native-" + UUID.randomUUID();
		}
	};
	
	BackgroundExecutor _executor;

	@Inject
	public OperationManager(BackgroundExecutor executor) {
		_executor = executor;
		// The first id is requested at construction, so the first registration usually does not
		// wait.
		_uuidRequest = new FutureTask<String>(_uuidCallable);
		_executor.execute(_uuidRequest);
	}

	public SignalingMap<String, Operation<?>> getCurrentOperations() {
		_readLock.lock();
		try {
			// Returns the live map, not a copy, so callers see later registrations and removals.
			return _currentOperations;
		} finally {
			_readLock.unlock();
		}
	}

	void registerOperation(Operation<?> operation) {
		_writeLock.lock();
		try {
			// Only operations without an id get a generated one; a caller-supplied id is kept, and
			// an existing entry under the same id is overwritten by put.
			if (operation.getId() == null) {
				try {
					operation.setId(generateOperationId());
				} catch (InterruptedException e) {
					// Restores the interrupt flag that the interrupted get cleared, then falls
					// through to the inline fallback below.
					Thread.currentThread().interrupt();
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
				} catch (ExecutionException e) {
					DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
				}
				// If the prefetched value failed, the same format is computed synchronously so the
				// operation is never stored under a null key.
				if (operation.getId() == null) {
					operation.setId("Native-" + UUID.randomUUID());
				}
			}
			_currentOperations.put(operation.getId(), operation);
		} finally {
			_writeLock.unlock();
		}
	}

	void operationComplete(Operation<?> operation) {
		_writeLock.lock();
		try {
			_currentOperations.remove(operation.getId());
		} finally {
			_writeLock.unlock();
		}
	}

	/**
	 * Blocks until the prefetched id is ready; the finally clause queues a fresh request even when
	 * get throws, so a failed computation is not reused.
	 */
	private String generateOperationId() throws InterruptedException, ExecutionException {
		try {
			return _uuidRequest.get();
		} finally {
			_uuidRequest = new FutureTask<String>(_uuidCallable);
			_executor.execute(_uuidRequest);
		}
	}
	

}
