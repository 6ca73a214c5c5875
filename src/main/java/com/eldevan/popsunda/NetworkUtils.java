package com.eldevan.popsunda;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

/**
 * Tells whether the app may use the network, as the settings checkbox says.
 */
public final class NetworkUtils {

  static final String KEY_NETWORK_ENABLED = "network_enabled";

  private static SharedPreferences preferences;

  private NetworkUtils() {
  }

  static void init(Context context) {
    // Keeps the application context, so the static field holds no activity.
    preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
  }

  public static boolean isEnabled() {
    // Before init, or while the setting was never saved, the network counts as enabled.
    return preferences == null || preferences.getBoolean(KEY_NETWORK_ENABLED, true);
  }
}
