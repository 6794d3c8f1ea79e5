package com.brilano.video.medialib;

/**
 * 媒体信息（由本地方法设置）
 */
public class MediaInfo {

    // Width and height as stored in the file, before the rotate tag is applied.
    int width;
    int height;
    // The rotate tag: 0, 90, 180 or 270, clockwise.
    int rotate;
    int fps;
    boolean hasAudio;

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotate() {
        return rotate;
    }

    public int getFps() {
        return fps;
    }

    public boolean hasAudio() {
        return hasAudio;
    }
}
