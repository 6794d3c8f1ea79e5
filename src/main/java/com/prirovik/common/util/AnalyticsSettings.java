package com.prirovik.common.util;

import android.content.Context;

import net.prirovik.videoeditor.R;

/**
 * Whether the analytics session may start, set by the app's analytics_enabled resource.
 */
public class AnalyticsSettings {

    public static boolean isEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.analytics_enabled);
    }
}
