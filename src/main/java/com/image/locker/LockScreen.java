package com.image.locker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;
import androidx.core.os.CancellationSignal;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class LockScreen extends BaseActivity {

    TextView mPinIndicator;

    KeyPad mKeyPad;

    String mEnteredPassword = "";

    String mPassword;

    ILApplication mApplication;

    ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lock_screen);
        init();

        addInset(findViewById(R.id.topPadding), 0,
                findViewById(R.id.topPadding));
    }

    ImageView mFPIndicator;

    CancellationSignal mCancellationSignal = new CancellationSignal();

    @Override
    protected void onDestroy() {
        mCancellationSignal.cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (getIntent().getBooleanExtra("homepresslock", false))
            moveTaskToBack(true);
        else
            super.onBackPressed();

        if (mScreenLockTimer != null)
            mScreenLockTimer.cancel();
    }

    public void init() {
        mApplication = (ILApplication) getApplication();

        if (!Utils.LOW_ON_MEMORY)
            ((ImageView) findViewById(R.id.bg)).setImageDrawable(mApplication
                    .getBG());


        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(), "HelveticaNeueLTStd-MdCn.otf");

        ((TextView) findViewById(R.id.app_name)).setTypeface(typeface);

        ((TextView) findViewById(R.id.message1)).setTypeface(typeface);

        if (mApplication.mUserData == null) {
            mApplication.loadUserData();
        }

        mPassword = mApplication.mUserData.pin;
        TextView forgotPwd = findViewById(R.id.forgot_pwd);
        forgotPwd.setText(Html.fromHtml("<u>" + getString(R.string.forgot_password) + "</u>"));
        forgotPwd.setTypeface(typeface);
        forgotPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LockScreen.this, ForgotPasswordActivity.class);
                startActivity(intent);
            }
        });

        mPinIndicator = findViewById(R.id.pin_indicator);

        mKeyPad = findViewById(R.id.keypad);

        mKeyPad.setKeyPadListener(new KeyPad.KeypadListener() {
            @Override
            public void onKeyDown(int keyValue) {
                int length = mEnteredPassword.length();

                if (keyValue == 100) {
                    if (length >= 4) {
                        if (TextUtils.equals(mEnteredPassword,
                                mPassword)) {
                            unlock();

                        } else {
                            mEnteredPassword = "";
                            ErrorDialog dialog = new ErrorDialog();
                            dialog.mMessage = getString(R.string.pin_mismatch);
                            dialog.show(getFragmentManager(), "");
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

        mFPIndicator = findViewById(R.id.fp_indicator);
        FingerprintManagerCompat fingerprint = FingerprintManagerCompat.from(this);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefs_finger_print", false)
                && fingerprint.isHardwareDetected() && fingerprint.hasEnrolledFingerprints()) {
            mFPIndicator.setVisibility(View.VISIBLE);
            fingerprint.authenticate(null, 0, mCancellationSignal, new FingerprintManagerCompat.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(FingerprintManagerCompat.AuthenticationResult result) {
                    unlock();
                }
            }, null);
        }
    }

    public void unlock() {
        if (getIntent().getBooleanExtra("homepresslock", false)) {
            finish();
            return;
        }

        Intent intent = new Intent(this, LockedItemsListActivity.class);
        intent.putExtra("pwd", mPassword);
        startActivity(intent);

        finish();
    }

    private void sendPin() {
        String url = String.format("https://www.pin-mailer.example/webserver/pl_pinmailer.php?command=forgotPassword&email=%s&key=%s", Uri.encode(mApplication.mUserData.email.trim()), mApplication.mUserData.pin);

        new PINSendingTask().execute(url);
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

    @Override
    public void onLowMemory() {
        Utils.LOW_ON_MEMORY = true;
        super.onLowMemory();
    }

    class PINSendingTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(LockScreen.this);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setMessage(getString(R.string.please_wait));
            mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String urlString = params[0];
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setReadTimeout(15000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        result += line;
                    }
                    in.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            ErrorDialog dialog = new ErrorDialog();
            if ("SUCCESS".equals(result)) {
                dialog.mMessage = String.format(getString(R.string.send_pin_success), mApplication.mUserData.email);
            } else {
                dialog.mMessage = getString(R.string.send_pin_failed);
            }
            getFragmentManager().beginTransaction().add(dialog, "").commitAllowingStateLoss();
            super.onPostExecute(result);
        }
    }

    public static class ConfirmSendPIN extends DialogFragment {
        String mMessage;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null)
                mMessage = savedInstanceState.getString("message");

            LockScreen context = (LockScreen) getActivity();
            if (context != null) {
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(context);
                builder.setMessage(mMessage)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                context.sendPin();
                            }
                        }).setNegativeButton(android.R.string.cancel, null);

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

    public static class ErrorDialog extends DialogFragment {
        String mMessage;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            if (savedInstanceState != null)
                mMessage = savedInstanceState.getString("message");

            LockScreen context = (LockScreen) getActivity();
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
}
