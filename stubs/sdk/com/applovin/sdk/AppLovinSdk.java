// Stand-in for the AppLovin SDK's AppLovinSdk: no ad service here; initialize just reports done.
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {

    private static AppLovinSdk instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppLovinSdk() {
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    /** Calls the listener later on the main thread. */
    public void initialize(AppLovinSdkInitializationConfiguration configuration,
            final SdkInitializationListener listener) {
        // The configuration is ignored here, while the SDK starts up from its key and settings
        // before it calls back.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSdkInitialized(new AppLovinSdkConfiguration() {
                    });
                }
            }
        });
    }

    public interface SdkInitializationListener {

        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }
}
