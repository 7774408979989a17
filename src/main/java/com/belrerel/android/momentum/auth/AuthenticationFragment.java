/*
 * Builds the sign-in dialog: a form with username, password, a sign-in button and two configurable
 * web links, whose submission goes to an AuthenticationHandler created in onCreateDialog. Errors
 * appear in a single label. Transient errors also register ErrorClearingTextWatcher objects on the
 * inputs, tracked by view id, and those errors plus whether the progress dialog was open are saved
 * across recreation. onAttach must inject dependencies before onCreateDialog uses them, and
 * onResume either reconnects to a sign-in still running or finishes one that ended while the
 * fragment was away.
 */
package com.belrerel.android.momentum.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationState;
import com.belrerel.android.momentum.library.operation.SignIn;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.UriUtils;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

public class AuthenticationFragment extends DialogFragment
{

	/**
	 * The injected fields are package-private so the generated adapter in this package can assign
	 * them; they stay null until onAttach runs.
	 */
	@Inject
	LibraryModel					_libraryModel						= null;

	@Inject
	AuthenticationHandlerFactory	_authenticationHandlerFactory		= null;

	@Inject
	AuthProgressDialogFactory		_authProgressDialogFactory			= null;

	@Inject
	NetworkUtils					_networkUtils						= null;

	@Inject
	SettingsService					_settingsService					= null;

	@Inject
	ExternalIntentHandler			_externalIntentHandler				= null;

	private View									_view = null;
	/**
	 * Maps an input's view id to the one watcher currently clearing its transient error; capacity
	 * 2 covers the two inputs.
	 */
	private SparseArray<ErrorClearingTextWatcher>	_viewsWithTextWatchers				= new SparseArray<ErrorClearingTextWatcher>(2);
	/**
	 * True from showProgressDialog until cleanupAfterDialog; saved in the instance state so a
	 * recreated fragment knows to look for the progress dialog again.
	 */
	private boolean									progressDialogShowing				= false;
	/**
	 * Replaced in every onCreateDialog; onPause and cleanupAfterDialog detach it, and onResume
	 * reattaches it only while a sign-in is still running.
	 */
	private AuthenticationHandler					_handler							= null;

	private View.OnClickListener _forgotPasswordListener = new View.OnClickListener()
	{ @Override
		public void onClick(View v) {
			// The URL is read from settings again on each click; connectWebLink only attaches this
			// listener when the same setting holds a URI with a scheme.
			Uri forgotPasswordUri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
			_externalIntentHandler.handleUriWithAnalytics(forgotPasswordUri, null, OverlayType.APPLICATION);
		}
	};

	private View.OnClickListener _createAccountListener = new View.OnClickListener()
	{ @Override
		public void onClick(View v) {
			Uri createAccountUri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
			_externalIntentHandler.handleUriWithAnalytics(createAccountUri, null, OverlayType.APPLICATION);
		}
	};

	private View.OnClickListener _signInButtonClickListener  = new Button.OnClickListener()
	{ @Override
		public void onClick(View view) {
			_handler.handleAuthentication();
		}
	};

	private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener()
	{ @Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Submits on the keyboard's Done action or on an Enter key; event can be null for
			// editor actions, hence the null check, and returning false leaves default handling in
			// place.
			if ((actionId == EditorInfo.IME_ACTION_DONE)
					|| ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
				_handler.handleAuthentication();
			}
			return false;
		}
	};

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Injection has to happen here, before onCreateDialog uses _authenticationHandlerFactory
		// and _settingsService.
		MainApplication application = (MainApplication) activity.getApplicationContext();
		application.getApplicationGraph().inject(this);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getResources().getString(R.string.auth_dialog_title));
		builder.setIcon(R.drawable.ic_action_signin);
		// signInHandler stays null unless the current activity implements ISignInHandler.
		ISignInHandler signInHandler = null;
		if(MainApplication.getCurrentActivity() instanceof ISignInHandler){
			signInHandler = (ISignInHandler)MainApplication.getCurrentActivity();
		}
		_handler = _authenticationHandlerFactory.createAuthenticationHandler(this, signInHandler);

		_view = getActivity().getLayoutInflater().inflate(R.layout.fragment_authentication, null);

		Button btn = (Button) this._view.findViewById(R.id.AuthenticationButton);
		btn.setOnClickListener(_signInButtonClickListener);

		EditText passwordInput = (EditText)_view.findViewById(R.id.AuthenticationPassword);
		passwordInput.setOnEditorActionListener(_doneButtonHandler);

		// Each link is hidden unless its setting parses to a URI with a scheme; see
		// connectWebLink.
		connectWebLink(R.id.AuthenticationForgotPasswordLink,
				"SignInUi/ForgotPasswordUrl",
				_forgotPasswordListener);

		connectWebLink(R.id.AuthenticationCreateAccountLink,
				"SignInUi/CreateAccountUrl",
				_createAccountListener);

		// After recreation, watchers are reattached for any transient errors that
		// onSaveInstanceState stored, and the progress flag is restored for onResume to act on.
		if (savedInstanceState != null)
		{
			restoreTextWatchers(savedInstanceState);
			if (savedInstanceState.getBoolean("progressDialogShowing"))
			{
				progressDialogShowing = true;
			}
		}

		builder.setView(_view);

		Dialog dialog = builder.create();
		// Panning keeps the focused field visible above the soft keyboard.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.setCanceledOnTouchOutside(true);

		return dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Checked on every resume so the no-network error appears or goes away as connectivity
		// changes.
		validateNetwork();
		EditText authIdInput = (EditText) _view.findViewById(R.id.AuthenticationUsername);
		// Validating on focus loss shows an empty-field error as soon as the user leaves that
		// field.
		authIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{ @Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					AuthenticationFragment.this.validateAuthIdInput();
				}
			}
		});

		EditText passwordInput = (EditText) _view.findViewById(R.id.AuthenticationPassword);
		passwordInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{ @Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					AuthenticationFragment.this.validatePasswordInput();
				}
			}
		});

		// The restored AuthProgressDialog needs a reference to this new fragment. If the current
		// operation is a SignIn that has not failed, the handler listens again. Otherwise the
		// result arrived while nothing listened, so the dialog closes and
		// respondToAuthentication(null) either closes the form or shows the general error.
		if(progressDialogShowing)
		{
			AuthProgressDialog progressDialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
			progressDialog.setAuthFragment(this);
			Operation op = _libraryModel.getCurrentStateChangingOperation();
			if(op instanceof SignIn && op.getState() != OperationState.FAILED)
			{
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
				_handler.attach();
			}
			else
			{
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
				dismissDialog();
				_handler.respondToAuthentication(null);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Each tracked watcher's error text is stored under its view id as a decimal string, the
		// key restoreTextWatcher reads back.
		for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
		{
			int viewId = _viewsWithTextWatchers.keyAt(i);
			String text = _viewsWithTextWatchers.get(viewId).getErrorText();
			outState.putString(Integer.toString(viewId), text);
		}

		if(progressDialogShowing)
		{
			outState.putBoolean("progressDialogShowing", true);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		_handler.detach();
	}

	public String getAuthId()
	{
		return ((EditText)_view.findViewById(R.id.AuthenticationUsername)).getText().toString();
	}

	public String getPassword()
	{
		return ((EditText)_view.findViewById(R.id.AuthenticationPassword)).getText().toString();
	}

	/**
	 * Writes only into an empty label, so the first error shown wins; for example, with the
	 * no-network error showing, an empty-password error returns false and gets no watcher.
	 */
	public boolean showError(String error)
	{
		boolean updated = false;
		TextView errorView = (TextView) _view.findViewById(R.id.AuthenticationErrorLabel);
		if (errorView.getText() == null || errorView.getText().length() < 1)
		{
			errorView.setText(error);
			updated = true;
		}

		return updated;
	}

	/**
	 * Clears only if the label still shows exactly this error, so a watcher for an older error
	 * cannot erase a newer one.
	 */
	public boolean clearError(String error)
	{
		boolean updated = false;
		TextView errorView = (TextView) _view.findViewById(R.id.AuthenticationErrorLabel);
		if (errorView.getText() != null && errorView.getText().equals(error))
		{
			errorView.setText("");
			updated = true;
		}

		return updated;
	}

	/**
	 * Watchers are dropped only when the label had text; their listener removals are posted, but
	 * the map is emptied at once.
	 */
	public boolean clearError()
	{
		boolean cleared = false;
		TextView errorView = (TextView) _view.findViewById(R.id.AuthenticationErrorLabel);
		if (errorView.getText() != null && errorView.getText().length() > 0)
		{
			errorView.setText("");
			cleared = true;

			for (int i = 0; i < _viewsWithTextWatchers.size(); i++)
			{
				int viewId = _viewsWithTextWatchers.keyAt(i);
				removeTextWatcher(viewId, _viewsWithTextWatchers.get(viewId));
			}
			_viewsWithTextWatchers.clear();
		}

		return cleared;
	}

	/**
	 * Registered on both inputs, so editing either field clears it.
	 */
	public void showTransientError(String error)
	{
		if (showError(error))
		{
			addClearingTextWatcher(R.id.AuthenticationUsername, error);
			addClearingTextWatcher(R.id.AuthenticationPassword, error);
		}
	}

	public void showTransientError(String error, int viewId)
	{
		if (showError(error))
		{
			addClearingTextWatcher(viewId, error);
		}
	}

	/**
	 * The map entry and listener are removed only when clearError succeeded for this exact error
	 * text.
	 */
	public void clearTransientError(int viewId, ErrorClearingTextWatcher textWatcher, String error)
	{
		if (clearError(error))
		{
			_viewsWithTextWatchers.delete(viewId);
			removeTextWatcher(viewId, textWatcher);
		}
	}

	public boolean validateAuthIdInput()
	{
		boolean isValid = true;
		EditText authIdInput = (EditText)_view.findViewById(R.id.AuthenticationUsername);
		// Only emptiness is checked; any non-empty text passes.
		if(Strings.isNullOrEmpty(authIdInput.getText().toString()))
		{
			isValid = false;
		}

		if(!isValid)
		{
			showTransientError(getResources().getString(R.string.auth_invalid_authid), R.id.AuthenticationUsername);
		}

		return isValid;
	}

	public boolean validatePasswordInput()
	{
		boolean isValid = true;
		String passwordInput = getPassword();
		if (passwordInput == null || passwordInput.length() <= 0)
		{
			isValid = false;
		}

		if(!isValid)
		{
			showTransientError(getResources().getString(R.string.auth_invalid_password), R.id.AuthenticationPassword);
		}

		return isValid;
	}

	/**
	 * Shows or clears only the no-network message, so another error already in the label is left
	 * untouched.
	 */
	public boolean validateNetwork()
	{
		boolean isValid = true;
		String error = getResources().getString(R.string.auth_no_network_error);
		isValid = _networkUtils.isOnline();

		if (!isValid)
		{
			showError(error);
		}
		else
		{
			clearError(error);
		}

		return isValid;
	}

	/**
	 * The tag "AuthProgressDialog" is how dismissDialog and onResume find this dialog again,
	 * including after recreation.
	 */
	public void showProgressDialog()
	{
		AuthProgressDialog authProgressDialog = _authProgressDialogFactory.createAuthProgressDialog();
		authProgressDialog.setAuthFragment(this);
		authProgressDialog.show(getFragmentManager(),"AuthProgressDialog");
		progressDialogShowing = true;
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", authProgressDialog.toString());
	}

	/**
	 * Cleanup runs even when no dialog is found, so the handler is detached and the flag reset in
	 * both cases.
	 */
	public void dismissDialog()
	{
		AuthProgressDialog authProgressDialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
		if(authProgressDialog != null)
		{
			authProgressDialog.dismiss();
		}
		else
		{
			DpsLog.i(DpsLogCategory.AUTH_VIEW,
					"dismissDialog was requested, but no dialog was found to dismiss.");
		}
		cleanupAfterDialog();
	}

	/**
	 * Also reached from AuthProgressDialog.onCancel, so cancelling the progress dialog stops
	 * listening for the sign-in result.
	 */
	public void cleanupAfterDialog()
	{	
		_handler.detach();
		progressDialogShowing = false;
	}

	private void restoreTextWatchers(Bundle savedInstanceState)
	{
		restoreTextWatcher(savedInstanceState, R.id.AuthenticationUsername);
		restoreTextWatcher(savedInstanceState, R.id.AuthenticationPassword);
	}

	private void restoreTextWatcher(Bundle savedInstanceState, int viewId)
	{
		String transientError = savedInstanceState.getString(Integer.toString(viewId));
		if (transientError != null)
		{
			addClearingTextWatcher(viewId, transientError);
		}
	}

	private void addClearingTextWatcher(int viewId, String error)
	{
		addClearingTextWatcherToView((EditText)_view.findViewById(viewId), error);
	}

	private void addClearingTextWatcherToView(EditText view, String error)
	{
		// The new watcher is attached before the previous one is removed, and that removal is
		// posted, so both may briefly be registered on the view.
		final ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, view.getId(), error);

		view.addTextChangedListener(textWatcher);
		ErrorClearingTextWatcher previousWatcherForView = _viewsWithTextWatchers.get(view.getId());
		if(previousWatcherForView != null) {
			removeTextWatcher(view.getId(), previousWatcherForView);
			DpsLog.d(DpsLogCategory.AUTH_VIEW,
					"Now actually removing TW for view ID [%d] with message [%s].",
					view.getId(),
					error);
		}
		_viewsWithTextWatchers.put(view.getId(), textWatcher);
	}

	/**
	 * Removal is posted to the view's message queue, so it happens after the current call returns
	 * rather than inside it.
	 */
	private void removeTextWatcher(final int viewId, final ErrorClearingTextWatcher textWatcher)
	{
		final EditText foundView = (EditText) _view.findViewById(viewId);
		
		foundView.post(new Runnable() {
			@Override
			public void run() {
				foundView.removeTextChangedListener(textWatcher);
				DpsLog.d(DpsLogCategory.AUTH_VIEW,
						"Now actually removing TW for view ID [%d] with message [%s].",
						viewId,
						textWatcher.getErrorText());
			}});

	}

	/**
	 * Hides the label when the setting is missing, when UriUtils.stringToJavaUri throws, or when
	 * the parsed URI has no scheme; a parse failure is logged as a warning.
	 */
	private void connectWebLink(int viewId,
			String linkSettingName,
			View.OnClickListener listener)
	{
		TextView label = (TextView)_view.findViewById(viewId);

		String relativeOrAbsoluteUri = _settingsService.getString(linkSettingName);
		if(relativeOrAbsoluteUri == null)
		{
			label.setVisibility(TextView.GONE);
		}
		else
		{
			URI uri = null;
			try
			{
				uri = UriUtils.stringToJavaUri(relativeOrAbsoluteUri);
			}
			catch(URISyntaxException e)
			{
				DpsLog.w(DpsLogCategory.AUTHENTICATION,
						e,
						"unable to parse a valid URL from the text in the configuration file: %s",
						relativeOrAbsoluteUri);
			}

			if(uri == null || uri.getScheme() == null)
			{
				label.setVisibility(TextView.GONE);
			}
			else
			{
				label.setOnClickListener(listener);
			}
		}
	}
}
