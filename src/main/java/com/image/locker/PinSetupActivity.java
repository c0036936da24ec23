package com.image.locker;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class PinSetupActivity extends BaseActivity {

    TextView mPinIndicator;

    KeyPad mKeyPad;

    TextView mMessage;
    CheckBox mEnableFingerprint;

    String mEnteredPassword = "";
    String mFirstPassword;
    String mEmail;

    ILApplication mApplication;

    String mOldPassword;

    public static final int PERMISSION_FINGER_PRINT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_setup);

        init();

        addInset(findViewById(R.id.topPadding), 0,
                findViewById(R.id.bottomPadding));
    }

    private void init() {
        mApplication = (ILApplication) getApplication();

        if (!Utils.LOW_ON_MEMORY)
            ((ImageView) findViewById(R.id.bg)).setImageDrawable(mApplication
                    .getBG());

        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "HelveticaNeueLTStd-MdCn.otf");

        if (mApplication.mUserData == null) {
            mApplication.loadUserData();
        }

        mOldPassword = mApplication.mUserData.pin;

        mMessage = findViewById(R.id.message1);
        mMessage.setTypeface(typeface);

        TextView appName = findViewById(R.id.app_name);
        appName.setTypeface(typeface);

        if (!TextUtils.isEmpty(mOldPassword))
            mMessage.setText(R.string.enter_new_pin);

        mPinIndicator = findViewById(R.id.pin_indicator);


        mKeyPad = findViewById(R.id.keypad);

        mEnableFingerprint = findViewById(R.id.enable_fingerprint);

        if (!isHardwarePresent()) {
            mEnableFingerprint.setChecked(false);
            mEnableFingerprint.setVisibility(View.GONE);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("prefs_finger_print", false).commit();
        }


        mKeyPad.setKeyPadListener(new KeyPad.KeypadListener() {
            @Override
            public void onKeyDown(int keyValue) {
                int length = mEnteredPassword.length();

                if (keyValue == 100) {

                    if (length >= 4) {

                        if (TextUtils.isEmpty(mFirstPassword)) {
                            mFirstPassword = mEnteredPassword;
                            mEnteredPassword = "";

                            mMessage.setText(R.string.confirm_pin);

                        } else {
                            if (TextUtils.equals(mEnteredPassword, mFirstPassword)) {
                                savePin();
                            } else {
                                ErrorDialog dialog = new ErrorDialog();
                                dialog.mMessage = getString(R.string.pin_mismatch);
                                dialog.show(getFragmentManager(), "");

                                if (!TextUtils.isEmpty(mOldPassword))
                                    mMessage.setText(R.string.enter_new_pin);
                                else
                                    mMessage.setText(R.string.setup);

                                mEnteredPassword = "";
                                mFirstPassword = "";
                            }
                        }

                        updatePinIndicator();

                        return;
                    }
                } else if (keyValue == 99) {
                    if (length > 0) {
                        mEnteredPassword = mEnteredPassword.substring(0, length - 1);
                        updatePinIndicator();
                    }
                } else {

                    if (length < 6) {
                        mEnteredPassword = mEnteredPassword + keyValue;
                        updatePinIndicator();
                    }
                }
            }
        });
    }

    void showConfirmEmail(int visibility) {
        findViewById(R.id.email_confirm_line).setVisibility(visibility);
    }

    private void savePin() {

        if (TextUtils.isEmpty(mOldPassword)) {

            if (shouldAsk()) {
                if (!requestFingerPermission()) {
                    startEmailSetup();
                    finish();
                }
                return;
            }

            if (mEnableFingerprint.isChecked()) {
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("prefs_finger_print", true).commit();
            }

            startEmailSetup();

            finish();

        } else {
            mApplication.mUserData.pin = mFirstPassword;
            Utils.saveData(this, mApplication.mUserData);
            Toast.makeText(this, getString(R.string.pin_change_success), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void startEmailSetup() {
        Intent intent = new Intent(this, EmailSetUpActivity.class);
        intent.putExtra("pwd", mFirstPassword);
        startActivity(intent);
    }

    private boolean shouldAsk() {
        if (mEnableFingerprint.getVisibility() == View.VISIBLE && mEnableFingerprint.isChecked()) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        } else {
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("prefs_finger_print", false).commit();
        }
        return false;
    }

    private void updatePinIndicator() {
        int l = mEnteredPassword.length();

        String str = "";

        for (int i = 0; i < l; i++) {
            str += "*";
            if (i != l - 1)
                str += " ";
        }

        mPinIndicator.setText(str);
    }

    public static class ErrorDialog extends DialogFragment {
        String mMessage;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null)
                mMessage = savedInstanceState.getString("message");

            PinSetupActivity context = (PinSetupActivity) getActivity();
            if (context != null) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
                builder.setMessage(mMessage)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null);
                return builder.create();
            }

            return super.onCreateDialog(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putString("message", mMessage);
        }
    }

    private boolean requestFingerPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.USE_FINGERPRINT},
                    PERMISSION_FINGER_PRINT);

            return true;

        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_FINGER_PRINT: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("prefs_finger_print", true).commit();
                } else {
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("prefs_finger_print", false).commit();
                }
                startEmailSetup();
                finish();
                break;
            }
        }
    }

    private boolean isHardwarePresent() {
        return FingerprintManagerCompat.from(this).isHardwareDetected();
    }
}
