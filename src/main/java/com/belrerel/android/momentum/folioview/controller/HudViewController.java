package com.belrerel.android.momentum.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.library.model.Marketplace;
import com.belrerel.android.momentum.model.Folio;

import java.lang.ref.WeakReference;

/**
 * Controls the visibility state of the heads-up display: the action bar and
 * the system UI of the activity.
 */
public class HudViewController
{
	// CONSTRUCTORS
	HudViewController(Activity activity, SettingsService settingsService)
	{
		// Failing here surfaces a missing activity at construction time instead of at a later UI
		// call.
		if (activity == null)
		{
			throw new NullPointerException("Expected a non-null activity!");
		}

		// The activity is held weakly so that this controller doesn't keep it
		// from being garbage collected.
		mActivity = new WeakReference<Activity>(activity);

		mSettingsService = settingsService;
	}

	/**
	 * Initializes the controller with the specified Folio. This method makes
	 * the UI modifications for the activity to display the HUD components.
	 */
	public void initWithFolio(Folio folio)
	{
		Activity activity = mActivity.get();
		if (activity != null)
		{
			// Android requires window features to be requested before the content view is set.
			activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
			ActionBar actionBar = activity.getActionBar();
			// Up navigation is left off for the Samsung marketplace.
			if (mSettingsService.getMarketplace() != Marketplace.SAMSUNG)
			{
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
			actionBar.setTitle(folio.getMagazineTitle());
			actionBar.setSubtitle(folio.getFolioNumber());
		}
	}

	/**
	 * Starts the Heads-Up Display timer.
	 * 
	 * @see #stopHudTimer()
	 */
	public synchronized void startHudTimer()
	{
		// Cancelling first keeps at most one hide task pending, so each call restarts the full
		// 3000 ms countdown.
		stopHudTimer();

		mHudTimerTask = new HudTimerTask(this);
		getContentView().postDelayed(mHudTimerTask, /* delayMilliseconds */
		3000);
	}

	/**
	 * Stops the hud timer.
	 * 
	 * @see #startHudTimer()
	 */
	public synchronized void stopHudTimer()
	{
		// Both removal and clearing run under the same lock as startHudTimer.
		if (mHudTimerTask != null)
		{
			getContentView().removeCallbacks(mHudTimerTask);
			mHudTimerTask = null;
		}
	}

	/**
	 * Hides the HUD.
	 */
	@SuppressLint("InlinedApi")
	public void hideHud()
	{
		Activity activity = mActivity.get();
		if (activity != null)
		{
			ActionBar actionBar = activity.getActionBar();
			actionBar.hide();
		}

		// Hide the system UI.
		View contentView = getContentView();
		if (contentView != null)
		{
			// KitKat and later get immersive mode and hide navigation; API 16 to 18 only hide the
			// status bar. On older versions the system UI is left alone, but the action bar is
			// still hidden.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);

				Window window = activity.getWindow();
				// FLAG_FULLSCREEN is only added while the window has focus.
				if (activity.hasWindowFocus())
				{
					window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
			else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);

				// Hide the status bar as well.
				Window window = activity.getWindow();
				if (activity.hasWindowFocus())
				{
					window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			}
			// Hiding cancels any pending hide task, so the timer does not fire again.
			stopHudTimer();
		}
	}

	/**
	 * Shows the HUD.
	 */
	@SuppressLint("InlinedApi")
	public void showHud()
	{
		Activity activity = mActivity.get();
		if (activity != null)
		{
			ActionBar actionBar = activity.getActionBar();
			actionBar.show();

			// Show the status bar again.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		}

		// Show the system UI.
		View contentView = getContentView();
		if (contentView != null)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}
			else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			}

			// Showing restarts the timer, so the HUD hides itself 3000 ms later unless it is shown
			// again first.
			startHudTimer();
		}
	}

	/**
	 * Returns a Boolean value indicating whether the Hud is visible.
	 */
	public boolean hudIsVisible()
	{
		// Once the activity has been collected, the HUD is reported as hidden.
		boolean hudIsVisible = false;
		Activity activity = mActivity.get();
		if (activity != null)
		{
			ActionBar actionBar = activity.getActionBar();
			hudIsVisible = actionBar.isShowing();
		}

		return hudIsVisible;
	}

	// PRIVATE METHODS

	/**
	 * Returns the content view from the activity, which is used for hiding the
	 * system UI.
	 */
	private View getContentView()
	{
		View contentView = null;

		Activity activity = mActivity.get();
		if (activity != null)
		{
			contentView = activity.findViewById(android.R.id.content);
		}

		return contentView;
	}

	// PRIVATE VARIABLES

	// WEAK REFERENCES
	private final WeakReference<Activity> mActivity;

	// INTERNAL HELPERS
	private Runnable mHudTimerTask = null;
	private final SettingsService mSettingsService;

	/**
	 * This is the inner class that represents the task to hide the HUD.
	 */
	static final class HudTimerTask implements Runnable
	{
		/**
		 * The task holds the controller strongly; the controller holds the activity only weakly.
		 */
		HudTimerTask(HudViewController controller)
		{
			mController = controller;
		}

		@Override
		public void run()
		{
			mController.hideHud();
		}

		private final HudViewController mController;
	}

}
