package com.prirovik.common.share;

import android.app.Activity;

import com.facebook.FacebookCallback;

/**
 * Carries a screen's share callback to ShareHelper.share, which reports failures through it.
 */
public class FacebookShareHandler {

    private final FacebookCallback callback;

    public FacebookShareHandler(Activity activity, FacebookCallback callback) {
        this.callback = callback;
    }

    public FacebookCallback getCallback() {
        return callback;
    }
}
