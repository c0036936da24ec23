// Stand-in for the AdMob SDK's LoadAdError: handed to onAdFailedToLoad; the app reads nothing from it.
package com.google.android.gms.ads;

/**
 * Lacks AdMob's getCode and getMessage.
 */
public class LoadAdError {

    LoadAdError() {
    }
}
