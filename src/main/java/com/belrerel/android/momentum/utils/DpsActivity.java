package com.belrerel.android.momentum.utils;

import android.app.Activity;
import android.os.Bundle;

import com.belrerel.android.momentum.MainApplication;

/**
 * Base of the viewer's framework activities. It keeps {@link MainApplication#getCurrentActivity()}
 * pointing at the activity in front: set when the activity is created and each time it resumes,
 * cleared when it is destroyed while still the current one.
 */
public class DpsActivity extends Activity {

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
