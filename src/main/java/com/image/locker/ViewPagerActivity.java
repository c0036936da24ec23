/*
 * Shows locked images and videos one per page in a swipeable pager, taken either from the
 * application's top-level image list or from one folder's list, chosen by intent extras.
 * insertAdPositions copies that list into mPagerItems and mixes in placeholder pages with an empty
 * id. The adapter renders each placeholder as an empty container, and one shared MREC banner view
 * is moved into whichever container is selected. The menu and the floating button start the
 * delete, move, share and unlock flows. Delete and move change mItems and the application lists on
 * AsyncTask threads, post the page removal to the UI thread, then rebuild the ad positions and
 * reset the adapter in onPostExecute.
 */
package com.image.locker;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdkUtils;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * Gets mSP, addInset, setAdHolder, requestPermission, showError and PERMISSION_WRITE_STORAGE from
 * BaseActivity.
 */
public class ViewPagerActivity extends BaseActivity {

    /**
     * Lock toggling and saving the lock state only apply when the layout's pager is a
     * HackyViewPager.
     */
    private ViewPager mViewPager;
    ILApplication mApplication;
    /**
     * Bundle key under which onSaveInstanceState stores the pager's lock state.
     */
    private static final String ISLOCKED_ARG = "isLocked";
    /**
     * Number of content pages between ad pages. The field is static, so every instance shares it,
     * and init overwrites it from preferences (default 20). It must stay above zero because
     * insertAdPositions divides by it and steps by it.
     */
    private static int RECT_GAP = 20;
    SamplePagerAdapter mAdapter;
    /**
     * Folder name and id from the intent. An empty name means the top-level image list is shown.
     */
    String mCurrentFolder, mCurrentFolderId;
    ProgressDialog mProgressDialog;
    Toolbar toolbar;
    NewDBManager mNewDBManager;
    /**
     * Holds a reference to an application list, not a copy. Removing from mItems therefore changes
     * that list as well.
     */
    ArrayList<LockedItem> mItems = null;
    /**
     * The list the adapter actually pages through: mItems plus ad placeholders whose id is "".
     */
    ArrayList<LockedItem> mPagerItems = new ArrayList<>();
    /**
     * Counts banner load failures. Failures one to three raise it to 3, and the fourth failure
     * callback destroys the banner.
     */
    int mApplovinRetryCount = 0;
    /**
     * Holds the regular bottom banner. It is hidden while an ad page is on screen so two ads don't
     * show at once.
     */
    LinearLayout mAdHolder;
    /**
     * Paused, resumed and destroyed along with the activity whenever it is non-null.
     */
    AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        // init looks up views by id, so it must run after setContentView.
        init();
        addInset(findViewById(R.id.topPadding), 0, findViewById(R.id.contentRoot));
    }

    /**
     * Unlock button. onPrepareOptionsMenu hides it on ad pages.
     */
    View mFAB;

    /**
     * Becomes true on the first successful banner load. Until then, selecting an ad page leaves
     * its container empty.
     */
    boolean mRectLoaded = false;

    /**
     * Resolves the shown list from the intent, builds the pager list and wires the listeners. It
     * requests the banner only when Utils.getNetworkInfo returns non-null.
     */
    private void init() {

        RECT_GAP = mSP.getInt("rect_gap", 20);
        mViewPager = findViewById(R.id.view_pager);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.please_wait));
        mFAB = findViewById(R.id.fab);
        mNewDBManager = new NewDBManager(this);
        mApplication = (ILApplication) getApplication();
        // This value is overwritten below, because insertAdPositions reads the extra again and
        // converts it to a pager index.
        int position = getIntent().getIntExtra("position", -1);
        mCurrentFolder = getIntent().getStringExtra("folder");
        mCurrentFolderId = getIntent().getStringExtra("folderid");
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (!TextUtils.isEmpty(mCurrentFolder)) {
            getSupportActionBar().setTitle(mCurrentFolder);

            // The folder is matched by id here, while the title uses the name. If no id matches,
            // mItems keeps its initial null.
            for (LockedItem item : mApplication.mLockedFolders) {
                if (TextUtils.equals(item.id, mCurrentFolderId)) {
                    mItems = item.mLockedItems;
                    break;
                }
            }
        } else {
            mItems = mApplication.mLockedImages;
        }
        // Turns the requested item index into its pager index, which counts the ad pages inserted
        // before it.
        position = insertAdPositions();

        mAdapter = new SamplePagerAdapter();
        mViewPager.setAdapter(mAdapter);
        // false jumps straight to the page without the smooth-scroll animation.
        mViewPager.setCurrentItem(position, false);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Calling invalidateOptionsMenu makes onCreateOptionsMenu and onPrepareOptionsMenu
                // run again. That re-inflates the menu after it was cleared on an ad page.
                invalidateOptionsMenu();
                updateSubtitle();
                if (TextUtils.isEmpty(mPagerItems.get(i).id)
                        && mRectLoaded) {
                    // The banner is added only while it has no parent, because adding a view that
                    // already has a parent throws IllegalStateException.
                    if (mDummyRect != null && mMaxRectBanner != null
                            && mMaxRectBanner.getParent() == null) {
                        mDummyRect.removeAllViews();
                        mDummyRect.addView(mMaxRectBanner);
                        mMaxRectBanner.startAutoRefresh();
                    }
                    if (mAdHolder != null)
                        mAdHolder.setVisibility(View.INVISIBLE);
                    return;
                } else {
                    // Leaving an ad page stops refreshing, detaches the banner from its container
                    // and shows the bottom banner again.
                    if (mDummyRect != null && mRectLoaded) {
                        if (mMaxRectBanner != null)
                            mMaxRectBanner.stopAutoRefresh();
                        mDummyRect.removeAllViews();
                        if (mAdHolder != null)
                            mAdHolder.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
        mFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlocking starts only after the user confirms in this dialog.
                new ConfirmUnLock().show(getSupportFragmentManager(), "");
            }
        });
        updateSubtitle();
        // setAdHolder receives the bottom banner holder after the pager is set up; onPageSelected
        // null-checks mAdHolder in the meantime.
        mAdHolder = findViewById(R.id.ad_holder);
        setAdHolder(mAdHolder);
        if (Utils.getNetworkInfo(this) != null) {

            loadMaxRectBanner();
        }
    }

    /**
     * One MREC view shared by all ad pages and moved between their containers. The fourth load
     * failure sets it to null.
     */
    MaxAdView mMaxRectBanner;
    /**
     * Container of the most recently created ad page. destroyItem clears it when an ad page is
     * removed.
     */
    private ViewGroup mDummyRect;

    /**
     * Rebuilds the pager list, inserting ad pages (items with an empty id) every RECT_GAP items
     * around the requested position, and returns the pager index of the requested item.
     */
    int insertAdPositions() {
        // Worked case with 50 items, RECT_GAP 20 and position 25. The backward pass puts an ad at
        // index 5, so the item moves to index 26. The forward pass starts at 27 and stops below 50
        // + 2, adding ads at 27 and 47, for 53 pages in all. The page right after the opened item
        // is therefore an ad.
        int position = getIntent().getIntExtra("position", -1);
        mPagerItems.clear();
        mPagerItems.addAll(mItems);
        // With no items or no network info, mPagerItems equals mItems and the position comes back
        // unchanged.
        if (mItems.size() > 0 && Utils.getNetworkInfo(this) != null) {
            // Clamps an out-of-range requested index to the last item.
            if (position >= mPagerItems.size())
                position = mPagerItems.size() - 1;
            LockedItem currentItem = mItems.get(position);
            // Number of extra forward slots the forward bound allows beyond mItems.size(), e.g. 50
            // / 20 = 2.
            int margin = mItems.size() / (RECT_GAP);
            // Inserts go from the highest index downward, so each insert leaves the lower target
            // indices unshifted. With i > 0, no ad is ever placed before the first item.
            if (mItems.size() > 1)
                for (int i = position - RECT_GAP; i > 0; i -= RECT_GAP) {
                    LockedItem ad = new LockedItem();
                    ad.id = "";
                    mPagerItems.add(i, ad);
                }

            // Finds the opened item again by id, since the backward inserts shifted it. If ids
            // repeat, the first match wins.
            for (int i = 0; i < mPagerItems.size(); i++) {
                if (TextUtils.equals(mPagerItems.get(i).id, currentItem.id)) {
                    position = i;
                    break;
                }
            }
            for (int i = position + 1; i < mItems.size() + margin; i += RECT_GAP) {
                LockedItem ad = new LockedItem();
                ad.id = "";
                mPagerItems.add(i, ad);
            }
            // Forward inserts all land after the current item, so this search returns the same
            // index as the one above.
            for (int i = 0; i < mPagerItems.size(); i++) {
                if (TextUtils.equals(mPagerItems.get(i).id, currentItem.id)) {
                    position = i;
                    break;
                }
            }
        }
        Utils.log("Total items : " + mPagerItems.size());
        return position;
    }

    @Override
    protected void onPause() {

        // While the activity is in the background both banners stop. onResume restarts the MREC
        // only if an ad page is current.
        if (mAdView != null)
            mAdView.pause();
        if (mMaxRectBanner != null)
            mMaxRectBanner.stopAutoRefresh();
        super.onPause();
    }

    @Override
    protected void onResume() {

        if (mAdView != null)
            mAdView.resume();
        // The size check comes first so get(getCurrentItem()) isn't called on an empty list.
        if (mPagerItems.size() > 0 && TextUtils.isEmpty(mPagerItems.get(mViewPager.getCurrentItem()).id) && mRectLoaded
                && mMaxRectBanner != null) {
            mMaxRectBanner.startAutoRefresh();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {

        if (mAdView != null)
            mAdView.destroy();
        if (mMaxRectBanner != null)
            mMaxRectBanner.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_delete:
                // Delete and move each go through a dialog fragment first; the confirmed choice
                // starts the matching AsyncTask.
                new ConfirmDelete().show(getSupportFragmentManager(), "");
                break;
            case R.id.action_move:
                new FolderSelection().show(getSupportFragmentManager(), "");
                break;
            case R.id.action_share:
                // On ad pages the menu is cleared, so share always acts on a content page here.
                if (mItems.size() > 0) {
                    int currentItem = mViewPager.getCurrentItem();
                    final LockedItem lockedItem = mPagerItems.get(currentItem);
                    if (lockedItem != null) {
                        mProgressDialog.setMessage(getString(R.string.please_wait));
                        mProgressDialog.setCancelable(false);
                        mProgressDialog.show();
                        // Copying the file runs off the UI thread. Only the dialog dismissal is
                        // posted back, because dialogs must be touched on the UI thread.
                        Thread thread = new Thread() {
                            @Override
                            public void run() {
                                // An empty or null path skips the share, but the progress dialog
                                // is still dismissed.
                                String path = moveToTempLocation(lockedItem.path);
                                if (!TextUtils.isEmpty(path))
                                    shareImage(path);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDialog.dismiss();
                                    }
                                });
                                super.run();
                            }
                        };
                        thread.start();
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void startDeleteTask() {
        new DeleteTask().execute();
    }

    /**
     * This runs inside background tasks, so the page's removal from mPagerItems and the adapter
     * refresh are posted to the UI thread together. It removes the current item from mItems and
     * the application lists here.
     */
    private LockedItem removeFromAdapterAndDB() {
        int currentItem = mViewPager.getCurrentItem();
        LockedItem lockedItem = null;
        // The guard keeps the index in range. currentItem is captured now and used by the posted
        // removal even if the pager moves before it runs.
        if (mItems.size() > 0 && currentItem < mPagerItems.size()) {
            if (mPagerItems.size() > 0)
                lockedItem = mPagerItems.get(currentItem);
            // Removal by equals. Because mItems is the same object as one of the application
            // lists, this also changes that list.
            mItems.remove(lockedItem);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // mPagerItems is only changed on the UI thread, together with the notify, so
                    // the adapter never sees a count that differs from its list mid-layout.
                    mPagerItems.remove(currentItem);
                    mAdapter.notifyDataSetChanged();
                }
            });
            if (TextUtils.isEmpty(mCurrentFolder)) {
                mApplication.mLockedImages.remove(lockedItem);
                // Matches entries by path rather than by object. The break ends iteration right
                // after the removal, which avoids a ConcurrentModificationException from the
                // for-each.
                for (LockedItem item : mApplication.mLockedItems) {
                    if (TextUtils.equals(item.path, lockedItem.path)) {
                        mApplication.mLockedItems.remove(item);
                        break;
                    }
                }
            } else {
                for (LockedItem item : mApplication.mLockedFolders) {
                    // The folder is found by name here, while init matched folders by id.
                    if (TextUtils.equals(item.name, mCurrentFolder)) {
                        item.mLockedItems.remove(lockedItem);
                        // Recomputes the folder's file list and stamps it with the current time
                        // after the removal.
                        item.files = item.getFileNames();
                        item.modified = System.currentTimeMillis();
                        break;
                    }
                }
            }
        }
        return lockedItem;
    }

    private void deleteCurrentItem() {

        // Takes the page out of the pager and the in-memory lists first. Then the database row and
        // the file on disk are removed.
        LockedItem lockedItem = removeFromAdapterAndDB();
        if (lockedItem != null) {
            if (mItems.contains(lockedItem))
                mItems.remove(lockedItem);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mAdapter.notifyDataSetChanged();
                }
            });
            if (!TextUtils.isEmpty(mCurrentFolder)) {
                for (LockedItem item : mApplication.mLockedFolders) {
                    if (TextUtils.equals(lockedItem.name, mCurrentFolder)) {
                        break;
                    }
                }
            }
            // The database row is deleted by id before the file is deleted by path. A failed file
            // delete is not reported.
            mNewDBManager.deleteFile(lockedItem.id);
            File file = new File(lockedItem.path);
            file.delete();
        }
    }

    class DeleteTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs on the AsyncTask worker thread. The UI updates inside are posted, so they run
            // before onPostExecute.
            deleteCurrentItem();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Toast.makeText(ViewPagerActivity.this, getString(R.string.image_deleted_notiifcation), Toast.LENGTH_SHORT).show();
            // When the last item is gone the viewer closes. Otherwise the ad pages are rebuilt
            // around the intent's original position, and the returned index is discarded.
            if (mItems.size() == 0)
                finish();
            else
                insertAdPositions();
            int tab = mViewPager.getCurrentItem();
            mAdapter.notifyDataSetChanged();
            // Setting the adapter again recreates every page. notifyDataSetChanged alone keeps
            // existing pages, because PagerAdapter's default getItemPosition reports them as
            // unchanged.
            mViewPager.setAdapter(mAdapter);
            // Steps back one page from where the deleted page was. If it was page 0, the pager
            // stays at the first page.
            if (tab > 0)
                mViewPager.setCurrentItem(tab - 1);
            updateSubtitle();
            super.onPostExecute(aVoid);
        }
    }

    /**
     * The count includes ad pages. At pager index 26 out of 53 pages the subtitle reads "27/53",
     * and an ad page shows the ads string instead.
     */
    private void updateSubtitle() {

        if (mPagerItems != null && mItems.size() > 0) {
            int length = mPagerItems.size();
            int currentItem = mViewPager.getCurrentItem();
            if (length > 0) {
                LockedItem item = mPagerItems.get(currentItem);
                if (TextUtils.isEmpty(item.id))
                    toolbar.setSubtitle(getString(R.string.ads));
                else
                    toolbar.setSubtitle((currentItem + 1) + "/" + length);
            } else {
                toolbar.setSubtitle("0/0");
            }
        } else {
            toolbar.setSubtitle("0/0");
        }
    }

    private String moveToTempLocation(final String path) {

        // The copy goes into a "share" directory under the app's private files dir. shareImage
        // hands it out through FileProvider.
        final File shareFolder = new File(getFilesDir().getAbsolutePath(), "share");
        if (!shareFolder.exists())
            shareFolder.mkdirs();
        File source = new File(path);
        String result = null;
        if (path != null) {
            String fileName = source.getName();
            String reversed = fileName.toLowerCase();
            // Locked files carry a reversed extension; restore it for known image types
            if (reversed.endsWith("gnp")
                    || reversed.endsWith("gpj")
                    || reversed.endsWith("gepj")
                    || reversed.endsWith("pmb")
                    || reversed.endsWith("cieh")
            )
                fileName = Utils.reverseFileExtension(reversed);
            // If an extension matched, the lowercased name is what gets reversed, so that copy's
            // name is all lowercase. Any other name keeps its original case.
            File share = new File(shareFolder, fileName);
            Utils.copyFile(source, share);
            result = share.getAbsolutePath();
        }
        Utils.log("Moved to new location old: " + path + " new : " + result);
        return result;
    }

    class FileShareSetup extends AsyncTask<String, Void, Boolean> {

        ArrayList<String> mFiles;
        ArrayList<String> mShareFiles = new ArrayList<>();

        FileShareSetup() {
            mFiles = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            for (String file : mFiles) {
                File lockedFile = new File(strings[0]);

                try {
                    FileInputStream fin = new FileInputStream(lockedFile);
                    File shareFolder = new File(getFilesDir().getAbsolutePath(), "share");
                    if (!shareFolder.exists())
                        shareFolder.mkdirs();
                    String fileName = lockedFile.getName();
                    String reversed = Utils.reverseFileExtension(fileName);
                    File share = new File(shareFolder, reversed);
                    boolean copied = Utils.copyFile(lockedFile, share);
                    if (copied) {
                        mShareFiles.add(share.getAbsolutePath());
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }


        @Override
        protected void onPostExecute(Boolean aBoolean) {

            int size = mShareFiles.size();

            super.onPostExecute(aBoolean);
        }
    }

    private void showMessage(String s) {
        MessageDialog dialog = new MessageDialog();
    }

    private void shareImage(String path) {

        // The wildcard image type lets any image-receiving app appear in the chooser.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        // The package name is used as the FileProvider authority. getUriForFile throws
        // IllegalArgumentException if the file lies outside the provider's configured paths.
        Uri contentUri = FileProvider.getUriForFile(this, getPackageName(), new File(path));
        // Grants the receiving app read access to the content URI, which it could not open
        // otherwise.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        share.putExtra(Intent.EXTRA_STREAM, contentUri);
        try {
            startActivity(share);
        } catch (ActivityNotFoundException e) {

            e.printStackTrace();
        }
    }

    private void playVideo() {
        int position = mViewPager.getCurrentItem();
        LockedItem item = mPagerItems.get(position);
        String path = item.path;
        // The MIME type comes from the path with its extension reversed back. The file itself is
        // opened under its locked name.
        String mimeType = Utils.getMimeType(Utils.reverseFileExtension(path));
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The type is set explicitly because the locked file name doesn't carry a usable
            // extension for viewer apps to match on.
            intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName(), new File(path)),
                    mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(ViewPagerActivity.this, "Failed to open file...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        if (mPagerItems.size() > 0) {
            // On an ad page every menu action is removed, so delete, move and share can't target a
            // placeholder. The unlock button is hidden for the same reason.
            if (TextUtils.isEmpty(mPagerItems.get(mViewPager.getCurrentItem()).id)) {
                menu.clear();
                mFAB.setVisibility(View.INVISIBLE);
            } else {
                mFAB.setVisibility(View.VISIBLE);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Re-inflated each time invalidateOptionsMenu runs, which restores the items that were
        // cleared on an ad page.
        getMenuInflater().inflate(R.menu.menu_view_image, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void toggleViewPagerScrolling() {
        if (isViewPagerActive()) {
            ((HackyViewPager) mViewPager).toggleLock();
        }
    }

    private void toggleLockBtnTitle() {
        if (isViewPagerActive()) {
            boolean isLocked = ((HackyViewPager) mViewPager).isLocked();
        }
    }

    private boolean isViewPagerActive() {
        // The instanceof check covers layouts whose pager is a plain ViewPager; the lock casts are
        // skipped there.
        return (mViewPager != null && mViewPager instanceof HackyViewPager);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (isViewPagerActive()) {
            outState.putBoolean(ISLOCKED_ARG, ((HackyViewPager) mViewPager).isLocked());
        }
        super.onSaveInstanceState(outState);
    }

    private void unlockImage() {

        // Up to API 28 (P) writing to the gallery needs write permission. When
        // requestPermission returns true, the unlock waits for onRequestPermissionsResult with
        // the same code.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
            if (!requestPermission(PERMISSION_WRITE_STORAGE)) {
                startUnlockTask();
            }
        } else {
            startUnlockTask();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PERMISSION_WRITE_STORAGE is the request code passed by unlockImage.
        switch (requestCode) {
            case PERMISSION_WRITE_STORAGE:
                // Checks the actual permission state rather than grantResults. The toast uses the
                // application context.
                if (Utils.hasWritePermission(this))
                    startUnlockTask();
                else
                    Toast.makeText(mApplication, "Please provide write permission and try again!", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    void startUnlockTask() {
        // Runs the unlock off the UI thread. The result dialog appears in onPostExecute.
        new UnlockTask().execute();
    }

    public static class MessageDialog extends DialogFragment {
        String title;
        String message;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // If the fragment is not attached to an activity, the base DialogFragment dialog is
            // returned instead.
            ViewPagerActivity activity = (ViewPagerActivity) getActivity();
            if (activity != null) {
                getString(R.string.delete_nonempty);
                AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(activity);
                alertDialog.setMessage(message)
                        .setTitle(title)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null);
                return alertDialog.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    class UnlockTask extends AsyncTask<Void, Void, String> {


        int mEarlierPosition;

        @Override
        protected void onPreExecute() {

            mProgressDialog.show();
            mProgressDialog.setMessage(getString(R.string.unhiding_files));
            mProgressDialog.setCancelable(false);
            mEarlierPosition = mViewPager.getCurrentItem();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            // Reads the same current page the user confirmed, since the progress dialog can't be
            // cancelled and blocks paging.
            int position = mViewPager.getCurrentItem();
            LockedItem lockedItem = null;
            if (mItems.size() > 0 && position < mPagerItems.size()) {
                lockedItem = mPagerItems.get(position);
            }
            if (lockedItem != null) {
                // Up to API 28 the legacy save helper is used, matching the write permission step
                // in unlockImage. Newer releases use saveImageToGallery.
                if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.P) {
                    return saveFileToGalleryLegacy(lockedItem.path);
                } else {
                    return saveImageToGallery(lockedItem.path);
                }
            }
            // Returned when no item could be read at the current position.
            return "";
        }

        @Override
        protected void onPostExecute(String path) {

            mProgressDialog.dismiss();
            // null: the picture could not be saved, so it stays locked and Remove is not offered.
            if (path == null) {
                showError(getString(R.string.unlock_failed), null);
                return;
            }
            // Remove starts DeleteTask on the page still shown, so only the locked copy is deleted
            // once the gallery copy exists. Keep leaves it locked.
            showError(String.format(getString(R.string.files_unlocked), path), getString(R.string.comfirm_un_hide), getString(R.string.remove),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            startDeleteTask();
                        }
                    }, getString(R.string.keep),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }
            );
            super.onPostExecute(path);
        }
    }

    class SamplePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Counts mPagerItems rather than mItems, so ad pages are included.
            return mPagerItems == null ? 0 : mPagerItems.size();
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            LockedItem item = mPagerItems.get(position);
            if (TextUtils.isEmpty(item.id)) {
                View layout = getLayoutInflater().inflate(R.layout.page_advertisement, null);
                // The previous ad container is emptied, which detaches the banner from it. The
                // pager builds neighbouring pages ahead of time, so the new container may belong
                // to a page that is not yet selected.
                if (mDummyRect != null) {
                    mDummyRect.removeAllViews();
                }
                // The banner is added to this container later, by onPageSelected or onAdLoaded.
                mDummyRect = layout.findViewById(R.id.ad_container);
                container.addView(layout,
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                return layout;
            } else {
                // TYPE_VIDEO is shown as a video thumbnail that opens an external player on tap.
                if (item.itemType == LockedItem.TYPE_VIDEO) {
                    View layout = getLayoutInflater().inflate(R.layout.pager_item_image, null);
                    ImageView imagePreview = layout.findViewById(R.id.image_indicator);
                    imagePreview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // playVideo reads the pager's current item. A tap can only reach the
                            // visible page, so that is this item.
                            playVideo();
                        }
                    });
                    new ProcessGalleryFile(imagePreview, null, item.path, MediaType.VIDEO).execute();
                    container.addView(layout,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    return layout;
                } else {
                    PhotoView photoView = new PhotoView(container.getContext());
                    Glide.with(getApplicationContext()).load("file://" + mPagerItems.get(position).path).into(photoView);
                    container.addView(photoView,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    return photoView;

                }
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {

            if (object != null) {
                View view = (View) object;
                // When an ad page is torn down mDummyRect is forgotten, so the banner is never
                // added to a detached container.
                if (view.findViewById(R.id.ad_container) != null)
                    mDummyRect = null;
            }
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }
    }

    public static class ConfirmDelete extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            ViewPagerActivity activity = (ViewPagerActivity) getActivity();
            if (activity != null) {
                // The listener captures the activity from creation time. Confirming calls
                // startDeleteTask on it.
                AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(activity);
                alertDialog.setMessage(getString(R.string.confirm_delete))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirm_delete_title)
                        .setPositiveButton(R.string.confirm_delete_button,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        activity.startDeleteTask();
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string
                                .cancel, null);
                return alertDialog.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public static class ConfirmUnLock extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            ViewPagerActivity activity = (ViewPagerActivity) getActivity();
            if (activity != null) {
                // Confirming calls unlockImage, which may first ask for storage permission.
                AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(activity);
                alertDialog.setMessage(getString(R.string.confirm_unlock))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.confirm_unlock_title)
                        .setPositiveButton(R.string.confirm_unlock_button,
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        activity.unlockImage();
                                    }
                                }
                        )
                        .setNegativeButton(android.R.string
                                .cancel, null);
                return alertDialog.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public static class FolderSelection extends DialogFragment {

        String[] folders, folderIds;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            ViewPagerActivity activity = (ViewPagerActivity) getActivity();
            if (activity != null) {
                ArrayList<LockedItem> items = activity.mApplication.mLockedFolders;
                folders = new String[items.size()];
                folderIds = new String[items.size()];
                // At top level every folder is listed and no "." entry is added, so moving to the
                // top level is offered only from inside a folder.
                if (TextUtils.isEmpty(activity.mCurrentFolder))
                    for (int i = 0; i < items.size(); i++) {
                        folders[i] = items.get(i).name;
                        folderIds[i] = items.get(i).id;
                    }
                else {
                    // "." stands for the top level, replacing the current folder in the list
                    folders[0] = ".";
                    folderIds[0] = ".";
                    // Example with folders A, B, C viewed from B: the arrays hold [".", "A", "C"].
                    // The sizes match only because the current folder is one of the folders.
                    int count = 1;
                    for (int i = 0; i < items.size(); i++) {
                        if (!TextUtils.equals(items.get(i).id, activity.mCurrentFolderId)) {
                            folders[count] = items.get(i).name;
                            folderIds[count] = items.get(i).id;
                            count++;
                        }
                    }
                }
                AlertDialog.Builder alertDialog = new MaterialAlertDialogBuilder(activity);
                alertDialog.setAdapter(activity.getAdapter(folders), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The tapped row's index selects the id at the same slot. That is either a
                        // folder id or ".".
                        activity.startMoveTask(folderIds[i]);
                    }
                });
                alertDialog.setTitle(R.string.select_folder).setIcon(android.R.drawable.ic_dialog_info)
                        .setPositiveButton(android.R.string.cancel, null);

                return alertDialog.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    /**
     * FolderAdapter is an inner class that needs this activity's instance for getLayoutInflater,
     * so the static dialog creates it through this method.
     */
    public FolderAdapter getAdapter(String[] items) {
        return new FolderAdapter(items);
    }

    private void moveToFolder(String id) {
        // Takes the page out of the pager and the source lists the same way a delete does. Unlike
        // delete, the item and its file are kept.
        LockedItem lockedItem = removeFromAdapterAndDB();
        if (lockedItem != null) {
            // The path is recomputed from the image folder and the item's name. No file on disk is
            // moved here.
            File file = new File(Utils.getImageFolder(this), lockedItem.name);
            lockedItem.name = file.getName();
            lockedItem.path = file.getAbsolutePath();
            lockedItem.modified = file.lastModified();
            // A folder id moves the item into that folder's list and writes its new parentId to
            // the database.
            if (!TextUtils.equals(".", id)) {
                if (!TextUtils.isEmpty(mCurrentFolder)) {
                    for (LockedItem folder : mApplication.mLockedFolders) {
                        if (TextUtils.equals(folder.id, mCurrentFolderId)) {
                            folder.mLockedItems.remove(lockedItem);
                            break;
                        }
                    }
                } else {
                    boolean removed = mApplication.mLockedImages.remove(lockedItem);
                    Utils.log("removed - " + removed);
                }
                for (LockedItem folder : mApplication.mLockedFolders) {
                    if (TextUtils.equals(folder.id, id)) {
                        lockedItem.parentId = folder.id;
                        Utils.log("moving to parent : " + lockedItem.parentId);
                        mNewDBManager.updateFile(lockedItem);
                        folder.mLockedItems.add(lockedItem);
                        break;
                    }
                }
            } else {
                // Moving to the top level clears parentId and puts the item first in
                // mLockedImages. mLockedItems is rebuilt with all folders first, then the
                // top-level images.
                lockedItem.parentId = "";
                mNewDBManager.updateFile(lockedItem);
                mApplication.mLockedImages.add(0, lockedItem);
                mApplication.mLockedItems.clear();
                mApplication.mLockedItems.addAll(mApplication.mLockedImages);
                mApplication.mLockedItems.addAll(0, mApplication.mLockedFolders);
                for (LockedItem folder : mApplication.mLockedFolders) {
                    if (TextUtils.equals(folder.id, mCurrentFolderId)) {
                        folder.mLockedItems.remove(lockedItem);
                    }
                }
            }
        }
        // Posted from the worker thread before doInBackground returns, so it reaches the UI thread
        // ahead of MoveTask.onPostExecute.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int tab = mViewPager.getCurrentItem();
                insertAdPositions();
                mAdapter.notifyDataSetChanged();
                // Steps back one page. MoveTask.onPostExecute then resets the adapter and returns
                // to that page.
                mViewPager.setCurrentItem(tab - 1);
            }
        });
    }

    class MoveTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... strings) {

            // strings[0] is the target folder id, or "." for the top level.
            moveToFolder(strings[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            Toast.makeText(ViewPagerActivity.this, getString(R.string.image_moved_notiifcation), Toast.LENGTH_SHORT).show();
            if (mItems.size() == 0)
                finish();
            else {
                // As after a delete, setting the adapter again forces all pages to be recreated. It
                // resets the pager to page 0, so the page stepped back to is set again.
                int tab = mViewPager.getCurrentItem();
                mViewPager.setAdapter(mAdapter);
                mViewPager.setCurrentItem(tab);
                updateSubtitle();
            }
            super.onPostExecute(aVoid);
        }
    }

    private void startMoveTask(String id) {
        new MoveTask().execute(id);
    }

    class FolderAdapter extends BaseAdapter {

        String[] mItems;

        FolderAdapter(String[] items) {


            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.length;
        }

        @Override
        public Object getItem(int i) {
            return mItems[i];
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0. The folder dialog uses positions, not ids.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            LinearLayout row = null;
            // Reuses a recycled row when one is passed in. The row layout must have a LinearLayout
            // root, or the cast fails.
            if (view == null) {
                row = (LinearLayout) getLayoutInflater().inflate(R.layout.option_list_item, null);
            } else
                row = (LinearLayout) view;
            TextView textView = row.findViewById(R.id.option);
            textView.setText(mItems[i]);
            return row;
        }
    }

    private void loadMaxRectBanner() {
        Utils.log("Loading Applovin rect banner...");

        mMaxRectBanner = new MaxAdView("YOUR_MAX_AD_UNIT_ID", MaxAdFormat.MREC, this);
        // A standard MREC is 300×250 dp, converted here to pixels for this screen's density.
        int width = AppLovinSdkUtils.dpToPx(this, 300);
        int height = AppLovinSdkUtils.dpToPx(this, 250);
        mMaxRectBanner.setLayoutParams(new FrameLayout.LayoutParams(width, height));
        mMaxRectBanner.setBackgroundColor(Color.BLUE);
        mMaxRectBanner.loadAd();
        mMaxRectBanner.setListener(new MaxAdViewAdListener() {
            @Override
            public void onAdExpanded(MaxAd ad) {

            }

            @Override
            public void onAdCollapsed(MaxAd ad) {

            }

            @Override
            public void onAdLoaded(MaxAd ad) {

                Utils.log("Max rect loaded");
                // Marks the banner as usable for ad pages selected later. If an ad page container
                // already exists, the banner is placed in it right away.
                mRectLoaded = true;
                if (mDummyRect != null) {
                    mDummyRect.removeAllViews();
                    mDummyRect.addView(mMaxRectBanner);
                }
            }

            @Override
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Utils.log("Max rect failed");
                // Counter values 0, 1 and 2 are incremented. A failure arriving when the count is
                // already 3 stops, destroys and clears the banner, after which ad pages stay
                // empty.
                if (mApplovinRetryCount > 2) {
                    mMaxRectBanner.stopAutoRefresh();
                    mMaxRectBanner.destroy();
                    mMaxRectBanner = null;
                    return;
                } else {
                    mApplovinRetryCount++;
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {

            }

            @Override
            public void onAdHidden(MaxAd ad) {

            }

            @Override
            public void onAdClicked(MaxAd ad) {

            }

            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {

            }
        });
    }
}
