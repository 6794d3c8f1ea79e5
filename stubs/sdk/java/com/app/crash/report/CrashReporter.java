// Stand-in for the crash reporting SDK's CrashReporter: messages go to the Android log instead
// of a crash service.
package com.app.crash.report;

import android.util.Log;

public final class CrashReporter {

    private static final CrashReporter INSTANCE = new CrashReporter();

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        return INSTANCE;
    }

    /**
     * Records a message that would travel with the next crash report.
     */
    public void log(String message) {
        Log.w("CrashReporter", message);
    }
}
