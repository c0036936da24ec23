/*
 * Takes a recovery email, checks it with Android's email pattern and stores it, plus any PIN
 * passed as the "pwd" extra, in the user data shared through ILApplication. init fills mEmail and
 * mApplication, which saveEmail needs, and the save button is saveEmail's only caller.
 */
package com.image.locker;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

/**
 * Asks for the recovery email. On the first run it gets the new PIN as "pwd", stores both and
 * opens the main screen; from settings or the forgot-PIN screen it only changes the email.
 */
public class EmailSetUpActivity extends BaseActivity {

    EditText mEmail;
    ILApplication mApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_setup);
        init();
    }

    private void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mApplication = (ILApplication) getApplication();
        // The application object may not have loaded the user data yet, so it is loaded before the
        // email field is filled from it.
        if (mApplication.mUserData == null) {
            mApplication.loadUserData();
        }
        mEmail = findViewById(R.id.email);
        mEmail.setText(mApplication.mUserData.email);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveEmail();
            }
        });
    }

    private void saveEmail() {
        String email = mEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showError(getString(R.string.invalid_email_address), null);
            return;
        }
        String pin = getIntent().getStringExtra("pwd");
        mApplication.mUserData.email = email;
        if (pin != null) {
            mApplication.mUserData.pin = pin;
        }
        // The data is written before any screen change; without a "pwd" extra only the email
        // changes and the screen just closes.
        Utils.saveData(this, mApplication.mUserData);
        if (pin != null) {
            startActivity(new Intent(this, LockedItemsListActivity.class));
        }
        finish();
    }
}
