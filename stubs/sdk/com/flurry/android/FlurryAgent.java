// Stand-in for the Flurry SDK's FlurryAgent: no analytics service here; events are only logged.
package com.flurry.android;

import android.util.Log;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    /**
     * Returns void here, while Flurry's logEvent returns a record status.
     */
    public static void logEvent(String eventId) {
        Log.d("FlurryAgent", "logEvent: " + eventId);
    }
}
