/*
 * Holds app-wide state and builds the gallery's album list from the media store. loadMedia first
 * queries image albums grouped by bucket and fills a map from bucket name to its photos. It then
 * queries video albums, merging each into the image album with the same bucket id or adding it,
 * and appends each bucket's videos to the map. The albums are finally sorted by name. A shared
 * low-memory flag decides whether the cached background drawable is kept.
 */
package com.image.locker;

import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ILApplication extends MultiDexApplication {
    ArrayList<LockedItem> mLockedFolders;
    ArrayList<LockedItem> mLockedItems;
    ArrayList<LockedItem> mLockedImages;
    HashMap<String, String> mImageMap;
    /**
     * Keyed by bucket display name, not bucket id; filled only by loadMedia and read by screens
     * that show one album's media.
     */
    Map<String, List<MediaObject>> mPhotoMap;
    UserData mUserData;
    /**
     * Album entries sorted by bucket name after loadMedia; the same list object is cleared and
     * refilled on reload.
     */
    ArrayList<GalleryPhotoAlbum> mPhotoAlbumsList;
    /**
     * Cached background, dropped whenever the low-memory flag is set.
     */
    Drawable mBGDrawable;

    public ILApplication() {
        mLockedFolders = new ArrayList<>();
        mLockedImages = new ArrayList<>();
    }

    /**
     * A static method cannot call super, so Application.onCreate is reached through
     * superOnCreate. MultiDex.install runs after it.
     */
    public static void createApplication(ILApplication application) {
        Utils.log("IL", "app oncreate");
        application.superOnCreate();
        MultiDex.install(application);
    }

    public Drawable getBG() {
        // Once the shared flag is set, the cached drawable is released and null is returned on
        // every later call, so callers must handle a missing background.
        if (!Utils.LOW_ON_MEMORY) {
            if (mBGDrawable == null) {
                mBGDrawable = getResources().getDrawable(R.drawable.doggy);
            }
        } else {
            mBGDrawable = null;
        }

        return mBGDrawable;
    }

    public void setLowMemory() {
        mBGDrawable = null;
        Utils.LOW_ON_MEMORY = true;
        // The flag set above also makes later getBG calls return null for as long as it stays set.
        System.gc();
    }

    public void loadUserData() {
        mUserData = Utils.loadData(this);
    }

    public void loadMedia() {
        // Each reload builds a fresh map rather than clearing the old one.
        mPhotoMap = new HashMap<>();
        if (mPhotoAlbumsList != null) {
            mPhotoAlbumsList.clear();
        } else {
            mPhotoAlbumsList = new ArrayList<>();
        }

        // Photos must load before videos: the video pass merges into photo albums already in the
        // list and appends to photo lists already in the map.
        loadPhotoList();
        loadVideoList();
        // Sorting comes last so albums added by the video pass are ordered too.
        Collections.sort(mPhotoAlbumsList);
    }

    private void loadPhotoList() {
        getPhotoList();
        for (GalleryPhotoAlbum album : mPhotoAlbumsList) {
            // At this point the list holds only image albums.
            initPhotoImages(album.bucket);
        }
    }

    private void loadVideoList() {
        getVideoList();
        // This loop also visits photo-only albums; their video query finds no rows and leaves the
        // map unchanged.
        for (GalleryPhotoAlbum album : mPhotoAlbumsList) {
            initVideoImages(album.bucket);
        }
    }

    private void getPhotoList() {
        final String[] projection = new String[]{
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA};
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // The resolver wraps the selection in parentheses, so this string yields WHERE (1) GROUP
        // BY 1,(2): one row per pair of bucket id and display name, the first two projected
        // columns. Buckets are ordered by their newest date taken; each row's date and path come
        // from one image of that bucket.
        Cursor cursor = getContentResolver().query(uri, projection, "1) GROUP BY 1,(2", null, "MAX(datetaken) DESC");
        if (cursor != null) {
            Utils.log("album count : " + cursor.getCount());
            if (cursor.moveToFirst()) {
                String bucket, date, data;
                int bucketId;
                int bucketColumn = cursor.getColumnIndex(
                        MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                int dateColumn = cursor.getColumnIndex(
                        MediaStore.Images.Media.DATE_TAKEN);
                int dataColumn = cursor.getColumnIndex(
                        MediaStore.Images.Media.DATA);
                int bucketIdColumn = cursor.getColumnIndex(
                        MediaStore.Images.Media.BUCKET_ID);
                do {
                    // Get the field values
                    bucket = cursor.getString(bucketColumn);
                    date = cursor.getString(dateColumn);
                    data = cursor.getString(dataColumn);
                    // The id is read as an int and widened into the album's long field.
                    bucketId = cursor.getInt(bucketIdColumn);

                    // Rows with no bucket name are skipped, so their images appear in no album.
                    if (bucket != null && bucket.length() > 0) {
                        GalleryPhotoAlbum photoAlbum = new GalleryPhotoAlbum();
                        photoAlbum.bucketId = bucketId;
                        photoAlbum.bucket = bucket;
                        photoAlbum.date = date;
                        photoAlbum.data = data;
                        // One extra query per album; the count covers every image whose bucket
                        // name matches, across any buckets sharing that name.
                        photoAlbum.count = photoCountByAlbum(bucket);
                        mPhotoAlbumsList.add(photoAlbum);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    private int photoCountByAlbum(String bucket) {
        // A failure in the query or count, such as a null cursor, is logged and yields zero.
        try {
            String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    + " = ?";
            Cursor cursorImages = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, new String[]{bucket},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            int count = 0;
            if (cursorImages.getCount() > 0) {
                count = cursorImages.getCount();
            }
            cursorImages.close();
            return count;
        } catch (Exception e) {
            Utils.log("ABCD", "exception 1: " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    private void initPhotoImages(String bucket) {
        try {
            String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    + " = ?";
            Cursor cursorImages = getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, where, new String[]{bucket},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");


            // Buckets with no images get no map entry here.
            if (cursorImages.getCount() > 0) {
                List<MediaObject> mediaList = new ArrayList<>();
                // This list keeps the query's newest-first order; only lists touched by the video
                // pass are re-sorted.
                mediaList.addAll(Utils.extractMediaList(cursorImages, MediaType.PHOTO));
                mPhotoMap.put(bucket, mediaList);
            }

        } catch (Exception e) {
            Utils.log("ABCD", "exception : " + e.getMessage() + " -bucket : " + bucket);
            e.printStackTrace();
        }
    }

    private void getVideoList() {
        final String[] projection = new String[]{
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                MediaStore.Images.Media.DATA};
        // The projection uses the image constants, but they name the same columns for video rows.
        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        // Groups rows by bucket, newest bucket first
        Cursor cursor = getContentResolver().query(
                uri,
                projection,
                "1) GROUP BY 1,(2",
                null,
                "MAX(datetaken) DESC"
        );


        Log.v("ListingImages", " query count=" + cursor.getCount());

        if (cursor.moveToFirst()) {
            String bucket, date, data;
            int bucketId;
            int bucketColumn = cursor.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            int dateColumn = cursor.getColumnIndex(
                    MediaStore.Images.Media.DATE_TAKEN);
            int dataColumn = cursor.getColumnIndex(
                    MediaStore.Images.Media.DATA);
            int bucketIdColumn = cursor.getColumnIndex(
                    MediaStore.Images.Media.BUCKET_ID);
            do {
                // Get the field values
                bucket = cursor.getString(bucketColumn);
                date = cursor.getString(dateColumn);
                data = cursor.getString(dataColumn);
                bucketId = cursor.getInt(bucketIdColumn);

                if (bucket != null && bucket.length() > 0) {
                    GalleryPhotoAlbum videoAlbum = new GalleryPhotoAlbum();
                    videoAlbum.bucketId = bucketId;
                    videoAlbum.bucket = bucket;
                    videoAlbum.date = date;
                    videoAlbum.data = data;
                    // Video count for this name, added to a matching photo album's count below.
                    videoAlbum.count = videoCountByAlbum(bucket);

                    GalleryPhotoAlbum existingAlbum = null;
                    for (GalleryPhotoAlbum album : mPhotoAlbumsList) {
                        // Matching is by bucket id, while counts and the map use the display name.
                        if (album.bucketId == videoAlbum.bucketId) {
                            existingAlbum = album;

                            // Dates are parsed as numbers and the album keeps the newer cover.
                            // Example: a photo album with date 1000 and count 3 plus a video album
                            // with date 2000 and count 2 becomes date 2000, the video's path,
                            // count 5.
                            if (Long.parseLong(existingAlbum.date) < Long.parseLong(videoAlbum.date)) {
                                existingAlbum.data = videoAlbum.data;
                                existingAlbum.date = videoAlbum.date;
                            }
                            existingAlbum.count += videoAlbum.count;
                            // Only the first album with this id is merged.
                            break;
                        }
                    }

                    if (existingAlbum == null) {
                        // Video-only buckets become new albums.
                        mPhotoAlbumsList.add(videoAlbum);
                    }

                    Log.v("ListingImages", " bucket=" + bucket + "  date_taken=" + date + "  _data=" + data + " bucket_id=" + bucketId);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private int videoCountByAlbum(String bucket) {
        try {
            String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    + " = ?";
            Cursor cursorVideo = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, new String[]{bucket},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");
            int count = 0;
            if (cursorVideo.getCount() > 0) {
                count = cursorVideo.getCount();
            }
            cursorVideo.close();
            return count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void initVideoImages(String bucket) {
        try {
            String where = MediaStore.Images.Media.BUCKET_DISPLAY_NAME
                    + " = ?";
            Cursor cursorVideo = getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, where, new String[]{bucket},
                    MediaStore.Images.Media.DATE_TAKEN + " DESC");

            if (cursorVideo.getCount() > 0) {
                List<MediaObject> mediaList = new ArrayList<>();
                mediaList.addAll(Utils.extractMediaList(cursorVideo, MediaType.VIDEO));
                // A bucket with both kinds gets its videos appended to the photo list and the
                // merged list re-sorted by MediaObject's own ordering; a video-only bucket gets a
                // new, sorted list.
                List<MediaObject> existingMediaList = mPhotoMap.get(bucket);
                if (existingMediaList == null) {
                    Collections.sort(mediaList);
                    mPhotoMap.put(bucket, mediaList);
                } else {
                    existingMediaList.addAll(mediaList);
                    Collections.sort(existingMediaList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        // The log and bridge calls run first, before createApplication reaches
        // Application.onCreate.
        Logger.d("SafeDK|SafeDK: App> Lcom/image/locker/ILApplication;->onCreate()V");
        DexBridge.appClassOnCreateBefore(this);
        createApplication(this);
    }

    private void superOnCreate() {
        super.onCreate();
    }
}
