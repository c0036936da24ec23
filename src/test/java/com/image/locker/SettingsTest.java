/*
 * Tests the settings screen opened from the main menu, covering the PIN and email changes, the
 * version, rate and feedback rows, and the fingerprint switch, and also tests the help screen.
 * storeUser saves a user with PIN 1234, loads it into the app and starts the main screen before
 * each test. Preferences are looked up in the PreferenceFragment held in settings_container and
 * tapped through the ListView that the fragment fills.
 */
package com.image.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class SettingsTest extends LockerTestCase {

    LockedItemsListActivity main;

    @Before
    public void storeUser() {
        UserData data = new UserData();
        data.pin = "1234";
        data.email = "old@mail.example";
        Utils.saveData(app, data);
        // loadUserData runs after saving, so the app holds the stored user before any screen
        // starts.
        app.loadUserData(); // as the splash does
        main = start(LockedItemsListActivity.class);
    }

    SettingsActivity openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return follow(main, SettingsActivity.class);
    }

    /**
     * Returns null when the fragment has no preference with this key, and the callers would then
     * fail.
     */
    static Preference preference(Activity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager()
                .findFragmentById(R.id.settings_container);
        return fragment.findPreference(key);
    }

    /** Taps the preference's row in the settings list. */
    static void tap(Activity settings, String key) {
        Preference preference = preference(settings, key);
        ListView list = settings.findViewById(android.R.id.list);
        // Matches the row by the identity of its adapter item. The item click, not a view, drives
        // the preference's handling, so a null view is passed.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // Reached only when no row in the list holds this preference.
        fail(key + " is not listed");
    }

    @Test
    public void settingsChangesThePinAndTheNewPinUnlocks() {
        SettingsActivity settings = openSettings();
        tap(settings, SettingsFragment.PREFERENCES_PIN_CHANGE);
        PinSetupActivity setup = follow(settings, PinSetupActivity.class);
        // Opened from settings, PIN setup asks for a new PIN. Two matching entries save it, show a
        // success toast and finish the screen.
        assertEquals(app.getString(R.string.enter_new_pin), text(setup, R.id.message1));
        enterPin(setup, "5678");
        enterPin(setup, "5678");
        assertEquals(app.getString(R.string.pin_change_success), ShadowToast.getTextOfLatestToast());
        assertTrue(setup.isFinishing());
        assertEquals("5678", Utils.loadData(app).pin);

        // A fresh LockScreen accepts the new PIN and opens the main screen.
        LockScreen lock = start(LockScreen.class);
        enterPin(lock, "5678");
        follow(lock, LockedItemsListActivity.class);
    }

    @Test
    public void settingsChangesTheEmailAndShowsItAsSummary() {
        SettingsActivity settings = openSettings();
        Preference email = preference(settings, SettingsFragment.PREFERENCES_EMAIL_CHANGE);
        assertEquals("old@mail.example", email.getSummary());
        // The settings controller is kept so settings can be paused while email setup is in front
        // and resumed afterwards. The summary is checked again after the resume.
        ActivityController<?> controller = last();
        tap(settings, SettingsFragment.PREFERENCES_EMAIL_CHANGE);
        controller.pause();
        EmailSetUpActivity setup = follow(settings, EmailSetUpActivity.class);
        ((EditText) setup.findViewById(R.id.email)).setText("new@mail.example");
        click(setup, R.id.save);
        assertTrue(setup.isFinishing());
        // Saving from settings finishes email setup without starting another screen, and the
        // stored PIN is left unchanged.
        assertNull(shadowOf(setup).getNextStartedActivity());
        controller.resume();
        idle();
        assertEquals("new@mail.example", email.getSummary().toString());
        assertEquals("new@mail.example", Utils.loadData(app).email);
        assertEquals("1234", Utils.loadData(app).pin);
    }

    @Test
    public void settingsShowsTheVersionRatesSendsFeedbackAndTogglesFingerprint() {
        SettingsActivity settings = openSettings();
        assertEquals("56.0 - 56", preference(settings, SettingsFragment.PREFERENCES_VERSION).getSummary());

        tap(settings, SettingsFragment.PREFERENCES_RATE_US);
        // Rating stores "rated" in the "prefs" preferences and opens a view intent for the store
        // link with the package name appended.
        assertTrue(app.getSharedPreferences("prefs", 0).getBoolean("rated", false));
        Intent store = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(app.getString(R.string.store_link) + "com.image.locker", store.getDataString());

        tap(settings, SettingsFragment.PREFERENCES_FEEDBACK);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        // Feedback sends a mailto intent whose subject holds the app name and the version.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals(app.getString(R.string.app_name) + " v:  56.0 : gp", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // The fingerprint turns on only with the permission and an enrolled finger.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Without the permission, the tap only requests USE_FINGERPRINT. With the permission but
        // no enrolled finger it stays off. Once one fingerprint is enrolled, a tap turns it on and
        // the next tap turns it off.
        tap(settings, SettingsFragment.PREFERENCES_FINGER_PRINT);
        assertEquals(Manifest.permission.USE_FINGERPRINT,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(prefs.getBoolean("prefs_finger_print", true));
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        tap(settings, SettingsFragment.PREFERENCES_FINGER_PRINT);
        assertFalse(prefs.getBoolean("prefs_finger_print", true));
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setDefaultFingerprints(1);
        tap(settings, SettingsFragment.PREFERENCES_FINGER_PRINT);
        assertTrue(prefs.getBoolean("prefs_finger_print", false));
        tap(settings, SettingsFragment.PREFERENCES_FINGER_PRINT);
        assertFalse(prefs.getBoolean("prefs_finger_print", true));
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_help);
        HelpActivity help = follow(main, HelpActivity.class);
        String expected;
        // Reads the raw help resource as UTF-8 and compares it with the screen's text, both
        // trimmed.
        try (InputStream in = app.getResources().openRawResource(R.raw.help)) {
            expected = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(expected.startsWith("Image Locker keeps your pictures behind a PIN."));
        assertEquals(expected.trim(), text(help, R.id.help_content).trim());
    }
}
