/*
 * Wraps native calls that read media info, save a thumbnail and merge one file's video with
 * another file's audio. Both shorter merge overloads funnel into the five-argument one, with
 * option and audioStart defaulting to 0. Failures come back as negative codes, except in
 * getMediaInfo, which turns them into null.
 */
package com.brilano.video.medialib;

/**
 * 媒体信息、视频缩略图和音视频合并
 */
public class MediaApi {

    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
    }

    /**
     * 获取媒体信息
     *
     * @return 媒体信息，文件无法读取时为null
     */
    public MediaInfo getMediaInfo(String path) {
        // The native call fills this new object's package-private fields; a failed read discards
        // the object.
        MediaInfo info = new MediaInfo();
        if (getMediaInfo(path, info) < 0) {
            return null;
        }
        return info;
    }

    /**
     * 把视频第一帧保存为JPEG缩略图
     */
    public int getVideoThumb(String path, String thumbPath) {
        return saveThumb(path, thumbPath);
    }

    /**
     * 合并：video的视频流加上audioSource的音频（如背景音乐）
     *
     * @return 0成功，负数为错误码
     */
    public int mergeVideo(String video, String audioSource, String out) {
        // Uses option 0 and takes the audio from second 0.
        return mergeVideoEx(video, audioSource, out, 0, 0);
    }

    /**
     * Keeps the given option but starts the audio at second 0.
     */
    public int mergeVideoEx(String video, String audioSource, String out, int option) {
        return mergeVideoEx(video, audioSource, out, option, 0);
    }

    /**
     * 合并：video的视频流加上audioSource从audioStart秒开始的音频，长度与视频相同
     *
     * @param audioStart
     *            音频起始时间（秒）
     * @return 0成功，负数为错误码
     */
    public int mergeVideoEx(String video, String audioSource, String out, int option,
            double audioStart) {
        return merge(video, audioSource, out, option, audioStart);
    }

    // 读取媒体信息，填入info
    private native int getMediaInfo(String path, MediaInfo info);

    // 保存缩略图
    private native int saveThumb(String path, String thumbPath);

    // 合并音视频
    private native int merge(String video, String audioSource, String out, int option,
            double audioStart);
}
