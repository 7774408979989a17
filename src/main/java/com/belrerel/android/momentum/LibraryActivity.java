/*
 * Shows either an HTML or a native library fragment, opens an authentication dialog on request,
 * and routes sign-in calls. onCreate first closes a duplicate launch. It then reuses any fragment
 * already tagged libraryFragmentTag, or creates one according to whether the HTML library assets
 * are available. signIn delegates to that same tagged fragment when it handles sign-in, otherwise
 * to the library model, and queues a retry when no SignIn could be started.
 */
package com.belrerel.android.momentum;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.belrerel.android.momentum.auth.AuthProgressDialogFactory;
import com.belrerel.android.momentum.auth.AuthenticationFragment;
import com.belrerel.android.momentum.auth.AuthenticationHandlerFactory;
import com.belrerel.android.momentum.auth.ISignInHandler;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.SignIn;
import com.belrerel.android.momentum.purchasing.PurchasingActivity;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.AssetUtils;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.NetworkUtils;

import javax.inject.Inject;

/**
 * Hosts the library fragment and handles sign-in.
 */
public class LibraryActivity extends PurchasingActivity implements ISignInHandler
{
	/**
	 * These fields are filled by the constructor's graph injection and are null before it runs.
	 */
	@Inject DeviceUtils _deviceUtils;
	@Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject NetworkUtils _networkUtils;
	@Inject LibraryModel _libraryModel;
	@Inject SettingsService _settingsService;
	@Inject AssetUtils _assetUtils;

	public LibraryActivity()
	{
		super();
		// Inject the dependencies as soon as the activity is constructed.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// A launch that is not the task root and carries FLAG_ACTIVITY_NEW_TASK is closed. When
		// that bit is set, flags & FLAG_ACTIVITY_NEW_TASK equals FLAG_ACTIVITY_NEW_TASK, so finish
		// runs and the return skips all setup below.
		if(!isTaskRoot()) {
			if((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) == Intent.FLAG_ACTIVITY_NEW_TASK)
			{
				DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
				finish();
				return;
			}
		}
		_deviceUtils.setOrientationFromManifestLock(this);		 
		
		super.setContentView(R.layout.activity_library);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();;	
			
		// After a restart the fragment manager may already hold the tagged fragment, and reusing
		// it avoids a second instance; HtmlLibraryFragment also retains itself across restarts.
		Fragment libraryFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");
		
		if (libraryFragment == null)
		{		
			// The choice is made only when no tagged fragment exists, so an existing fragment is
			// not swapped even if asset availability has changed.
			if(isHTMLLibraryEnabled()) {
				libraryFragment = new HtmlLibraryFragment();
			} 
			else {
				libraryFragment = new NativeLibraryFragment();
			}
		}
		// signIn looks the fragment up by this same tag, so the tag must stay identical in both
		// places.
		ft.replace(R.id.library_container, libraryFragment, "libraryFragmentTag");
		ft.commit();
		
	}
	
	/**
	 * Shows the authentication dialog unless it is already showing.
	 */
	public void showAuthentication() {
		
		// The authDialog tag check keeps repeated calls from stacking a second dialog.
		if (getFragmentManager().findFragmentByTag("authDialog") == null)
		{
			//Create an AuthenticationFragment
			AuthenticationFragment dialog = new AuthenticationFragment();
			// show only schedules the transaction; executing pending transactions right after lets
			// the next call's tag lookup find the dialog.
			dialog.show(getFragmentManager(),"authDialog");
			//Need to call to have the dialog show immediately.
			getFragmentManager().executePendingTransactions();	
		}	
		
	}
	

	/**
	 * Returns true exactly when the HTML library assets are available.
	 */
	public boolean shouldDisableNativeAlert()
	{
		// Disable the native alert if HTML Library is enabled.
		return isHTMLLibraryEnabled();
	}
	
	private boolean isHTMLLibraryEnabled() {
		
		return _assetUtils.isHtmlLibraryAvailable();
		
	}
	
	/**
	 * Returns null when neither the fragment nor the model started a sign-in.
	 */
	@Override
	public SignIn signIn(String username, String password) {
		Fragment libraryFragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");

		SignIn signIn;
		// Final copies let the anonymous handler below capture the credentials.
		final String userName = username;
		final String passWord = password;
		// The tagged fragment is preferred when it implements ISignInHandler; otherwise the model
		// handles the sign-in directly.
		if (libraryFragment instanceof ISignInHandler) {
			signIn = ((ISignInHandler)libraryFragment).signIn(username, password);
		} else {
			signIn = _libraryModel.signIn(username, password);
		}
		
		// Retry once the current state changing operation has been removed.
		if(signIn == null) {
			// addOnce runs the handler one time, when the current state-changing operation is
			// removed, and the handler calls signIn again with the captured credentials. That
			// retry's SignIn is not returned to the original caller, and if it is null again,
			// another one-shot retry is queued.
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {

				@Override
				public void onDispatch(Object arg) {
					
					LibraryActivity.this.signIn(userName, passWord);
					
				}
				
			});
		}
		
		return signIn;
	}	

}
