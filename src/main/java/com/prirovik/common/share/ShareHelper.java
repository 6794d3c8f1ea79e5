package com.prirovik.common.share;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.facebook.FacebookException;

import java.io.File;
import java.util.List;

/**
 * Sends a saved video to another app.
 */
public class ShareHelper {

    /**
     * The package name that stands for "any app": its target opens the system chooser.
     */
    private static final String OTHERS_PACKAGE_NAME = "OTHERS_PACKAGE_NAME";

    private static final String VIDEO_TYPE = "video/mp4";

    /**
     * Finds the activity of the given package that takes a sent video, or null when that app is
     * not installed. OTHERS_PACKAGE_NAME always gives the chooser target.
     */
    public ShareTarget findTarget(Context context, String packageName) {
        if (OTHERS_PACKAGE_NAME.equals(packageName)) {
            return new ShareTarget(null);
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(VIDEO_TYPE);
        intent.setPackage(packageName);
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(intent, 0);
        if (activities == null || activities.isEmpty()) {
            return null;
        }
        ActivityInfo info = activities.get(0).activityInfo;
        return new ShareTarget(new ComponentName(info.packageName, info.name));
    }

    /**
     * Sends the file at path to the target's app, or through the chooser for the "others"
     * target. mode is 0 for a messenger app and 1 for the others; both go out as the same send.
     * A share that can't start (no target, no file, no app to take it) is reported through the
     * handler's callback onError.
     */
    public void share(Activity activity, String path, int mode, FacebookShareHandler handler, ShareTarget target) {
        File file = new File(path);
        if (target == null || !file.isFile()) {
            handler.getCallback().onError(new FacebookException("Can't share " + path));
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(VIDEO_TYPE);
        send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        Intent intent;
        if (target.component == null) {
            intent = Intent.createChooser(send, null);
        } else {
            send.setComponent(target.component);
            intent = send;
        }
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            // ActivityNotFoundException, or FileUriExposedException where StrictMode forbids
            // file Uris.
            handler.getCallback().onError(new FacebookException(e.toString()));
        }
    }
}
