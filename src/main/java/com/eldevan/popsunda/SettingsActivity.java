/*
 * Shows the settings as a preference fragment inflated from R.xml.settings and placed in the
 * activity's content view.
 */
package com.eldevan.popsunda;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings screen: whether the app may use the network.
 */
public class SettingsActivity extends FragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The fragment is added only on first creation. After a recreation the fragment manager
		// restores it, and adding it again would stack a second copy.
		if (savedInstanceState == null)
		{
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SettingsFragment())
					.commit();
		}
	}

	public static class SettingsFragment extends PreferenceFragmentCompat
	{
		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
		{
			setPreferencesFromResource(R.xml.settings, rootKey);
		}
	}
}
