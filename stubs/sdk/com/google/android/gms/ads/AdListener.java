// Stand-in for the AdMob SDK's AdListener: every callback does nothing by default.
package com.google.android.gms.ads;

/**
 * Lacks AdMob's onAdClosed and onAdImpression callbacks.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdClicked() {
    }

    public void onAdOpened() {
    }
}
