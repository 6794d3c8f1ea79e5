/*
 * End-to-end tests of merging. ffmpeg generates clips with known colours and tones, MergeActivity
 * picks them, TrimActivity trims one through the strip's edit button, and the saved video is
 * checked by size, duration, pixel colours and mean volume. Native graphics mode lets Bitmaps
 * decoded from frames hold real pixel values. Each started activity is built by hand from the
 * intent the previous one started, because Robolectric launches nothing. A second test deletes the
 * source after the trimmer opens and checks that OK shows the save error and leaves the pick
 * unedited.
 */
package util.video.picker;

import static android.os.Looper.getMainLooper;
import static com.prirovik.video.square.TrimActivityTest.assertColor;
import static com.prirovik.video.square.TrimActivityTest.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.prirovik.common.ui.RangeSeekBar;
import com.prirovik.video.square.EditorControlsTest;
import com.prirovik.video.square.TrimActivity;
import com.prirovik.video.square.TrimActivityTest;

import net.prirovik.videoeditor.R;
import net.prirovik.videoeditor.TestMedia;
import net.prirovik.videoeditor.host.HostMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import util.pickvideo.PhotoActivityTest;
import util.video.VideoShareActivity;

/** Issue 11: clips picked, one trimmed through the strip's edit, saved as one video. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MergeSaveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Renders a clip from a lavfi video graph and an aevalsrc sound expression, encoded as H.264
     * and AAC in yuv420p. The modification time set afterwards fixes its place in the newest-first
     * grid.
     */
    private void clip(String name, String video, String sound, double seconds, long modified) {
        File out = new File(tmp.getRoot(), name);
        TestMedia.run(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", video,
                "-f", "lavfi", "-i", "aevalsrc=" + sound, "-t", "" + seconds,
                "-pix_fmt", "yuv420p", "-c:v", "libx264", "-c:a", "aac", out.getPath()));
        out.setLastModified(modified);
    }

    @Test
    public void savesTheClipsInOrderWithTheirSound() throws Exception {
        // Wide: lime top-left and blue bottom-right quarters on red, with a tone. Three: red,
        // lime, blue seconds, sounding only in its lime second.
        clip("wide.mp4", "color=c=red:s=320x180:r=20,drawbox=w=iw/2:h=ih/2:c=lime:t=fill,"
                + "drawbox=x=iw/2:y=ih/2:w=iw/2:h=ih/2:c=blue:t=fill", "sin(2*PI*440*t)", 1, 2000000);
        // The backslashes keep the commas inside the sound expression, so they do not separate
        // filter options. The 1,000,000 time puts this clip after wide.mp4 (2,000,000) in the
        // grid, making it strip child 1.
        clip("three.mp4", "color=c=red:s=160x120:r=20,"
                + "drawbox=c=lime:t=fill:enable='between(t,1,2)',drawbox=c=blue:t=fill:enable='gte(t,2)'",
                "if(between(t\\,1\\,2)\\,sin(2*PI*440*t)\\,0)", 3, 1000000);
        HostMedia.install(tmp.getRoot());
        ActivityController<MergeActivity> controller =
                Robolectric.buildActivity(MergeActivity.class).setup();
        MergeActivity merge = controller.get();
        // The save button is found by its position as the third child of the top bar.
        View save = ((ViewGroup) merge.findViewById(R.id.merge_top_bar)).getChildAt(2);
        save.performClick();
        // Save with no picks only shows this toast and starts nothing.
        assertEquals("please select more than one video", ShadowToast.getTextOfLatestToast());

        GridView grid = merge.findViewById(R.id.grid);
        PhotoActivityTest.await(() -> grid.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            grid.performItemClick(grid.getChildAt(i), i, i);
            PhotoActivityTest.idle();
        }
        // The second clip's edit: trimmed to 1-2 s, OK hands the edited file back and closes.
        RecyclerView strip = merge.findViewById(R.id.selected);
        strip.getChildAt(1).findViewById(R.id.edit_photo).performClick();
        // The intent started by edit is replayed to build the trimmer, because Robolectric
        // launches nothing by itself.
        ActivityController<TrimActivity> trimController = Robolectric.buildActivity(
                TrimActivity.class, shadowOf(merge).getNextStartedActivity()).setup();
        TrimActivity trim = trimController.get();
        trim.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        shadowOf(getMainLooper()).idle();
        RangeSeekBar bar = trim.findViewById(R.id.editor_trim_seek_bar);
        // One third of the 3 s clip is 1 s and two thirds is 2 s, giving the 1-2 s range: the lime
        // second, the only one with sound.
        EditorControlsTest.dragThumb(bar, 0, 100 / 3f);
        EditorControlsTest.dragThumb(bar, 100, 200 / 3f);
        trim.findViewById(R.id.button_top_ok).performClick();
        // OK writes the edited file in the background, so this polls until the trimmer finishes.
        TrimActivityTest.await(trim::isFinishing);
        trimController.pause().stop().destroy();
        SelectedVideoFragment picked = (SelectedVideoFragment) merge.getSupportFragmentManager()
                .findFragmentById(R.id.selected_container);
        // The trimmed file's path is stored on the picked clip, which otherwise keeps its source
        // path.
        File edited = new File(picked.getVideos().get(1).getEditedPath());
        assertEquals(1, TestMedia.duration(edited), 0.1);
        assertColor(0x00FF00, frame(edited, 0.05).getPixel(240, 240));
        assertColor(0x00FF00, frame(edited, 0.95).getPixel(240, 240));
        // Above -20 dB means the tone of the lime second survived the trim.
        assertTrue(meanVolume(edited, 0, 1) > -20);

        // Save: the ring, then the check mark, then the share screen on the file.
        save.performClick();
        assertEquals(View.VISIBLE, merge.findViewById(R.id.editor_save_mask_view).getVisibility());
        assertEquals(View.VISIBLE, merge.findViewById(R.id.editor_save_progress).getVisibility());
        View done = merge.findViewById(R.id.editor_save_done_image_view);
        TrimActivityTest.await(() -> done.getVisibility() == View.VISIBLE);
        // A one-element array lets the lambda keep the intent it finds; the || check before the
        // call stops a later poll from replacing it with null.
        Intent[] share = new Intent[1];
        TrimActivityTest.await(() -> share[0] != null
                || (share[0] = shadowOf(merge).getNextStartedActivity()) != null);
        assertEquals(VideoShareActivity.class.getName(), share[0].getComponent().getClassName());
        File merged = new File(share[0].getStringExtra("videoPath"));
        assertTrue(TestMedia.listedAsVideo(merged));
        assertEquals("480\n480", TestMedia.probe(merged, "v:0", "stream=width,height"));
        // 1 s of the wide clip followed by the 1 s edit.
        assertEquals(2, TestMedia.duration(merged), 0.1);
        // The wide clip scaled to 480x270 in the middle, then the edited clip.
        Bitmap first = frame(merged, 0.5);
        assertColor(0x00FF00, first.getPixel(120, 170));
        assertColor(0xFF0000, first.getPixel(360, 170));
        assertColor(0x0000FF, first.getPixel(360, 310));
        assertColor(0x00FF00, frame(merged, 1.5).getPixel(240, 240));
        // Each one-second half is checked separately, so losing the sound of either clip fails.
        assertTrue(meanVolume(merged, 0, 1) > -20);
        assertTrue(meanVolume(merged, 1, 1) > -20);
        controller.pause().stop().destroy();
    }

    /** A picked clip that is gone when its edit is saved: the trimmer shows the error and stays. */
    @Test
    public void editOfAClipGoneBeforeItsSaveShowsTheError() throws Exception {
        clip("gone.mp4", "color=c=red:s=160x120:r=20", "0", 1, 1000000);
        HostMedia.install(tmp.getRoot());
        ActivityController<MergeActivity> controller =
                Robolectric.buildActivity(MergeActivity.class).setup();
        MergeActivity merge = controller.get();
        GridView grid = merge.findViewById(R.id.grid);
        PhotoActivityTest.await(() -> grid.getCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        PhotoActivityTest.idle();
        ((RecyclerView) merge.findViewById(R.id.selected)).getChildAt(0)
                .findViewById(R.id.edit_photo).performClick();
        ActivityController<TrimActivity> trimController = Robolectric.buildActivity(
                TrimActivity.class, shadowOf(merge).getNextStartedActivity()).setup();
        TrimActivity trim = trimController.get();
        trim.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        shadowOf(getMainLooper()).idle();
        // The source is deleted after the trimmer has loaded it but before OK, so only the save
        // fails.
        assertTrue(new File(tmp.getRoot(), "gone.mp4").delete());

        trim.findViewById(R.id.button_top_ok).performClick();
        String error = trim.getString(R.string.save_error);
        TrimActivityTest.await(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(trim.isFinishing());
        SelectedVideoFragment picked = (SelectedVideoFragment) merge.getSupportFragmentManager()
                .findFragmentById(R.id.selected_container);
        // The failed save leaves no edited path on the pick.
        assertNull(picked.getVideos().get(0).getEditedPath());
        trimController.pause().stop().destroy();
        controller.pause().stop().destroy();
    }

    /** The sound's mean level in dB over a span. */
    private static double meanVolume(File video, double from, double length) {
        // -ss and -t before -i limit the input to the span; the null muxer discards the output,
        // and only volumedetect's report is read.
        String out = TestMedia.run(Arrays.asList("ffmpeg", "-ss", "" + from, "-t", "" + length,
                "-i", video.getPath(), "-af", "volumedetect", "-f", "null", "-"));
        Matcher m = Pattern.compile("mean_volume: (\\S+) dB").matcher(out);
        // Passing the output as the message shows ffmpeg's text when no mean_volume line is found.
        assertTrue(out, m.find());
        return Double.parseDouble(m.group(1));
    }
}
