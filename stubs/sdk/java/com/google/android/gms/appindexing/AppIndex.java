// Stand-in for Google app indexing's AppIndex: start/end of a viewed page are written to the
// Android log while the client is connected; nothing is sent anywhere.
package com.google.android.gms.appindexing;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {

    public static final String API = "AppIndex.API";

    public static final IndexApi AppIndexApi = new IndexApi();

    private AppIndex() {
    }

    public static final class IndexApi {

        public void start(GoogleApiClient client, Action action) {
            if (client.isConnected()) {
                Log.d("AppIndex", "start " + action);
            }
        }

        public void end(GoogleApiClient client, Action action) {
            if (client.isConnected()) {
                Log.d("AppIndex", "end " + action);
            }
        }
    }
}
