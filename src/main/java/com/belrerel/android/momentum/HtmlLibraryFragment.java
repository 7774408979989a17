package com.belrerel.android.momentum;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrerel.android.momentum.analytics.TrackerServiceUtils;
import com.belrerel.android.momentum.configuration.SettingsService;
import com.belrerel.android.momentum.utils.PreferencesService;

import javax.inject.Inject;

public class HtmlLibraryFragment extends Fragment
{
	/**
	 * The preferences service.
	 */
	@Inject PreferencesService _preferencesService;
	/**
	 * The settings service.
	 */
	@Inject SettingsService _settingsService;
	/**
	 * The usage tracker service.
	 */
	@Inject TrackerServiceUtils _trackerServiceUtils;

	/**
	 * Injecting in the constructor means the three services are set before any lifecycle callback
	 * runs.
	 */
	public HtmlLibraryFragment()
	{
		// Inject the dependencies as soon as the fragment is constructed.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// The instance is kept across configuration changes, so its injected services survive
		// activity recreation.
		setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Prompt for usage tracking only if enabled and the user has not answered yet.
		Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		// A missing setting comes back null and counts as disabled. The null check also avoids
		// unboxing a null Boolean.
		if (showOptInDialog != null && showOptInDialog
				&& _preferencesService.getBoolean(R.string.user_preference_allow_usage_tracking) == null)
		{
			_trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());			
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_html_library, container, false);

		return view;
		
	}
	
}
