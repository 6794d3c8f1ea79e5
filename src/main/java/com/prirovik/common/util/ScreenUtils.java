package com.prirovik.common.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Size of the screen, which the screens use as the side of their square previews.
 */
public class ScreenUtils {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int getScreenWidth(Context context) {
        return getDisplayMetrics(context).widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return getDisplayMetrics(context).heightPixels;
    }
}
