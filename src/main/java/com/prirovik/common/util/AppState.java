package com.prirovik.common.util;

/**
 * Process-wide state shared by the screens.
 */
public class AppState {

    /**
     * Set by the first screen that resumes, so the session starts once per process.
     */
    public static boolean started = false;

    /**
     * Each screen clears it in onDestroy.
     */
    public static Screen currentScreen = null;

    /**
     * Implemented by the app's screens.
     */
    public interface Screen {
    }
}
