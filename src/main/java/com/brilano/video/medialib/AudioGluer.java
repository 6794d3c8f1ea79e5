/*
 * Joins the audio of several input files, in order, into one output file through a native call,
 * and turns a negative native result into an FFMPEGException that carries the code.
 */
package com.brilano.video.medialib;

/**
 * 音频拼接：把多个文件的音频按顺序转成一条AAC音轨
 */
public class AudioGluer {

    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");
    }

    /**
     * 拼接音频
     *
     * @param out
     *            输出文件（mp4）
     * @param inputs
     *            输入文件，按顺序拼接；没有音频的文件以同样时长的静音代替
     */
    public void convertAndGlue(String out, String[] inputs) {
        int result = glue(out, inputs);
        // Only a negative result is an error; zero or positive returns normally.
        if (result < 0) {
            throw new FFMPEGException("audio glue error, file " + out, result);
        }
    }

    // 拼接
    private native int glue(String out, String[] inputs);
}
