/*
 * Fills the about screen once, on creation: the app name comes from resources and the version name
 * from the package manager's entry for this app's own package.
 */
package com.app.call_for_user;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ((TextView) findViewById(R.id.about_name)).setText(R.string.app_name);
        // getPackageInfo throws the checked NameNotFoundException; in that case the version line
        // is left blank instead of showing a partial text.
        try {
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            ((TextView) findViewById(R.id.about_version)).setText("Version " + version);
        } catch (PackageManager.NameNotFoundException e) {
            ((TextView) findViewById(R.id.about_version)).setText("");
        }
    }
}
