/*
 * Drives TrimActivity under Robolectric on real clips that ffmpeg writes into a temporary folder.
 * start makes the clip, opens the activity on its path, gives it a surface and idles the main
 * looper, so labels and the player are ready before any test reads them. Tests click views, wait
 * in await while real worker threads save, and read the output back through TestMedia, frame and
 * assertColor. The last test opens the activity without a path and runs only create and destroy.
 */
package com.prirovik.video.square;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.prirovik.common.ui.RangeSeekBar;

import net.prirovik.videoeditor.R;
import net.prirovik.videoeditor.TestMedia;
import net.prirovik.videoeditor.host.HostMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Issues 6, 10 and 11: the trimmer's range, save and leaving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrimActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each test gets a fresh TemporaryFolder, so the fixed clip name never meets an older file.
     */
    private ActivityController<TrimActivity> start(String source, double seconds) {
        File clip = new File(tmp.getRoot(), "clip.mp4");
        // Two lavfi inputs, the caller's video source and a sine tone, are cut to the given
        // length; "" + seconds turns 1.5 into "1.5" for the -t option.
        TestMedia.run(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", source,
                "-f", "lavfi", "-i", "sine", "-t", "" + seconds, "-pix_fmt", "yuv420p",
                "-c:v", "libx264", "-c:a", "aac", clip.getPath()));
        HostMedia.install(tmp.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class)
                .putExtra("videoPath", clip.getPath());
        ActivityController<TrimActivity> controller =
                Robolectric.buildActivity(TrimActivity.class, intent).setup();
        // The test calls the surface callback itself, at 320x320, and the idle that follows runs
        // whatever that posts to the main looper.
        controller.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private static String text(TrimActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper (and the real worker threads) until done, at most a minute. */
    public static void await(java.util.function.BooleanSupplier done) throws Exception {
        // At most 1200 rounds of 50 ms, about a minute. The sleep lets the real worker threads
        // run, and the looper idle advances the clock and runs what they posted.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Fails the test when the minute runs out before done holds.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void trimBarSetsRangeAndLabels() throws Exception {
        // A 90 s clip at 1 fps, so the labels open as 00:00 to 01:30.
        ActivityController<TrimActivity> controller = start("color=c=red:s=32x32:r=1", 90);
        TrimActivity activity = controller.get();
        assertEquals("00:00", text(activity, R.id.editor_trim_start_text_view));
        assertEquals("01:30", text(activity, R.id.editor_trim_end_text_view));
        assertEquals("TOTAL:01:30", text(activity, R.id.editor_trim_total_text_view));

        RangeSeekBar bar = activity.findViewById(R.id.editor_trim_seek_bar);
        // Moving the thumbs from 0 to 50 and from 100 to 75 sets the range to 45 s and 67.5 s of
        // the 90. The end label shows 01:07, so seconds are cut, not rounded, and the total of
        // 22.5 s shows as 00:22.
        EditorControlsTest.dragThumb(bar, 0, 50);
        EditorControlsTest.dragThumb(bar, 100, 75);
        assertEquals("00:45", text(activity, R.id.editor_trim_start_text_view));
        assertEquals("01:07", text(activity, R.id.editor_trim_end_text_view));
        assertEquals("TOTAL:00:22", text(activity, R.id.editor_trim_total_text_view));

        // Played, the preview stops at the range's end and goes back to its start.
        MediaPlayer player = ReflectionHelpers.getField(activity, "player");
        // Moving the start thumb has already sought the preview to 45 000 ms.
        assertEquals(45000, player.getCurrentPosition());
        activity.findViewById(R.id.button_play).performClick();
        assertTrue(player.isPlaying());
        // Up to 400 rounds, each advancing the looper 200 ms: 80 s of looper time, well past the
        // 22.5 s range.
        for (int i = 0; i < 400 && player.isPlaying(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        }
        assertFalse(player.isPlaying());
        assertEquals(45000, player.getCurrentPosition());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_play).getVisibility());
        // Runs the rest of the lifecycle so the player and views are torn down.
        controller.pause().stop().destroy();
    }

    /**
     * Save without moving the bar: the whole clip, its frame rotated and placed as Top gives,
     * with its sound; then the share panel, and again in Full. Back closes the panel, then asks
     * before leaving.
     */
    @Test
    public void saveWritesTheWholeClipPlacedAndRotated() throws Exception {
        // Wide frames: lime top half of the left quarter, blue bottom-right quarter, on red.
        ActivityController<TrimActivity> controller = start("color=c=red:s=320x180:r=20,"
                + "drawbox=w=iw/4:h=ih/2:c=lime:t=fill,"
                + "drawbox=x=iw/2:y=ih/2:w=iw/2:h=ih/2:c=blue:t=fill", 1.5);
        // A 320x180 clip, 1.5 s at 20 fps, with its coloured boxes placed so each region below
        // shows where the frame landed.
        TrimActivity activity = controller.get();
        activity.findViewById(R.id.menu_item_fit_top).performClick();
        activity.findViewById(R.id.menu_item_rotation).performClick();
        activity.findViewById(R.id.button_top_save).performClick();
        View panel = activity.findViewById(R.id.editor_share_view);
        await(() -> panel.getVisibility() == View.VISIBLE);
        assertNotNull(activity.findViewById(R.id.button_share_preview).getBackground());
        File saved = new File(text(activity, R.id.editor_share_video_path_text_view));
        assertTrue(TestMedia.listedAsVideo(saved));
        // The saved clip is a 480x480 square, whatever the source frame's shape.
        assertEquals("480\n480", TestMedia.probe(saved, "v:0", "stream=width,height"));
        assertEquals(1.5, TestMedia.duration(saved), 0.1);
        assertEquals("aac", TestMedia.probe(saved, "a:0", "stream=codec_name"));

        // Turned clockwise, the frame is 270x480; Top puts it at the right (the preview's top,
        // turned), over the blurred frame, turned too.
        Bitmap frame = frame(saved, 0.5);
        assertColor(0x0000FF, frame.getPixel(60, 360));
        assertColor(0x00FF00, frame.getPixel(420, 60));
        assertColor(0x0000FF, frame.getPixel(280, 360));
        assertColor(0xFF0000, frame.getPixel(420, 360));

        // The first back press closes the share panel but keeps the activity.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertFalse(activity.isFinishing());
        // Full, mirrored too: the frame's middle square (lime only in its top 27 px), turned.
        activity.findViewById(R.id.menu_item_fit_full).performClick();
        activity.findViewById(R.id.menu_item_flip).performClick();
        activity.findViewById(R.id.button_top_save).performClick();
        await(() -> panel.getVisibility() == View.VISIBLE);
        frame = frame(new File(text(activity, R.id.editor_share_video_path_text_view)), 0.5);
        assertColor(0xFF0000, frame.getPixel(10, 100));
        assertColor(0xFF0000, frame.getPixel(100, 100));
        assertColor(0x0000FF, frame.getPixel(360, 360));
        // One press closes the panel again; the second brings up the exit question.
        activity.onBackPressed();
        activity.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work the positive button posted, which finishes the activity.
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    /** The video's frame at a time, decoded by ffmpeg. */
    public static Bitmap frame(File video, double at) throws Exception {
        // A temp file, so calls to frame never share a path.
        File png = File.createTempFile("frame", ".png");
        // -ss before -i seeks the input, and -frames:v 1 writes a single frame as PNG.
        TestMedia.run(Arrays.asList("ffmpeg", "-y", "-v", "error", "-ss", "" + at, "-i",
                video.getPath(), "-frames:v", "1", png.getPath()));
        Bitmap frame = BitmapFactory.decodeFile(png.getPath());
        // The decoded bitmap holds the pixels, so the PNG can go at once.
        png.delete();
        return frame;
    }

    /** A pixel's colour, within 40 in each channel. */
    public static void assertColor(int rgb, int pixel) {
        // Shifts 0, 8 and 16 pick blue, green and red, and alpha is never checked. With rgb
        // 0x00FF00 and pixel 0xFF10E820, the channels differ by 32, 23 and 16, all within 40, so
        // it passes. The failure message is the pixel in hex.
        for (int shift = 0; shift <= 16; shift += 8) {
            assertEquals(Integer.toHexString(pixel), (rgb >> shift) & 0xFF,
                    (pixel >> shift) & 0xFF, 40);
        }
    }

    @Test
    public void startedWithoutPathClosesWithToast() {
        // The extra is present but null, the case the activity must reject.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class)
                .putExtra("videoPath", (String) null);
        // An activity that finishes in onCreate goes on to onDestroy only.
        ActivityController<TrimActivity> controller =
                Robolectric.buildActivity(TrimActivity.class, intent).create();
        TrimActivity activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.pick_video_error), ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
