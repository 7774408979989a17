package com.belrerel.android.momentum.library.settings;

import android.os.Bundle;

import com.belrerel.android.momentum.utils.DpsActivity;

/**
 * Hosts the SettingsFragment as the whole screen.
 */
public class SettingsActivity extends DpsActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// After recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null)
		{
			getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
		}
	}
}
