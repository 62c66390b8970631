package com.app.call_for_user;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows and edits the preferences the app reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These preferences are kept in the default shared preferences, where ProvisionTask reads
        // them.
        addPreferencesFromResource(R.xml.preferences);
    }
}
