/*
 * Drives one sign-in attempt for an AuthenticationFragment. handleAuthentication validates input,
 * shows the progress dialog, subscribes to the LibraryModel change signal and asks the
 * ISignInHandler to sign in. When the model reports a SignIn as its current state-changing
 * operation, a handler is added once to that operation's work-done signal. That handler posts
 * respondToAuthentication to the UI thread, which closes the progress dialog, then either closes
 * the form or shows an error, and detaches.
 */
package com.belrerel.android.momentum.auth;

import android.app.Activity;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.ViewerException;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.SignIn;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.signal.Signal;

import java.util.List;

public class AuthenticationHandler
{
	private final AuthenticationFragment	_authFragment;
	private final LibraryModel				_libraryModel;
	private final ISignInHandler			_signInHandler;

	protected AuthenticationHandler(AuthenticationFragment authFragment,
			LibraryModel libraryModel,
			ISignInHandler signInHandler)
	{
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
		if (authFragment == null)
		{
			throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
		}
		_authFragment = authFragment;

		_libraryModel = libraryModel;
		_signInHandler = signInHandler;
	}

	/**
	 * Reacts only to changes named "currentStateChangingOperation", and only when the new
	 * operation is a SignIn.
	 */
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{

		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> changes)
		{
			for (PropertyChange<LibraryModel> change : changes)
			{
				if (change.getPropertyName().equals("currentStateChangingOperation"))
				{
					Operation<?> operation = _libraryModel.getCurrentStateChangingOperation();
					if (operation instanceof SignIn)
					{
						((SignIn) operation).getWorkDoneSignal().addOnce(_signInDoneHandler);
					}
				}
			}
		}
	};

	private final Signal.Handler<Operation<Void>>	_signInDoneHandler	= new Signal.Handler<Operation<Void>>()
																			{

																				@Override
																				public void onDispatch(
																						Operation<Void> operation)
																				{
																					final Throwable throwable = operation.getThrowable();
																					// A dialog dismissed meanwhile has no activity left to answer in.
																					final Activity activity = _authFragment.getActivity();
																					if (activity == null)
																					{
																						return;
																					}
																					// The fragment's responses touch views, so they are
																					// posted to the activity's UI thread.
																					activity.runOnUiThread(new Runnable()
																					{
																						@Override
																						public void run()
																						{
																							respondToAuthentication(throwable);
																						}
																					});
																				}
																			};

	public void handleAuthentication()
	{
		// The label is cleared first, so each attempt starts empty and the first failing check
		// shows its error; offline with an empty username, only the no-network error appears,
		// because || stops before the username is checked.
		_authFragment.clearError();

		if (!_authFragment.validateNetwork()
				|| !_authFragment.validateAuthIdInput()
				|| !_authFragment.validatePasswordInput())
		{
			return;
		}

		// Subscribing before signIn means a change to the model's operation made during the call
		// is not missed.
		_authFragment.showProgressDialog();
		attach();
		_signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
	}

	public void attach()
	{
		_libraryModel.getChangedSignal().add(_changeHandler);
		DpsLog.d(DpsLogCategory.AUTH_VIEW,
				"just attached handler");
	}

	/**
	 * Removes both subscriptions; the work-done handler is removed only from the model's current
	 * operation, and only if that is a SignIn.
	 */
	public void detach()
	{
		DpsLog.d(DpsLogCategory.AUTH_VIEW,
				"now detaching handler");
		_libraryModel.getChangedSignal().remove(_changeHandler);

		Operation<?> currentOperation = _libraryModel.getCurrentStateChangingOperation();
		if (currentOperation instanceof SignIn)
		{
			((SignIn) currentOperation).getWorkDoneSignal().remove(_signInDoneHandler);
		}
	}

	/**
	 * throwable is null when the fragment finishes a sign-in that ended while it was paused; only
	 * a temporary ViewerException gets the network error text, and every other case gets the
	 * general error.
	 */
	public void respondToAuthentication(Throwable throwable)
	{
		_authFragment.dismissDialog();

		if (_libraryModel.isSignedIn())
		{
			_authFragment.dismiss();
		}
		else
		{
			if (throwable instanceof ViewerException
					&& ((ViewerException)throwable).temporary)
			{
				_authFragment.showTransientError(_authFragment.getResources()
						.getString(R.string.auth_general_network_error));
			}
			else
			{
				_authFragment.showTransientError(_authFragment.getResources()
						.getString(R.string.auth_general_error));
			}
		}
		
		// Detaching last ensures no later dispatch from this attempt reaches the handler.
		detach();
	}
}
