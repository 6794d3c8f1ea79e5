/*
 * Encodes a sequence of frames into an MP4 file through native calls. A caller draws each frame
 * into the one bitmap from getFrameBitmap, then calls writeFrame with that frame's pts. The first
 * writeFrame prepares the native encoder from that bitmap's size, the output path and the bitrate,
 * and keeps the returned handle in ptr. release finishes the file and clears the handle.
 */
package com.brilano.video.medialib;

import android.graphics.Bitmap;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;

/**
 * 帧转mp4
 *
 */
public class FrameToMp4Ex {

    public static final int TIME_BASE = 1000000;
    /**
     * Keyed by bitrate divided by pixel count; prepare passes first as max and second as min to
     * the native encoder.
     */
    public static final HashMap<Integer, Pair<Integer, Integer>> bitrateMap;

    static {
        System.loadLibrary("zenffmpeg");
        System.loadLibrary("mediaapi");

        bitrateMap = new HashMap<Integer, Pair<Integer, Integer>>();
        bitrateMap.put(2, Pair.create(31, 11));
        bitrateMap.put(3, Pair.create(30, 11));
        bitrateMap.put(4, Pair.create(29, 10));
        bitrateMap.put(5, Pair.create(28, 10));
        bitrateMap.put(6, Pair.create(27, 9));
        bitrateMap.put(7, Pair.create(26, 9));
        bitrateMap.put(8, Pair.create(25, 8));
        bitrateMap.put(9, Pair.create(24, 8));
        bitrateMap.put(10, Pair.create(23, 7));
        bitrateMap.put(11, Pair.create(22, 7));
        bitrateMap.put(12, Pair.create(21, 7));
    }

    private String output;
    private int width;
    private int height;
    private int bitrate;

    private Bitmap bitmap;
    /**
     * Native encoder handle; zero means not yet prepared or already released.
     */
    private long ptr;

    public FrameToMp4Ex(String output, int width, int height, int bitrate) {
        this.output = output;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }

    public Bitmap getFrameBitmap() {
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        return bitmap;
    }

    public void writeFrame(int pts) {
        if (ptr == 0) {
            prepare(getFrameBitmap());
        }
        // The pts is passed together with TIME_BASE as its time base.
        writeFrame(ptr, pts, TIME_BASE);
    }

    public void release() {
        if (ptr != 0) {
            long p = ptr;
            // Cleared before complete so a repeated release does not complete the same handle
            // twice.
            ptr = 0;
            complete(p);
        }
    }

    private void prepare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Bitrate 0 uses the key-5 pair and passes width*height*5 as the bitrate.
        if (bitrate == 0) {
            Pair<Integer, Integer> pair = bitrateMap.get(5);
            ptr = prepare(bitmap, output, width, height, pair.second, pair.first, width * height * 5);
        } else {
            // Integer division: 4,608,000 at 1280x720 (921,600 pixels) gives 5, so max 28 and min
            // 10; at 640x360 it gives 20, which has no entry and falls back to key 12.
            int bitsPerPixel = bitrate / (width * height);
            Pair<Integer, Integer> pair = bitrateMap.get(bitsPerPixel);
            if (pair == null) {
                pair = bitrateMap.get(12);
            }
            int max = pair.first;
            int min = pair.second;
            Log.i("FrameToMp4Ex", "prepare max " + max + " min " + min + " number " + bitsPerPixel);
            ptr = prepare(bitmap, output, width, height, min, max, bitrate);
        }
    }

    public void exception(int code) {
        throw new FFMPEGException("frame to mp4 error, file " + output, code);
    }

    private native long prepare(Bitmap bitmap, String name, int width, int height, int min, int max, int bitrate);

    private native void complete(long id);

    private native void writeFrame(long id, int pts, int timeBase);

}
