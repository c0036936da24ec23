/*
 * Exercises the main grid of locked items and the screens it opens: moving into and out of
 * folders, creating and deleting folders, the options menu, starting sync, and picking media from
 * albums to lock. Tests either seed rows through NewDBManager with matching files in the lock
 * folder, or write media to external storage, then start LockedItemsListActivity and read its grid
 * through cells and tap. Results that normally come back through startActivityForResult are handed
 * back directly with receiveResult or onActivityResult. One test installs its own WorkManager, and
 * the delegate is cleared after every test.
 */
package com.image.locker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.Processor;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.image.locker.sync.SyncService;
import com.image.locker.sync.SyncWorker;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainScreenTest extends LockerTestCase {

    /**
     * Parent folders are created first. The three bytes are never checked by these tests; only the
     * file's presence matters.
     */
    static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
    }

    /** Folder "Trips" (id f1) holding a.gpj and b.gpj, top-level c.gpj and the video d.4pm. */
    NewDBManager seed() throws Exception {
        NewDBManager db = new NewDBManager(app);
        LockedItem folder = new LockedItem();
        folder.id = "f1";
        folder.name = "Trips";
        folder.files = "";
        db.addFolder(folder);
        // At top level the grid shows Trips first, then c.gpj and d.4pm, for three cells in all.
        String[][] files = {{"a.gpj", "f1"}, {"b.gpj", "f1"}, {"c.gpj", ""}, {"d.4pm", ""}};
        for (String[] f : files) {
            write(new File(lockFolder(), f[0]));
            db.addFile(f[0] + "-id", f[0], f[1], 1, 1);
        }
        return db;
    }

    /** The grid's cells as shown: "name (n)" for a folder, "file" for a file. */
    static List<String> cells(Activity main) {
        GridView grid = main.findViewById(R.id.icons_grid);
        // idle lets the adapter's posted layout run before the children are read.
        idle();
        List<String> cells = new ArrayList<>();
        // getChildCount covers only the children that are laid out, so only on-screen cells are
        // collected.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            TextView name = cell.findViewById(R.id.folder_name);
            cells.add(name.getVisibility() == View.VISIBLE
                    ? name.getText() + " " + ((TextView) cell.findViewById(R.id.image_count)).getText() : "file");
        }
        return cells;
    }

    static void tap(Activity activity, int position) {
        GridView grid = activity.findViewById(R.id.icons_grid);
        // The position is used as both the child index and the adapter position, which match only
        // while the grid shows its first item at the top.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        idle();
    }

    /**
     * Depth-first search of the view tree that returns the first EditText found, or null if there
     * is none.
     */
    static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    void newFolder(Activity main, String name) {
        // The dialog's input is found by searching its decor view, and button1 is the dialog's
        // positive button.
        shadowOf(main).clickMenuItem(R.id.action_new_folder);
        editText(latestDialog().getWindow().getDecorView()).setText(name);
        clickDialogButton(android.R.id.button1);
    }

    @Test
    public void gridShowsFoldersThenFilesAndOpensThem() throws Exception {
        seed();
        LockedItemsListActivity main = start(LockedItemsListActivity.class);
        // Folders come before files: Trips with its two children, then c.gpj and d.4pm as two file
        // cells.
        assertEquals(List.of("Trips (2)", "file", "file"), cells(main));

        // Tapping the folder replaces the grid with its contents, a.gpj and b.gpj.
        tap(main, 0);
        assertEquals(List.of("file", "file"), cells(main));
        tap(main, 1);
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer receives the tapped position within the folder, along with the folder's name
        // and id.
        assertEquals(1, viewer.getIntExtra("position", -1));
        assertEquals("Trips", viewer.getStringExtra("folder"));
        assertEquals("f1", viewer.getStringExtra("folderid"));

        // Back returns to the top level with three cells. Cell 2 is d.4pm, the second file, so its
        // position is again 1: positions count files only, not the folder.
        main.onBackPressed();
        assertEquals(3, cells(main).size());
        tap(main, 2);
        viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(1, viewer.getIntExtra("position", -1));
        // A top-level file is opened with no folder extra at all.
        assertFalse(viewer.hasExtra("folder"));
    }

    @Test
    public void newFolderRejectsEmptyAndExistingNames() throws Exception {
        seed();
        LockedItemsListActivity main = start(LockedItemsListActivity.class);
        // A name of one space is rejected as empty, and "Trips" as already taken. Only "Beach" is
        // added, shown ahead of Trips with a count of 0.
        newFolder(main, " ");
        assertEquals(app.getString(R.string.empty_folder_name), dialogMessage());
        newFolder(main, "Trips");
        assertEquals(app.getString(R.string.folder_exists), dialogMessage());
        newFolder(main, "Beach");
        assertEquals(List.of("Beach (0)", "Trips (2)", "file", "file"), cells(main));
        assertTrue(new NewDBManager(app).isFolderPresent("Beach"));
    }

    @Test
    public void longPressDeletesOnlyAnEmptyFolder() throws Exception {
        NewDBManager db = seed();
        LockedItemsListActivity main = start(LockedItemsListActivity.class);
        GridView grid = main.findViewById(R.id.icons_grid);
        // Waits until the Trips thumbnail, loaded outside the click path, has been set before
        // adding Beach.
        waitUntil(() -> ((ImageView) grid.getChildAt(0).findViewById(R.id.folder_image)).getDrawable() != null);
        newFolder(main, "Beach");
        // Beach now occupies cell 0 and has no image, even though that view showed Trips'
        // thumbnail before.
        assertNull(((ImageView) grid.getChildAt(0).findViewById(R.id.folder_image)).getDrawable()); // recycled Trips cell
        // The listener is called directly. Long-pressing Trips, which still holds files, only
        // shows a refusal.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 0);
        assertEquals(app.getString(R.string.delete_nonempty), dialogMessage());
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(0), 0, 0);
        assertEquals(String.format(app.getString(R.string.confirm_delete_folder), "Beach"), dialogMessage());
        // Beach's id is read before confirming, because the delete removes it from
        // app.mLockedFolders.
        String beachId = app.mLockedFolders.get(0).id;
        clickDialogButton(android.R.id.button1);
        assertEquals(List.of("Trips (2)", "file", "file"), cells(main));
        assertFalse(db.isFolderPresent("Beach"));
        // The deleted folder is recorded among deleted items under its former id.
        assertEquals(beachId, db.loadDeletedItemsFromCursor(null, 0).get(0).mRecordId);
    }

    @Test
    public void menuOpensTheOtherScreens() {
        LockedItemsListActivity main = start(LockedItemsListActivity.class);
        // Parallel arrays: the menu item at index i must start screens[i].
        int[] items = {R.id.action_settings, R.id.action_backup, R.id.action_help, R.id.action_import_old};
        Class<?>[] screens = {SettingsActivity.class, DropboxBackupActivity.class, HelpActivity.class, OldImage.class};
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @After
    public void dropWorkManager() {
        // Clears the WorkManager instance installed by the sync test, so later tests do not share
        // it.
        WorkManagerImpl.setDelegate(null);
    }

    @Test
    public void mainScreenStartsOneSyncOnlyWithADropboxToken() throws Exception {
        // Robolectric runs no manifest provider, so WorkManager is set up here as startup would,
        // with synchronous executors and no scheduler: the work stays enqueued.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerTaskExecutor tasks = new WorkManagerTaskExecutor(config.getTaskExecutor());
        WorkDatabase db = WorkDatabase.create(app, config.getTaskExecutor(), true);
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, tasks, db, List.of(),
                new Processor(app, config, tasks, db, List.of())));
        // Without a stored access token, starting the main screen starts no sync service.
        start(LockedItemsListActivity.class);
        assertNull(shadowOf(app).getNextStartedService());

        app.getSharedPreferences("prefs", 0).edit().putString(DropboxBackupActivity.ACCESS_TOKEN, "mytoken").commit();
        // With a token and the notification permission granted, the main screen creates the
        // files_sync channel and starts SyncService.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(LockedItemsListActivity.class);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("files_sync"));
        assertEquals(SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // With the permission denied, no service is started. WorkManager then holds exactly one
        // work entry tagged with SyncWorker's class name.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        start(LockedItemsListActivity.class);
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(SyncWorker.class.getName()).get().size());
    }

    @Test
    public void picksTwoItemsOfAnAlbumAndLocksThem() throws Exception {
        // Camera gets three pictures and a video, and Screens gets one picture. The album list
        // shows Camera first with a count of 4.
        File camera = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        for (String name : new String[]{"a.jpg", "b.jpg", "c.jpg", "v.mp4"}) {
            write(new File(camera, name));
        }
        write(new File(Environment.getExternalStorageDirectory(), "Pictures/Screens/d.png"));
        LockedItemsListActivity main = start(LockedItemsListActivity.class);
        click(main, R.id.fab);
        // The request intent is only peeked and kept here, because it is needed later to hand the
        // album list's result back to main.
        Intent albumIntent = shadowOf(main).peekNextStartedActivityForResult().intent;
        AlbumListActivity albums = follow(main, AlbumListActivity.class);
        assertEquals(List.of("Camera (4)", "Screens (1)"), cells(albums));

        tap(albums, 0);
        ImagePickerActivity picker = follow(albums, ImagePickerActivity.class);
        assertEquals("Camera", picker.getIntent().getStringExtra("bucket"));
        // Pressing lock with nothing selected shows a prompt instead of a confirmation.
        click(picker, R.id.fab);
        assertEquals(app.getString(R.string.select_image_message), dialogMessage());
        List<String> paths = new ArrayList<>();
        // Grid positions are found by file name, so the test does not depend on the picker's
        // ordering.
        for (MediaObject media : picker.mImages) {
            paths.add(new File(media.path).getName());
        }
        tap(picker, paths.indexOf("v.mp4"));
        tap(picker, paths.indexOf("a.jpg"));
        // The subtitle shows selected over total. Select all raises it to 4/4, and deselect clears
        // the selection before the two items are tapped again.
        assertEquals("2/4", picker.mToolbar.getSubtitle().toString());
        shadowOf(picker).clickMenuItem(R.id.action_select_all);
        assertEquals("4/4", picker.mToolbar.getSubtitle().toString());
        shadowOf(picker).clickMenuItem(R.id.action_deselect);
        tap(picker, paths.indexOf("v.mp4"));
        tap(picker, paths.indexOf("a.jpg"));
        click(picker, R.id.fab);
        assertEquals(String.format(app.getString(R.string.confirm_lock), 2), dialogMessage());
        clickDialogButton(android.R.id.button1);

        // The picker's result goes to albums, which finishes and passes on a result of its own.
        // main receives that result and locks the files.
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(albums).receiveResult(picker.getIntent(), Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertTrue(albums.isFinishing());
        shadowOf(main).receiveResult(albumIntent, shadowOf(albums).getResultCode(), shadowOf(albums).getResultIntent());
        idle();

        // Locked copies get the names shown, and the originals are gone from the camera folder.
        assertTrue(new File(lockFolder(), "v.4pm").exists());
        assertTrue(new File(lockFolder(), "a.gpj").exists());
        assertFalse(new File(camera, "v.mp4").exists());
        assertFalse(new File(camera, "a.jpg").exists());
        List<String> rows = new ArrayList<>();
        for (LockedItem item : new NewDBManager(app).loadFilesFromCursor(null)) {
            rows.add(item.name + ":" + item.parentId);
        }
        // Both rows have an empty parent, so the files were locked at top level.
        assertEquals(List.of("a.gpj:", "v.4pm:"), rows);
        assertEquals(List.of("file", "file"), cells(main));
        // The row at index 1, from the mp4, is typed as a video.
        assertEquals(LockedItem.TYPE_VIDEO, app.mLockedItems.get(1).itemType);
        // The app's cached album list is cleared by the time the lock completes.
        assertNull(app.mPhotoAlbumsList);
    }

    @Test
    public void aRecycledAlbumCellKeepsItsOwnThumbnail() throws Exception {
        File clip = new File(Environment.getExternalStorageDirectory(), "Movies/Clips/v.mp4");
        write(clip);
        write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg"));
        // a 10 x 10 video of 2 ms, whose thumbnail is the frame at 1000 us
        String path = clip.getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "10");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "10");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2");
        ShadowMediaMetadataRetriever.addFrame(path, 1000, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        AlbumListActivity albums = start(AlbumListActivity.class);
        GridView grid = albums.findViewById(R.id.icons_grid);
        assertEquals(List.of("Camera (1)", "Clips (1)"), cells(albums));
        // the Clips cell is reused for Camera before its video thumbnail is set
        View cell = grid.getAdapter().getView(1, null, grid);
        // Asking for view 0 with the Clips cell as convertView reuses that cell for Camera, and
        // idle then runs the pending thumbnail work.
        grid.getAdapter().getView(0, cell, grid);
        idle();
        // Camera's picture is still loading, and the video frame must not stand in for it
        assertNull(((ImageView) cell.findViewById(R.id.folder_image)).getDrawable());
    }

    @Test
    public void leavingTheAlbumsWhileTheyLoadClosesTheLoadingDialog() {
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the album load is still pending when the
        // activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<AlbumListActivity> albums =
                Robolectric.buildActivity(AlbumListActivity.class).setup();
        ProgressDialog loading = (ProgressDialog) latestDialog();
        // Destroying the activity has to dismiss the loading dialog. The queued tasks then run
        // after destroy, and the test fails if they throw.
        albums.pause().stop().destroy();
        assertFalse(loading.isShowing());
        tasks.forEach(Runnable::run);
        idle();
    }

    @Test
    public void pickerDialogsStillActAfterTheDeviceTurns() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg"));
        write(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/b.jpg"));
        // The picker is started directly rather than from the album list, so app.loadMedia is
        // called first to load the media it lists.
        app.loadMedia();
        ImagePickerActivity picker = start(ImagePickerActivity.class,
                new Intent(app, ImagePickerActivity.class).putExtra("bucket", "Camera"));
        click(picker, R.id.fab);
        // After each rotate, the dialog is read and clicked again, and its button must act on the
        // recreated picker.
        picker = rotate();
        assertEquals(app.getString(R.string.select_image_message), dialogMessage());
        clickDialogButton(android.R.id.button1);
        tap(picker, 1);
        click(picker, R.id.fab);
        picker = rotate();
        assertEquals(String.format(app.getString(R.string.confirm_lock), 1), dialogMessage());
        clickDialogButton(android.R.id.button1);
        // Tapping position 1 selects picker.mImages.get(1), so that path is the only entry in the
        // files result.
        assertArrayEquals(new String[]{picker.mImages.get(1).path},
                shadowOf(picker).getResultIntent().getStringArrayExtra("files"));
    }

    @Test
    public void locksIntoTheOpenFolder() throws Exception {
        NewDBManager db = seed();
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/a.jpg");
        write(picture);
        LockedItemsListActivity main = start(LockedItemsListActivity.class);
        tap(main, 0);
        // onActivityResult is called directly with the album-list request code, as if the album
        // list had returned this file.
        main.onActivityResult(LockedItemsListActivity.ACTIVITY_ALBUM_LIST, Activity.RESULT_OK,
                new Intent().putExtra("files", new String[]{picture.getAbsolutePath()}));
        idle();
        assertEquals(List.of("file", "file", "file"), cells(main));
        LockedItem locked = db.loadFilesFromCursor(null).get(1);
        // The picture is locked while Trips is open, so it joins f1. Since seed already made
        // a.gpj, the new file becomes a_1.gpj.
        assertEquals("a_1.gpj", locked.name);
        assertTrue(new File(lockFolder(), "a_1.gpj").exists());
        assertEquals("f1", locked.parentId);
        assertFalse(picture.exists());
    }
}
