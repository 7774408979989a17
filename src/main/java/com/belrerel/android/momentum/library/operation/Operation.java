/*
 * Base for background operations whose id, state and flags are stored with ORMLite, run once at a
 * time on an executor. After dagger injection, postConstruct creates the four signals and
 * registers with the operation manager; start then submits run, which moves INITIALIZED to ACTIVE,
 * calls the subclass's doWork and moves ACTIVE to COMPLETED, turning exceptions into SUSPENDED,
 * CANCELLED or FAILED. pause, resume, cancel and suspend change the state from other threads under
 * _stateLock and wake the worker through this object's monitor. doWork must call
 * checkForInterruption to block while paused and to stop once cancelled or suspended.
 * triggerCompletion closes each run by firing the work-done signal, then telling the owner, the
 * manager and removed-signal listeners.
 */
package com.belrerel.android.momentum.library.operation;

import com.belrerel.android.momentum.ViewerExceptionCode;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.operation.exceptions.OperationException;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.Section;
import com.belrerel.android.momentum.persistence.PostConstruct;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.signal.SignalFactory;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Base class for other specific operation classes
 */
@SuppressWarnings("rawtypes")
public class Operation<T> implements PostConstruct, Runnable
{
	/**
	 * Folio owners are searched in the FolioDownload, FolioUpdate and FolioArchive tables, Section
	 * owners in SectionDownload then SectionUpdate. The first match is returned. Null comes back
	 * with a warning when a search finds nothing, and with no warning for any other owner type.
	 */
	public static Operation<?> getOperationById(OperationOwner owner, String id) throws SQLException
	{
		Operation operation;

		if (owner instanceof Folio)
		{
			operation = FolioDownload.getDao().queryForId(id);
			if (operation != null)
				return operation;

			operation = FolioUpdate.getDao().queryForId(id);
			if (operation != null)
				return operation;

			operation = FolioArchive.getDao().queryForId(id);
			if (operation != null)
				return operation;

			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
		}
		else if (owner instanceof Section)
		{
			operation = SectionDownload.getDao().queryForId(id);
			if (operation != null)
				return operation;

			operation = SectionUpdate.getDao().queryForId(id);
			if (operation != null)
				return operation;

			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
		}

		return null;
	}

	/**
	 * Thrown by start when the started flag was already set.
	 */
	public static class DoubleStartException extends Exception
	{
		private static final long	serialVersionUID	= 8758051277016709586L;

		public DoubleStartException(String message)
		{
			super(message);
		}
	}

	// linked via dagger
	@Inject
	BackgroundExecutor	_executor;
	@Inject
	OperationManager	_operationManager;
	/**
	 * All four signals stay null until postConstruct, which is why setState and updateProgress
	 * test for null before dispatching.
	 */
	private SignalFactory.SignalImpl<Operation<T>>	_progressSignal;
	private SignalFactory.SignalImpl<Operation<T>>	_removedSignal;
	// linked via dagger
	@Inject
	SignalFactory	_signalFactory;
	private SignalFactory.SignalImpl<Operation<T>>	_stateChangeSignal;
	private SignalFactory.SignalImpl<Operation<T>>	_workDoneSignal;
	/**
	 * Counted down once per completed run. triggerCompletion treats a count of zero as double
	 * completion, and resume installs a fresh latch before restarting.
	 */
	private CountDownLatch	_latch = new CountDownLatch(1);
	/**
	 * Set by start and run, cleared by triggerCompletion, so false means idle and lets resume
	 * start a new run.
	 */
	protected AtomicBoolean	_started = new AtomicBoolean(false);

	private boolean	_hasPostConstructed = false;


	/*
	 * Operation data
	 */
	@DatabaseField(columnName = "id", id = true)
	private String	_id = null;

	/**
	 * Guards only _state. Waiting and waking use this object's own monitor instead, which resume,
	 * cancel and suspend notify.
	 */
	private Object	_stateLock = new Object();
	@DatabaseField(columnName = "state")
	private OperationState _state = OperationState.INITIALIZED;

	private Throwable	_throwable = null;

	protected T		_progress = null;

	// Data used for managing database and model persistence of Operations
	protected OperationOwner _owner;

	@DatabaseField(columnName = "isCancelable")
	protected boolean _isCancelable = false;
	@DatabaseField(columnName = "isPausable")
	protected boolean _isPausable = false;
	@DatabaseField(columnName = "isDeterminate")
	protected boolean _isDeterminate = false;
	/**
	 * When true, a failure runs cleanUp and the operation is deregistered; when false, a failed
	 * operation stays registered with its owner and the manager.
	 */
	@DatabaseField(columnName = "isFailureTerminal")
	protected boolean _isFailureTerminal = true;

	protected ModificationKey _key = null;

	protected final Object _idLock = new Object();
	protected final Object _throwableLock = new Object();
	protected final Object _progressLock = new Object();
	protected final Object _isFailureTerminalLock = new Object();
	@DatabaseField(columnName = "isStateChanging")
	private boolean _isStateChanging;

	// needed by ORMLite
	public Operation()
	{
		_isStateChanging = false;
	}

	protected Operation(boolean isStateChanging)
	{
		_isStateChanging = isStateChanging;
	}

	@Override
	public void postConstruct()
	{
		// Set first so shouldPostConstruct reports false from here on.
		_hasPostConstructed = true;

		// an operation that was active when it was persisted comes back paused
		if (isActive())
			_state = OperationState.PAUSED;

		_workDoneSignal = _signalFactory.createSignal();
		_removedSignal = _signalFactory.createSignal();
		_progressSignal = _signalFactory.createSignal();
		_stateChangeSignal = _signalFactory.createSignal();
		
		// Registration comes last, once the signals exist.
		_operationManager.registerOperation(this);
	}

	@Override
	public boolean shouldPostConstruct()
	{
		// True until postConstruct has run on this instance.
		return !_hasPostConstructed;
	}

	public void setOwner(OperationOwner owner)
	{
		// A null owner is ignored and any previous owner is kept.
		if (owner != null)
		{
			_owner = owner;
			_owner.registerOperation(this);
		}
	}

	public void start(Executor executor) throws DoubleStartException
	{
		// getAndSet makes the check and the set atomic, so of two concurrent calls only one
		// submits the operation.
		if (_started.getAndSet(true))
		{
			throw new DoubleStartException("An Operation can't be started more than once");
		}

		executor.execute(this);
	}

	@Override
	public void run()
	{
		Thread thread = Thread.currentThread();

		String oldThreadName = thread.getName();
		// Gives the worker thread a name such as LoadPreview@ followed by the hex hash code while
		// the work runs; the old name is restored afterwards.
		String newThreadName = this.getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode());
		thread.setName(newThreadName);

		// Set even when run is called directly instead of through start, so triggerCompletion's
		// getAndSet sees true and fires the work-done signal.
		_started.set(true);
		try
		{
			// If the state is not INITIALIZED, for example because resume already set ACTIVE or
			// pause came first, checkForInterruption blocks while paused or throws when cancelled
			// or suspended.
			if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
				checkForInterruption();

			doWork();

			// Fails when the state changed during doWork. A pause makes checkForInterruption wait,
			// and the second compare then completes the resumed operation; a cancel or suspend
			// throws instead.
			if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
			{
				// in the case that the work was completed but was paused
				checkForInterruption();
				// complete if the operation was resumed
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		}
		catch (SuspensionException e)
		{
			// SuspensionException is a subclass of CancellationException, so this catch must stay
			// ahead of the next one.
			setState(OperationState.SUSPENDED);
		}
		catch (CancellationException e)
		{
			setState(OperationState.CANCELLED);
		}
		catch (Throwable e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);

			synchronized (_throwableLock)
			{
				_throwable = e;
			}

			// A suspend completes the operation and takes its key while the work may still run:
			// what then fails for want of the key is no failure.
			if (!isSuspended())
				setState(OperationState.FAILED);

			if (isFailureTerminal())
				cleanUp();
		}

		try
		{
			// Passing false means a FAILED operation that is not failure-terminal stays registered
			// with its owner and the manager.
			triggerCompletion(false);
		}
		catch (OperationException e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}

		thread.setName(oldThreadName);
	}

	/**
	 * Calls the work done signal, model call back, and other completion events. After calling this Operation will no longer be registered by
	 * operation manager
	 */
	protected void triggerCompletion(boolean force) throws OperationException
	{
		// Only the caller that clears the flag dispatches work-done. If the latch is already zero,
		// this is a second completion without a reset, so it throws instead.
		if (_started.getAndSet(false))
		{
			if (_latch.getCount() == 0)
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");

			_latch.countDown();
			_workDoneSignal.dispatch(this);
		}

		// cancel and suspend pass force=true to deregister whatever the state. run passes false,
		// so a failed operation is removed only when failure is terminal.
		if (force || getState() != OperationState.FAILED || isFailureTerminal())
		{
			_owner.operationComplete(this);
			_operationManager.operationComplete(this);
			_removedSignal.dispatch(this);
		}
	}

	/**
	 * Performs the operation's work; overridden by subclasses.
	 * @throws Throwable
	 */
	protected void doWork() throws Throwable
	{

	}

	/**
	 * Waits while paused and throws if the operation was cancelled or suspended.
	 *
	 * @param throwIfPaused
	 * @throws InterruptedException
	 */
	protected synchronized void checkForInterruption(boolean throwIfPaused) throws InterruptedException
	{
		// The method is synchronized so that waitForResume can call wait on this object's monitor.
		if (wasInterrupted())
		{
			// not a pause. state is canceled or suspeneded
			if (!isPaused())
			{
				if (isCancelled())
				{
					cleanUp();
					throw new CancellationException();
				}
				else
					throw new SuspensionException();
			}
			// pause
			else
			{
				try
				{
					// Lets a subclass abandon its work at a pause instead of blocking the thread.
					if (throwIfPaused)
						throw new PausedException();

					// if we are paused, wait
					waitForResume();
				}
				// happens if state was cancelled or suspended while waiting
				catch (InterruptedException e)
				{
					if (isCancelled())
					{
						cleanUp();
						throw new CancellationException();
					}
					else if (isSuspended())
						throw new SuspensionException();
					else
						throw e;
				}
			}
		}
	}

	protected void checkForInterruption() throws InterruptedException
	{
		checkForInterruption(false);
	}

	/**
	 * Interrupted here means any of the three halting states, not Java thread interruption.
	 */
	protected boolean wasInterrupted()
	{
		synchronized (_stateLock)
		{
			return _state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED;
		}
	}

	/**
	 * Wait for resume signal.
	 *
	 * @throws InterruptedException
	 */
	protected void waitForResume() throws InterruptedException
	{
		// The loop re-checks after each wake, since notifyAll comes from resume, cancel and
		// suspend alike. The caller must hold this object's monitor, as checkForInterruption does,
		// or wait throws IllegalMonitorStateException.
		while (getState() == OperationState.PAUSED)
		{
			wait();
			synchronized (_stateLock)
			{
				if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED)
				{
					throw new InterruptedException("Operation was halted via cancel or suspend");
				}
			}
		}
	}

	/**
	 * @param progress
	 */
	protected void updateProgress(T progress)
	{
		synchronized (_progressLock)
		{
			// Dispatching under _progressLock keeps a concurrent setProgress from changing the
			// value before listeners read it.
			setProgress(progress);
			if (_progressSignal != null)
				_progressSignal.dispatch(this);
		}
	}

	/**
	 * Set the progress. Does not dispatch progress signal
	 *
	 * @param progress
	 */
	protected void setProgress(T progress)
	{
		synchronized (_progressLock)
		{
			_progress = progress;
		}
	}

	protected void cleanUp()
	{
		// no-op
	}

	/**
	 * @param expectedState
	 * @param newState
	 * @return true if state was changed
	 */
	public boolean compareAndSetState(OperationState expectedState, OperationState newState)
	{
		synchronized (_stateLock)
		{
			// The test and setState run under one hold of _stateLock, so no other transition can
			// slip in between; setState's own lock is reentrant.
			if (_state.equals(expectedState))
			{
				setState(newState);
				return true;
			}

			return false;
		}
	}

	/*
	 * Control methods
	 */
	public boolean pause()
	{
		synchronized (_stateLock)
		{
			// state unchanged
			if (_state.equals(OperationState.PAUSED))
				return true;

			// restrict state changes to active and initialized states
			if (!_isPausable || (!_state.equals(OperationState.ACTIVE) && !_state.equals(OperationState.INITIALIZED)))
				return false;

			setState(OperationState.PAUSED);
		}

		return true;
	}

	/*
	 * NOTE: This method also starts the operation if it has not been started
	 */
	public boolean resume()
	{
		boolean wasPaused = false;
		// The monitor is needed for notifyAll. It is taken before _stateLock, the same order
		// checkForInterruption uses, as it is synchronized and then reads the state.
		synchronized (this)
		{
			synchronized (_stateLock)
			{
				if (_state.equals(OperationState.PAUSED))
				{
					setState(OperationState.ACTIVE);
					notifyAll();
					wasPaused = true;
				}
			}
		}

		// Not started means never started or already completed. Then the state, throwable and
		// latch are reset and the operation restarts on the injected executor. run then finds
		// ACTIVE, passes checkForInterruption and calls doWork again.
		if (_started.get() == false)
		{
			try
			{
				setState(OperationState.ACTIVE);
				_throwable = null;
				_latch = new CountDownLatch(1);
				start(_executor);

				wasPaused = true;
			}
			catch (DoubleStartException e)
			{
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
			}
		}

		return wasPaused;
	}

	public boolean cancel()
	{
		boolean result = true;

		// A non-cancelable operation returns false and its state is left unchanged.
		if (_isCancelable)
		{
			boolean failedToStart = false;
			boolean cancelAlreadyTriggered = false;
			synchronized (_stateLock)
			{
				failedToStart = _state == OperationState.FAILED;
				cancelAlreadyTriggered = _state == OperationState.CANCELLED;

				setState(OperationState.CANCELLED);
			}

			// A running operation is only woken, and throws CancellationException at its next
			// check. A repeated cancel just wakes again. An operation that failed or never started
			// is cleaned up and force-completed here.
			if ((_started.get() && !failedToStart) || cancelAlreadyTriggered)
				synchronized (this)
				{
					notifyAll(); // notify all the wait-ers.
				}
			else
			{
				cleanUp();

				try
				{
					triggerCompletion(true);
				}
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}

		}
		else
			result = false;

		return result;
	}

	public boolean suspend()
	{
		// Sets SUSPENDED regardless of the pausable or cancelable flags.
		setState(OperationState.SUSPENDED);

		synchronized (this)
		{
			notifyAll();
		}

		// complete on the background executor
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					triggerCompletion(true);
				}
				catch (OperationException e)
				{
					DpsLog.e(DpsLogCategory.OPERATIONS, e);
				}
			}
		});

		return true;
	}

	/*
	 * Getters
	 *  
	 */

	public String getId()
	{
		synchronized (_idLock)
		{
			return _id;
		}
	}

	public void setId(String id)
	{
		synchronized (_idLock)
		{
			_id = id;
		}
	}

	public OperationOwner getOwner()
	{
		return _owner;
	}

	public OperationState getState()
	{
		synchronized (_stateLock)
		{
			return _state;
		}
	}

	/**
	 * set state to the provided state
	 * @param state
	 * @return old state
	 */
	protected OperationState setState(OperationState state)
	{
		// The state-change signal fires only on an actual change, and it fires while _stateLock is
		// held, so listeners run under that lock.
		synchronized (_stateLock)
		{
			OperationState oldState = _state;

			if (!_state.equals(state))
			{
				_state = state;
				if (_stateChangeSignal != null)
					_stateChangeSignal.dispatch(this);
			}

			return oldState;
		}
	}

	public boolean isActive()
	{
		return getState() == OperationState.ACTIVE;
	}

	public boolean isCancelled()
	{
		return getState() == OperationState.CANCELLED;
	}

	public boolean isPaused()
	{
		return getState() == OperationState.PAUSED;
	}

	public boolean isSuspended()
	{
		return getState() == OperationState.SUSPENDED;
	}

	public boolean isDone()
	{
		// Relies on the declaration order of OperationState: COMPLETED and every constant declared
		// after it count as done.
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}

	public boolean isCancelable()
	{
		return _isCancelable;
	}

	public boolean isPausable()
	{
		return _isPausable;
	}

	public boolean isDeterminate()
	{
		return _isDeterminate;
	}

	public boolean isFailureTerminal()
	{
		synchronized (_isFailureTerminalLock)
		{
			return _isFailureTerminal;
		}
	}

	public T getProgress()
	{
		synchronized (_progressLock)
		{
			return _progress;
		}
	}

	public Throwable getThrowable()
	{
		synchronized (_throwableLock)
		{
			return _throwable;
		}
	}

	public boolean isStateChanging()
	{
		return _isStateChanging;
	}

	/*
	 * Signal Getters
	 */
	public Signal<Operation<T>> getWorkDoneSignal()
	{
		return _workDoneSignal;
	}

	public Signal<Operation<T>> getStateChangeSignal()
	{
		return _stateChangeSignal;
	}

	public Signal<Operation<T>> getRemovedSignal()
	{
		return _removedSignal;
	}
	
	public Signal<Operation<T>> getProgressSignal()
	{
		return _progressSignal;
	}
	
	public void provideKey(ModificationKey key)
	{
		// Stored for subclasses; this class never reads the key.
		_key = key;
	}

	/**
	 * Thrown by checkForInterruption(true) when paused; it is a CancellationException.
	 */
	public static class PausedException extends CancellationException
	{
		private static final long	serialVersionUID	= 1L;

		public PausedException()
		{
			super();
		}
	}

	/**
	 * Signals a suspend to run, which catches it before the broader CancellationException.
	 */
	public static class SuspensionException extends CancellationException
	{
		private static final long	serialVersionUID	= 1L;

		public SuspensionException()
		{
			super();
		}
	}
}
