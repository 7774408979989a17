/*
 * A retained Android Fragment that shows the folio library as a grid of covers and keeps it
 * updated from a LibraryModel. Its constructor injects its services from the application graph.
 * Its handlers subscribe to model, network and authentication signals between onCreate and
 * onDestroy. Library updates start on resume, on a network reconnect while an update is still
 * pending, and after a successful sign-in or subscription. Any of these can be held back by a
 * metered-network confirmation dialog. Signal handlers may fire off the UI thread, so view changes
 * go through ThreadUtils.runOnUiThread. The fragment also builds the options menu: sign in/out,
 * subscription, privacy, about and settings.
 */
package com.belrerel.android.momentum;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.belrerel.android.momentum.analytics.TrackerServiceUtils;
import com.belrerel.android.momentum.auth.AuthenticationProvider;
import com.belrerel.android.momentum.auth.ISignInHandler;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.parser.OverlayType;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.library.CoverAdapter;
import com.belrerel.android.momentum.library.CoverGridView;
import com.belrerel.android.momentum.library.LibraryInfoView;
import com.belrerel.android.momentum.library.PreviewCachingStrategy;
import com.belrerel.android.momentum.library.PreviewCachingStrategyFactory;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.model.LibraryViewModel;
import com.belrerel.android.momentum.library.operation.LibraryUpdate;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationState;
import com.belrerel.android.momentum.library.operation.SignIn;
import com.belrerel.android.momentum.library.operation.SignOut;
import com.belrerel.android.momentum.library.operation.Subscribe;
import com.belrerel.android.momentum.library.operation.exceptions.DistributionException;
import com.belrerel.android.momentum.library.operation.exceptions.PurchasingException;
import com.belrerel.android.momentum.library.preview.FolioPreviewProvider;
import com.belrerel.android.momentum.library.settings.SettingsActivity;
import com.belrerel.android.momentum.model.PropertyChange;
import com.belrerel.android.momentum.placeholder.SdcardBrowserActivity;
import com.belrerel.android.momentum.purchasing.PurchasingService;
import com.belrerel.android.momentum.purchasing.PurchasingServiceFactory;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.AlertUtils;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.ExternalIntentHandler;
import com.belrerel.android.momentum.utils.NetworkUtils;
import com.belrerel.android.momentum.utils.PdfUtils;
import com.belrerel.android.momentum.utils.PreferencesService;
import com.belrerel.android.momentum.utils.UriUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;
import com.google.common.base.Strings;

import java.util.List;

import javax.inject.Inject;

public class NativeLibraryFragment extends Fragment implements ISignInHandler {
	// Services
	@Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
	@Inject LibraryModel _libraryModel;
	@Inject LibraryViewModel _libraryViewModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject FolioPreviewProvider _previewProvider;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject BackgroundExecutor _executor;
	@Inject NetworkUtils _networkUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject PreferencesService _preferencesService;
	@Inject TrackerServiceUtils _trackerServiceUtils;
	@Inject AlertUtils _alertUtils;

	/**
	 * Final and false, so onCreateOptionsMenu removes the filter item and does not set up the
	 * search view.
	 */
	private final boolean _folioFilterOn = false;

	// Controls
	private CoverGridView _gridView;
	private LibraryInfoView _libraryInfoView;
	private ProgressBar _progressBar;

	// Controls for Filtering Folios in the Library
	private SearchView _searchView;
	private MenuItem _searchItem;

	private PreviewCachingStrategy _cachingStrategy = null;

	/**
	 * Set true in onStart and cleared only when a LibraryUpdate completes. While it is true, a
	 * network reconnect triggers updateLibrary.
	 */
	private boolean _libraryUpdateNeeded = true;
	/**
	 * Becomes true once onCreateOptionsMenu has run. Until then, workaroundMenuPrerendering does
	 * nothing.
	 */
	private boolean _optionsMenuCreated = false;

	/**
	 * Non-null while the metered-network dialog is showing. updateLibrary checks it so it does not
	 * open a second dialog, and each button and onStop reset it.
	 */
	private AlertDialog _meteredAlertDialog = null;

	// Event handlers
	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges) {
			for (PropertyChange<LibraryModel> propertyChange : propertyChanges) {
				if (propertyChange.getPropertyName().equals("currentStateChangingOperation")) {
					Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();

					if (currentOperation instanceof LibraryUpdate || currentOperation instanceof SignOut || currentOperation instanceof Subscribe) {
						currentOperation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);

						// Executed on the UI thread
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_progressBar.setVisibility(View.VISIBLE);
							}
						});
					}

					if (currentOperation instanceof Subscribe) {
						((Subscribe) currentOperation).getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
					}
				}

				// A change in subscription state makes the menu be rebuilt, so the subscription
				// item's visibility is recomputed in onPrepareOptionsMenu.
				if (propertyChange.getPropertyName().equals("isCurrentlySubscribed")) {
					workaroundMenuPrerendering();
				}
			}
		}
	};
	/**
	 * Only a PurchasingException produces an alert, using the message id the exception carries.
	 * alert shows nothing when that id is 0.
	 */
	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> subscribeOperation) {
			Throwable t = subscribeOperation.getThrowable();

			if (t instanceof PurchasingException) {
				PurchasingException e = (PurchasingException) t;
				alert(e.getAlertMessageId());
			}
		}
	};
	/**
	 * A network change starts an update only if three things hold: an update is still pending, the
	 * new network is connected, and no state-changing operation is running, so a second operation
	 * is not started on top of one in progress. For example, once a LibraryUpdate has completed
	 * after onStart, later reconnects are ignored until the next onStart resets the flag.
	 */
	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
		@Override
		public void onDispatch(NetworkInfo networkInfo) {
			if (_libraryUpdateNeeded) {
				if (networkInfo != null && networkInfo.isConnected() && _libraryModel.getCurrentStateChangingOperation() == null) {
					updateLibrary();
				}
			}
		}

	};
	/**
	 * Runs once per LibraryUpdate, SignOut or Subscribe. A completed LibraryUpdate clears the
	 * pending-update flag. A failed one whose DistributionException carries INVALID_TICKET signs
	 * the user out. Whatever the operation and its outcome, the progress bar is hidden and the
	 * info view's visibility is recomputed on the UI thread.
	 */
	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		// Called when Operation completes
		public void onDispatch(Operation<Void> doneOperation) {
			if (doneOperation instanceof LibraryUpdate) {
				if (doneOperation.getState() == OperationState.COMPLETED) {
					_libraryUpdateNeeded = false;
				} else {
					Throwable t = doneOperation.getThrowable();

					if (t instanceof DistributionException) {
						DistributionException e = (DistributionException) t;

						if (e.getErrorCode() == ViewerExceptionCode.INVALID_TICKET) {
							_libraryModel.signOut();
						}
					}
				}
			}

			// Executed on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					_progressBar.setVisibility(View.INVISIBLE);
					setupLibraryInfoView();
				}
			});
		}
	};
	/**
	 * After a sign-in or sign-out, the menu's sign-in title and the info view must both reflect
	 * the new state.
	 */
	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>() {
		@Override
		public void onDispatch(Boolean authenticated) {
			workaroundMenuPrerendering();

			// Executed on the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupLibraryInfoView();
				}
			});
		}
	};
	/**
	 * Registered alongside _libraryChangeHandler on the same changed signal, so a subscription
	 * change reaches both handlers.
	 */
	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> propertyChanges) {
			for (PropertyChange<LibraryModel> propertyChange : propertyChanges) {
				if (propertyChange.getPropertyName().equals("isCurrentlySubscribed")) {
					workaroundMenuPrerendering();
				}
			}
		}
	};
	/**
	 * Hooked to the sign-in operation's removed signal in signIn. The library is refreshed only if
	 * the sign-in ended in the COMPLETED state.
	 */
	private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> finishedOperation) {
			if (OperationState.COMPLETED.equals(finishedOperation.getState())) {
				updateLibrary();
			}
		}
	};
	/**
	 * Hooked to the subscribe operation's removed signal in subscribe. A completed subscription
	 * refreshes the library so newly entitled folios appear.
	 */
	private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>() {
		@Override
		public void onDispatch(Operation<Void> finishedOperation) {
			if (OperationState.COMPLETED.equals(finishedOperation.getState())) {
				updateLibrary();
			}
		}
	};

	/**
	 * The special link "acv:signIn" opens the host activity's authentication UI. Any other URL is
	 * handed to the system with ACTION_VIEW.
	 */
	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener() {
		@Override
		public void onClick(String url) {
			if (url.equals("acv:signIn")) {
				NativeLibraryFragment.this.showAuthentication();
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

				NativeLibraryFragment.this.startActivity(intent);
			}
		}
	};

	public NativeLibraryFragment() {
		// boilerplate start
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// boilerplate end

		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call the framework would never invoke onCreateOptionsMenu or
		// onPrepareOptionsMenu for this fragment.
		setHasOptionsMenu(true);

		// Registrations here pair one-to-one with the removals in onDestroy. For a retained
		// fragment, both run once per fragment rather than once per activity.
		_libraryModel.getChangedSignal().add(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The same handler instances must be removed, or the signals would keep calling into a
		// destroyed fragment.
		_libraryModel.getChangedSignal().remove(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
		_libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
	}

	/**
	 * The view is rebuilt on each activity recreation, even though the fragment is retained. The
	 * adapter starts with the current displayable folios and is then refreshed asynchronously.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.native_library_fragment, container, false);

		_progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
		_progressBar.setIndeterminate(true);

		_gridView = (CoverGridView) rootView.findViewById(R.id.gridView);

		// In content-viewer mode an info panel is added over the grid. Outside that mode
		// _libraryInfoView stays null, and setupLibraryInfoView never touches it.
		if (_settingsService.isAdobeContentViewer()) {
			// Add library info child to the current frame
			FrameLayout frame = (FrameLayout) rootView.findViewById(R.id.container);
			inflater.inflate(R.layout.fragment_adobe_library_info, frame);

			_libraryInfoView = (LibraryInfoView) rootView.findViewById(R.id.fragment_adobe_library_info);
			_libraryInfoView.setOnLinkClickListener(_onLinkClickListener);

			// Must follow the assignment above, since it may change _libraryInfoView's visibility.
			setupLibraryInfoView();
		}

		CoverAdapter adapter = new CoverAdapter(getActivity(), _libraryViewModel, _previewProvider,
				_libraryViewModel.getDisplayableFolios());

		_libraryViewModel.updateDisplayableFoliosAsync();

		_gridView.setAdapter(adapter);

		return rootView;
	}

	/**
	 * Runs after onCreateView, so _gridView and its adapter already exist. The caching strategy is
	 * rebuilt on each start and attached both as data-set observer and scroll listener.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Resetting the flag lets a network reconnect retry the update until one completes.
		_libraryUpdateNeeded = true;

		_cachingStrategy = _cachingStrategyFactory.create(_gridView);

		_gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(_cachingStrategy);
	}

	/**
	 * The tracking opt-in prompt appears only when the configuration asks for it and the user has
	 * no stored choice; a null preference means no choice was made yet. The library update is then
	 * attempted on every resume.
	 */
	@Override
	public void onResume() {
		super.onResume();

		Boolean showTrackerOptIn = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		if(showTrackerOptIn != null && showTrackerOptIn && _preferencesService.getBoolean(R.string.user_preference_allow_usage_tracking) == null) {
			_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
		}

		updateLibrary();
	}

	/**
	 * Undoes onStart. The same _cachingStrategy instance must be unregistered before the field is
	 * nulled, and memory-heavy preview and bitmap resources are released while the fragment is not
	 * visible.
	 */
	@Override
	public void onStop() {
		super.onStop();

		_gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(null);
		_cachingStrategy = null;

		_previewProvider.stopCachingAndClearMemoryCache();

		_bitmapFactory.releaseResources(false);

		// Dismissing and clearing the dialog lets the next updateLibrary show a fresh one instead
		// of being blocked by a stale reference.
		if (_meteredAlertDialog != null) {
			_meteredAlertDialog.dismiss();
			_meteredAlertDialog = null;
		}
	}

	/**
	 * Inflates the full menu and then removes items that do not apply. The four debug and test
	 * items are removed unconditionally.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.library_menu, menu);

		// Sign-in is removed only when there is no integrator id but there is an account id. For
		// example, IntegratorId "" with AccountId set removes it, while both empty keeps it.
		if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId"))
			&& !Strings.isNullOrEmpty(_settingsService.getString("AccountId"))) {
			menu.removeItem(R.id.sign_in);
		}

		// Remove menu item if no default subscription id is assigned in the Dps App Configuration
		if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription"))) {
			menu.removeItem(R.id.subscription);
		}

		// The privacy item stays only if the URL passes isUriValid and fails isFileUriValid.
		String url = _settingsService.getString("PrivacyPolicyUrl");
		if(!UriUtils.isUriValid(url) || UriUtils.isFileUriValid(url)) {
			menu.removeItem(R.id.privacy);
		}

		menu.removeItem(R.id.add_test_folios);
		menu.removeItem(R.id.refresh_library);
		menu.removeItem(R.id.use_native_rendering_engine);
		menu.removeItem(R.id.use_mu_pdf_rendering_engine);

		if (_folioFilterOn) {
			_searchItem = menu.findItem(R.id.action_filter_folios);

			setupSearchView();
		} else {
			menu.removeItem(R.id.action_filter_folios);
		}

		// Set last, so workaroundMenuPrerendering only invalidates a menu that has actually been
		// built.
		_optionsMenuCreated = true;
	}

	/**
	 * Called on each menu display or invalidation. Items may have been removed in
	 * onCreateOptionsMenu, hence the null checks before updating them.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem signInItem = menu.findItem(R.id.sign_in);
		if (signInItem != null) {
			// The same item acts as a toggle: its title follows the signed-in state, and
			// onOptionsItemSelected signs out or shows authentication accordingly.
			if (_libraryModel.isSignedIn()) {
				signInItem.setTitle(getResources().getString(R.string.sign_out));
			} else {
				signInItem.setTitle(getResources().getString(R.string.sign_in));
			}
		}

		MenuItem subscriptionItem = menu.findItem(R.id.subscription);
		if (subscriptionItem != null) {
			if (_libraryModel.isCurrentlySubscribed()) {
				subscriptionItem.setVisible(false);
			} else {
				subscriptionItem.setVisible(true);
			}
		}
	}

	/**
	 * Each branch handles one item id. The superclass result is returned in all cases, rather than
	 * true for handled items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.sign_in) {
			if (_libraryModel.isSignedIn()) {
				_libraryModel.signOut();
			} else {
				showAuthentication();
			}
		} else if (item.getItemId() == R.id.subscription) {
			showSubscription();
		} else if (item.getItemId() == R.id.privacy) {
			Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
			_externalIntentHandler
					.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		} else if (item.getItemId() == R.id.help_about) {
			showAboutDialog();
		} else if (item.getItemId() == R.id.add_test_folios) {
			startActivityForResult(new Intent(getActivity(), SdcardBrowserActivity.class), 0);

		} else if (item.getItemId() == R.id.refresh_library) {
			updateLibrary();
		} else if (item.getItemId() == R.id.use_native_rendering_engine) {
			// These two items flip static flags on PdfUtils that apply process-wide, not just to
			// this fragment.
			PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
		} else if (item.getItemId() == R.id.use_mu_pdf_rendering_engine) {
			PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
		} else if (item.getItemId() == R.id.settings) {
			Intent i = new Intent(getActivity(), SettingsActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(i, 0);
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Does nothing when the host activity is not a LibraryActivity.
	 */
	public void showAuthentication() {
		if (getActivity() instanceof LibraryActivity) {
			((LibraryActivity) getActivity()).showAuthentication();
		}
	}

	/**
	 * The activity is read on the calling thread before the background task starts. The purchase
	 * then runs on the executor, so the UI thread is not blocked. An ERROR response is only
	 * logged; any other response goes to subscribe with the configured product id.
	 */
	public void showSubscription() {
		final LibraryActivity activity = (LibraryActivity) getActivity();

		_executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					// Find out the subscription being purchased by looking among the default subscriptions in the Dps App Configuration
					String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");

					PurchasingService purchaseManager = _purchasingServiceFactory.getPurchasingService();
					PurchasingService.PurchaseResponse purchaseResponse = purchaseManager.purchase(activity, productId, "");

					if (purchaseResponse.response == PurchasingService.Response.ERROR) {
						DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
					} else {
						subscribe(productId, purchaseResponse);
					}
				} catch (Exception e) {
					DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s", _settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
				}
			}
		});
	}

	/**
	 * Builds the message as: about text, a blank line, the marketing version if non-empty, then
	 * the client version in parentheses. If the client version is empty, "(v" plus the compact
	 * viewer version is used instead. The dialog is shown on MainApplication's current activity,
	 * not getActivity(); if there is none, an error is logged and no dialog appears.
	 */
	private void showAboutDialog() {
		String message = getResources().getString(R.string.about_message)
				+ "\n\n";
		String marketingVersion = _deviceUtils.getMarketingVersion();

		if (!Strings.isNullOrEmpty(marketingVersion)) {
			message += marketingVersion;
		}

		String clientVersion = _deviceUtils.getClientVersion();
		if (!clientVersion.isEmpty()) {
			message += "\n(" + clientVersion + ")";
		} else {
			message += "\n(v" + MainApplication.VIEWER_VERSION.toCompactString()
					+ ")";
		}

		if (_settingsService.isAdobeContentViewer()) {
			message += "\n\n";
			message += getResources().getString(R.string.preference_summary_about);
		}

		Activity activity = MainApplication.getCurrentActivity();
		if (activity != null) {

			new AlertDialog.Builder(activity).setMessage(message)
					.setPositiveButton(R.string.button_ok, null).show();
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY,
					"Cannot show about dialog because the currentActivity is null");
		}
	}

	/**
	 * The activity is captured before posting, so the dialog uses the activity present at call
	 * time. A message id of 0 shows nothing.
	 */
	private void alert(final int messageId) {
		final Activity activity = getActivity();
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (messageId != 0) {
					new AlertDialog.Builder(activity)
							.setMessage(messageId)
							.setPositiveButton(R.string.button_ok, null)
							.show();
				}
			}
		});
	}

	/**
	 * Asks the host activity to rebuild the menu on the UI thread. This only happens once the menu
	 * has been created and while the fragment is attached, since getActivity() can be null after
	 * detachment.
	 */
	private void workaroundMenuPrerendering() {
		// If the option menu hasn't been created yet, don't do anything
		if (_optionsMenuCreated) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						getActivity().invalidateOptionsMenu();
					}
				}
			});
		}
	}

	/**
	 * In content-viewer mode the info panel is hidden once the user is authenticated or the
	 * library holds any folio. For example, it is visible for a signed-out user with 0 folios and
	 * hidden as soon as one folio exists.
	 */
	private void setupLibraryInfoView() {
		if (_settingsService.isAdobeContentViewer()) {
			if (_authenticationProvider.isAuthenticated() || !_libraryModel.getFolios().isEmpty()) {
				_libraryInfoView.setVisibility(View.INVISIBLE);
			} else {
				_libraryInfoView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * All handler-driven view changes go through this method, because signals and the executor may
	 * call in from other threads.
	 */
	private void runOnUiThread(Runnable runnable) {
		_threadUtils.runOnUiThread(runnable);
	}

	/**
	 * A missing metered-download preference counts as false. The dialog appears only when the
	 * library has 0 folios, the network is metered and metered download is not allowed. For
	 * example, with 0 folios on a metered network and no preference, the dialog is shown; with 1
	 * folio, the update starts directly.
	 */
	private void updateLibrary() {
		Boolean allowMeteredSetting = _preferencesService.getBoolean(R.string.user_preference_allow_metered_download);
		boolean allowMeteredDownloadSetting = allowMeteredSetting != null ? allowMeteredSetting : false;

		// If the library is empty, and we are connected to a metered network...
		if (_libraryModel.getFolios().size() == 0 && _networkUtils.isNetworkMetered() && !allowMeteredDownloadSetting) {
			if(_meteredAlertDialog == null) {
				// Make sure our dialog building code runs on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.metered_connection_alert_title);
						builder.setMessage(R.string.metered_connection_alert_message);
						// Not cancelable, so the dialog ends only through a button, and every
						// button clears _meteredAlertDialog.
						builder.setCancelable(false);

						builder.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
							@Override
							// Yes button clicked this update only
							public void onClick(DialogInterface dialog, int which) {
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});
						builder.setNeutralButton(R.string.button_always, new DialogInterface.OnClickListener() {
							@Override
							// Yes button clicked for all updates
							public void onClick(DialogInterface dialog, int which) {
								// "Always" stores the permission, so later calls skip the dialog
								// and go straight to _libraryModel.update().
								_preferencesService.setBoolean(R.string.user_preference_allow_metered_download, true);
								_libraryModel.update();
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});
						builder.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
							@Override
							// No button clicked
							public void onClick(DialogInterface dialog, int which) {
								_meteredAlertDialog = null;
								dialog.dismiss();
							}
						});

						_meteredAlertDialog = builder.show();
					}
				});
			}

		} else {
			_libraryModel.update();
		}
	}

	/**
	 * Collapses the search action when it loses focus with an empty query. Both typing and
	 * submitting re-run the filter, and submitting also hides the soft keyboard.
	 */
	private void setupSearchView() {
		_searchView = (SearchView) _searchItem.getActionView();

		if (_searchView != null) {

			_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) {
						if (_searchView.getQuery() == null || _searchView.getQuery().length() == 0) {
							_searchItem.collapseActionView();
							_searchView.setQuery("", false);
						}
					}
				}
			});

			_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					informAdapterToProcessFilter(query);
					return true;
				}

				@Override
				public boolean onQueryTextSubmit(String query) {
					informAdapterToProcessFilter(query);

					InputMethodManager imm = (InputMethodManager) MainApplication
							.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);

					return true;
				}
			});
		}
	}

	// Tells the Cover Adapter to run a filter operation on itself based on the search
	// query string provided by the _searchView widget.  Called when the search
	// query string changes.
	private void informAdapterToProcessFilter(String filterText) {
		// The constraint goes to the view model and to the adapter's filter. The grid may wrap its
		// adapter in a HeaderViewListAdapter, so it is unwrapped before the CoverAdapter check.
		_libraryViewModel.setFilterConstraint(filterText);

		ListAdapter adapter = _gridView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof CoverAdapter) {
			((CoverAdapter) adapter).getFilter().filter(filterText);
		}
	}

	/**
	 * Returns whatever the model returns, including null. Only a non-null operation gets
	 * _signInFinishedHandler, which refreshes the library once the operation is removed after
	 * completing.
	 */
	@Override
	public SignIn signIn(String username, String password) {
		SignIn signInOperation = _libraryModel.signIn(username, password);

		if (signInOperation != null) {
			signInOperation.getRemovedSignal().addOnce(_signInFinishedHandler);
		}

		return signInOperation;
	}

    /**
     * When the model returns an operation, _subscribeFinishedHandler refreshes the library after
     * it completes. When the model returns null, this method waits for the current state-changing
     * operation's removed signal and then calls itself again with the same product and response.
     * That retry's result is not passed back, so this call returns null.
     */
    private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse response) {
        Subscribe subscribeOperation = _libraryModel.subscribe(productId, response);

		if (subscribeOperation != null) {
			subscribeOperation.getRemovedSignal().addOnce(_subscribeFinishedHandler);
		} else {
            Operation operation = _libraryModel.getCurrentStateChangingOperation();

            operation.getRemovedSignal().addOnce(new Signal.Handler() {
                @Override
                public void onDispatch(Object object) {
                    subscribe(productId, response);
                }
            });
        }

		return subscribeOperation;
	}
}
