/*
 * Checks MediaUtils against files measured by ffprobe and frames decoded by ffmpeg. The split
 * tests cut a range out of a generated clip, then check the output's size, rotation tag, audio,
 * duration and first picture, and that the temporary file is gone. The image test checks turning,
 * fitting, even sides, measureSize and PNG saving on a small two-colour bitmap.
 */
package com.brilano.video.medialib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import net.prirovik.videoeditor.TestMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** MediaUtils: splitting a video through the frame extractor and encoder, and its bitmap rules. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void splitVideoWritesTheRangeUprightWithinMaxSizeWithAudio() throws Exception {
        File src = TestMedia.clip(tmp.getRoot(), "rot.mp4", 3, 320, 240, 90, true);
        File des = new File(tmp.getRoot(), "part.mp4");
        List<Double> progress = new ArrayList<>();
        // progress::add records each reported fraction; the final value must reach 1.0.
        MediaUtils.splitVideo(src.getPath(), des.getPath(), 0.5, 2.5, 200, false, progress::add);

        // 240x320 upright, fitted in 200: 150x200.
        assertEquals("150", TestMedia.probe(des, "v:0", "stream=width"));
        assertEquals("200", TestMedia.probe(des, "v:0", "stream=height"));
        // An empty rotation entry means the pixels were turned upright rather than tagged with a
        // rotation.
        assertEquals("", TestMedia.probe(des, "v:0", "stream_side_data=rotation"));
        assertEquals("aac", TestMedia.probe(des, "a:0", "stream=codec_name"));
        // 2.5 minus 0.5 gives 2.0 s, within 0.05.
        assertEquals(2.0, TestMedia.duration(des), 0.05);
        // The temporary file, named after the output with ".tmp.mp4" appended, must be gone after
        // the split.
        assertFalse(new File(des.getPath() + ".tmp.mp4").exists());
        assertEquals(1.0, progress.get(progress.size() - 1), 0);
        // Its first frame is the source's picture at 0.5 s as shown (turned), scaled.
        byte[] want = MediaLibraryTest.rgb(src, 0.5);
        // Plain ffmpeg autorotates, so want is 240x320; it is scaled to 150x200 to match. The
        // bound of 12 is looser than the 3 used for the unscaled frame.
        Bitmap shown = Bitmap.createScaledBitmap(rgbBitmap(want, 240, 320), 150, 200, true);
        byte[] got = MediaLibraryTest.rgb(des, 0);
        assertEquals(0, MediaLibraryTest.difference(shown, got), 12);
    }

    @Test
    public void splitVideoWithoutAudioKeepsEvenSides() {
        File src = TestMedia.clip(tmp.getRoot(), "plain.mp4", 1, 320, 240, 0, false);
        File des = new File(tmp.getRoot(), "part.mp4");
        // This overload takes no progress callback.
        MediaUtils.splitVideo(src.getPath(), des.getPath(), 0, 1, 101);

        // 320x240 in 101 gives 101x75, cut to even sides.
        assertEquals("100", TestMedia.probe(des, "v:0", "stream=width"));
        // 101/320 ≈ 0.316, and 240 × 0.316 gives 75; taking each side down to even gives 100x74.
        assertEquals("74", TestMedia.probe(des, "v:0", "stream=height"));
        // An empty codec name means the output has no audio stream at all.
        assertEquals("", TestMedia.probe(des, "a", "stream=codec_name"));
        assertFalse(new File(des.getPath() + ".tmp.mp4").exists());
    }

    @Test
    public void adjustImageTurnsAndFitsAndSaveBitmapWritesPng() throws Exception {
        // Left half red, right half blue.
        Bitmap src = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(src);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 20, 20);
        canvas.drawColor(Color.RED);

        // With no turn and a size that already fits, the same instance comes back, not a copy.
        assertSame(src, MediaUtils.adjustImage(src, 0, 40, 20));
        // Turned 90 degrees clockwise the red half is on top; 20x40 fits 10x10 as 5x10, even 4x10.
        Bitmap turned = MediaUtils.adjustImage(src, 90, 10, 10, true);
        // The trailing true makes the sides even: the fitted 5x10 becomes 4x10.
        assertEquals(4, turned.getWidth());
        assertEquals(10, turned.getHeight());
        // The point (2,1) is near the top and (2,8) near the bottom, so red on top shows a
        // clockwise turn.
        assertEquals(Color.RED, turned.getPixel(2, 1));
        assertEquals(Color.BLUE, turned.getPixel(2, 8));
        // The limit of -1 leaves only the width bound: 10/40 = 0.25, so the height is 20 × 0.25 =
        // 5.
        MediaUtils.AdjustImageResult oneSide = MediaUtils.measureSize(40, 20, 0, 10, -1);
        assertEquals(5, oneSide.height);
        assertEquals(0.25f, oneSide.scaleY, 0);

        File png = new File(tmp.getRoot(), "turned.png");
        assertTrue(MediaUtils.saveBitmap(turned, png.getPath()));
        assertEquals("png", TestMedia.probe(png, "v:0", "stream=codec_name"));
        byte[] saved = Files.readAllBytes(png.toPath());
        Bitmap read = BitmapFactory.decodeByteArray(saved, 0, saved.length);
        assertEquals(Color.RED, read.getPixel(2, 1));
        // A directory path can't be written as a file, so saveBitmap reports false.
        assertFalse(MediaUtils.saveBitmap(turned, tmp.getRoot().getPath()));
    }

    private static Bitmap rgbBitmap(byte[] rgb, int width, int height) {
        int[] colors = new int[width * height];
        for (int i = 0; i < colors.length; i++) {
            // The bytes are row-major RGB; & 255 reads them as unsigned values.
            colors[i] = Color.rgb(rgb[3 * i] & 255, rgb[3 * i + 1] & 255, rgb[3 * i + 2] & 255);
        }
        return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
    }
}
