// Stand-in for Google app indexing's Action: a plain record of what the user views.
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * Stores the four values as given, while the app indexing Action wraps them in a Thing.
 */
public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";

    private final String type;
    private final String name;
    private final Uri webUrl;
    private final Uri appUri;

    private Action(String type, String name, Uri webUrl, Uri appUri) {
        this.type = type;
        this.name = name;
        this.webUrl = webUrl;
        this.appUri = appUri;
    }

    public static Action newAction(String type, String name, Uri webUrl, Uri appUri) {
        return new Action(type, name, webUrl, appUri);
    }

    @Override
    public String toString() {
        return type + " " + name + " " + webUrl + " " + appUri;
    }
}
