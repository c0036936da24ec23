/*
 * Shows the settings screen: a toolbar with an up arrow over a container filled with
 * SettingsFragment.
 */
package com.image.locker;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

/**
 * Hosts SettingsFragment below a toolbar.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // On re-creation the fragment manager restores the fragment itself; replacing it again
        // would add a fresh copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }
}
