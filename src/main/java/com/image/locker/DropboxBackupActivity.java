/*
 * Connects a Dropbox account through the SDK's PKCE sign-in, keeps the resulting tokens in shared
 * preferences, shows the account and last backup time, and starts either a sync of the backup or
 * the deletion of the online files. Pressing login opens the SDK's auth screen; onResume then
 * stores the returned token and starts background tasks that fill in the account name and backup
 * time. Restore goes through prepareSync to startDownloader, which runs DropboxSyncTask. That task
 * reports back through local broadcasts, handled by the receiver registered in init, which updates
 * or dismisses the shared mProgressDialog. Every background task first calls initDropboxClient,
 * which rebuilds mDbxClient from the stored tokens and refreshes them if they have expired.
 */
package com.image.locker;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.image.locker.sync.DropboxSyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONObject;

public class DropboxBackupActivity extends BaseActivity {

    public static final String BACKUP_REMIND = "backup_remind_time";
    public static final String BACKUP_DATE = "backup_date";

    /**
     * Used as the OAuth client identifier in reqAuthToDropbox and in every DbxCredential built by
     * initDropboxClient, so a refresh uses the same key as the sign-in.
     */
    public static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    /**
     * Read only by getKeys, which needs both of these entries present; nothing in this class
     * writes them.
     */
    public static final String ACCESS_KEY_NAME = "ACCESS_KEY";
    public static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
    /**
     * Preference keys that onResume fills from the sign-in result and initDropboxClient reads
     * back; EXPIRES_AT holds epoch milliseconds, or -1 when no credential came with the token.
     */
    public static final String ACCESS_TOKEN = "ACCESS_TOKEN";
    public static final String REFRESH_TOKEN = "REFRESH_TOKEN";
    public static final String EXPIRES_AT = "EXPIRES_AT";

    /**
     * Never written here; clearKeys only removes it on logout.
     */
    public static final String LAST_BACKUP = "LAST_BACKUP";

    public static final String ACCOUNT_USER_NAME = "USER_NAME";
    public static final String ACCOUNT_USER_EMAIL = "USER_EMAIL";
    /**
     * Serves both as a broadcast action from the sync task and as a preference flag recording
     * whether the last sync failed.
     */
    public static final String SYNC_FAILED = "db_sync_failed";

    /**
     * Shows the account line or lines, with a backup line appended by updateBackupTime; onDestroy
     * sets it to null so late task callbacks skip the UI.
     */
    TextView mUserName;
    NewDBManager mDbManager;
    ProgressDialog mProgressDialog;
    Button mRestore;
    CheckBox mWifiSync;
    Button mLogin;
    /**
     * 0 means not fetched yet, -1 means no time.json exists online, and any other value is the
     * backup time in epoch milliseconds; caching it spares onResume a second download.
     */
    long mLastBackup = 0;
    /**
     * Rebuilt by initDropboxClient on background threads; it stays null until a stored access
     * token exists.
     */
    public DbxClientV2 mDbxClient;
    LocalBroadcastManager mLocalBroadcastManager;
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Copied into each DropboxSyncTask; it is false only when the user picks the data-only option
     * off Wi-Fi.
     */
    boolean mCompleteSyncSelected = true;
    /**
     * Set once a success broadcast arrives and returned to the caller as the isRestore extra.
     */
    boolean mSyncSuccess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dropboxbackup);
        init();
        addInset();
    }

    @Override
    protected void onDestroy() {
        // loaduserName and updateBackupTime both check for null, so tasks that finish after
        // destruction leave the views alone.
        mUserName = null;
        // Pairs with the registration at the end of init; without it, sync broadcasts would keep
        // reaching this destroyed activity.
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    void init() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mUserName = findViewById(R.id.username);
        mDbManager = new NewDBManager(this);
        mRestore = findViewById(R.id.restore);
        mLogin = findViewById(R.id.authorize);
        mWifiSync = findViewById(R.id.wifi_sync_attachments);
        // Attached before setChecked below, so restoring a stored true fires it once and simply
        // writes the same value back.
        mWifiSync.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getSharedPreferences("prefs", MODE_PRIVATE).edit().putBoolean("wifi_attachments", isChecked).commit();
            }
        });

        SharedPreferences sharedPreferences = getSharedPreferences("prefs", MODE_PRIVATE);
        mWifiSync.setChecked(sharedPreferences.getBoolean("wifi_attachments", false));

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A non-empty stored access token is the only sign of being logged in, so it
                // decides whether this button logs out or starts a sign-in.
                if (!TextUtils.isEmpty(getKey(ACCESS_TOKEN))) {
                    logout();
                } else {
                    // A null network info is taken as offline, and the sign-in is not started.
                    if (Utils.getNetworkInfo(DropboxBackupActivity.this) == null) {
                        showError(getString(R.string.offline_message), null);
                        return;
                    }
                    reqAuthToDropbox();
                }
            }
        });

        findViewById(R.id.delete_online).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike login and restore, deletion runs without checking the network first.
                new OnlineDeleter().execute();
            }
        });

        mRestore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Utils.getNetworkInfo(DropboxBackupActivity.this) == null) {
                    showError(getString(R.string.offline_message), null);
                    return;
                }
                prepareSync();
            }
        });

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Progress actions only change the dialog text; the success and failure actions dismiss
        // the dialog and show the outcome.
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("db_downloading_data".equals(action)) {
                    setProgressMessage(getString(R.string.download_progress_dropbox));
                } else if ("db_downloading_attachments".equals(action)) {
                    // The current and total counts default to 0 when the sender leaves them out.
                    setProgressMessage(String.format(getString(R.string.downloading_attachments), intent.getIntExtra("current", 0), intent.getIntExtra("total", 0)));
                } else if (SYNC_FAILED.equals(action)) {
                    // Persisting the flag lets it outlast this screen; a later success broadcast
                    // sets it back to false.
                    mSP.edit().putBoolean(SYNC_FAILED, true).commit();
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    showError(getString(R.string.problem_download), null);
                } else if ("db_sync_success".equals(action)) {
                    mSP.edit().putBoolean(SYNC_FAILED, false).commit();
                    mSyncSuccess = true;
                    // The launching intent is reused so the caller receives RESULT_OK with
                    // isRestore set to true.
                    Intent resIntent = getIntent();
                    resIntent.putExtra("isRestore", mSyncSuccess);
                    DropboxBackupActivity.this.setResult(RESULT_OK, resIntent);
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    showError(getString(R.string.dropbox_sync_success), null);
                } else if ("db_uploading_attachments".equals(action)) {
                    setProgressMessage(String.format(getString(R.string.uploading_attachments), intent.getIntExtra("current", 0), intent.getIntExtra("total", 0)));
                } else if ("db_uploading_data".equals(action)) {
                    setProgressMessage(getString(R.string.uploading_progress));
                }
            }
        };

        // The filter lists exactly the six actions the receiver tests for, so any other local
        // broadcast never reaches it.
        IntentFilter filter = new IntentFilter();

        filter.addAction("db_downloading_attachments");
        filter.addAction("db_downloading_data");
        filter.addAction(SYNC_FAILED);
        filter.addAction("db_sync_success");
        filter.addAction("db_uploading_attachments");
        filter.addAction("db_uploading_data");

        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
    }

    void logout() {
        clearKeys();
        // The SDK keeps the last login's result, which onResume would otherwise store again.
        AuthActivity.result = null;
        // Returns the UI to the logged-out state; restore stays disabled until a new token
        // arrives.
        mUserName.setText("");
        mLogin.setText(R.string.login);
        mRestore.setEnabled(false);
    }

    /**
     * Broadcasts that arrive after the dialog was dismissed, or before it was shown, are dropped
     * silently.
     */
    void setProgressMessage(String message) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setMessage(message);
        }
    }

    /**
     * Asks the user to choose only when Wi-Fi-only attachments is on and there is no Wi-Fi. With
     * the preference on and Wi-Fi connected, or with it off on any network, a complete sync starts
     * straight away.
     */
    void prepareSync() {
        if (getSharedPreferences("prefs", MODE_PRIVATE).getBoolean("wifi_attachments", false)) {
            if (!Utils.isConnectedWifi(DropboxBackupActivity.this)) {
                confirmSyncType();
                return;
            }
        }
        mCompleteSyncSelected = true;
        startDownloader();
    }

    /**
     * Both buttons start the same sync and differ only in the flag: sync_data sets false to skip
     * attachments, and sync_everything sets true.
     */
    void confirmSyncType() {
        showError(getString(R.string.data_alert), getString(R.string.wifi_warning), getString(R.string.sync_data), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCompleteSyncSelected = false;
                startDownloader();
            }
        }, getString(R.string.sync_everything), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mCompleteSyncSelected = true;
                startDownloader();
            }
        });
    }

    /**
     * One dialog is reused across runs; it cannot be cancelled, so only the receiver's success or
     * failure handling dismisses it.
     */
    void startDownloader() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(DropboxBackupActivity.this);
        }
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        DropboxSyncTask dbSyncTask = new DropboxSyncTask();
        // The flag and context are set as fields before execute, because the task reads them once
        // it runs.
        dbSyncTask.mCompleteSyncSelected = mCompleteSyncSelected;
        dbSyncTask.mContext = DropboxBackupActivity.this;
        dbSyncTask.execute();
    }

    /**
     * When both name and email are stored, both are shown. Otherwise the email alone is shown, and
     * GetCurrentAccountTask fetches the account; its onPostExecute stores both values and calls
     * this again, which then takes the first branch.
     */
    private void loaduserName() {
        String userName = getSharedPreferences("prefs", MODE_PRIVATE).getString(ACCOUNT_USER_NAME,
                null);
        String userEmail = getSharedPreferences("prefs", MODE_PRIVATE).getString(ACCOUNT_USER_EMAIL,
                null);
        if (mUserName != null) {
            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userEmail)) {
                mUserName.setText(userName + "\n" + userEmail);
                mLogin.setText(R.string.logout);
            } else {
                mUserName.setText(userEmail);
                mLogin.setText(R.string.logout);
                new GetCurrentAccountTask().execute();
            }
        }
    }

    /**
     * The sign-in runs in the SDK's own activity; its result is only read in onResume when the
     * user comes back.
     */
    private void reqAuthToDropbox() {
        Auth.startOAuth2PKCE(this, APP_KEY,
                DbxRequestConfig.newBuilder(APP_KEY).withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build());

        Utils.log("Start authentication...");
    }

    @Override
    protected void onResume() {
        // There are three cases: a fresh sign-in token is stored; an already stored token is only
        // displayed; with neither, restore is disabled. logout clears AuthActivity.result, so
        // after a logout the first branch does not store the old token again.
        String token = Auth.getOAuth2Token();
        DbxCredential credential = Auth.getDbxCredential();

        Utils.log("last backup : " + mLastBackup);

        if (!TextUtils.isEmpty(token)) {
            storeKeys(ACCESS_TOKEN, token);
            // -1 and an empty refresh token are the markers initDropboxClient uses to build a
            // plain token client with no refresh.
            storeKeys(EXPIRES_AT,
                    credential != null ? credential.getExpiresAt() : -1);
            storeKeys(REFRESH_TOKEN, credential != null ? credential.getRefreshToken() : "");
            loaduserName();
            // A cached time other than 0 is appended straight after loaduserName resets the text;
            // 0 triggers a new download.
            if (mLastBackup == 0) {
                new TimeCheckTask().execute();
            } else {
                updateBackupTime(mLastBackup);
            }
            mRestore.setEnabled(true);
        } else if (!TextUtils.isEmpty(getKey(ACCESS_TOKEN))) {
            loaduserName();
            if (mLastBackup == 0) {
                new TimeCheckTask().execute();
            } else {
                updateBackupTime(mLastBackup);
            }
            mRestore.setEnabled(true);
        } else {
            mRestore.setEnabled(false);
        }

        super.onResume();
    }

    /**
     * Returns {key, secret} only when both are stored, otherwise null.
     */
    public static String[] getKeys(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "prefs", MODE_PRIVATE);
        String key = prefs.getString(ACCESS_KEY_NAME, null);
        String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        if (key != null && secret != null) {
            String[] ret = new String[2];
            ret[0] = key;
            ret[1] = secret;
            return ret;
        } else {
            return null;
        }
    }

    /**
     * commit writes synchronously, so a background initDropboxClient started right after sees the
     * new value.
     */
    private void storeKeys(String key, String value) {
        SharedPreferences.Editor edit = mSP.edit();
        edit.putString(key, value);
        edit.commit();
    }

    /**
     * Besides saving the long, logs it formatted as a clock time; it is used for EXPIRES_AT.
     */
    private void storeKeys(String key, long time) {
        SharedPreferences.Editor edit = mSP.edit();
        edit.putLong(key, time);
        edit.commit();

        SimpleDateFormat format = new SimpleDateFormat("h:mm a dd MMM yyyy");

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);

        Utils.log("Expires at : " + format.format(calendar.getTime()));
    }

    /**
     * Removes the token, account details, backup marker and failure flag; the refresh token and
     * expiry remain, but initDropboxClient ignores them while no access token is stored.
     */
    private void clearKeys() {
        SharedPreferences.Editor edit = getSharedPreferences(
                "prefs", MODE_PRIVATE).edit();
        edit.remove(ACCESS_TOKEN);
        edit.remove(ACCOUNT_USER_NAME);
        edit.remove(ACCOUNT_USER_EMAIL);
        edit.remove(LAST_BACKUP);
        edit.remove(SYNC_FAILED);
        edit.commit();
        // Revocation is a network call, so it runs on its own thread, using whichever client the
        // last initDropboxClient built; with none built, it does nothing, and errors are only
        // logged.
        new Thread() {
            @Override
            public void run() {
                if (mDbxClient != null) {
                    try {
                        mDbxClient.auth().tokenRevoke();
                    } catch (DbxException e) {
                        Utils.log("Logout exception");
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.run();
            }
        }.start();
    }

    /**
     * Missing keys come back as "", so TextUtils.isEmpty treats them as logged out.
     */
    private String getKey(String key) {
        return mSP.getString(key, "");
    }

    /**
     * Fetches the account on a background thread, then stores its name and email on the main
     * thread.
     */
    class GetCurrentAccountTask extends AsyncTask<Void, Void, FullAccount> {
        private Exception mException;

        @Override
        protected void onPostExecute(FullAccount account) {
            super.onPostExecute(account);
            // A null account means doInBackground caught a DbxException; stored values and text
            // stay as they were.
            if (account != null) {
                String userName = account.getName().getDisplayName();
                storeKeys(ACCOUNT_USER_NAME, userName);
                storeKeys(ACCOUNT_USER_EMAIL, account.getEmail());
                loaduserName();
            }
        }

        @Override
        protected FullAccount doInBackground(Void... params) {
            try {
                initDropboxClient();
                return mDbxClient.users().getCurrentAccount();
            } catch (DbxException e) {
                mException = e;
            }

            return null;
        }
    }

    /**
     * Reads the backup time from a time.json in the root of the app's Dropbox folder. It returns
     * -1 when no such file is listed, 0 on any error or when the "time" key is missing, and
     * otherwise that value; for example, {"time": 1500} returns 1500.
     */
    public class TimeCheckTask extends AsyncTask<Void, String, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            long downloadStartTime = System.currentTimeMillis();
            Utils.log("abt to download time");
            long backupTime = 0;
            try {
                initDropboxClient();
                ListFolderResult folder = mDbxClient.files().listFolder("");
                Metadata timeFile = null;
                // Only root entries are checked, with an exact, case-sensitive name match; if
                // several match, the last one wins.
                for (Metadata file : folder.getEntries()) {
                    Utils.log("file name : " + file.getName());
                    if ("time.json".equals(file.getName())) {
                        timeFile = file;
                    }
                }
                File timeJsonFile = new File(getFilesDir(), "time.json");
                if (timeFile != null) {
                    // The download overwrites the local time.json in the app's files directory
                    // before it is parsed.
                    OutputStream downloadFile = new FileOutputStream(timeJsonFile);
                    mDbxClient.files().download(timeFile.getPathLower()).download(downloadFile);
                    downloadFile.close();
                    String jsonTime = convertStreamToString(new FileInputStream(timeJsonFile));
                    JSONObject object = new JSONObject(jsonTime);
                    if (object.has("time")) {
                        backupTime = object.getLong("time");
                    }
                } else {
                    // -1 separates "no backup file" from the 0 used for errors, although
                    // updateBackupTime shows both as NA.
                    backupTime = -1;
                }
            } catch (DbxException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Utils.log("time taken to check time : " + (System.currentTimeMillis() - downloadStartTime) + "ms");
            return backupTime;
        }

        @Override
        protected void onPostExecute(Long backupTime) {
            // Caching the result lets later resumes skip the download; a 0 result stays 0, so the
            // next resume tries again.
            mLastBackup = backupTime;
            updateBackupTime(backupTime);
            super.onPostExecute(backupTime);
        }

        /**
         * Adds a newline after every line, the last one included, which JSONObject tolerates as
         * whitespace.
         */
        public String convertStreamToString(InputStream is) throws Exception {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
            reader.close();
            return sb.toString();
        }
    }

    /**
     * Appends a last-backup line to whatever the view shows, so callers reset the text first, as
     * loaduserName does.
     */
    void updateBackupTime(long backupTime) {
        if (mUserName != null) {
            if (backupTime != 0) {
                // Both -1 and 0 show NA; only a real time is formatted, with the pattern "h:mm a,
                // MMM d yyyy".
                if (backupTime == -1) {
                    mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), "NA"));
                } else {
                    Date date = new Date(backupTime);
                    SimpleDateFormat dateFormat = new SimpleDateFormat("h:mm a, MMM d yyyy");
                    mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), dateFormat.format(date)));
                }
            } else {
                mUserName.setText(mUserName.getText() + "\n" + String.format(getString(R.string.last_backup), "NA"));
            }
        }
    }

    /**
     * Only GetCurrentAccountTask, TimeCheckTask and OnlineDeleter call this, all from
     * doInBackground, so its network refresh never runs on the main thread.
     */
    void initDropboxClient() {
        String accessToken = mSP.getString(ACCESS_TOKEN, null);
        String refreshToken = mSP.getString(REFRESH_TOKEN, null);
        long expiresAt = mSP.getLong(EXPIRES_AT, -1);

        // With no stored access token, mDbxClient is left as it was, null before the first log-in.
        if (!TextUtils.isEmpty(accessToken)) {
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
            // A credential-backed client is built only when both an expiry and a refresh token
            // were stored; otherwise a plain token client is used.
            if (expiresAt != -1 && !TextUtils.isEmpty(refreshToken)) {

                SimpleDateFormat format = new SimpleDateFormat("h:mm a dd MMM yyyy");

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(expiresAt);

                Utils.log("Access token expires at : " + format.format(calendar.getTime()));

                DbxCredential credential = new DbxCredential(accessToken, expiresAt, refreshToken, APP_KEY);
                mDbxClient = new DbxClientV2(config, credential);

                // Compares the current epoch milliseconds with the stored expiry; a token expiring
                // later is used as it is.
                if (System.currentTimeMillis() > expiresAt) {
                    Utils.log("Access token expired. Attempting to refresh...");
                    try {
                        // This is a network call that exchanges the refresh token for a new access
                        // token and expiry.
                        DbxRefreshResult refresh = mDbxClient.refreshAccessToken();

                        // Saves the new token and expiry so later calls skip the refresh; the
                        // refresh token itself does not change, and apply writes it
                        // asynchronously.
                        SharedPreferences.Editor edit = mSP.edit();
                        edit.putLong(EXPIRES_AT, refresh.getExpiresAt());
                        edit.putString(ACCESS_TOKEN, refresh.getAccessToken());
                        edit.apply();

                        DbxCredential refreshedCredential = new DbxCredential(refresh.getAccessToken(), refresh.getExpiresAt(), refreshToken, APP_KEY);
                        mDbxClient = new DbxClientV2(config, refreshedCredential);

                    } catch (DbxException e) {
                        Utils.log("Exception refreshing access token... " + e.getMessage());
                        e.printStackTrace();
                    }
                } else {
                    Utils.log("Have valid refresh token");
                }
            } else {
                // With no expiry or refresh token, the client has only the access token and cannot
                // refresh it.
                mDbxClient = new DbxClientV2(config, accessToken);
            }
        }
    }

    /**
     * Deletes each entry in the root listing of the app's Dropbox folder, time.json included,
     * while the shared progress dialog is shown.
     */
    class OnlineDeleter extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // This is the same dialog the sync uses, so its message is overwritten here.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(DropboxBackupActivity.this);
            }
            mProgressDialog.setMessage("Deleting online backup");
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Utils.log("searching for backup...");
            try {
                initDropboxClient();
                DbxClientV2 dbxClientV2 = mDbxClient;
                // mDbxClient is still null when no access token has ever been stored; false is
                // returned without a network call.
                if (dbxClientV2 == null) {
                    return false;
                }
                ListFolderResult results = dbxClientV2.files().listFolder("");
                Utils.log("file count : " + results.getEntries().size());
                // A failed delete throws out of the loop, leaves the remaining entries in place,
                // and returns false.
                for (Metadata metaObj : results.getEntries()) {
                    dbxClientV2.files().delete(metaObj.getPathLower());
                }
                return true;
            } catch (DbxException e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean deleted) {
            // The dialog is dismissed whatever the result, and the result is not shown to the
            // user.
            mProgressDialog.dismiss();
            super.onPostExecute(deleted);
        }
    }
}
