/*
 * Holds one album's bucket name, id, cover path, date and item count; albums sort by bucket name,
 * ignoring case.
 */
package com.image.locker;

public class GalleryPhotoAlbum implements Comparable<GalleryPhotoAlbum> {
    String bucket, data, date;
    int count = 0;
    long bucketId;

    public int compareTo(GalleryPhotoAlbum other) {
        return bucket.compareToIgnoreCase(other.bucket);
    }
}
