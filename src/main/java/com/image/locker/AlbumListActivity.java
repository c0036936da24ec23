/*
 * Shows the device's media albums in a grid and returns the media picked inside one of them. Album
 * data lives in the application object's mPhotoAlbumsList, which the click listener and the
 * adapter both index by grid position. On create, a background task fills that list only if it is
 * still null, then attaches the adapter. A tap opens ImagePickerActivity for that album's bucket.
 * An OK result with data is passed on to this activity's own caller, and the activity finishes.
 */
package com.image.locker;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.safedk.android.utils.Logger;

public class AlbumListActivity extends BaseActivity {
    /**
     * Request code that onActivityResult checks to recognise the picker's reply.
     */
    private final static int ACTIVITY_IMAGE_PICKER = 1;
    GridView mGridView;
    ProgressDialog mProgressDialog;
    AlbumAdapter mAlbumAdapter;
    /**
     * Shared with the rest of the app; its album list decides both the grid's cell count and what
     * each click opens.
     */
    ILApplication mApplication;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_picker);
        init();
    }

    private void init() {
        mApplication = (ILApplication) getApplication();
        mGridView =  findViewById( R.id.icons_grid);
        // The position is used directly as an index into mPhotoAlbumsList, which works because the
        // adapter's count is that list's size.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GalleryPhotoAlbum album = mApplication.mPhotoAlbumsList.get(position);
                Intent intent = new Intent(AlbumListActivity.this, ImagePickerActivity.class);
                intent.putExtra( "bucketid", album.bucketId);
                intent.putExtra("bucket", album.bucket);
                startActivityForResultIfNotNull(AlbumListActivity.this, intent, ACTIVITY_IMAGE_PICKER);
            }

    // Declared on the listener itself; it logs a trace line and only launches when the intent is
    // non-null.
    public void startActivityForResultIfNotNull(AlbumListActivity activity, Intent intent, int requestCode){
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/image/locker/AlbumListActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null)
            return;
        activity.startActivityForResult(intent, requestCode);
    }

});
        // Started after the listener is set; the grid has no adapter until the task finishes, so
        // there is no cell to click before then.
        new ImageLoader().execute();
    }


    /**
     * Asynctask that loads all folder images from device to be shown in GridView
     */
    class ImageLoader extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on the main thread; the dialog is kept in a field so onPostExecute and onDestroy
         * can both dismiss it.
         */
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(AlbumListActivity.this);
            mProgressDialog.setMessage(getString(R.string.loading_albums_progress));
            mProgressDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... args) {

            // Loads only when the list is null, so a list from an earlier visit is reused; an
            // empty but non-null list is not reloaded.
            if (mApplication.mPhotoAlbumsList == null) {
                mApplication.loadMedia();

            }
            return null;
        }

        /**
         * Back on the main thread, the adapter is attached only once the list has been filled.
         */
        protected void onPostExecute(Void result) {
            mProgressDialog.dismiss();
            loadAlbums();
            super.onPostExecute(result);
        }
    }

    @Override
    protected void onDestroy() {
        // A load still running when the screen goes would otherwise leave its dialog showing.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
        super.onDestroy();
    }

    private void loadAlbums() {
        mAlbumAdapter = new AlbumAdapter();
        mGridView.setAdapter(mAlbumAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result carrying data is forwarded; a cancel or null data keeps the album grid
        // open.
        if (requestCode == ACTIVITY_IMAGE_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // A list that has not been loaded yet shows as zero cells rather than failing.
            if (mApplication.mPhotoAlbumsList == null)
                return 0;
            return mApplication.mPhotoAlbumsList.size();
        }

        @Override
        public Object getItem(int i) {
            // Items are identified only by position, so getItem and getItemId return placeholders.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            GalleryPhotoAlbum album = mApplication.mPhotoAlbumsList.get(position);
            //Inflate gridview album item
            if (view == null) {
                // A recycled view skips inflation, so every part set below (tag, outline, image,
                // texts) must be reset for each position.
                view = getLayoutInflater().inflate(R.layout.item_folder, null);
            }
            ImageView folderImage = view.findViewById(R.id.folder_image);
            TextView folderName = view.findViewById(R.id.folder_name);
            TextView imageCount = view.findViewById(R.id.image_count);

            String mimeType = Utils.getMimeType(album.data);
            // A recycled cell's pending video thumbnail belongs to its previous album.
            if (view.getTag() != null)
                ((ProcessGalleryFile) view.getTag()).cancel(false);
            if (!TextUtils.isEmpty(mimeType) && mimeType.contains("video")) {
                view.findViewById(R.id.outline).setVisibility(View.VISIBLE);
                Glide.with(AlbumListActivity.this).clear(folderImage);
                view.setTag(new ProcessGalleryFile(folderImage, null,
                        album.data, MediaType.VIDEO).execute());
            } else {
                view.findViewById(R.id.outline).setVisibility(View.INVISIBLE);
                Glide.with(AlbumListActivity.this)
                        .load("file://" + album.data)
                        .thumbnail(0.1f)
                        .into(folderImage);
            }


            folderName.setText(album.bucket);
            // Count shown in parentheses, e.g. 12 becomes "(12)".
            imageCount.setText("(" + album.count + ")");
            view.setBackgroundResource(R.drawable.album_bg);
            return view;
        }
    }


}
