// Stand-in for the AppLovin MAX SDK's MaxAdFormat: banner and MREC formats with fixed heights.
package com.applovin.mediation;

import android.content.Context;

public final class MaxAdFormat {

    public static final MaxAdFormat BANNER = new MaxAdFormat(50);
    public static final MaxAdFormat MREC = new MaxAdFormat(250);

    private final Size size;

    private MaxAdFormat(int heightDp) {
        this.size = new Size(heightDp);
    }

    /** Returns the format's size in dp; no adaptive sizing here, so always the fixed size. */
    public Size getAdaptiveSize(Context context) {
        return size;
    }

    /** A height in dp. */
    public static final class Size {

        /**
         * Holds only a height, while the SDK's size also carries a width.
         */
        private final int height;

        public Size(int height) {
            this.height = height;
        }

        public int getHeight() {
            return height;
        }
    }
}
