/*
 * Runs the same Dropbox sync as a WorkManager job and completes its future when the sync reports
 * back. startWork wraps the run in CallbackToFutureAdapter, keeps the completer and calls
 * onCreate, which ends the run early when Wi-Fi-only backup is set and Wi-Fi is absent. Otherwise
 * it registers a local receiver and starts DropboxSyncTask with the saved token; success or
 * failure broadcasts update the status, persist db_sync_failed, send SYNC_FINISHED and call
 * stopSelf, which unregisters the receiver and completes the work with success. With no token the
 * work finishes at once.
 */
package com.image.locker.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.google.common.util.concurrent.ListenableFuture;
import com.image.locker.Utils;

public class SyncWorker extends ListenableWorker {

    public static final String SYNC_FINISHED = "sync_finished";


    int mDropboxStatus = 0, mGdriveStatus = 0;

    LocalBroadcastManager mLocalBroadcastManager;
    BroadcastReceiver mBroadcastReceiver;

    SharedPreferences mSP;

    /**
     * Set in startSync before onCreate runs; the work stays running until stopSelf resolves the
     * future through it.
     */
    CallbackToFutureAdapter.Completer<ListenableWorker.Result> mCompleter;

    public SyncWorker(@NonNull Context appContext, @NonNull WorkerParameters params) {
        super(appContext, params);
    }

    @NonNull
    @Override
    public ListenableFuture<ListenableWorker.Result> startWork() {
        return startSync();
    }

    /**
     * The string returned from attachCompleter is only a debug label for the future; the real
     * result comes later through mCompleter.
     */
    ListenableFuture<Result> startSync() {
        return CallbackToFutureAdapter.getFuture(new CallbackToFutureAdapter.Resolver<Result>() {
            @Override
            public Object attachCompleter(@NonNull final CallbackToFutureAdapter.Completer<Result> completer) {
                mCompleter = completer;
                onCreate();
                return "AsyncApi.load operation";
            }
        });
    }

    /**
     * Not an Android lifecycle callback; called once per run from attachCompleter.
     */
    public void onCreate() {

        mSP = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        boolean backupWifiOnly = mSP.getBoolean("wifi_attachments", false);
        // Unlike the service, which still syncs off Wi-Fi with the full-sync flag false, the
        // worker skips the run entirely and still completes with success.
        if(backupWifiOnly) {
            if (!Utils.isConnectedWifi(getApplicationContext())) {
                Utils.log("Not connected to wifi. Stopping bg sync");
                stopSelf();
                return;
            }
        }

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

        final String ACTION_DOWNLOADING_DATA = "db_downloading_data", ACTION_DOWNLOADING_ATTACHMENTS = "db_downloading_attachments",
                ACTION_UPLOADING_DATA = "db_uploading_data", ACTION_UPLOADING_ATTACHMENTS = "db_uploading_attachments",
                ACTION_SYNC_SUCCESS = "db_sync_success", ACTION_SYNC_FAILED = "db_sync_failed";

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Utils.log("Action : " + action);

                // No expired-token flag is read here, so the finished broadcast carries only
                // gdrive and dropbox.
                if (ACTION_SYNC_FAILED.equals(action)) {
                    mDropboxStatus = -1;
                    mSP.edit().putBoolean("db_sync_failed", true).commit();

                    mLocalBroadcastManager.sendBroadcast(getFinalIntent());
                    stopSelf();

                } else if (ACTION_SYNC_SUCCESS.equals(action)) {

                    mDropboxStatus = 1;
                    mSP.edit().putBoolean("db_sync_failed", false).commit();

                    mLocalBroadcastManager.sendBroadcast(getFinalIntent());
                    stopSelf();

                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_DOWNLOADING_ATTACHMENTS);
        filter.addAction(ACTION_DOWNLOADING_DATA);
        filter.addAction(ACTION_SYNC_FAILED);
        filter.addAction(ACTION_SYNC_SUCCESS);
        filter.addAction(ACTION_UPLOADING_ATTACHMENTS);
        filter.addAction(ACTION_UPLOADING_DATA);

        // Registered before the uploader starts so that a result broadcast is received.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);
        startDropboxUploader();
    }


    Intent getFinalIntent() {
        Intent finalIntent = new Intent(SYNC_FINISHED);
        finalIntent.putExtra("gdrive", mGdriveStatus);
        finalIntent.putExtra("dropbox", mDropboxStatus);
        return finalIntent;
    }

    /**
     * Completes the work with success for every outcome, including a failed sync, so WorkManager
     * does not retry the run.
     */
    void stopSelf() {
        // The receiver is not registered yet when the wifi check stops the sync early
        if (mLocalBroadcastManager != null) {
            mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        }
        mCompleter.set(Result.success());
        Utils.log("Sync worker complete!");
    }

    boolean startDropboxUploader() {

        boolean tokenPresent = false;

        SharedPreferences sp = getApplicationContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String accessToken = sp.getString("ACCESS_TOKEN", "");
        if (!TextUtils.isEmpty(accessToken)) {
            tokenPresent = true;
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();

            DropboxSyncTask dropboxSyncTask = new DropboxSyncTask();
            dropboxSyncTask.mDbxClient = new DbxClientV2(config, accessToken);
            // Always a full sync, because the Wi-Fi-only case already returned in onCreate.
            dropboxSyncTask.mCompleteSyncSelected = true;
            dropboxSyncTask.mContext = getApplicationContext();
            dropboxSyncTask.execute();
        }

        // No task was started, so the finished broadcast (dropbox=0) is sent and stopSelf
        // unregisters the receiver and completes the work.
        if (!tokenPresent) {
            mLocalBroadcastManager.sendBroadcast(getFinalIntent());
            stopSelf();
        }

        Utils.log("Starting Dropbox uploader : " + tokenPresent);

        return tokenPresent;
    }

}
