/*
 * Pairs a source path with a destination path and keeps the destination's file name, e.g.
 * /x/y/a.jpg gives a.jpg.
 */
package com.image.locker;

import java.io.File;

public class ImageMapping {
    public String originalFile, dest, name;
    public ImageMapping(String original, String destination) {
        originalFile = original;
        dest = destination;

        name = new File(destination).getName();
    }
}
