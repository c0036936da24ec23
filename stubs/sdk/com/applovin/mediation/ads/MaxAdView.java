// Stand-in for the AppLovin MAX SDK's MaxAdView: no ad service here; every load fails.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

public class MaxAdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    /**
     * The value is dropped here, while the SDK keeps extra parameters for the ad view.
     */
    public void setExtraParameter(String key, String value) {
    }

    /** Reports a failure later on the main thread, to whatever listener is set by then. */
    public void loadAd() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MaxAdViewAdListener current = listener;
                if (!destroyed && current != null) {
                    current.onAdLoadFailed(adUnitId, new NoFillError());
                }
            }
        });
    }

    /**
     * Does nothing here, while the SDK reloads the banner on a timer.
     */
    public void startAutoRefresh() {
    }

    public void stopAutoRefresh() {
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private static final class NoFillError implements MaxError {

        @Override
        public String getMessage() {
            return "No ad service available";
        }

        @Override
        public String getMediatedNetworkErrorMessage() {
            return "";
        }
    }
}
