package net.prirovik.videoeditor.natives;

import android.graphics.Bitmap;

import com.brilano.video.medialib.FrameExtractor;
import com.brilano.video.medialib.FrameToMp4Ex;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for FrameExtractor's native extractor (libzenffmpeg/libmediaapi): ffmpeg decodes the
 * range to raw frames as stored (not rotated), and the Java callbacks get them in order on
 * the calling thread. Times are microseconds; pts counts from the first frame of the range.
 */
@Implements(FrameExtractor.class)
public class ShadowFrameExtractor {
    private static final AtomicLong HANDLES = new AtomicLong();
    private static final Pattern CONFIG = Pattern.compile("config in time_base: (\\d+)/(\\d+)");
    private static final Pattern PTS = Pattern.compile(" n: *\\d+ +pts: *(-?\\d+)");

    @RealObject
    private FrameExtractor extractor;
    private long handle;
    private volatile boolean cancelled;
    private volatile Process process;

    @Implementation
    protected void extract(String mediaPath, double start, double end, int option) {
        handle = HANDLES.incrementAndGet();
        cancelled = false;
        extractor.nativeCallbackOnExtractor(handle);
        Map<String, String> info = Ffmpeg.probe(mediaPath);
        if (info == null) {
            extractor.nativeCallbackOnError(-2);
            return;
        }
        int width = (int) Ffmpeg.number(info.get("width"));
        int height = (int) Ffmpeg.number(info.get("height"));
        int rotation = Ffmpeg.rotation(info);
        double from = Math.max(start, 0);
        double to = end < 0 ? Ffmpeg.duration(info) : Math.min(end, Ffmpeg.duration(info));
        long videoDuration = Math.round((to - from) * FrameToMp4Ex.TIME_BASE);

        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-hide_banner",
                "-nostats", "-noautorotate"));
        if (from > 0) {
            cmd.addAll(Arrays.asList("-ss", Ffmpeg.seconds(from)));
        }
        if (end >= 0) {
            cmd.addAll(Arrays.asList("-t", Ffmpeg.seconds(Math.max(to - from, 0))));
        }
        // Option N > 0 keeps every N-th decoded frame; showinfo reports each kept frame's time.
        String filter = option > 0 ? "select=not(mod(n\\," + option + ")),showinfo" : "showinfo";
        cmd.addAll(Arrays.asList("-i", mediaPath, "-map", "0:v:0", "-vf", filter,
                "-fps_mode", "passthrough", "-f", "rawvideo", "-pix_fmt", "bgra", "pipe:1"));
        int error;
        synchronized (this) {
            process = null;
            try {
                if (!cancelled) {
                    process = new ProcessBuilder(cmd).start();
                }
            } catch (IOException e) {
                // Reported below.
            }
        }
        if (process == null) {
            if (cancelled) {
                extractor.nativeCallbackOnCompleted();
            } else {
                extractor.nativeCallbackOnError(-1);
            }
            return;
        }
        BlockingQueue<Long> times = new LinkedBlockingQueue<>();
        Thread timeReader = new Thread(() -> readTimes(process, times));
        timeReader.start();

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        byte[] frame = new byte[width * height * 4];
        byte[] next = new byte[frame.length];
        int[] pixels = new int[width * height];
        long firstTime = -1;
        long pts = -1;
        try (DataInputStream in = new DataInputStream(process.getInputStream())) {
            // A frame is delivered once the next one is read, as its duration runs until then.
            while (!cancelled) {
                long nextPts;
                try {
                    in.readFully(next);
                    Long time = times.poll(30, TimeUnit.SECONDS);
                    if (time == null) {
                        throw new IOException("no time for frame");
                    }
                    if (firstTime < 0) {
                        firstTime = time;
                    }
                    nextPts = time - firstTime;
                } catch (IOException e) {
                    nextPts = -1;
                }
                if (pts >= 0) {
                    long duration = (nextPts >= 0 ? nextPts : videoDuration) - pts;
                    // BGRA bytes read as little-endian ints are ARGB colours.
                    ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()
                            .get(pixels);
                    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                    extractor.nativeCallbackOnBitmap(bitmap);
                    extractor.nativeCallbackOnFrame(pts, Math.max(duration, 0), rotation,
                            videoDuration);
                }
                if (nextPts < 0) {
                    break;
                }
                byte[] swap = frame;
                frame = next;
                next = swap;
                pts = nextPts;
            }
            error = process.waitFor();
            timeReader.join();
        } catch (IOException | InterruptedException e) {
            error = 1;
        } finally {
            // Stops ffmpeg when a callback throws or the extraction was cancelled.
            process.destroy();
        }
        if (cancelled || error == 0) {
            extractor.nativeCallbackOnCompleted();
        } else {
            extractor.nativeCallbackOnError(-error);
        }
    }

    @Implementation
    protected synchronized void cancel(long nativeExtractor) {
        if (nativeExtractor == handle) {
            cancelled = true;
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Reads ffmpeg's log: showinfo gives its time base, then each kept frame's pts in it; the
     * times go to the queue in microseconds.
     */
    private static void readTimes(Process process, BlockingQueue<Long> times) {
        try (BufferedReader log = new BufferedReader(
                new InputStreamReader(process.getErrorStream()))) {
            long num = 0;
            long den = 1;
            String line;
            while ((line = log.readLine()) != null) {
                if (!line.contains("showinfo")) {
                    continue;
                }
                Matcher base = CONFIG.matcher(line);
                Matcher pts = PTS.matcher(line);
                if (base.find()) {
                    num = Long.parseLong(base.group(1));
                    den = Long.parseLong(base.group(2));
                } else if (pts.find() && den > 0) {
                    times.add(Long.parseLong(pts.group(1)) * FrameToMp4Ex.TIME_BASE * num / den);
                }
            }
        } catch (IOException e) {
            // The process ended.
        }
    }
}
