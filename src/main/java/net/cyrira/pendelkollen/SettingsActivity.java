package net.cyrira.pendelkollen;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows the settings of R.xml.preferences; the values are stored in the default
 * SharedPreferences, where AlarmManagerBroadcastReceiver reads them.
 */
public class SettingsActivity extends PreferenceActivity
{

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
