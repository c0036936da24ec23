/*
 * Runs a foreground service that starts one Dropbox sync and reports its outcome. onCreate
 * registers a local receiver, shows the ongoing notification and starts the uploader, which reads
 * the saved access token and, when one exists, hands a configured DbxClientV2 to DropboxSyncTask.
 * The receiver acts only on the success and failure actions: it records the Dropbox status,
 * persists the db_sync_failed flag, broadcasts SYNC_FINISHED with both statuses and stops the
 * service. Without a token the finished broadcast goes out at once and the service stops itself.
 */
package com.image.locker.sync;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.image.locker.R;
import com.image.locker.Utils;

public class SyncService extends Service {

    public static final String SYNC_FINISHED = "sync_finished";

    /**
     * Status codes copied into the finished broadcast: 0 until a result arrives, 1 after success,
     * -1 after failure; mGdriveStatus is not changed anywhere in this class.
     */
    int mDropboxStatus = 0, mGdriveStatus = 0;

    LocalBroadcastManager mLocalBroadcastManager;
    BroadcastReceiver mBroadcastReceiver;

    SharedPreferences mSP;

    /**
     * Taken from the failure broadcast's expired_acccess_token extra, false when the extra is
     * absent, and read by getFinalIntent.
     */
    boolean mTokenExpired = false;

    @Override
    public void onCreate() {

        mSP = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // The four progress actions are registered below but match neither branch of the receiver,
        // so they are only logged.
        final String ACTION_DOWNLOADING_DATA = "db_downloading_data", ACTION_DOWNLOADING_ATTACHMENTS = "db_downloading_attachments",
                ACTION_UPLOADING_DATA = "db_uploading_data", ACTION_UPLOADING_ATTACHMENTS = "db_uploading_attachments",
                ACTION_SYNC_SUCCESS = "db_sync_success", ACTION_SYNC_FAILED = "db_sync_failed";

        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Utils.log("Action : " + action);

                if (ACTION_SYNC_FAILED.equals(action)) {
                    mTokenExpired = intent.getBooleanExtra("expired_acccess_token", false);
                    mDropboxStatus = -1;
                    // commit() writes synchronously, so the flag is stored before listeners
                    // receive the finished broadcast.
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

        // Registered before the uploader starts so that a result broadcast is received; onDestroy
        // unregisters it.
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, filter);

        // Notification id 1 keeps the service in the foreground for the length of the sync.
        startForeground(1, getNotification());
        startDropboxUploader();

        super.onCreate();

    }

    /**
     * Builds the SYNC_FINISHED intent from the current fields; e.g. after a failure with an
     * expired token it carries gdrive=0, dropbox=-1 and expired_acccess_token=-1, since that extra
     * is given the Dropbox status value.
     */
    Intent getFinalIntent() {
        Intent finalIntent = new Intent(SYNC_FINISHED);
        finalIntent.putExtra("gdrive", mGdriveStatus);
        finalIntent.putExtra("dropbox", mDropboxStatus);
        if (mTokenExpired) {
            finalIntent.putExtra("expired_acccess_token", mDropboxStatus);
        }
        return finalIntent;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Utils.log("Backup service end...");
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
        // The stopForeground(int) overload exists only from API 24, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    /**
     * Sync is started only from onCreate, which runs once per service instance, so further start
     * commands while it runs do not start another sync.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void startGDriveUploader() {

    }

    /**
     * Returns whether a non-empty ACCESS_TOKEN is saved. The full-sync flag is true unless
     * wifi_attachments is set and Utils.isConnectedWifi returns false: e.g. wifi_attachments=true
     * on mobile data gives false.
     */
    boolean startDropboxUploader() {

        boolean tokenPresent = false;

        SharedPreferences sp = getSharedPreferences("prefs", Context.MODE_PRIVATE);
        String accessToken = sp.getString("ACCESS_TOKEN", "");
        if (!TextUtils.isEmpty(accessToken)) {
            tokenPresent = true;
            DbxRequestConfig config = DbxRequestConfig.newBuilder("examples-v2-demo")
                    .withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();

            DropboxSyncTask dropboxSyncTask = new DropboxSyncTask();
            dropboxSyncTask.mDbxClient = new DbxClientV2(config, accessToken);
            dropboxSyncTask.mCompleteSyncSelected = !sp.getBoolean("wifi_attachments", false) || Utils.isConnectedWifi(this);
            dropboxSyncTask.mContext = this;
            dropboxSyncTask.execute();
        }

        // No task was started, so the finished broadcast (dropbox=0) is sent here and the service
        // stops right away.
        if (!tokenPresent) {
            mLocalBroadcastManager.sendBroadcast(getFinalIntent());
            stopSelf();
        }

        Utils.log("Starting Dropbox uploader : " + tokenPresent);

        return tokenPresent;
    }

    /**
     * Posted on the files_sync channel, which has to exist on Android 8 and later for the
     * notification to appear.
     */
    Notification getNotification() {
        return new NotificationCompat.Builder(this, "files_sync")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.data_sync))
                .setSmallIcon(R.drawable.ic_backup_grey600_18dp)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.picture_small)).setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOngoing(true)
                .setChannelId("files_sync")
                .setColor(0xe15b55).build();
    }

}
