package net.prirovik.videoeditor.natives;

import android.graphics.Bitmap;

import com.brilano.video.medialib.FrameToMp4Ex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for FrameToMp4Ex's native H.264 MP4 writer (libzenffmpeg/libmediaapi): each
 * writeFrame sends the frame bitmap's current pixels with their time to an ffmpeg process, in an
 * IVF stream of raw RGBA frames (a 12-byte header per frame carries its size and pts), and ffmpeg
 * encodes them to the MP4 at exactly those times (in the stream's microsecond time base, not
 * rounded to a guessed frame rate). Errors go to FrameToMp4Ex.exception(code).
 */
@Implements(FrameToMp4Ex.class)
public class ShadowFrameToMp4Ex {
    private static final AtomicLong HANDLES = new AtomicLong();

    @RealObject
    private FrameToMp4Ex writer;
    private Bitmap frame;
    private Process process;
    private OutputStream pipe;
    private int[] colors;
    private ByteBuffer pixels;

    @Implementation
    protected long prepare(Bitmap bitmap, String name, int width, int height, int min, int max,
            int bitrate) {
        frame = bitmap;
        colors = new int[width * height];
        pixels = ByteBuffer.allocate(width * height * 4);
        try {
            process = new ProcessBuilder("ffmpeg", "-y", "-nostdin", "-v", "error", "-f", "ivf",
                    "-i", "pipe:0", "-c:v", "libx264", "-pix_fmt", "yuv420p",
                    "-b:v", String.valueOf(bitrate), "-qmin", String.valueOf(min),
                    "-qmax", String.valueOf(max), "-fps_mode", "passthrough",
                    "-enc_time_base", "-1", "-movflags", "+faststart", "-f", "mp4", name)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            pipe = new BufferedOutputStream(process.getOutputStream(), 1 << 20);
            // IVF header: signature, version, header size, codec (raw RGBA), size, time base
            // (1/TIME_BASE), frame count (unused here).
            ByteBuffer header = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN);
            header.put("DKIF".getBytes()).putShort((short) 0).putShort((short) 32)
                    .put("RGBA".getBytes()).putShort((short) width).putShort((short) height)
                    .putInt(FrameToMp4Ex.TIME_BASE).putInt(1).putInt(0).putInt(0);
            pipe.write(header.array());
        } catch (IOException e) {
            writer.exception(-1);
        }
        return HANDLES.incrementAndGet();
    }

    @Implementation
    protected void writeFrame(long id, int pts, int timeBase) {
        // ARGB colours turned to RGBA, written big-endian: R, G, B, A bytes.
        frame.getPixels(colors, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        for (int i = 0; i < colors.length; i++) {
            colors[i] = Integer.rotateLeft(colors[i], 8);
        }
        pixels.clear();
        pixels.asIntBuffer().put(colors);
        ByteBuffer header = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        header.putInt(pixels.capacity()).putLong(pts * (long) FrameToMp4Ex.TIME_BASE / timeBase);
        try {
            pipe.write(header.array());
            pipe.write(pixels.array());
        } catch (IOException e) {
            writer.exception(-32);
        }
    }

    @Implementation
    protected void complete(long id) {
        int code;
        try {
            pipe.close();
            code = process.waitFor();
        } catch (IOException | InterruptedException e) {
            code = 1;
        }
        if (code != 0) {
            writer.exception(-code);
        }
    }
}
