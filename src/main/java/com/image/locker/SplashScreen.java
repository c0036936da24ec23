/*
 * Launch screen that shows the splash, moves data left in an older external-storage layout into
 * internal storage, then opens the lock screen or PIN setup after a one-second delay. onCreate
 * calls init, which sets up logging, ad SDK start-up, the progress dialog and the timer, and then
 * starts DataMigration. DataMigration does its file work off the UI thread, shows the progress
 * dialog only when the database holds no files, and then loads user data and calls startTimer.
 * startTimer runs moveAhead on the UI thread. onDestroy cancels and clears the shared mTimer, so a
 * later startTimer schedules nothing.
 */
package com.image.locker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.applovin.sdk.AppLovinMediationProvider;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class SplashScreen extends BaseActivity {

    /**
     * Created in init but shown only from DataMigration.onProgressUpdate; dismissed through
     * dismissProgress.
     */
    ProgressDialog mProgressDialog;
    Timer mTimer;
    private static final int PERMISSION_WRITE_STORAGE = 1;
    /**
     * Counts every tap on the title and is never reset, so only the second tap turns logging on.
     */
    int mLogClick = 0;
    ILApplication myApplication;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // init starts DataMigration before this line runs, so the migration is queued first.
        init();
        addInset(findViewById(R.id.topPadding), 0, null);
        // With execute(), AsyncTasks share the default serial executor, so this task's background
        // work starts only after DataMigration's has finished.
        new PlayfabFetchTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void init() {
        // Restores the logging switch saved by the title tap handler. It defaults to off when
        // nothing has been stored yet.
        Utils.LOG_ENABLED = mSP.getBoolean("log_enabled", false);
        findViewById(R.id.title_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ++mLogClick;
                // Tap 1 turns logging off, tap 2 turns it on, and tap 3 or later turns it off
                // again. Each tap also saves the state.
                if (mLogClick == 2) {
                    mSP.edit().putBoolean("log_enabled", true).apply();
                    Utils.LOG_ENABLED = true;
                } else {
                    mSP.edit().putBoolean("log_enabled", false).apply();
                    Utils.LOG_ENABLED = false;
                }
                Utils.clog("Enabled " + Utils.LOG_ENABLED);
            }
        });

        AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder("YOUR_APPLOVIN_SDK_KEY")
                .setMediationProvider( AppLovinMediationProvider.MAX)
                .build();
        AppLovinSdk.getInstance( this ).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                Utils.log("Applovin init complete");
            }
        } );
        // The dialog is not cancelable, so the user cannot dismiss it while files are being moved.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        Utils.log("Has write permission : "+Utils.hasWritePermission(this));
        Typeface typeface = Typeface.createFromAsset(getResources().getAssets(),  "HelveticaNeueLTStd-MdCn.otf" );
        ((TextView) findViewById(R.id.title_text)).setTypeface(typeface);
        ((TextView) findViewById(R.id.slogan)).setTypeface(typeface);
        // The timer is only created here. startTimer schedules it once the migration is done.
        mTimer = new Timer();
        Utils.log("IL", getApplication().getClass().getName());
        if (getApplication() instanceof ILApplication) {
            Utils.log("IL", "yes");
        } else {
            Utils.log("IL", "no");
        }
        // The cast relies on the application being an ILApplication; the log lines above record
        // whether it is.
        myApplication = (ILApplication) getApplication();
        // The background image is skipped once onLowMemory has set LOW_ON_MEMORY.
        if (!Utils.LOW_ON_MEMORY) {
            ((ImageView) findViewById(R.id.bg)).setImageDrawable(myApplication.getBG());
        }
        findViewById(R.id.logo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        new DataMigration().execute();
    }

    /**
     * Waits 1000 ms on the Timer's own thread, then switches to the UI thread, because moveAhead
     * starts an activity and calls finish. It does nothing after onDestroy has cleared mTimer.
     */
    private void startTimer() {
        if (mTimer != null) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            moveAhead();
                        }
                    });
                }
            }, 1000);
        }
    }

    private void moveAhead() {
        // A non-empty stored PIN means a PIN already exists, so the lock screen opens and receives
        // the PIN as the "pwd" extra. A null user-data object or an empty PIN leads to PIN setup.
        if (myApplication.mUserData != null && !TextUtils.isEmpty(myApplication.mUserData.pin)) {
            Intent intent = new Intent(this, LockScreen.class);
            intent.putExtra("pwd", myApplication.mUserData.pin);
            startActivityIfNotNull(this, intent);
        } else {
            startActivityIfNotNull(this, new Intent(this, PinSetupActivity.class));
        }
        // Finishing the splash keeps Back from returning to it.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_WRITE_STORAGE:
                // An empty result array, as on a cancelled request, counts as a denial. The error
                // dialog's button then finishes the activity.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showError(getString(R.string.app_quit_msg), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Fields are set directly by showError before the dialog is shown, and the activity is held
     * weakly so the fragment does not keep it alive.
     */
    public static class ErrorDialog extends DialogFragment {
        String mMessage;
        String mPosText, mNegText;
        DialogInterface.OnClickListener mClickListener = null, mNegClickListener = null;
        WeakReference<SplashScreen> mActivity;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A DialogFragment rebuilt by the system uses the no-argument constructor, so these
            // fields are unset. In that case, and when the activity has been collected, the plain
            // default dialog is built instead.
            if (mActivity != null) {
                SplashScreen activity = mActivity.get();
                if (activity != null) {
                    // The positive button label falls back to the platform's OK string.
                    if (TextUtils.isEmpty(mPosText)) {
                        mPosText = getString(android.R.string.ok);
                    }
                    AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                    builder.setMessage(mMessage)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton(mPosText, mClickListener);
                    // A negative button is added only when mNegText is set, which showError never
                    // does.
                    if (!TextUtils.isEmpty(mNegText)) {
                        builder.setNegativeButton(mNegText, mNegClickListener);
                    }
                    return builder.create();
                } else {
                    return super.onCreateDialog(savedInstanceState);
                }
            } else {
                return super.onCreateDialog(savedInstanceState);
            }
        }
    }

    @Override
    public void showError(String message, DialogInterface.OnClickListener listener) {
        ErrorDialog dialog = new ErrorDialog();
        dialog.mMessage = message;
        dialog.mActivity = new WeakReference<SplashScreen>(this);
        dialog.mClickListener = listener;
        // The dialog is shown with an empty tag.
        dialog.show(getFragmentManager(), "");
    }

    void dismissProgress() {
        // The guard lets this be called from both onDestroy and onPostExecute without error when
        // the dialog is not showing.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    class DataMigration extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... progress) {
            mProgressDialog.show();
            super.onProgressUpdate(progress);
        }

        /**
         * Migration runs only when config.lck exists in the old config folder. User data is moved
         * first, then the locked files. Any exception is logged and swallowed, so onPostExecute
         * still runs and the app moves on.
         */
        @Override
        protected Void doInBackground(Void... params) {
            boolean oldUserData = false;
            try {
                File oldUserDataFile = new File(Utils.getConfigFolderOld(), "config.lck");
                oldUserData = oldUserDataFile.exists();
                if (oldUserData) {
                    Utils.log("oldd user data present");
                    Utils.moveUserData(SplashScreen.this);
                    File old = Utils.getConfigFolderOld();
                    if (old.exists()) {
                        // File.delete removes a directory only when it is empty, so a folder that
                        // still holds files stays and the result is just logged.
                        boolean result = old.delete();
                        Utils.log("" + result);
                    }
                    NewDBManager dbManager = new NewDBManager(SplashScreen.this);
                    Utils.log("moveFilesToInternalStorage....");
                    if (dbManager.loadFilesFromCursor(null).size() == 0) {
                        // Shows the progress dialog on the UI thread only when there are no
                        // database files yet, since only then is there anything to import.
                        publishProgress();
                    }
                    moveFilesToInternalStorage();
                } else {
                    Utils.log("old user data not present");
                }
            } catch (Exception ignored) {
                Utils.log("exception trying to access old data");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Loads user data after the migration, so data moved by moveUserData is what gets
            // read.
            myApplication.loadUserData();
            try {
                dismissProgress();
            } catch (Exception ignored) {
            }
            // The one-second countdown to moveAhead starts only once migration has ended, whether
            // it succeeded or not.
            startTimer();
            super.onPostExecute(result);
        }
    }

    /**
     * Moves locked files from the old external Photo_Locker folder into internal storage
     * and registers them in the database, unless the database already has entries.
     */
    void moveFilesToInternalStorage() {
        File externalStorage = Environment.getExternalStorageDirectory();
        File rootFolder = new File(externalStorage, "Photo_Locker");
        NewDBManager dbManager = new NewDBManager(this);
        // Migrated files are stored flat in a "lock" directory under the app's private files dir.
        File internal = new File(getFilesDir(), "lock");
        if (!internal.exists()) {
            internal.mkdir();
        }
        Utils.log("moveFilesToInternalStorage....");
        // Files are imported only when both the file and folder tables are empty, so an earlier
        // import is never repeated.
        if (dbManager.loadFilesFromCursor(null).size() == 0 && dbManager.loadFolders().size() == 0) {
            Utils.log("filesdir " + getFilesDir().getAbsolutePath());
            Utils.log("getExternalFilesDir(img) " + getExternalFilesDir("img").getAbsolutePath());
            if (rootFolder.exists()) {
                File oldBackup = new File(Utils.getConfigFolderOld(), "map2-backup.db");
                if (oldBackup.exists()) {
                    oldBackup.delete();
                }
                File lockFiles = new File(rootFolder, ".lock");
                if (lockFiles.exists()) {
                    File[] children = lockFiles.listFiles();
                    if (children != null) {
                        LockedItem rootFolderItem = new LockedItem();
                        rootFolderItem.id = "";
                        rootFolderItem.name = "";
                        rootFolderItem.itemType = LockedItem.TYPE_ROOT;
                        rootFolderItem.modified = System.currentTimeMillis();
                        String rootFileNames = "";
                        for (int i = 0; i < children.length; i++) {
                            File child = children[i];
                            if (child.isDirectory()) {
                                Utils.log("directory - " + child.getName());
                                File[] images = child.listFiles();
                                LockedItem folder = new LockedItem();
                                // Each old subdirectory becomes a folder record with a random
                                // UUID. Its images are linked to the folder through that id.
                                folder.id = UUID.randomUUID().toString();
                                folder.name = child.getName();
                                String imageIds = "";
                                if (images != null) {
                                    Utils.log("directory child - " + images.length);
                                    for (int j = 0; j < images.length; j++) {
                                        File img = images[j];
                                        // .nomedia markers are deleted and not imported.
                                        if (".nomedia".equals(img.getName())) {
                                            img.delete();
                                            continue;
                                        }
                                        String imgId = UUID.randomUUID().toString();
                                        Utils.log("image File - " + img.getAbsolutePath());
                                        // A name already taken, e.g. by a same-named file of another
                                        // folder, gets a free one: beach_1.gpj, beach_2.gpj, ...
                                        File dest = Utils.freeFile(internal, Utils.reverseFileExtension(img.getName()));
                                        boolean result = Utils.copyFile(img, dest);
                                        // The database row is added even when the copy fails. The
                                        // source image is deleted only after a successful copy, so
                                        // a failed copy keeps the original.
                                        dbManager.addFile(imgId, dest.getName(), folder.id, System.currentTimeMillis(), System.currentTimeMillis());
                                        if (result) {
                                            img.delete();
                                        }
                                        // Ids are joined with a trailing separator, so two images
                                        // give "id1|id2|".
                                        imageIds += imgId + "|";
                                        Utils.log("copying " + img.getAbsolutePath() + " to : " + dest.getAbsolutePath() + " success : " + result);
                                    }
                                } else {
                                    Utils.log("directory listing is null");
                                }
                                folder.files = imageIds;
                                folder.itemType = LockedItem.TYPE_FOLDER;
                                folder.modified = System.currentTimeMillis();
                                dbManager.addFolder(folder);
                                // This succeeds only if every image was copied and deleted,
                                // leaving the directory empty.
                                child.delete();
                            } else {
                                if (".nomedia".equals(child.getName())) {
                                    child.delete();
                                } else {
                                    if (!".nomedia".equals(child.getName())) {
                                        String imgGuid = UUID.randomUUID().toString();
                                        Utils.log("file - " + child.getAbsolutePath());
                                        File dest = Utils.freeFile(internal, Utils.reverseFileExtension(child.getName()));
                                        rootFileNames += dest.getName() + "|";
                                        boolean result = Utils.copyFile(child, dest);
                                        // Files at the top level are registered with an empty
                                        // folder id.
                                        dbManager.addFile(imgGuid, dest.getName(), "", System.currentTimeMillis(), System.currentTimeMillis());
                                        if (result) {
                                            child.delete();
                                        }
                                        Utils.log("root copying " + child.getAbsolutePath() + " to : " + dest.getAbsolutePath() + " success : " + result);
                                    }
                                }
                            }
                        }
                        rootFolderItem.files = rootFileNames;
                    }
                    // Like the other deletes, this removes .lock only if everything inside it was
                    // moved.
                    lockFiles.delete();
                }
                File config = new File(rootFolder, "config");
                if (config.exists()) {
                    config.delete();
                }
                boolean rootDeleted = rootFolder.delete();
                Utils.log("Deleted old root folder : " + rootDeleted);
                // When the old root cannot be removed, the names left inside it are logged.
                if (!rootDeleted) {
                    File[] leftovers = rootFolder.listFiles();
                    if (leftovers != null) {
                        Utils.log("f " + leftovers.length);
                        for (File leftover : leftovers) {
                            Utils.log("fr " + leftover.getName());
                        }
                    } else {
                        Utils.log("f is null");
                    }
                }
            }
        } else {
            Utils.log("We have folders. Files already imported!");
        }
    }

    @Override
    public void onLowMemory() {
        // The static flag lasts for the life of the process and makes the next init skip the
        // background image.
        Utils.LOW_ON_MEMORY = true;
        super.onLowMemory();
    }

    public static void startActivityIfNotNull(SplashScreen activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/image/locker/SplashScreen;->startActivity(Landroid/content/Intent;)V");
        // A null intent is ignored instead of being passed to startActivity.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }
}
