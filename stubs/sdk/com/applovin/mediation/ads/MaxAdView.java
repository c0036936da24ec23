// Stand-in for the AppLovin MAX SDK's MaxAdView: no ad service here; every load fails.
package com.applovin.mediation.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;

import java.util.HashMap;
import java.util.Map;

public class MaxAdView extends FrameLayout {

    /** Error code reported for every load: no fill. */
    public static final int ERROR_CODE_NO_FILL = 204;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> extraParameters = new HashMap<>();
    private final String adUnitId;
    private final MaxAdFormat adFormat;
    private MaxAdViewAdListener listener;
    private boolean autoRefresh = true;
    private boolean destroyed;

    public MaxAdView(String adUnitId, Context context) {
        this(adUnitId, MaxAdFormat.BANNER, context);
    }

    public MaxAdView(String adUnitId, MaxAdFormat adFormat, Context context) {
        super(context);
        this.adUnitId = adUnitId;
        this.adFormat = adFormat;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setExtraParameter(String key, String value) {
        extraParameters.put(key, value);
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

    public void startAutoRefresh() {
        autoRefresh = true;
    }

    public void stopAutoRefresh() {
        autoRefresh = false;
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    private static final class NoFillError implements MaxError {

        @Override
        public int getCode() {
            return ERROR_CODE_NO_FILL;
        }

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
