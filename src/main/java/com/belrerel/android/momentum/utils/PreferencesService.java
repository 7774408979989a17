package com.belrerel.android.momentum.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrerel.android.momentum.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Simple class to provide the appropriate SharedPreferences object. The
 * SharedPreferences object is lazy-created on first use.
 * 
 */
@Singleton
public class PreferencesService
{

	private SharedPreferencesFactory _sharedPreferencesFactory;

	/**
	 * The singleton SharedPreferences object for use by all simple preferences operations.
	 */
	private SharedPreferences _sharedPreferences = null;

	@Inject
	public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory)
	{
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}

	/**
	 * This method will return the appropriate SharedPreferences object.
	 * 
	 * NOTE: this method will only lazy-create the appropriate SharedPreferences
	 * object once it is requested.
	 */
	public SharedPreferences getSharedPreferences()
	{
		// Created from the factory's default preferences on first use, then reused for every later
		// call.
		if (_sharedPreferences == null)
			_sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();

		return _sharedPreferences;
	}

	/**
	 * Simple method to store a boolean value as a preference.
	 * 
	 * @param resId The string resource id of the preference key.
	 * @param value The value to store.
	 */
	public void setBoolean(int resId, boolean value)
	{
		Context context = MainApplication.getAppContext();
		// The key is the text of the string resource, so changing that resource changes which
		// stored preference is read or written.
		String key = context.getString( resId );
		// apply() commits to memory at once and writes to disk asynchronously.
		getSharedPreferences().edit().putBoolean(key, value).apply();
	}

	/**
	 * Simple method to get a boolean preference. This method will return NULL if
	 * the preference is not set.
	 * 
	 * @param resId The string resource id of the preference key.
	 * @return The stored value, or null if not set.
	 */
	public Boolean getBoolean(int resId)
	{
		Context context = MainApplication.getAppContext();
		String key = context.getString( resId );
		// contains() separates an unset key from a stored false. Because of that check, the false
		// default is never returned for a missing key.
		return (getSharedPreferences().contains(key) ? getSharedPreferences().getBoolean(key, false) : null);
	}
	
	/**
	 * Simple method to get a boolean preference. This method will return the
	 * passed default value if the preference value is not set.
	 * 
	 * @param resId The string resource id of the preference key.
	 * @param defaultValue The value to return if the preference is not set.
	 * @return The stored value, or the default value.
	 */
	public boolean getBoolean(int resId, boolean defaultValue)
	{
		Context context = MainApplication.getAppContext();
		String key = context.getString( resId );
		return getSharedPreferences().getBoolean(key, defaultValue);
	}

	/**
	 * Registers a listener whenever a key changes
	 * 
	 * @param listener The {@link SharedPreferences.OnSharedPreferenceChangeListener} to be called whenever a
	 *                 shared preference is changed
	 */
	public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener)
	{
		// SharedPreferences holds listeners weakly, so the caller must keep its own reference.
		getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}
}
