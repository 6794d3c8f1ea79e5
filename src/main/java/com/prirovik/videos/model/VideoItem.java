/*
 * Mutable record for one scanned video: file path, thumbnail path, folder name, folder index used
 * as the grid header id, header icon resource, and position within its folder. VideoScanner fills
 * every field; position has a setter only.
 */
package com.prirovik.videos.model;

public class VideoItem {

    private String path;
    private String thumbPath;
    private int folderIndex;
    private int headerIcon;
    private String folderName;
    private int position;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public int getFolderIndex() {
        return folderIndex;
    }

    public void setFolderIndex(int folderIndex) {
        this.folderIndex = folderIndex;
    }

    public int getHeaderIcon() {
        return headerIcon;
    }

    public void setHeaderIcon(int headerIcon) {
        this.headerIcon = headerIcon;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
