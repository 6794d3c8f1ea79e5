package com.prirovik.common.util;

import android.content.Context;

import com.app.crash.report.CrashReporter;

/**
 * Work done once per process, on the first resume of any screen.
 */
public class AppStartup {

    /**
     * Notes the start of the session, and the screen it began on, in the crash reporter's log.
     */
    public static void run(Context context) {
        CrashReporter.getInstance().log("session started on " + context.getClass().getSimpleName());
    }
}
