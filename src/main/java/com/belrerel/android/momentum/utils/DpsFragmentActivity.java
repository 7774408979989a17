package com.belrerel.android.momentum.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belrerel.android.momentum.MainApplication;

/**
 * Base of the viewer's support-library activities. Like {@link DpsActivity}, it keeps
 * {@link MainApplication#getCurrentActivity()} pointing at the activity in front.
 */
public class DpsFragmentActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.setCurrentActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MainApplication.setCurrentActivity(this);
	}

	@Override
	protected void onDestroy() {
		if (MainApplication.getCurrentActivity() == this) {
			MainApplication.setCurrentActivity(null);
		}
		super.onDestroy();
	}
}
