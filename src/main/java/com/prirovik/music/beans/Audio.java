package com.prirovik.music.beans;

import java.io.Serializable;

/**
 * One track of the device's music, passed back to the caller in the "MUSIC" extra.
 */
public class Audio implements Serializable {

    private String title;
    /**
     * The track's local file path.
     */
    private String downloadPath;

    public Audio(String title, String downloadPath) {
        this.title = title;
        this.downloadPath = downloadPath;
    }

    public String getTitle() {
        return title;
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
