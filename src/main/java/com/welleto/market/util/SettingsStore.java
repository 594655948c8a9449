/*
 * Gives read-only access to the default SharedPreferences. getInstance builds a new wrapper on
 * every call, and every wrapper reads the same default preference file.
 */
package com.welleto.market.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences.
 */
public class SettingsStore {
	private SharedPreferences prefs;

	private SettingsStore(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SettingsStore getInstance(Context context) {
		return new SettingsStore(context);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return prefs.getBoolean(key, defValue);
	}
}
