/*
 * Shows one folio full screen. onCreate resolves the folio from intent extras, by id from the
 * library model or by parsing a manifest under a directory URI, then requests the folio's
 * supported orientation. Only when the device already holds that orientation does it build the
 * view controller, register navigation handlers and start a background parse from the current
 * article. Later lifecycle and configuration callbacks recreate the activity whenever the
 * orientation stored in the view model at layout time differs from the device's. The pending parse
 * is read and replaced from several callbacks, so every access holds _folioParseOperationLock.
 */
package com.belrerel.android.momentum.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.belrerel.android.momentum.MainApplication;
import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.content.ContentFactory;
import com.belrerel.android.momentum.content.MediaPlaybackManager;
import com.belrerel.android.momentum.content.RendererFactory;
import com.belrerel.android.momentum.debug.log.DpsLog;
import com.belrerel.android.momentum.debug.log.DpsLogCategory;
import com.belrerel.android.momentum.foliomodel.SupportedOrientations;
import com.belrerel.android.momentum.foliomodel.parser.FolioReaderException;
import com.belrerel.android.momentum.foliomodel.parser.FolioXmlReader;
import com.belrerel.android.momentum.folioview.controller.FolioViewController;
import com.belrerel.android.momentum.folioview.controller.HudViewController;
import com.belrerel.android.momentum.folioview.controller.NavigationController;
import com.belrerel.android.momentum.folioview.controller.ViewControllerFactory;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureDetector;
import com.belrerel.android.momentum.folioview.gesture.FolioViewGestureListener;
import com.belrerel.android.momentum.folioview.model.FolioViewModel;
import com.belrerel.android.momentum.folioview.view.FolioDrawerLayout;
import com.belrerel.android.momentum.image.BitmapFactory;
import com.belrerel.android.momentum.image.BitmapPool;
import com.belrerel.android.momentum.library.model.LibraryModel;
import com.belrerel.android.momentum.library.operation.FolioParse;
import com.belrerel.android.momentum.library.operation.Operation;
import com.belrerel.android.momentum.library.operation.OperationFactory;
import com.belrerel.android.momentum.model.ContentImpl;
import com.belrerel.android.momentum.model.Folio;
import com.belrerel.android.momentum.model.FolioPart;
import com.belrerel.android.momentum.model.Orientation;
import com.belrerel.android.momentum.model.ScrollPosition;
import com.belrerel.android.momentum.pdf.PdfManager;
import com.belrerel.android.momentum.persistence.PersistenceManager;
import com.belrerel.android.momentum.signal.Signal;
import com.belrerel.android.momentum.utils.DeviceUtils;
import com.belrerel.android.momentum.utils.DpsActivity;
import com.belrerel.android.momentum.utils.ModificationKey;
import com.belrerel.android.momentum.utils.StorageLocation;
import com.belrerel.android.momentum.utils.StorageUtils;
import com.belrerel.android.momentum.utils.concurrent.BackgroundExecutor;
import com.belrerel.android.momentum.utils.concurrent.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Activity which contains a FolioViewController
 */
public class FolioActivity extends DpsActivity {

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    BitmapPool _bitmapPool;

    @Inject
    ContentFactory _contentFactory;

    @Inject
    ViewControllerFactory _controllerFactory;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    BackgroundExecutor _executor;

    /**
     * The parse started in onCreate; it is set back to null when it completes or is cancelled, and
     * is read or written only while holding _folioParseOperationLock.
     */
    private FolioParse _folioParseOperation;

    private final Object _folioParseOperationLock = new Object();

    /**
     * Registered with addOnce, so it runs once per parse. It clears the stored operation under the
     * lock and logs the folio id, or "<unknown>" when the field was already cleared by a cancel.
     * On a failed parse it closes the activity through postParseError.
     */
    private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler = new Signal.Handler<Operation<FolioParse.Progress>>() {
        @Override
        public void onDispatch(Operation<FolioParse.Progress> value) {
            String folioId = null;
            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) {
                    folioId = _folioParseOperation.getFolioId();
                }
                _folioParseOperation = null;
            }
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!", folioId == null ? "<unknown>" : folioId);

            // A non-null throwable marks a failed parse; success needs no action here because the
            // view controller was created before the parse started.
            Throwable throwable = value.getThrowable();
            if (throwable != null) {
                postParseError(throwable);
            }
        }
    };

    private FolioViewController _folioViewController;

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    FolioViewGestureDetector _gestureDetector;

    @Inject
    FolioViewGestureListener _gestureListener;

    private HudViewController _hudController;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;

    @Inject
    NavigationController _navigationController;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    PdfManager _pdfManager;

    @Inject
    PersistenceManager _persistenceManager;

    @Inject
    RendererFactory _rendererFactory;

    @Inject
    StorageUtils _storageUtils;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FolioViewModel _viewModel;

    /**
     * Go-back menu item; null until onCreateOptionsMenu inflates the menu, which is why both
     * navigation handlers check it before changing its visibility.
     */
    private MenuItem _backButton = null;

    public FolioActivity() {
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * True when onCreate found the device in the wrong orientation for the folio and skipped
     * building the UI; onDestroy reads it to know whether the navigation handlers were ever
     * registered.
     */
    private boolean _activityNeedsRotation = false;
    /**
     * Root drawer layout of the folio view; stays null when the UI was not built, which toggleToc
     * guards against.
     */
    private FolioDrawerLayout _contentView = null;
    /**
     * Shows the go-back item once a reading position has been saved; the change is posted through
     * _threadUtils to run on the UI thread, where menu items are updated.
     */
    private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (_backButton != null && !_backButton.isVisible()) {
                        _backButton.setVisible(true);
                    }
                }
            });
        }
    };
    /**
     * After a back navigation, hides the go-back item once no earlier position remains and
     * restarts the HUD timer, both on the UI thread.
     */
    private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void value) {
            _threadUtils.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (_backButton != null && !_navigationController.canGoToPreviousReadingPosition()) {
                        _backButton.setVisible(false);
                    }
                    _hudController.startHudTimer();
                }
            });
        }
    };

    /**
     * Finishes the activity when the storage volume holding the current folio disappears or
     * becomes read-only; it is created in onCreate only for a viewable folio and removed again in
     * onDestroy.
     */
    private Signal.Handler<Void> _storageChangedHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        Folio folio = getFolioFromExtras(extras);

        // A folio that is missing or not viewable ends the activity in the else branch below,
        // before any controller or handler is created.
        if (folio != null && folio.isViewable()) {
            _viewModel.setCurrentFolio(folio);

            _storageChangedHandler = new Signal.Handler<Void>() {

                @Override
                public void onDispatch(Void value) {
                    Folio currentFolio = _viewModel.getCurrentFolio();

                    if (currentFolio != null) {
                        StorageLocation location = _storageUtils.getLocation(currentFolio.getVolumeId());

                        // Make sure there is a folio to remove and that its location is gone or not writable
                        if (location == null || !location.canWrite()) {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Storage location removed");
                            finish();
                        }
                    }
                }
            };

            _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

            // The HUD controller is created before the orientation check, so it exists even when
            // the UI is not built, and onResume, onWindowFocusChanged and toggleToc can call it.
            _hudController = _controllerFactory.createHudViewController(this, folio);

            // First time hide the HUD
            _hudController.hideHud();

            // Called after setCurrentFolio. The result picks one of three branches below: NONE
            // ends the activity, PORTRAIT_ONLY or LANDSCAPE_ONLY may force a rotation, and any
            // other value never sets _activityNeedsRotation.
            SupportedOrientations requestedOrientations = _viewModel.getOrientationToRequest();

            if (requestedOrientations == SupportedOrientations.NONE) {
                // Show toast with no folio message and quit
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.no_folio));
                finish();
            } else {
                // Always true here, because onCreate is where this activity first requests an
                // orientation.
                final boolean firstOrientationAttempt = true;

                /**
                 * Get the orientation in which the device is currently being held.
                 */
                Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();

                // Need to check if the Activity needs to be restarted in order to get the layout right. This activity's
                // initial content view should be the same orientation that the device is currently in when it launches.

                if (requestedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
                    // Activity needs to be restarted if the device is currently landscape
                    _activityNeedsRotation = deviceOrientation == Orientation.LANDSCAPE;
                } else if (requestedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
                    // Example: a landscape-only folio opened while the device is held upright sets
                    // the flag, so the UI setup below is skipped and only the orientation request
                    // is made.
                    _activityNeedsRotation = deviceOrientation == Orientation.PORTRAIT;
                }

                //
                // Set the new orientation, since this is the first time, it needs to be taken care of immediately
                //
                _deviceUtils.setRequestedOrientation(this, requestedOrientations, firstOrientationAttempt);

                // If we don't need to rotate, just set up the UI
                if (!_activityNeedsRotation) {
                    // Volume keys then adjust the media stream while the folio is open.
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    int startIndex;

                    // The folio is set on the navigation controller before the view controller is
                    // created; the two handlers registered here are removed in onDestroy only when
                    // this branch ran.
                    _navigationController.setCurrentFolio(folio);
                    _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
                    _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

                    _folioViewController = _controllerFactory.createFolioController(folio, this);
                    _contentView = (FolioDrawerLayout) _folioViewController.getView();
                    setContentView(_contentView);

                    // Remember the orientation the content view was laid out in
                    _viewModel.setCurrentOrientation(deviceOrientation);

                    _gestureListener.setRoot(_contentView);
                    _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                        // A confirmed single tap first hides the soft keyboard and clears focus,
                        // then toggles the HUD. It reports the tap as consumed only when a HUD
                        // controller exists, which is the case once onCreate has reached this
                        // point.
                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            if (FolioActivity.this.getCurrentFocus() != null) {
                                imm.hideSoftInputFromWindow(FolioActivity.this.getCurrentFocus().getWindowToken(), 0);
                                FolioActivity.this.getCurrentFocus().clearFocus();
                            }

                            boolean jsPluginActionHandled = false;

                            if (_hudController != null) {
                                if (_hudController.hudIsVisible()) {
                                    _hudController.hideHud();
                                } else {
                                    _hudController.showHud();
                                }
                                jsPluginActionHandled = true;
                            }

                            return jsPluginActionHandled;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            return false;
                        }
                    });

                    String folioId = folio.getId();

                    // Picks the article the parse starts from. At the beginning of a right-bound
                    // folio this is the last article, for example index 9 of 10; at the beginning
                    // of any other folio it is index 0. A folio already scrolled resumes at its
                    // focus index.
                    if (folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
                        if (folio.isRightBinding()) {
                            startIndex = folio.getArticles().size() - 1;
                        } else {
                            startIndex = 0;
                        }
                    } else {
                        startIndex = folio.getScrollPosition().getFocusIndex();
                    }

                    /**
                     * Parse the folio starting at the current offset
                     */
                    synchronized (_folioParseOperationLock) {
                        // Any previous parse is cancelled and dropped before a new one replaces
                        // it, so at most one completion handler is pending for this activity.
                        if (_folioParseOperation != null) {
                            _folioParseOperation.cancel();
                            _folioParseOperation = null;
                        }
                        _folioParseOperation = _operationFactory.createFolioParse(folio, startIndex);
                        _folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);
                        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);
                        try {
                            // Started while still holding the lock, so the completion handler,
                            // which takes the same lock, cannot clear the field before this block
                            // finishes.
                            _folioParseOperation.start(_executor);
                        } catch (Operation.DoubleStartException e) {
                            // should never happen, we just created the folio parse, we know it hasn't been started
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                        }
                    }
                }
            }

        } else {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Update the hud in case it was visible when pausing, as we don't want it to be visible when we return.
        _hudController.hideHud();

        // Handles an orientation change that happened while the activity was paused, for example
        // the device being turned while the lock screen showed.
        if (shouldRecreate()) {
            recreateActivity();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch on the activity goes to the gesture detector, and its result decides whether
        // the event counts as handled.
        return _gestureDetector.onTouchEvent(event);
    }

    /**
     * Mandatory extras for all Folio View Activities
     *
     * @param extras the activity's intent extras
     */
    private Folio getFolioFromExtras(Bundle extras) {
        // Returns null on every failure path; onCreate and onNewIntent treat null as a folio that
        // cannot be shown.
        Folio folio = null;

        if (extras == null) {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");
        } else {
            // A folio id takes priority: the folio is looked up in the library model and the
            // directory extras are ignored.
            String folioId = extras.getString("folioId");
            if (folioId != null) {
                folio = _libraryModel.getFolios().get(folioId);
            } else {
                // otherwise load the folio from the manifest in the given root directory
                Object currentFolioRootDir = extras.get("folio_dir");
                if (currentFolioRootDir != null) {
                    Object folioScheme = extras.get("folio_scheme");
                    // The scheme is used only when folio_dir is not already a Uri.
                    String scheme = "file";
                    if (folioScheme instanceof String) {
                        scheme = (String) folioScheme;
                    }

                    Object manifestFileName = extras.get("folio_manifest");

                    String manifestName = "Folio.xml";
                    if (manifestFileName instanceof String) {
                        manifestName = (String) manifestFileName;
                    }

                    Uri dirUri;
                    if (currentFolioRootDir instanceof Uri) {
                        dirUri = (Uri) currentFolioRootDir;
                    } else {
                        // build a Uri from the scheme and the given path
                        dirUri = Uri.parse(scheme + "://" + currentFolioRootDir.toString());
                    }
                    Uri manifestUri = Uri.withAppendedPath(dirUri, manifestName);

                    try {
                        Context context = getApplicationContext();
                        InputStream manifest = context.getContentResolver().openInputStream(manifestUri);
                        folio = _folioXmlReader.readTopLevelFolioXml(manifest, dirUri);
                        // the modification key is private, so it is read by reflection
                        try {
                            // Any exception in this block, including a NullPointerException when
                            // the reader returns null, discards the folio so the caller sees a
                            // failure.
                            Field modificationKeyField = ContentImpl.class.getDeclaredField("modificationKey");
                            modificationKeyField.setAccessible(true);
                            ModificationKey modificationKey = (ModificationKey) modificationKeyField.get(folio);
                            folio.setInstalled(modificationKey, true);
                            folio.setViewable(modificationKey, true);
                            // The "internal" volume id is what the storage-changed handler later
                            // looks up through StorageUtils.
                            folio.setVolumeId(modificationKey, "internal");
                            for (String partId : folio.getPartsMap().keySet()) {
                                FolioPart part = folio.getPartsMap().get(partId);
                                part.setInstalled(modificationKey, true);
                            }
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                            folio = null;
                        }
                    } catch (FolioReaderException e) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                    } catch (FileNotFoundException e) {
                        DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                    }
                } else {
                    DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
                }
            }
        }

        return folio;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Full screen is requested only when the window regains focus while the HUD is hidden.
        if (hasFocus && !_hudController.hudIsVisible()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving runs on the background executor so the database write does not block the UI
        // thread while pausing; a failed write is only logged.
        final Folio folio = _viewModel.getCurrentFolio();

        if (folio != null) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());

                    try {
                        folio.persist();
                    } catch (SQLException se) {
                        DpsLog.e(DpsLogCategory.DATABASE, se);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleanup runs only when the activity is finishing or being recreated for a configuration
        // change; otherwise nothing here is released.
        if (this.isFinishing() || this.isChangingConfigurations()) {

            synchronized (_folioParseOperationLock) {
                if (_folioParseOperation != null) {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
            }

            if (_folioViewController != null) {
                _folioViewController.onDestroy();
                _folioViewController = null;
            }

            // release some resources we know we have a single hold on
            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);
            // Clearing the stored orientation resets the value that shouldRecreate compares
            // against.
            _viewModel.setCurrentFolio(null);
            _viewModel.setCurrentOrientation(null);

            if (!_activityNeedsRotation) {
                _navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
                _navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);
            }

            _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The menu is built only when onCreate laid out the folio; otherwise it stays empty and
        // _backButton stays null.
        if (_folioViewController != null) {
            // Inflate the menu; this adds items to the action bar if it is present.
            getMenuInflater().inflate(R.menu.folio_activity, menu);

            menu.removeItem(R.id.menu_about);
            _backButton = menu.findItem(R.id.menu_go_back);
            // The go-back item starts visible only when a saved reading position exists; the two
            // navigation handlers update it afterwards.
            _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.menu_toc: {
                toggleToc();
                break;
            }

            case R.id.menu_about: {
                showAboutDialog();
                break;
            }

            case R.id.menu_go_back: {
                _navigationController.goToLastSavedPosition();
                break;
            }

            // replaces standard back behavior with our own
            case android.R.id.home: {
                _navigationController.gotoLibrary();
                break;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Recreates the activity when the new intent carries a different folio or asks for a reset.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        DpsLog.d(DpsLogCategory.ACTIVITY,"%s@%s - onNewIntent()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

        Bundle extras = intent.getExtras();
        Folio folio = getFolioFromExtras(extras);
        boolean isReset = extras != null && extras.getBoolean("isResetActivity");

        // Recreates when the new intent names a folio object other than the one shown (compared by
        // reference) or carries isResetActivity. setIntent comes first so the recreated onCreate
        // reads the new extras. Example: the same folio again without the reset flag leaves the
        // activity untouched.
        if (folio != null && folio != _viewModel.getCurrentFolio() || isReset) {
            setIntent(intent);
            recreate();
        }
    }

    private void postParseError(final Throwable throwable) {
        // Runs through runOnUiThread, so it can be called from the parse completion handler
        // whatever thread that handler runs on.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.no_folio));
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onConfigurationChanged(newConfig);

        // A configuration change delivered to this activity, rather than a restart, leads to a
        // recreate when the laid-out orientation no longer matches the device.
        if (shouldRecreate()) {
            recreateActivity();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            // The hardware menu key opens or closes the table of contents instead of the options
            // menu and is reported as handled.
            case KeyEvent.KEYCODE_MENU: {
                toggleToc();
                result = true;
                break;
            }
            default: {
                result = super.onKeyDown(keyCode, event);
                break;
            }
        }

        return result;
    }

    private void toggleToc() {
        if (_contentView != null) {
            if (_contentView.isDrawerOpen(Gravity.LEFT)) {
                _contentView.closeDrawer(Gravity.LEFT);
            } else {
                _contentView.openDrawer(Gravity.LEFT);
            }
        }

        // The HUD is hidden whether or not the drawer exists.
        _hudController.hideHud();
    }

    private void showAboutDialog() {
        Folio folio = _viewModel.getCurrentFolio();
        if (folio != null) {
            String message = "Folio ID: " + folio.getLocalStorageId() + "\n";
            // The scroll position's focus index picks the article whose id is shown.
            message += "Article ID: " + folio.getArticles().get(folio.getScrollPosition().getFocusIndex()).getLocalStorageId();

            Activity activity = MainApplication.getCurrentActivity();
            if (activity != null) {
                (new AlertDialog.Builder(activity)).setMessage(message)
                        .setPositiveButton(R.string.close, null).show();
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
            }
        }
    }

    /**
     * Returns true if the orientation stored in the FolioViewModel for the displayed folio
     * matches the orientation the device is currently in.
     *
     * @return a boolean value of if the two orientations match.
     */
    private boolean isDisplayedFolioOrientationMatchDeviceOrientation() {
        // True when the orientation the content view was laid out in equals the one the device
        // reports now; shouldRecreate negates this result.
        Orientation displayedFolioOrientation = _viewModel.getCurrentOrientation();
        Orientation currentDeviceOrientation = _deviceUtils.getCurrentOrientation();
        boolean needsRecreate = (currentDeviceOrientation == displayedFolioOrientation);

        return needsRecreate;
    }

    /**
     * The logic for recreating the activity.
     *
     * @return a boolean value of if the layout should be re-created.
     */
    private boolean shouldRecreate() {
        boolean paused = isActivityPaused();

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = powerManager.isScreenOn();
        // Example: laid out in PORTRAIT with the device now LANDSCAPE, the screen on and no lock
        // screen gives true; the same rotation while the lock screen shows gives false, so no
        // recreate happens behind the keyguard.
        Boolean needsRecreate = !paused && isScreenOn && !isDisplayedFolioOrientationMatchDeviceOrientation();

        return needsRecreate;
    }

    /**
     * Posts an operation to recreate the activity and return immediately.
     */
    private void recreateActivity() {

        /**
         * The recreate is scheduled 1 ms in the future on the UI thread.
         */
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The post with a 1 ms delay lets the current callback return before recreate runs
                // on the UI thread.
                recreate();
            }
        }, 1, false);
    }

    /**
     * Figures out if we are paused because the user is on the lock screen
     *
     * @return TRUE iff they have already locked
     */
    private boolean isActivityPaused() {
        // Uses the application context's keyguard service; true while the keyguard restricts
        // input, which shouldRecreate treats as paused.
        Context appContext = MainApplication.getAppContext();
        KeyguardManager km = (KeyguardManager) appContext.getSystemService(Context.KEYGUARD_SERVICE);

        // Return true if the user is sitting on the lock screen or secured area (init by the pin/password)
        return km.inKeyguardRestrictedInputMode();
    }
}
