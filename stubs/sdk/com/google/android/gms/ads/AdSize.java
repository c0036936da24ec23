// Stand-in for the AdMob SDK's AdSize: a banner height in dp.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {

    /**
     * No width is kept, while AdMob's AdSize also has getWidth.
     */
    private final int height;

    private AdSize(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }

    /** Returns a banner of the given width; no adaptive sizing here, so always the standard 50 dp high. */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(50);
    }
}
