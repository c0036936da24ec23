/*
 * Lets the user pick media from one album and returns the picked paths to the caller. The album
 * name comes from the intent and its media list from the application's map, so that map must be
 * loaded first. Taps toggle paths in an ordered selection list, and the grid marks each picked
 * cell with its 1-based place in that order. The button shows an error dialog when nothing is
 * picked, otherwise a confirmation that sets the result and finishes.
 */
package com.image.locker;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class ImagePickerActivity extends BaseActivity {
    Toolbar mToolbar;
    long mBucketId;
    String mBucket;
    /**
     * Paths in the order they were picked; that order drives both the grid badges and the returned
     * array.
     */
    ArrayList<String> mSelectedItems = new ArrayList<>();
    /**
     * Null when the album has no entry in the map; the adapter and counters then treat it as
     * empty.
     */
    List<MediaObject> mImages;
    ILApplication mApplication;
    GridView mGridView;
    ImageAdapter mImageAdapter;
    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.image.locker.R.layout.activity_image_picker_main);
        // A turned device recreates the screen; the selection, and the lock dialog's count, stay.
        if (savedInstanceState != null)
            mSelectedItems = savedInstanceState.getStringArrayList("selected");
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saved so the restore in onCreate finds the selection.
        outState.putStringArrayList("selected", mSelectedItems);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_select, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both actions rebuild the whole grid because badge numbers depend on the full selection.
        switch (id) {
            case R.id.action_deselect:
                mSelectedItems.clear();
                mImageAdapter.notifyDataSetChanged();
                updateSelCount();
                break;

            case R.id.action_select_all:
                if (mImages != null) {
                    // Clearing first avoids duplicates; select-all order follows the album list,
                    // so badges then read 1 to n in grid order.
                    mSelectedItems.clear();
                    for (MediaObject mediaObject : mImages) {
                        mSelectedItems.add(mediaObject.path);
                    }
                    mImageAdapter.notifyDataSetChanged();
                    updateSelCount();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void init() {
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty selection never reaches the confirmation dialog.
                if (mSelectedItems.size() == 0) {
                    showSelectImageMessage();
                } else {
                    ConfirmLock dialog = new ConfirmLock();
                    // The dialogs are static fragment classes, which the framework can recreate on
                    // its own; they reach the activity through getActivity.
                    dialog.show(getFragmentManager(), "");
                }

            }
        });

        mApplication = (ILApplication)getApplication();

        mGridView = findViewById(R.id.icons_grid);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                MediaObject mediaObject = mImages.get(i);
                // Toggle: a second tap removes the path. Example: pick A then B and B shows 2; tap
                // A again and B shows 1.
                if (mSelectedItems.contains(mediaObject.path)) {
                    mSelectedItems.remove(mediaObject.path);
                } else {
                    mSelectedItems.add(mediaObject.path);
                }
                // Other cells' badges can shift after a removal, so the whole grid is redrawn
                // rather than one cell.
                mImageAdapter.notifyDataSetChanged();
                updateSelCount();
            }
        });
        Intent intent = getIntent();
        mBucket = intent.getStringExtra("bucket");
        // -1 when the caller sent no id.
        mBucketId = intent.getLongExtra("bucketid", -1);

        setTitle(mBucket);

        // Lookup is by name, matching the map's key; this holds the application's own list rather
        // than a copy.
        mImages = mApplication.mPhotoMap.get(mBucket);
        mImageAdapter = new ImageAdapter();
        mGridView.setAdapter(mImageAdapter);
        updateSelCount();
    }

    private void updateSelCount() {
        int totalCount = mImages != null ? mImages.size() : 0;
        // Subtitle reads picked/total, e.g. 2/15.
        mToolbar.setSubtitle(mSelectedItems.size() + "/" + totalCount);
    }

    class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mImages == null ? 0 : mImages.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            MediaObject mediaObject = mImages.get(i);
            if (view == null) {
                // Views passed back by the grid are reused; only new cells are inflated.
                view = getLayoutInflater().inflate(R.layout.item_image, null);
            }

            ImageView imageView = view.findViewById(R.id.image_indicator);
            TextView imageCountView = view.findViewById(R.id.sel_count);
            String mime = Utils.getMimeType(mediaObject.path);
            // A recycled cell's pending video thumbnail belongs to its previous item.
            if (view.getTag() != null)
                ((ProcessGalleryFile) view.getTag()).cancel(false);
            // Cells whose mime type contains video get the outline and a separately built
            // thumbnail; all others, including unknown types, load as images through Glide.
            if (!TextUtils.isEmpty(mime) && mime.contains("video")) {
                view.findViewById(R.id.outline).setVisibility(View.VISIBLE);
                // Any Glide load still bound to this reused image view is cleared so it cannot
                // overwrite the video thumbnail.
                Glide.with(ImagePickerActivity.this).clear(imageView);
                // Storing the returned task in the tag lets a later reuse of this cell cancel it.
                view.setTag(new ProcessGalleryFile(imageView, null,
                        mediaObject.path, MediaType.VIDEO).execute());
            } else {
                view.findViewById(R.id.outline).setVisibility(View.INVISIBLE);
                // The path is turned into a file URI; a one-tenth size thumbnail shows while the
                // full image loads.
                Glide.with(ImagePickerActivity.this)
                        .load("file://" + mediaObject.path)
                        .thumbnail(0.1f)
                        .into(imageView);
            }

            if (mSelectedItems.contains(mediaObject.path)) {
                imageCountView.setVisibility(View.VISIBLE);
                // The badge is the path's 1-based position in the selection list; the search stops
                // at the first match.
                for (int idx = 0; idx < mSelectedItems.size(); idx++) {
                    if (TextUtils.equals(mediaObject.path, mSelectedItems.get(idx))) {
                        imageCountView.setText((idx + 1) + "");
                        break;
                    }
                }
            } else {
                // INVISIBLE keeps the badge's space so cells keep the same layout.
                imageCountView.setVisibility(View.INVISIBLE);
            }
            return view;
        }
    }


    private void showSelectImageMessage() {
        ErrorDialog dialog = new ErrorDialog();
        dialog.show(getFragmentManager(), "");
    }

    public static class ErrorDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // getActivity() is also set when the fragment is recreated, e.g. after a rotation.
            ImagePickerActivity activity = (ImagePickerActivity) getActivity();

            // With no attached activity, the default dialog from the superclass is returned
            // instead.
            if (activity != null) {
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                // Only an OK button; it dismisses without further action.
                builder.setMessage(R.string.select_image_message)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(android.R.string.ok, null);

                // Create the AlertDialog object and return it
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    public static class ConfirmLock extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ImagePickerActivity activity = (ImagePickerActivity) getActivity();

            if (activity != null) {
                // The count is read when the dialog is built, e.g. 3 picked paths are formatted
                // into confirm_lock as 3.
                String msg = String.format(activity.getString(R.string.confirm_lock), activity.mSelectedItems.size());
                // Use the Builder class for convenient dialog construction
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity);
                builder.setMessage(msg)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.confirm_lock_button, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Confirming hands the selection back to the caller and closes the
                                // picker; cancel leaves the selection as is.
                                activity.lockSelectedImages();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);

                // Create the AlertDialog object and return it
                return builder.create();
            }
            return super.onCreateDialog(savedInstanceState);
        }
    }

    private void lockSelectedImages() {
        int count = mSelectedItems.size();
        // Copied into an array in selection order, which the caller receives under the files
        // extra.
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = mSelectedItems.get(i);
        }
        Intent result = new Intent();
        result.putExtra("files", files);
        // RESULT_OK is set only on this path; leaving the screen any other way returns no files.
        setResult(RESULT_OK, result);
        finish();
    }
}
