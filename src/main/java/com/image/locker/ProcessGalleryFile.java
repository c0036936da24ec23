/*
 * doInBackground builds a MINI_KIND video thumbnail from mPath off the main thread, and
 * onPostExecute hands it to the view on the main thread.
 */
package com.image.locker;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Makes the thumbnail of a video off the main thread and sets it on the ImageView.
 */
public class ProcessGalleryFile extends AsyncTask<Void, Void, Bitmap> {

    /**
     * Held weakly so a running task does not keep a discarded view alive; get may return null
     * later.
     */
    WeakReference<ImageView> mImageView;
    String mPath;
    MediaType mMediaType;

    public ProcessGalleryFile(ImageView imageView, Object tag, String path, MediaType mediaType) {
        mImageView = new WeakReference<>(imageView);
        mPath = path;
        mMediaType = mediaType;
    }

    @Override
    protected Bitmap doInBackground(Void... voids) {
        return ThumbnailUtils.createVideoThumbnail(mPath, MediaStore.Images.Thumbnails.MINI_KIND);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        ImageView imageView = mImageView.get();
        // A collected view, or a null bitmap when no thumbnail could be made, leaves the view as
        // it was.
        if (imageView != null && bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
