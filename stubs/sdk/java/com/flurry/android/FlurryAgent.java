// Stand-in for the Flurry analytics SDK's FlurryAgent: sessions and events go to the Android
// log instead of an analytics service.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Starts the analytics session of the given screen.
     */
    public static void onStartSession(Context context) {
        Log.i(TAG, "session started by " + context.getClass().getName());
    }

    /**
     * Records one named event.
     */
    public static void logEvent(String eventId) {
        Log.i(TAG, "event: " + eventId);
    }
}
