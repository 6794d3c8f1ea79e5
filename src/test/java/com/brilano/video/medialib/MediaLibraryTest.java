/*
 * Runs the native library on short clips made by TestMedia and checks its output against ffmpeg
 * and ffprobe, which run as separate processes. Frame extraction is driven through the Frames
 * callback collector, which records each delivered frame's numbers and can cancel the extractor
 * from inside the callback. rgb and difference are shared with MediaUtilsTest, which uses them to
 * compare decoded pictures pixel by pixel.
 */
package com.brilano.video.medialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import net.prirovik.videoeditor.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The native media library's jobs, as the app calls them (frames, conversion, media info). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaLibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Collects what the extractor delivers; cancels it after cancelAt frames when set. */
    private static class Frames implements FrameExtractor.OnFrameExtractingCallback {
        /**
         * Each entry is {index, pts, duration, videoDuration}, all as the callback passed them.
         */
        final List<long[]> frames = new ArrayList<>();
        Bitmap first;
        int rotation;
        boolean completed;
        Exception error;
        FrameExtractor cancel;
        int cancelAt;

        @Override
        public void onFrameExtracting(long index, Bitmap bitmap, long pts, long duration,
                int rotation, long videoDuration) {
            frames.add(new long[] {index, pts, duration, videoDuration});
            this.rotation = rotation;
            if (first == null) {
                // Only the first bitmap is copied; the tests compare its pixels with ffmpeg's
                // decode.
                first = Bitmap.createBitmap(bitmap);
            }
            // Cancelling from inside the callback once cancelAt frames have arrived stops
            // delivery; the cancel test shows completed then stays false.
            if (cancel != null && frames.size() == cancelAt) {
                cancel.cancel();
            }
        }

        @Override
        public void onFrameExtractingCompleted() {
            completed = true;
        }

        @Override
        public void onFrameExtractingError(Exception exception) {
            error = exception;
        }
    }

    /**
     * Returns after extract, so the callbacks have already run by then.
     */
    private static Frames extract(FrameExtractor extractor, double start, double end, int option) {
        Frames frames = new Frames();
        extractor.setCallback(frames);
        extractor.extract(start, end, option);
        return frames;
    }

    @Test
    public void extractDeliversTheRangeAsStoredWithTimes() throws Exception {
        File clip = TestMedia.clip(tmp.getRoot(), "rot.mp4", 2, 320, 240, 90, true);
        // The range is 0.5 to 1.5 s of a 2 s clip at 30 fps (the frame rate mediaInfo reports for
        // these clips), which is 1 s, or 30 frames.
        Frames got = extract(new FrameExtractor(clip.getPath()), 0.5, 1.5, 0);

        assertTrue(got.completed);
        assertEquals(30, got.frames.size());
        assertEquals(90, got.rotation);
        // The pts count from the range start: each frame's pts must equal the sum of the earlier
        // frames' durations, about 33333 us apiece. f[3] is the range's 1000000 us, not the clip's
        // 2 s.
        long pts = 0;
        for (int i = 0; i < got.frames.size(); i++) {
            long[] f = got.frames.get(i);
            assertEquals(i, f[0]);
            assertEquals(pts, f[1]);
            assertEquals(1000000, f[3]);
            pts += f[2];
        }
        assertEquals(1000000, pts);
        // The frame as stored, not turned: the same pixels ffmpeg decodes at 0.5 s.
        assertEquals(320, got.first.getWidth());
        byte[] want = rgb(clip, 0.5, "-noautorotate");
        // The tolerance is a mean of 3 per colour channel on the 0 to 255 scale.
        assertEquals(0, difference(got.first, want), 3);
    }

    @Test
    public void extractEveryNthFrameCancelAndMissingFile() throws Exception {
        File clip = TestMedia.clip(tmp.getRoot(), "plain.mp4", 2, 320, 240, 0, false);
        Frames every2 = new Frames();
        FrameExtractor extractor = new FrameExtractor(clip.getPath());
        extractor.setCallback(every2);
        // Every second frame of 2 s at 30 fps: 60 frames give 30. The second delivered frame is
        // source frame 2, at 2 × 33333 ≈ 66667 us.
        extractor.extract(2);
        assertEquals(30, every2.frames.size());
        assertEquals(66667, every2.frames.get(1)[1], 1);
        assertEquals(0, every2.rotation);

        FrameExtractor cancelled = new FrameExtractor(clip.getPath());
        Frames three = new Frames();
        three.cancel = cancelled;
        three.cancelAt = 3;
        cancelled.setCallback(three);
        // With no arguments the extractor walks the whole clip; the cancel at 3 leaves exactly 3
        // frames and no completion.
        cancelled.extract();
        assertEquals(3, three.frames.size());
        assertFalse(three.completed);

        // A missing file reports through onFrameExtractingError as an FFMPEGException, before any
        // frame is delivered.
        Frames missing = extract(new FrameExtractor(new File(tmp.getRoot(), "none.mp4").getPath()),
                -1, -1, 0);
        assertTrue(missing.error instanceof FFMPEGException);
        assertTrue(missing.frames.isEmpty());
    }

    @Test
    public void convertWritesH264AacMp4() {
        File clip = TestMedia.clip(tmp.getRoot(), "rot.mp4", 1, 320, 240, 90, true);
        File out = new File(tmp.getRoot(), "out.mp4");
        // convert returns 0 on success, and a negative value when the input file does not exist.
        assertEquals(0, new Mp4Convertor().convert(clip.getPath(), out.getPath()));
        assertEquals("h264", TestMedia.probe(out, "v:0", "stream=codec_name"));
        assertEquals("aac", TestMedia.probe(out, "a:0", "stream=codec_name"));
        assertEquals(1.0, TestMedia.duration(out), 0.1);
        assertTrue(new Mp4Convertor().convert(new File(tmp.getRoot(), "none").getPath(),
                out.getPath()) < 0);
    }

    @Test
    public void mediaInfoAndThumbnail() throws Exception {
        File clip = TestMedia.clip(tmp.getRoot(), "rot.mp4", 1, 320, 240, 90, true);
        MediaInfo info = new MediaApi().getMediaInfo(clip.getPath());
        // Width and height are as stored (320x240), with the turn given separately as rotate 90.
        assertEquals(Arrays.asList(320, 240, 90, 30, true), Arrays.asList(info.getWidth(),
                info.getHeight(), info.getRotate(), info.getFps(), info.hasAudio()));
        File silent = TestMedia.clip(tmp.getRoot(), "plain.mp4", 1, 320, 240, 0, false);
        assertFalse(new MediaApi().getMediaInfo(silent.getPath()).hasAudio());
        // An empty file yields null rather than a MediaInfo.
        assertNull(new MediaApi().getMediaInfo(tmp.newFile("broken.mp4").getPath()));

        // VideoScanner's thumbnail: the first frame as a JPEG, upright as shown.
        File thumb = new File(tmp.getRoot(), "rot.mp4.jpg");
        new MediaApi().getVideoThumb(clip.getPath(), thumb.getPath());
        assertEquals("mjpeg", TestMedia.probe(thumb, "v:0", "stream=codec_name"));
        // A width of 240 from a 320x240 stored frame shows the thumbnail was turned upright.
        assertEquals("240", TestMedia.probe(thumb, "v:0", "stream=width"));
    }

    /** One frame at the given time, decoded by ffmpeg to RGB bytes at its own size. */
    static byte[] rgb(File file, double seconds, String... options) throws Exception {
        // Options placed before -i, such as -noautorotate, apply to the input; -ss before -i seeks
        // there before decoding.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error"));
        cmd.addAll(Arrays.asList(options));
        cmd.addAll(Arrays.asList("-ss", String.valueOf(seconds), "-i", file.getPath(),
                "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24", "-"));
        Process p = new ProcessBuilder(cmd).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) {
            // Standard output is drained fully before waitFor, so a full pipe cannot block the
            // process.
            in.transferTo(out);
        }
        p.waitFor();
        return out.toByteArray();
    }

    /** Mean difference per colour channel between a bitmap and RGB bytes of the same size. */
    static double difference(Bitmap bitmap, byte[] rgb) {
        int w = bitmap.getWidth();
        int[] pixels = new int[w * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
        // rgb24 has 3 bytes per pixel, so the sizes must match or the loop would misalign.
        assertEquals(rgb.length, pixels.length * 3);
        long sum = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Shifts take R, G and B out of the ARGB int; & 255 turns each signed byte into 0 to
            // 255.
            sum += Math.abs(((pixels[i] >> 16) & 255) - (rgb[3 * i] & 255))
                    + Math.abs(((pixels[i] >> 8) & 255) - (rgb[3 * i + 1] & 255))
                    + Math.abs((pixels[i] & 255) - (rgb[3 * i + 2] & 255));
        }
        // The sum is divided by channels, not pixels: 320x240 gives 230400 channels.
        return sum / (pixels.length * 3.0);
    }
}
