/*
 * Builds the settings screen from a preference XML resource and wires its entries to actions:
 * opening the PIN or email setup screens, launching the store listing, composing a feedback email,
 * and gating the fingerprint checkbox. All wiring happens once in onCreate through init, which
 * also caches the application object that onResume reads to show the saved email as a summary. The
 * fingerprint checkbox can be turned on only when the fingerprint permission is already granted
 * and the device has an enrolled fingerprint. Otherwise it may ask for the permission and rejects
 * the change, so the user must tap again after granting.
 */
package com.image.locker;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;

public class SettingsFragment extends PreferenceFragment {

    /**
     * These keys must match the keys in the preference XML, because init looks each one up with
     * findPreference and calls methods on the result straight away.
     */
    public static final String PREFERENCES_RATE_US = "prefs_rate_us";
    public static final String PREFERENCES_FEEDBACK = "prefs_feedback";
    public static final String PREFERENCES_VERSION = "prefs_version";

    public static final String PREFERENCES_PIN_CHANGE = "prefs_pin_change";
    public static final String PREFERENCES_EMAIL_CHANGE = "prefs_email_change";

    public static final String PREFERENCES_FINGER_PRINT = "prefs_finger_print";

    ILApplication mApplication;
    Preference mEmail;

    CheckBoxPreference fp;

    public static final String PERMISSION_FP_NAME = Manifest.permission.USE_FINGERPRINT;
    /**
     * Request code passed to requestPermissions; because the request is made through
     * getActivity(), the host activity, not this fragment, receives the result.
     */
    public static final int PERMISSION_FINGER_PRINT = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before init, since every findPreference call there relies on the loaded
        // hierarchy.
        addPreferencesFromResource(R.xml.setttings);
        init();
    }

    private void init(){
        Preference versionPref = findPreference(PREFERENCES_VERSION);
        try {
            Activity act = getActivity();
            PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            // For example, versionName "1.2" and versionCode 5 give the summary "1.2 - 5".
            versionPref.setSummary(pInfo.versionName + " - " + pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Cached for onResume and launchStore, which read it later.
        mApplication = (ILApplication)getActivity().getApplication();

        Preference pinChange = findPreference(PREFERENCES_PIN_CHANGE);
        pinChange.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(getActivity(), PinSetupActivity.class);
                startActivity(intent);
                return false;
            }
        });

        mEmail = findPreference(PREFERENCES_EMAIL_CHANGE);
        mEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                Intent intent = new Intent(getActivity(), EmailSetUpActivity.class);
                startActivity(intent);
                return false;
            }
        });

        Preference rate = findPreference(PREFERENCES_RATE_US);
        rate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The analytics event is logged before the store launch, so it is recorded even
                // when no store app can open the link.
                FlurryAgent.logEvent("RATE_SETTINGS");
                launchStore();
                return false;
            }
        });

        Preference feedback = findPreference(PREFERENCES_FEEDBACK);
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                sendEmail();
                return false;
            }
        });

        fp = (CheckBoxPreference) findPreference(PREFERENCES_FINGER_PRINT);
        // Returning true from this listener stores newValue, while returning false keeps the
        // checkbox in its previous state.
        fp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Unchecking is always accepted without any checks.
                if (Boolean.FALSE.equals(newValue))
                    return true;
                // The permission dialog is asynchronous, so on a first attempt the check below
                // still sees no grant and the box stays unchecked until the user taps again.
                if (!hasFPPermission())
                    requestPermission();
                return isFingerPrintSet();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so an email changed in EmailSetUpActivity appears as the summary
        // after returning; an empty email leaves the existing summary unchanged.
        if(mApplication != null){
            if(mApplication.mUserData != null){
                if (!TextUtils.isEmpty(mApplication.mUserData.email)) {
                    mEmail.setSummary(mApplication.mUserData.email);
                }
            }
        }
    }

    private void launchStore() {
        // The package name is appended to the store_link string to form the listing URI.
        Uri marketUri = Uri.parse(getString(R.string.store_link)
                + getActivity().getPackageName());
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);

        try {
            // The "rated" flag is committed synchronously before startActivity, so it is set even
            // when no store app exists and the toast is shown.
            mApplication.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
                    .putBoolean("rated", true).commit();
            startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
        }
    }

    private void sendEmail() {
        Uri uri = Uri.parse("mailto:feedback@mail.example");
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(uri);
        Activity act = getActivity();
        // Stays empty if the package lookup fails, leaving a subject of just the app name followed
        // by " : gp".
        String version = "";
        try {
            PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);
            version = " v:  " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + version + " : gp");
        // Prefills the body with device model and brand, then the OS release and SDK level,
        // followed by a blank line for the user's text.
        emailIntent.putExtra(Intent.EXTRA_TEXT, "Model: "+Build.MODEL+"/"+Build.BRAND + " \n" +
                "Android Version: " + Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK_INT + "\n\n");
        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(act, "Could not launch email composer", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean hasFPPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when a request was actually sent; the fingerprint listener ignores this
     * result.
     */
    private boolean requestPermission(){

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {


            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.USE_FINGERPRINT},
                    PERMISSION_FINGER_PRINT);
            return true;
        }
        return false;
    }

    private boolean isFingerPrintSet() {

        // The permission is checked again because a request made just before may still be pending.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {

            return false;
        }

        FingerprintManager fingerPrint = (FingerprintManager) getActivity()
                .getSystemService(Context.FINGERPRINT_SERVICE);
        // Even with the permission granted, enabling requires at least one enrolled fingerprint.
        if(fingerPrint.hasEnrolledFingerprints()){

            return true;
        }
        return false;
    }
}
