package com.prirovik.common.share;

import android.content.ComponentName;

/**
 * An app that takes a shared video: the activity of that app that receives the send, or no
 * activity for the system chooser.
 */
public class ShareTarget {

    /**
     * Null for the chooser target.
     */
    final ComponentName component;

    ShareTarget(ComponentName component) {
        this.component = component;
    }
}
