package com.solravio.animatedwallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/* Settings screen of the wallpaper, stored where GIFWallpaperService reads them. */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName(
				GIFWallpaperService.SHARED_PREFS_NAME);
		addPreferencesFromResource(R.xml.settings);
	}
}
