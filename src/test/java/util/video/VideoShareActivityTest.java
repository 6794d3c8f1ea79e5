/*
 * Robolectric tests of the screen that plays a saved video and offers preview and home buttons.
 * start installs HostMedia over the temp folder so that MediaPlayer can open real files, then
 * builds the activity from an intent whose "videoPath" extra is optional. The first test must hand
 * the activity a SurfaceTexture and idle the main looper before the player is running. The second
 * test checks that the activity finishes at create when there is no path or the file cannot be
 * played.
 */
package util.video;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** Issue 11: the share screen plays the saved video; issue 10: its preview and home buttons. */
@RunWith(RobolectricTestRunner.class)
public class VideoShareActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns an uncreated controller, so each caller picks the lifecycle it needs. A null path
     * leaves the extra out entirely instead of setting it to null, which gives the missing-path
     * case. Install runs first because the activity opens the file while it starts.
     */
    private ActivityController<VideoShareActivity> start(String path) {
        HostMedia.install(tmp.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoShareActivity.class);
        if (path != null) {
            intent.putExtra("videoPath", path);
        }
        return Robolectric.buildActivity(VideoShareActivity.class, intent);
    }

    @Test
    public void playsPausesAndRewindsInItsSquare() {
        File clip = TestMedia.clip(tmp.getRoot(), "clip.mp4", 1, 320, 240, 0, true);
        ActivityController<VideoShareActivity> controller = start(clip.getPath()).setup();
        VideoShareActivity activity = controller.get();
        TextureView video = activity.findViewById(R.id.editor_front_video_texture_view);
        // Robolectric never makes a real surface, so the listener callback is called directly; the
        // idle then runs the player's posted onPrepared, which starts playback.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        shadowOf(getMainLooper()).idle();

        // A 4:3 video in a square as wide as the screen: three quarters high, in the middle.
        int side = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(side, video.getLayoutParams().width);
        assertEquals(side, video.getLayoutParams().height);
        float[] expected = new float[9];
        float[] actual = new float[9];
        Matrix matrix = new Matrix();
        // The 4:3 frame fills the full width and 240/320 = 0.75 of the height, scaled about the
        // vertical centre. For example, with side 480 the picture spans rows 60 to 420; side / 2
        // is integer division.
        matrix.setScale(1, 0.75f, 0, side / 2);
        matrix.getValues(expected);
        video.getTransform(null).getValues(actual);
        assertArrayEquals(expected, actual, 0.001f);

        // The field is looked up by name through reflection, so renaming it in the activity breaks
        // this test.
        MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
        View play = activity.findViewById(R.id.button_play);
        assertTrue(player.isPlaying());
        // Tapping the video pauses it and brings back the play button; tapping play resumes and
        // hides the button again.
        video.performClick();
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
        // Two seconds of looper time take the clip past its end; completion must stop it, rewind
        // to 0 and show the play button again.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(View.VISIBLE, play.getVisibility());

        // Preview shares to the chooser; home leaves.
        activity.findViewById(R.id.button_share_preview).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.button_share_home).performClick();
        assertTrue(activity.isFinishing());
        // Drives the rest of the lifecycle so the activity's teardown also runs inside the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void closesWithoutAPlayableFile() throws Exception {
        // An activity that finishes in onCreate goes on to onDestroy only.
        assertTrue(start(null).create().get().isFinishing());
        // The name ends in .mp4 but the content is text: ffprobe reads no duration from it, so
        // HostMedia's media info throws an IOException and the activity finishes.
        File text = tmp.newFile("notes.mp4");
        Files.writeString(text.toPath(), "not a video");
        assertTrue(start(text.getPath()).create().get().isFinishing());
    }
}
