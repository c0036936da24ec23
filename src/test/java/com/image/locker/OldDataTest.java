/*
 * Tests moving files kept under Photo_Locker/.lock on external storage into the app's lock folder,
 * both through the import screen in the main menu and automatically on first start from the splash
 * screen. makeOldFolder runs before each test and creates Holiday/beach.jpg, a top-level cat.png
 * and an empty .nomedia file. Each file's content is its own base name, so a copy can be matched
 * to its source. Results are checked on disk and through NewDBManager's folders and file rows.
 */
package com.image.locker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class OldDataTest extends LockerTestCase {

    File oldRoot;
    File oldLock;

    @Before
    public void makeOldFolder() throws Exception {
        oldRoot = new File(Environment.getExternalStorageDirectory(), "Photo_Locker");
        oldLock = new File(oldRoot, ".lock");
        write(new File(oldLock, "Holiday/beach.jpg"), "beach");
        write(new File(oldLock, "cat.png"), "cat");
        // The empty .nomedia file is not listed: the import screen shows two items.
        write(new File(oldLock, ".nomedia"), "");
    }

    /**
     * Creates parent folders first, then writes the text as UTF-8, replacing any existing content.
     */
    static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    OldImage openImport(LockedItemsListActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_import_old);
        return follow(main, OldImage.class);
    }

    /**
     * Returns every folder with exactly this name, so a duplicate would show up as a list longer
     * than one.
     */
    List<LockedItem> folders(String name) {
        List<LockedItem> found = new ArrayList<>();
        for (LockedItem folder : new NewDBManager(app).loadFolders()) {
            if (name.equals(folder.name)) {
                found.add(folder);
            }
        }
        return found;
    }

    @Test
    public void importCopiesOldFilesIntoFolderOldOnceOnly() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LockedItemsListActivity main = start(LockedItemsListActivity.class);
        OldImage old = openImport(main);
        assertEquals(2, ((RecyclerView) old.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
        click(old, R.id.import_images);
        // Only the start of the summary is checked: counts of files already imported and newly
        // imported.
        assertTrue(dialogMessage().startsWith("Already Imported Files : 0\nNewly Imported Files : 2\n"));
        clickDialogButton(android.R.id.button1);
        assertTrue(old.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(old).getResultCode());

        // The content matches each source file, and every row is placed under the single folder
        // named Old.
        assertEquals("beach", read(new File(lockFolder(), "beach.gpj")));
        assertEquals("cat", read(new File(lockFolder(), "cat.gnp")));
        LockedItem folder = folders("Old").get(0);
        for (LockedItem file : new NewDBManager(app).loadFilesFromCursor(null)) {
            assertEquals(folder.id, file.parentId);
        }
        // main started the import for a result. Passing RESULT_OK back makes it reload, after
        // which its first folder holds both files.
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(2, app.mLockedFolders.get(0).mLockedItems.size());

        // A second import finds both files already imported, and adds neither a new Old folder nor
        // any new rows.
        old = openImport(main);
        click(old, R.id.import_images);
        assertTrue(dialogMessage().startsWith("Already Imported Files : 2\nNewly Imported Files : 0\n"));
        assertEquals(1, folders("Old").size());
        assertEquals(2, new NewDBManager(app).loadFilesFromCursor(null).size());
    }

    @Test
    public void importAsksForStoragePermissionWhenMissing() {
        // Started without the storage permission, the screen shows the no-permission message and a
        // request button.
        OldImage old = start(OldImage.class);
        assertEquals(app.getString(R.string.no_read_permission), text(old, R.id.no_items_message));
        click(old, R.id.request_permissions);
        ShadowActivity.PermissionsRequest request = shadowOf(old).getLastRequestedPermission();
        // Only READ_EXTERNAL_STORAGE is checked for; the request may ask for more permissions than
        // that.
        assertTrue(List.of(request.requestedPermissions).contains(Manifest.permission.READ_EXTERNAL_STORAGE));

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Grants the permissions and then delivers the result the way the system would. The button
        // hides and the list loads its two items.
        old.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        assertEquals(View.GONE, old.findViewById(R.id.request_permissions).getVisibility());
        assertEquals(2, ((RecyclerView) old.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void firstStartMigratesOldUserDataAndFiles() throws Exception {
        // This config.lck holds the user data that the first start migrates, and its pwd is the
        // PIN that unlocks LockScreen below.
        write(new File(Utils.getConfigFolderOld(), "config.lck"),
                "{\"email\":\"me@mail.example\",\"pwd\":\"1234\",\"activationCode\":\"\",\"activated\":false}");
        // A .nomedia file inside an old folder does not become a locked file.
        write(new File(oldLock, "Holiday/.nomedia"), "");
        SplashScreen splash = start(SplashScreen.class);
        waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
        LockScreen lock = follow(splash, LockScreen.class);
        enterPin(lock, "1234");
        follow(lock, LockedItemsListActivity.class);
        assertEquals("me@mail.example", app.mUserData.email);

        NewDBManager db = new NewDBManager(app);
        List<LockedItem> holiday = folders("Holiday");
        assertEquals(1, holiday.size());
        // Only Holiday becomes a folder; cat.gnp stays at top level with an empty parent.
        assertEquals(1, db.loadFolders().size());
        List<LockedItem> files = db.loadFilesFromCursor(null);
        assertEquals(2, files.size());
        assertEquals("beach.gpj", files.get(0).name);
        assertEquals(holiday.get(0).id, files.get(0).parentId);
        // A folder's files string lists each child id followed by "|".
        assertEquals(files.get(0).id + "|", holiday.get(0).files);
        assertEquals("cat.gnp", files.get(1).name);
        assertEquals("", files.get(1).parentId);
        assertEquals("beach", read(new File(lockFolder(), "beach.gpj")));
        assertEquals("cat", read(new File(lockFolder(), "cat.gnp")));
        // The whole old tree is removed after migration, and the lock folder ends up holding just
        // the two files.
        assertFalse(oldRoot.exists());
        assertArrayEquals(new String[]{"beach.gpj", "cat.gnp"}, sorted(lockFolder().list()));
    }

    @Test
    public void firstStartKeepsSameNamedFilesOfTwoOldFolders() throws Exception {
        write(new File(oldLock, "Trip/beach.jpg"), "trip");
        // Calls the migration directly on the started splash. The two beach.jpg files from
        // different folders become beach.gpj and beach_1.gpj, and the content check shows both
        // survived without fixing which went where.
        start(SplashScreen.class).moveFilesToInternalStorage();
        assertArrayEquals(new String[]{"beach.gpj", "beach_1.gpj", "cat.gnp"}, sorted(lockFolder().list()));
        assertArrayEquals(new String[]{"beach", "trip"},
                sorted(new String[]{read(new File(lockFolder(), "beach.gpj")), read(new File(lockFolder(), "beach_1.gpj"))}));
    }

    /**
     * Sorts in place and returns the same array, so the order from File.list does not affect the
     * comparison.
     */
    static String[] sorted(String[] names) {
        Arrays.sort(names);
        return names;
    }
}
