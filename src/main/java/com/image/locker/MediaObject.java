/*
 * Holds a media item's path, time and type; compareTo passes other first, so dateTaken 200 sorts
 * before 100 and a sorted list runs from newest to oldest.
 */
package com.image.locker;

/**
 * One photo or video of the media store; the natural order puts the newest first.
 */
public class MediaObject implements Comparable<MediaObject> {
    public String path;
    public long dateTaken;
    public MediaType mediaType;

    public MediaObject(String path, long dateTaken, MediaType mediaType) {
        this.path = path;
        this.dateTaken = dateTaken;
        this.mediaType = mediaType;
    }

    @Override
    public int compareTo(MediaObject other) {
        return Long.compare(other.dateTaken, dateTaken);
    }
}
