/*
 * Robolectric tests of the Dropbox backup. DropboxBackupActivity, SyncService and SyncWorker run
 * against files under STANDIN: the file names in BOX are read as the online app folder,
 * standin.properties gives the account shown after login, and tokens.txt lists the valid tokens
 * and records revokes. Each test starts from an empty BOX and a token from useToken, adds rows
 * through NewDBManager and files through lockFile, runs a sync, then compares online(), the
 * database, the lock folder and the dialog texts. The SDK's last login and the broadcast manager
 * singleton are cleared around every test.
 */
package com.image.locker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.dropbox.core.android.AuthActivity;
import com.google.common.util.concurrent.ListenableFuture;
import com.image.locker.sync.SyncService;
import com.image.locker.sync.SyncWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;

public class DropboxSyncTest extends LockerTestCase {

    /**
     * Read from the standin.dir system property, or else target/standin, relative to the working
     * directory.
     */
    static final File STANDIN = new File(System.getProperty("standin.dir", "target/standin"));
    static final File BOX = new File(STANDIN, "dropbox");

    /**
     * As in a new process: the SDK keeps the last login in a static field, and the broadcast
     * manager's singleton would keep the receivers of other tests' screens and services.
     */
    @After
    public void forgetStaticState() throws Exception {
        AuthActivity.result = null;
        // Reflection on the private static mInstance: once it is null, the next getInstance builds
        // a fresh manager with no receivers.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUpDropbox() throws Exception {
        // Also run first, so state left by a test of another class is gone before this one starts.
        forgetStaticState();
        BOX.mkdirs();
        // Every test expects BOX to start empty; otherwise online() would still list earlier
        // uploads.
        for (File f : BOX.listFiles()) {
            f.delete();
        }
        File file = new File(STANDIN, "standin.properties");
        // Existing keys are loaded and written back, so only the two account keys change; the
        // login test expects these two values as the first lines of the account text.
        Properties settings = new Properties();
        if (file.exists()) {
            try (FileInputStream in = new FileInputStream(file)) {
                settings.load(in);
            }
        }
        settings.setProperty("dropbox.name", "Ada Lovelace");
        settings.setProperty("dropbox.email", "ada@mail.example");
        try (FileOutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the tests read and write DropboxBackupActivity's keys here.
        return app.getSharedPreferences("prefs", 0);
    }

    /** Makes the token valid on the stand-in at once and stores it as the app's login. */
    void useToken(String token) throws Exception {
        // Appended as an "access" line, so tokens added by earlier calls stay listed.
        Files.write(new File(STANDIN, "tokens.txt").toPath(), ("access " + token + "\n").getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        prefs().edit().putString(DropboxBackupActivity.ACCESS_TOKEN, token).commit();
    }

    static TreeSet<String> online() {
        // A sorted set, so comparisons ignore the order in which the folder lists its files.
        return new TreeSet<>(Arrays.asList(BOX.list()));
    }

    byte[] lockFile(String name, int seed) throws Exception {
        // The size is 3000 + seed and the Random is seeded, so seed 1 always gives the same 3001
        // bytes, and calling again with that seed recreates an identical file.
        byte[] bytes = new byte[3000 + seed];
        new java.util.Random(seed).nextBytes(bytes);
        Files.write(new File(lockFolder(), name).toPath(), bytes);
        return bytes;
    }

    void sync(DropboxBackupActivity activity, int expected) {
        // Expects the whole sync to be over when click returns: the result dialog is up and the
        // progress dialog is gone.
        click(activity, R.id.restore);
        assertEquals(app.getString(expected), dialogMessage());
        assertFalse(activity.mProgressDialog.isShowing());
    }

    /** The last progress message that the sync's broadcasts put in the dialog. */
    static String progress(DropboxBackupActivity activity) {
        // valueOf turns a null message into "null" instead of throwing.
        return String.valueOf(shadowOf(activity.mProgressDialog).getMessage());
    }

    void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks the network as connected, so Utils.getNetworkInfo returns it and isConnectedWifi
        // is true only for TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void logInThroughTheBrowserRedirectThenLogOutRevokesTheToken() throws Exception {
        ActivityController<DropboxBackupActivity> controller = Robolectric.buildActivity(DropboxBackupActivity.class).setup();
        DropboxBackupActivity activity = controller.get();
        // With only the empty test setup, the sync button starts disabled.
        assertFalse(activity.findViewById(R.id.restore).isEnabled());
        click(activity, R.id.authorize);
        Intent authIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), authIntent.getComponent().getClassName());
        // Paused while the sign-in runs; the token is expected only after the resume below.
        controller.pause();

        ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class, authIntent).setup();
        idle();
        // AuthActivity hands the sign-in to the browser as an ACTION_VIEW intent for the Dropbox
        // host.
        Intent browser = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("www.dropbox.com", browser.getData().getHost());
        // The sign-in page redirects back with the code, as the browser would.
        auth.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("db-" + DropboxBackupActivity.APP_KEY
                + "://1/connect?oauth_token=oauth2code:&oauth_token_secret=the-code&uid=12345678&state="
                + Uri.encode(browser.getData().getQueryParameter("state")))));
        // A redirect whose state is copied from the browser URL answers that request and ends
        // AuthActivity.
        assertTrue(auth.get().isFinishing());

        controller.resume();
        // idle runs the work pending after resume before the prefs are read.
        idle();
        String token = prefs().getString(DropboxBackupActivity.ACCESS_TOKEN, "");
        assertTrue(token, token.startsWith("sl.standin-"));
        assertTrue(prefs().getString(DropboxBackupActivity.REFRESH_TOKEN, "").startsWith("rt.standin-"));
        assertTrue(prefs().getLong(DropboxBackupActivity.EXPIRES_AT, 0) > System.currentTimeMillis());
        // Name, email and last backup time, which is "NA" because BOX has no time.json yet.
        assertEquals("Ada Lovelace\nada@mail.example\n" + app.getString(R.string.last_backup, "NA"),
                text(activity, R.id.username));
        assertEquals(app.getString(R.string.logout), text(activity, R.id.authorize));
        assertTrue(activity.findViewById(R.id.restore).isEnabled());

        click(activity, R.id.authorize);
        File tokens = new File(STANDIN, "tokens.txt");
        // The revoke is seen only through tokens.txt and may land later, so the file is polled; a
        // read error counts as not yet.
        waitUntil(() -> {
            try {
                return new String(Files.readAllBytes(tokens.toPath()), StandardCharsets.UTF_8).contains("revoke " + token);
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // After a pause and a resume, the screen is expected to show the logged-out state.
        controller.pause().resume();
        idle();
        assertEquals("", prefs().getString(DropboxBackupActivity.ACCESS_TOKEN, ""));
        assertEquals(app.getString(R.string.login), text(activity, R.id.authorize));
        assertFalse(activity.findViewById(R.id.restore).isEnabled());
    }

    @Test
    public void syncUploadsRestoresAnEmptyInstallAndCarriesDeletionsBothWays() throws Exception {
        // One folder, f1, with two files, each in the database and in the lock folder.
        NewDBManager db = new NewDBManager(app);
        LockedItem folder = new LockedItem();
        folder.id = "f1";
        folder.name = "Trips";
        folder.modified = 1000;
        db.addFolder(folder);
        db.addFile("i1", "a.jpg", "f1", 1000, 1000);
        db.addFile("i2", "b.png", "f1", 1000, 1000);
        byte[] a = lockFile("a.jpg", 1);
        byte[] b = lockFile("b.png", 2);
        useToken("sync-token");
        DropboxBackupActivity activity = start(DropboxBackupActivity.class);

        sync(activity, R.string.dropbox_sync_success);
        // The two attachments plus the database file folders and time.json.
        assertEquals(new TreeSet<>(Arrays.asList("a.jpg", "b.png", "folders", "time.json")), online());
        assertEquals(app.getString(R.string.uploading_attachments, 2, 2), progress(activity));
        File cipher = new File(BOX, "a.jpg");
        // The online bytes differ from the local ones but decrypt with Utils.decryptFile, so
        // uploads use the same cipher.
        assertFalse(Arrays.equals(a, Files.readAllBytes(cipher.toPath())));
        File plain = new File(app.getCacheDir(), "plain");
        Utils.decryptFile(cipher, plain);
        assertArrayEquals(a, Files.readAllBytes(plain.toPath()));
        assertTrue(new String(Files.readAllBytes(new File(BOX, "time.json").toPath()), StandardCharsets.UTF_8)
                .matches("\\{\"time\":\\d+}"));

        // An empty install with the same account gets the rows and the files back.
        for (String table : new String[]{"folders", "files", "deleted_doc"}) {
            // Emptying the three tables and the lock folder makes this install look new.
            db.getWritableDatabase().delete(table, null, null);
        }
        for (File f : lockFolder().listFiles()) {
            f.delete();
        }
        sync(activity, R.string.dropbox_sync_success);
        assertEquals("Trips", db.loadFolders().get(0).name);
        assertEquals(app.getString(R.string.downloading_attachments, 2, 2), progress(activity));
        // Both rows and both files come back byte for byte.
        assertEquals(Arrays.asList("a.jpg", "b.png"), db.getFilesList());
        assertArrayEquals(a, Files.readAllBytes(new File(lockFolder(), "a.jpg").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(lockFolder(), "b.png").toPath()));

        // A deletion here removes the file online ...
        db.deleteFile("i1");
        new File(lockFolder(), "a.jpg").delete();
        sync(activity, R.string.dropbox_sync_success);
        assertEquals(new TreeSet<>(Arrays.asList("b.png", "folders", "time.json")), online());

        // ... and the other install, which still has the row and the file, drops both.
        db.getWritableDatabase().delete("deleted_doc", null, null);
        db.addFile("i1", "a.jpg", "f1", 1000, 1000);
        lockFile("a.jpg", 1);
        sync(activity, R.string.dropbox_sync_success);
        // The online data lacks a.jpg, so this sync is expected to drop its row and its file here
        // too.
        assertEquals(Arrays.asList("b.png"), db.getFilesList());
        assertEquals(Arrays.asList("b.png"), Arrays.asList(lockFolder().list()));
    }

    @Test
    public void wifiOnlyOnMobileOffersDataOnlySyncAndARefusedTokenFails() throws Exception {
        new NewDBManager(app).addFile("i1", "a.jpg", "", 1000, 1000);
        lockFile("a.jpg", 1);
        useToken("mobile-token");
        DropboxBackupActivity activity = start(DropboxBackupActivity.class);
        // Turns on wifi-only attachments, then reports a mobile network.
        click(activity, R.id.wifi_sync_attachments);
        network(ConnectivityManager.TYPE_MOBILE);

        click(activity, R.id.restore);
        assertEquals(app.getString(R.string.wifi_warning), dialogMessage());
        clickDialogButton(android.R.id.button1); // data only
        assertEquals(app.getString(R.string.dropbox_sync_success), dialogMessage());
        // Only the database and time.json went up; a.jpg stayed local.
        assertEquals(new TreeSet<>(Arrays.asList("folders", "time.json")), online());

        // A token never listed in tokens.txt is refused, so this sync must fail and set
        // SYNC_FAILED.
        prefs().edit().putString(DropboxBackupActivity.ACCESS_TOKEN, "never-issued").commit();
        click(activity, R.id.restore);
        clickDialogButton(android.R.id.button2); // everything
        assertEquals(app.getString(R.string.problem_download), dialogMessage());
        assertTrue(prefs().getBoolean(DropboxBackupActivity.SYNC_FAILED, false));
    }

    @Test
    public void showsTheLastBackupTimeAndDeleteOnlineEmptiesTheAppFolder() throws Exception {
        long time = 1700000000000L;
        // BOX is filled by hand, so only the display and the deletion are tested, not a sync.
        Files.write(new File(BOX, "time.json").toPath(), ("{\"time\":" + time + "}").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(BOX, "folders").toPath(), new byte[]{1, 2, 3});
        Files.write(new File(BOX, "a.jpg").toPath(), new byte[]{4, 5, 6});
        prefs().edit().putString(DropboxBackupActivity.ACCOUNT_USER_NAME, "Ada Lovelace")
                .putString(DropboxBackupActivity.ACCOUNT_USER_EMAIL, "ada@mail.example").commit();
        useToken("delete-token");
        DropboxBackupActivity activity = start(DropboxBackupActivity.class);
        // The expected text uses SimpleDateFormat's default time zone and locale, so the check
        // assumes the activity formats the same way.
        assertEquals("Ada Lovelace\nada@mail.example\n" + app.getString(R.string.last_backup,
                new SimpleDateFormat("h:mm a, MMM d yyyy").format(new Date(time))), text(activity, R.id.username));

        click(activity, R.id.delete_online);
        // Everything goes, including time.json and the database file.
        assertEquals(new TreeSet<String>(), online());
    }

    @Test
    public void syncReplacesAnOnlineDatabaseThatLacksATable() throws Exception {
        // An online database with only a one-column folders table and no files table.
        SQLiteDatabase remote = SQLiteDatabase.openOrCreateDatabase(new File(BOX, "folders"), null);
        remote.execSQL("create table folders(_id TEXT PRIMARY KEY)");
        remote.close();
        useToken("table-token");
        sync(start(DropboxBackupActivity.class), R.string.dropbox_sync_success);
        remote = SQLiteDatabase.openDatabase(new File(BOX, "folders").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // After the sync, the online file has a files table, so it was replaced.
        assertEquals(1, DatabaseUtils.longForQuery(remote, "select count(*) from sqlite_master where name = 'files'", null));
        remote.close();
    }

    @Test
    public void deleteOnlineBeforeLoggingInDeletesNothingAndEndsItsDialog() {
        DropboxBackupActivity activity = start(DropboxBackupActivity.class);
        click(activity, R.id.delete_online);
        assertFalse(activity.mProgressDialog.isShowing());
    }

    @Test
    public void syncServiceAndWorkerReportTheDropboxStatus() throws Exception {
        List<Integer> statuses = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Collects the dropbox status of each SYNC_FINISHED broadcast, or 0 when the extra
                // is missing.
                statuses.add(intent.getIntExtra("dropbox", 0));
            }
        }, new IntentFilter(SyncService.SYNC_FINISHED));
        useToken("service-token");
        start(DropboxBackupActivity.class); // hears the service's broadcasts too
        // create alone starts the sync; onStartCommand is never called here.
        ServiceController<SyncService> service = Robolectric.buildService(SyncService.class).create();
        idle();
        // 1 is the status of a successful sync, and the service then stops itself.
        assertEquals(Arrays.asList(1), statuses);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(new TreeSet<>(Arrays.asList("folders", "time.json")), online());

        prefs().edit().putString(DropboxBackupActivity.ACCESS_TOKEN, "never-issued").commit();
        service = Robolectric.buildService(SyncService.class).create();
        idle();
        // The refused token adds -1.
        assertEquals(Arrays.asList(1, -1), statuses);
        service.destroy();

        // The worker as WorkManager builds it; the app's WorkManager schedules it (main-screen job).
        useToken("service-token");
        // Runnable::run as the background executor runs the work on the calling thread.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null);
        ListenableFuture<ListenableWorker.Result> work = new SyncWorker(app, params).startWork();
        idle();
        // get waits on the future; success comes with a third status of 1.
        assertEquals(ListenableWorker.Result.success(), work.get());
        assertEquals(Arrays.asList(1, -1, 1), statuses);
    }

    @Test
    public void syncServiceOffWifiWithWifiOnlyLeavesThePicturesForWifi() throws Exception {
        new NewDBManager(app).addFile("i1", "a.jpg", "", 1000, 1000);
        lockFile("a.jpg", 1);
        useToken("wifi-only-token");
        // Sets wifi-only attachments directly as a pref, not through the screen.
        prefs().edit().putBoolean("wifi_attachments", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildService(SyncService.class).create();
        idle();
        // On mobile, the service syncs the data but leaves a.jpg local.
        assertEquals(new TreeSet<>(Arrays.asList("folders", "time.json")), online());

        network(ConnectivityManager.TYPE_WIFI);
        Robolectric.buildService(SyncService.class).create();
        idle();
        // A later run on Wi-Fi uploads it.
        assertEquals(new TreeSet<>(Arrays.asList("a.jpg", "folders", "time.json")), online());
    }
}
