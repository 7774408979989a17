/*
 * Wraps the two Android ways of opening SharedPreferences, both resolved against the application
 * context from MainApplication, so callers need no Context of their own.
 */
package com.belrerel.android.momentum.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belrerel.android.momentum.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 *
 * Supplies SharedPreferences instances.
 */
@Singleton
public class SharedPreferencesFactory {

	@Inject
	public SharedPreferencesFactory(){}

	public SharedPreferences getSharedPreferences(String key, int mode){
		// The name and mode pass straight through to Context.getSharedPreferences.
		return MainApplication.getAppContext().getSharedPreferences(key, mode);

	}

	public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager(){
		return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
	}

}
