/*
 * Robolectric tests of the picture viewer (ViewPagerActivity) opened from the main grid. They
 * cover page counting with ad pages, delete, move between folders, share, unlock into the media
 * store, video playback, dialogs that survive rotation, a delete finished off the main thread,
 * banner fallbacks and admob limits. addFile and addFolder put a file in the lock folder and a row
 * in NewDBManager; openViewer starts the main list and taps a cell, and closeViewer hands the
 * viewer's result back to that list. The assertions read state back through parentOf,
 * mainGridNames and the media helper. The main field is reassigned by every openViewer, so tap,
 * closeViewer and mainGridNames always act on the most recently opened list.
 */
package com.image.locker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ViewerTest extends LockerTestCase {

    LockedItemsListActivity main;

    String addFile(String name) throws Exception {
        // The file's content is derived from its name, so each copy made later by share, unlock or
        // the player can be checked byte for byte. The returned random id is what the tests look
        // for among rows and deletion records.
        Files.write(new File(lockFolder(), name).toPath(), bytes(name));
        String id = UUID.randomUUID().toString();
        new NewDBManager(app).addFile(id, name, "", 1L, 1L);
        return id;
    }

    String addFolder(String name) {
        LockedItem folder = new LockedItem();
        folder.id = UUID.randomUUID().toString();
        folder.name = name;
        folder.files = "";
        new NewDBManager(app).addFolder(folder);
        return folder.id;
    }

    static byte[] bytes(String name) {
        return ("bytes of " + name).getBytes();
    }

    void tap(int position) {
        GridView grid = main.findViewById(R.id.icons_grid);
        // performItemClick needs a cell view, and one is built from the adapter, so the grid does
        // not have to be laid out; idle then lets the click's posted work run.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
        idle();
    }

    /** Opens the main screen and taps its grid cell at the position. */
    ViewPagerActivity openViewer(int position) {
        main = start(LockedItemsListActivity.class);
        tap(position);
        return follow(main, ViewPagerActivity.class);
    }

    /** Gives the main screen the viewer's result, as when the viewer closes. */
    void closeViewer(ViewPagerActivity viewer) {
        assertTrue(viewer.isFinishing());
        // The viewer's own intent serves as the request. RESULT_CANCELED with no data is what the
        // main list receives when the viewer closes, and it refreshes its grid from that.
        shadowOf(main).receiveResult(viewer.getIntent(), Activity.RESULT_CANCELED, null);
        idle();
    }

    static String subtitle(ViewPagerActivity viewer) {
        // String.valueOf turns a missing subtitle into "null" instead of throwing, so the
        // assertion reports the mismatch.
        return String.valueOf(((Toolbar) viewer.findViewById(R.id.toolbar)).getSubtitle());
    }

    static int menuSize(ViewPagerActivity viewer) {
        return ((Toolbar) viewer.findViewById(R.id.toolbar)).getMenu().size();
    }

    static void swipe(ViewPagerActivity viewer, int page) {
        ((ViewPager) viewer.findViewById(R.id.view_pager)).setCurrentItem(page);
        idle();
    }

    static void menu(ViewPagerActivity viewer, int id) {
        shadowOf(viewer).clickMenuItem(id);
        idle();
    }

    /** The parent of the file row of that name, null when there is none. */
    String parentOf(String name) {
        // A null result means no row has that name, which is how the tests recognise a deleted
        // file.
        for (LockedItem file : new NewDBManager(app).loadFilesFromCursor(null)) {
            if (file.name.equals(name)) {
                return file.parentId;
            }
        }
        return null;
    }

    List<String> mainGridNames() {
        List<String> names = new ArrayList<>();
        // This reads the adapter's current list, so it reflects the folder the main screen is
        // showing at that moment.
        for (LockedItem item : main.mAdapter.mLockedItems) {
            names.add(item.name);
        }
        return names;
    }

    @Test
    public void swipeCountsPagesWithAdPagesEveryRectGap() throws Exception {
        app.getSharedPreferences("prefs", 0).edit().putInt("rect_gap", 2).commit();
        for (String name : new String[]{"a.gpj", "b.gpj", "c.gpj", "d.gpj", "e.gpj"}) {
            addFile(name);
        }
        // e at 4: an ad page at 2 and one right after e, 7 pages
        ViewPagerActivity viewer = openViewer(4);
        // The subtitle counts ad pages too: e is page index 5 of 7 and shows "6/7", and c at index
        // 3 shows "4/7".
        assertEquals("6/7", subtitle(viewer));
        swipe(viewer, 6);
        assertEquals(app.getString(R.string.ads), subtitle(viewer));
        // An ad page shows the ads subtitle, no menu items and a hidden unlock button; a picture
        // page has three menu items and a visible button.
        assertEquals(0, menuSize(viewer));
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.fab).getVisibility());
        swipe(viewer, 3);
        assertEquals("4/7", subtitle(viewer));
        assertEquals(3, menuSize(viewer));
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void deleteRemovesRowAndFileAndClosesWhenNothingIsLeft() throws Exception {
        String a = addFile("a.gpj");
        String b = addFile("b.gpj");
        ViewPagerActivity viewer = openViewer(0);
        menu(viewer, R.id.action_delete);
        assertEquals(app.getString(R.string.confirm_delete), dialogMessage());
        clickDialogButton(android.R.id.button1);
        // The first confirmed delete removes both the row and the locked file. Only b is left,
        // with no ad page, so the viewer stays open at "1/1".
        assertNull(parentOf("a.gpj"));
        assertFalse(new File(lockFolder(), "a.gpj").exists());
        assertEquals("1/1", subtitle(viewer));
        assertFalse(viewer.isFinishing());

        menu(viewer, R.id.action_delete);
        clickDialogButton(android.R.id.button1);
        assertNull(parentOf("b.gpj"));
        assertFalse(new File(lockFolder(), "b.gpj").exists());
        // Deleting the last picture finishes the viewer. Both ids stay behind as records in the
        // deleted-items table.
        assertTrue(viewer.isFinishing());
        List<String> tombstones = new ArrayList<>();
        for (com.image.locker.model.DeletedRecord record : new NewDBManager(app).loadDeletedItemsFromCursor(null, 1)) {
            tombstones.add(record.mRecordId);
        }
        assertTrue(tombstones.contains(a) && tombstones.contains(b));
    }

    void moveTo(ViewPagerActivity viewer, String folder) {
        menu(viewer, R.id.action_move);
        // The move dialog lists folder names as adapter items, plus "." for the top level; an
        // absent name fails the test rather than clicking nothing.
        ListView list = ((AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (folder.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
                idle();
                return;
            }
        }
        throw new AssertionError("no folder " + folder + " in the list");
    }

    @Test
    public void moveIntoAFolderAndBackToTheTopLevel() throws Exception {
        String f = addFolder("F");
        addFolder("G");
        addFile("a.gpj");
        addFile("b.gpj");
        // grid: F, G, a, b; pages: a, ad, b
        ViewPagerActivity viewer = openViewer(2);
        swipe(viewer, 2);
        moveTo(viewer, "F");
        assertEquals(f, parentOf("b.gpj"));
        // Once b is moved into F, only a remains in this view, so the viewer shows "1/1".
        assertEquals("1/1", subtitle(viewer));
        menu(viewer, android.R.id.home);
        closeViewer(viewer);
        assertEquals(List.of("F", "G", "a.gpj"), mainGridNames());

        // Tapping folder F (cell 0) shows b alone; tapping b then opens the viewer on it.
        tap(0);
        assertEquals(List.of("b.gpj"), mainGridNames());
        tap(0);
        viewer = follow(main, ViewPagerActivity.class);
        moveTo(viewer, ".");
        // Moving to "." gives the row an empty parentId, and after Back the top-level grid lists b
        // again.
        assertEquals("", parentOf("b.gpj"));
        closeViewer(viewer);
        main.onBackPressed();
        assertEquals(List.of("F", "G", "a.gpj", "b.gpj"), mainGridNames());
    }

    @Test
    public void moveOfAPictureWhoseRowASyncRemovedStoresItUnderItsId() throws Exception {
        String f = addFolder("F");
        String a = addFile("a.gpj");
        ViewPagerActivity viewer = openViewer(1);
        // Every file row is deleted under the open viewer. The move must then write a new row
        // carrying the picture's id and the chosen folder, so exactly one row remains.
        new NewDBManager(app).getWritableDatabase().delete(NewDBManager.TABLE_FILES, null, null);
        moveTo(viewer, "F");
        LockedItem row = new NewDBManager(app).loadFilesFromCursor(null).get(0);
        assertEquals(a, row.id);
        assertEquals(f, row.parentId);
    }

    @Test
    public void shareSendsACopyWithTheRealExtension() throws Exception {
        addFile("a.gpj");
        ViewPagerActivity viewer = openViewer(0);
        menu(viewer, R.id.action_share);
        // The shared copy is handed over after the menu click rather than during it, so the test
        // waits for the send intent.
        waitUntil(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent send = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stored name a.gpj is shared as a.jpg under the share path, and the stream has the
        // original bytes.
        assertEquals("content://com.image.locker/share/a.jpg", uri.toString());
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes("a.gpj"), in.readAllBytes());
        }
    }

    /** "name type" of each row of the media-store collection. */
    List<String> media(Uri collection) {
        List<String> rows = new ArrayList<>();
        // The rows are ordered by _id, which keeps them in insertion order, so a second saved copy
        // comes after the first.
        try (Cursor c = app.getContentResolver().query(collection, new String[]{"_display_name", "mime_type"}, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1));
            }
        }
        return rows;
    }

    void unlock(ViewPagerActivity viewer, int button) {
        click(viewer, R.id.fab);
        assertEquals(app.getString(R.string.confirm_unlock), dialogMessage());
        clickDialogButton(android.R.id.button1);
        assertEquals(app.getString(R.string.comfirm_un_hide), dialogMessage());
        // After confirm_unlock, comfirm_un_hide asks about the locked copy: button2 keeps it and
        // button1 removes it.
        clickDialogButton(button);
    }

    @Test
    public void unlockSavesToPicturesThenKeepOrRemove() throws Exception {
        addFile("a.gpj");
        ViewPagerActivity viewer = openViewer(0);
        unlock(viewer, android.R.id.button2);
        // With keep, the picture is saved as Pictures/a.jpg through the media store, while its row
        // stays at the top level and the locked file remains.
        assertEquals(List.of("a.jpg image/jpeg"), media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        File saved = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/a.jpg");
        assertArrayEquals(bytes("a.gpj"), Files.readAllBytes(saved.toPath()));
        assertEquals("", parentOf("a.gpj"));
        assertTrue(new File(lockFolder(), "a.gpj").exists());

        unlock(viewer, android.R.id.button1);
        // The second unlock meets an existing a.jpg, so the media store names the new copy "a
        // (1).jpg". Removing the last picture deletes its row and file and finishes the viewer.
        assertEquals(List.of("a.jpg image/jpeg", "a (1).jpg image/jpeg"), media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertNull(parentOf("a.gpj"));
        assertFalse(new File(lockFolder(), "a.gpj").exists());
        assertTrue(viewer.isFinishing());

        addFile("clip.4pm");
        unlock(openViewer(0), android.R.id.button2);
        // The video clip.4pm is saved as clip.mp4 in the video collection, not among the images.
        assertEquals(List.of("clip.mp4 video/mp4"), media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void aVideoOpensInAPlayer() throws Exception {
        addFile("clip.4pm");
        ViewPagerActivity viewer = openViewer(0);
        click(viewer, R.id.image_indicator);
        Intent view = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        // The player gets the file under its stored name through the lock path, typed video/mp4,
        // with read permission granted on the URI.
        assertEquals("content://com.image.locker/lock/clip.4pm", view.getData().toString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) {
            assertArrayEquals(bytes("clip.4pm"), in.readAllBytes());
        }
    }

    @Test
    public void dialogsStillActAfterTheDeviceTurns() throws Exception {
        String f = addFolder("F");
        addFile("a.gpj");
        addFile("b.gpj");
        // grid: F, a, b; pages: a, ad, b
        ViewPagerActivity viewer = openViewer(1);
        click(viewer, R.id.fab);
        // rotate recreates the viewer, so the variable takes the new instance, and the shown
        // dialog must survive the recreation. button2 declines the unlock, which changes nothing.
        viewer = rotate();
        assertEquals(app.getString(R.string.confirm_unlock), dialogMessage());
        clickDialogButton(android.R.id.button2);
        menu(viewer, R.id.action_move);
        viewer = rotate();
        ListView list = ((AlertDialog) latestDialog()).getListView();
        // After rotation the move dialog still lists F first, and clicking it moves a, the picture
        // shown from grid position 1.
        assertEquals("F", list.getAdapter().getItem(0));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        idle();
        assertEquals(f, parentOf("a.gpj"));
        menu(viewer, R.id.action_delete);
        viewer = rotate();
        // The delete confirmation also survives rotation. Deleting b, the last picture left,
        // finishes the new viewer.
        clickDialogButton(android.R.id.button1);
        assertNull(parentOf("b.gpj"));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void aDeleteOffTheMainThreadKeepsThePagerCountUntilItIsTold() throws Exception {
        addFile("a.gpj");
        addFile("b.gpj");
        ViewPagerActivity viewer = openViewer(0);
        List<Runnable> tasks = new ArrayList<>();
        // AsyncTask work is collected here instead of running, so the test decides on which thread
        // and when it runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        menu(viewer, R.id.action_delete);
        clickDialogButton(android.R.id.button1);
        // the delete's background work runs on a thread of its own, as on a device
        Thread background = new Thread(tasks.get(0));
        background.start();
        background.join();
        // a layout pass before the posted updates run
        int spec = View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY);
        // This measure runs the ViewPager's layout while the deleted page's updates are still only
        // posted. ViewPager throws IllegalStateException if its adapter's count changed without
        // notifyDataSetChanged, so the adapter must keep its old count until the posted update
        // tells it.
        viewer.findViewById(R.id.view_pager).measure(spec, spec);
        idle();
        assertEquals("1/1", subtitle(viewer));
    }

    @Test
    public void aBannerDroppedAfterFailedRefreshesIsLeftAlone() throws Exception {
        addFile("a.gpj");
        addFile("b.gpj");
        // pages: a, ad, b
        ViewPagerActivity viewer = openViewer(0);
        viewer.mRectLoaded = true; // as the ad SDK reports a loaded banner
        swipe(viewer, 1);
        // with the first load, four failed loads drop the banner
        for (int i = 0; i < 3; i++) {
            viewer.mMaxRectBanner.loadAd();
        }
        idle();
        // After the fourth failed load the viewer drops the banner and sets the field to null.
        assertNull(viewer.mMaxRectBanner);
        // Resuming and going back to the ad page must work without the dropped banner, and the
        // page still shows the ads subtitle.
        last().pause().resume();
        swipe(viewer, 0);
        swipe(viewer, 1);
        assertEquals(app.getString(R.string.ads), subtitle(viewer));
    }

    @Test
    public void bannerFallsBackToTheInHousePlaceholder() throws Exception {
        addFile("a.gpj");
        ViewPagerActivity viewer = openViewer(0);
        LinearLayout holder = viewer.findViewById(R.id.ad_holder);
        // Both banner views exist, but the holder shows only the in-house placeholder; clicking it
        // opens the store page asserted below.
        assertTrue(viewer.mAdmobAdView != null && viewer.mMaxAdView != null);
        assertEquals(View.VISIBLE, holder.getVisibility());
        assertEquals(1, holder.getChildCount());
        View placeholder = holder.getChildAt(0);
        assertEquals(app.getString(R.string.inhouse_ad), ((TextView) ((LinearLayout) placeholder).getChildAt(0)).getText().toString());
        placeholder.performClick();
        Intent store = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=tictactoe.free.multiplayer", store.getDataString());
    }

    @Test
    public void admobIsSkippedAfterARecentClickOrAHundredLoadsToday() throws Exception {
        android.content.SharedPreferences sp = app.getSharedPreferences("prefs", 0);
        sp.edit().putLong("admob_lastClick", System.currentTimeMillis() - 4 * 60000).commit();
        addFile("a.gpj");
        ViewPagerActivity viewer = openViewer(0);
        // A click four minutes ago keeps the admob banner from being created while the Max banner
        // still is. At six minutes canLoadBanner allows admob again, so the wait after a click
        // lies between those two marks.
        assertTrue(viewer.mAdmobAdView == null && viewer.mMaxAdView != null);

        sp.edit().putLong("admob_lastClick", System.currentTimeMillis() - 6 * 60000).commit();
        assertTrue(viewer.canLoadBanner(BaseActivity.ADMOB));
        sp.edit().putInt("admob_adcount", 98).commit();
        // The daily count allows loading at 99 and refuses at 100, so 100 loads is the day's
        // limit.
        assertEquals(99, viewer.incrementAdCount(BaseActivity.ADMOB));
        assertTrue(viewer.canLoadBanner(BaseActivity.ADMOB));
        assertEquals(100, viewer.incrementAdCount(BaseActivity.ADMOB));
        assertFalse(viewer.canLoadBanner(BaseActivity.ADMOB));

        // a new day starts the count again
        int today = sp.getInt("admob_day", -1);
        // today % 365 + 1 always differs from today, for example 40 becomes 41 and 365 becomes 1,
        // so the stored count reads as another day's and counts as 0.
        sp.edit().putInt("admob_day", today % 365 + 1).commit();
        assertEquals(0, viewer.getAdShowCount(BaseActivity.ADMOB));
        assertTrue(viewer.canLoadBanner(BaseActivity.ADMOB));
        // The day is moved again so that incrementAdCount also meets a new day; it counts from
        // zero and returns 1.
        sp.edit().putInt("admob_day", today % 365 + 1).commit();
        assertEquals(1, viewer.incrementAdCount(BaseActivity.ADMOB));
    }
}
