/*
 * Shows a dialog asking whether to enable usage tracking and stores the answer as a boolean
 * preference. It is an injected singleton holding the alert and preference helpers. The last
 * dialog is kept, so a call made while that dialog is still visible does nothing.
 */
package com.belrerel.android.momentum.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.belrerel.android.momentum.R;
import com.belrerel.android.momentum.utils.AlertUtils;
import com.belrerel.android.momentum.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerServiceUtils   {
    protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
    protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

	private AlertUtils _alertUtils;
	private PreferencesService _preferenceService;
	private AlertDialog _usagePromptDialog;

	@Inject
	public TrackerServiceUtils(AlertUtils alertUtils,PreferencesService preferenceService) {
		_alertUtils = alertUtils;
		_preferenceService = preferenceService;
	}

	
	public void showEnableUsageTrackerPrompt(Activity context) {
		if (_usagePromptDialog == null || _usagePromptDialog.isShowing() == false) {
			AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
			// If the alert helper cannot build a dialog, nothing is shown and no preference
			// changes.
			if (builder == null) {
				return;
			}
			builder.setTitle(context.getResources().getString(R.string.usage_tracking_title));
			builder.setMessage(context.getResources().getString(R.string.usage_tracking_message));
			builder.setPositiveButton(R.string.usage_tracking_positive,new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Positive writes true and negative writes false to the same preference;
					// closing the dialog any other way writes nothing.
					_preferenceService.setBoolean(R.string.preference_enable_usage_tracking, true);
				}
			});

			builder.setNegativeButton(R.string.usage_tracking_negative,new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					_preferenceService.setBoolean(R.string.preference_enable_usage_tracking, false);
				}
			});

			_usagePromptDialog = builder.show();
			// Touches outside the dialog do not dismiss it, so the answer has to come from a
			// button or a cancel.
			_usagePromptDialog.setCanceledOnTouchOutside(false);
		}
	}
}
