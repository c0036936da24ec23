// Stand-in for the AppLovin MAX SDK's MaxAdFormat: banner and MREC formats with fixed sizes.
package com.applovin.mediation;

import android.content.Context;

public final class MaxAdFormat {

    public static final MaxAdFormat BANNER = new MaxAdFormat("BANNER", 320, 50);
    public static final MaxAdFormat MREC = new MaxAdFormat("MREC", 300, 250);

    private final String label;
    private final Size size;

    private MaxAdFormat(String label, int widthDp, int heightDp) {
        this.label = label;
        this.size = new Size(widthDp, heightDp);
    }

    /** Returns the format's size in dp; no adaptive sizing here, so always the fixed size. */
    public Size getAdaptiveSize(Context context) {
        return size;
    }

    @Override
    public String toString() {
        return label;
    }

    /** A width and height in dp. */
    public static final class Size {

        private final int width;
        private final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }
}
