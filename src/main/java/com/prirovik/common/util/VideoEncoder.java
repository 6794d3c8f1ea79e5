package com.prirovik.common.util;

import android.graphics.Canvas;

import com.brilano.video.medialib.FrameToMp4Ex;

import java.io.File;

/**
 * Encodes drawn frames into an H.264 MP4 through FrameToMp4Ex. Draw each frame on the canvas from
 * lockCanvas(), hand it back with submitCanvas(), then encodeFrame(duration) writes it at the
 * running time and moves that time on by the frame's duration.
 */
public class VideoEncoder {

    private final FrameToMp4Ex writer;
    private Canvas canvas;
    // Presentation time of the next frame, in FrameToMp4Ex.TIME_BASE units (microseconds).
    private long pts;

    /**
     * @param bitrate
     *            bits per second; 0 lets FrameToMp4Ex pick one from the frame size
     * @param keyFrameInterval
     *            the key-frame interval callers ask for; FrameToMp4Ex places its own key frames
     */
    public VideoEncoder(File file, int width, int height, int bitrate, int keyFrameInterval) {
        writer = new FrameToMp4Ex(file.getAbsolutePath(), width, height, bitrate);
    }

    /**
     * The canvas draws straight into the encoder's frame bitmap, which keeps the last frame's
     * pixels until drawn over.
     */
    public Canvas lockCanvas() {
        if (canvas == null) {
            canvas = new Canvas(writer.getFrameBitmap());
        }
        return canvas;
    }

    /**
     * The frame is complete once drawn, as the canvas draws into the frame bitmap itself.
     */
    public void submitCanvas(Canvas canvas) {
    }

    /**
     * Writes the drawn frame at the running time, then adds its duration (microseconds). A
     * negative duration ends the stream: no frame is written, and release() finishes the file.
     */
    public void encodeFrame(int duration) {
        if (duration < 0) {
            return;
        }
        writer.writeFrame((int) pts);
        pts += duration;
    }

    /**
     * Finishes the MP4 file.
     */
    public void release() {
        writer.release();
    }
}
