/*
 * Drives the editor and the music list together through Robolectric activity controllers, using
 * real audio files that ffmpeg writes into a temporary folder. openList follows the editor's
 * start-for-result to a freshly built MusicActivity and stops the editor. back feeds the list's
 * result into the editor, restarts and resumes it, and hands it a new surface. The single test
 * goes through a cancel, a pick, pause and play, a save whose audio track is probed, and a delete,
 * in that order, since each step relies on the editor state the previous one left.
 */
package com.prirovik.music;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.prirovik.video.square.EditorActivity;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Music in the editor (issue 8): the device's tracks by title, picked, played, removed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File track(String name) {
        // Tracks go in a Music subfolder of the temporary root; mkdirs creates it on the first
        // call and changes nothing on later ones.
        File file = new File(tmp.getRoot(), "Music/" + name);
        file.getParentFile().mkdirs();
        // One second of a 660 Hz sine encoded as AAC; that fixed 1 s length is what the saved
        // audio duration is compared with.
        TestMedia.run(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i",
                "sine=frequency=660", "-t", "1", "-c:a", "aac", file.getPath()));
        return file;
    }

    /** Opens the music list from the editor's music menu, as the editor leaves the screen. */
    private MusicActivity openList(ActivityController<EditorActivity> editor, int menu) {
        editor.get().findViewById(menu).performClick();
        // The click must have started the list for a result with request code 2;
        // getNextStartedActivityForResult takes that recorded start, so each openList call sees
        // only its own.
        ShadowActivity.IntentForResult started = shadowOf(editor.get())
                .getNextStartedActivityForResult();
        assertEquals(MusicActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(2, started.requestCode);
        // Pausing and stopping the editor matches it going to the background while the list is on
        // top; back undoes this with restart and resume.
        editor.pause().stop();
        // The list is built from the exact intent the editor sent, so whatever extras it carried
        // reach MusicActivity.
        return Robolectric.buildActivity(MusicActivity.class, started.intent).setup().get();
    }

    /** The list's result back in the editor, which comes back to the screen with its surface. */
    private void back(ActivityController<EditorActivity> editor, MusicActivity list) {
        // The list must already have called finish, or its result code and intent would not yet be
        // final.
        assertTrue(list.isFinishing());
        // receiveResult delivers the list's result code and data to the editor's onActivityResult.
        shadowOf(editor.get()).receiveResult(new Intent(list, MusicActivity.class),
                shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        editor.restart().resume();
        // The editor gets a new SurfaceTexture after resuming, and idling the main looper then
        // runs the work it posts in response.
        editor.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void pickedTrackPlaysInsteadOfTheVideoSoundUntilDeleted() throws Exception {
        // A silent clip, so the sound of the save can only be the track's.
        File clip = TestMedia.clip(tmp.getRoot(), "clip.mp4", 1.5, 160, 120, 0, false);
        // Zebra is written before Alpha, so a list that shows Alpha first proves it is sorted by
        // title and not by creation order.
        track("Zebra.m4a");
        File alpha = track("Alpha.m4a");
        HostMedia.install(tmp.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("videoPath", clip.getPath());
        ActivityController<EditorActivity> editor =
                Robolectric.buildActivity(EditorActivity.class, intent).setup();
        EditorActivity activity = editor.get();
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        TextView title = activity.findViewById(R.id.music_title);
        View delete = activity.findViewById(R.id.button_delete_music);
        // The players are private fields read by reflection, so these names must match the
        // editor's fields or getField fails.
        MediaPlayer video = ReflectionHelpers.getField(activity, "videoPlayer");
        MediaPlayer music = ReflectionHelpers.getField(activity, "musicPlayer");

        // Back from the list returns nothing: no music is set.
        MusicActivity list = openList(editor, R.id.menu_item_music);
        list.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertNull(shadowOf(list).getResultIntent());
        back(editor, list);
        assertEquals("Select music", title.getText().toString());
        assertEquals(View.INVISIBLE, delete.getVisibility());
        // A null data source shows the music player was never given a track.
        assertNull(shadowOf(music).getDataSource());

        // The tracks are listed by title, not in the order they were added.
        list = openList(editor, R.id.select_music_view);
        ListView tracks = list.findViewById(R.id.music_list);
        // The clip sits at the folder root, and the count of 2 shows that only the two files under
        // Music are listed.
        assertEquals(2, tracks.getCount());
        assertEquals("Alpha", tracks.getItemAtPosition(0));
        assertEquals("Zebra", tracks.getItemAtPosition(1));
        // Position 0 is Alpha after sorting, so this click picks the file held in alpha.
        tracks.performItemClick(tracks.getChildAt(0), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        back(editor, list);

        assertEquals("Alpha", title.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        // A left volume of 0 means the video's own sound is muted while the track plays; it goes
        // back to 1 after the delete below.
        assertEquals(0f, shadowOf(video).getLeftVolume(), 0);
        assertTrue(video.isPlaying());
        assertTrue(music.isPlaying());
        assertEquals(DataSource.toDataSource(alpha.getPath()), shadowOf(music).getDataSource());
        // The sticker range menu's pause and play take the track along with the video.
        activity.findViewById(R.id.button_item_pause).performClick();
        assertFalse(music.isPlaying());
        activity.findViewById(R.id.button_item_play).performClick();
        assertTrue(video.isPlaying());
        assertTrue(music.isPlaying());

        // The save carries the track's sound (1 s) under the 1.5 s video.
        activity.findViewById(R.id.button_top_save).performClick();
        View saved = activity.findViewById(R.id.editor_share_view);
        // Polls at most 1200 times 50 ms, about a minute, because the encode runs off the main
        // thread. The sleep gives that work real time, while idleFor advances the main looper so
        // posted UI updates run.
        for (int i = 0; i < 1200 && saved.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        TextView path = activity.findViewById(R.id.editor_share_video_path_text_view);
        File file = new File(path.getText().toString());
        // The audio stream lasts about 1 s, the track's length, not the 1.5 s of the video; the
        // tolerance is 0.1 s.
        assertEquals(1.0, Double.parseDouble(TestMedia.probe(file, "a:0", "stream=duration")),
                0.1);

        delete.performClick();
        assertEquals("Select music", title.getText().toString());
        assertEquals(View.INVISIBLE, delete.getVisibility());
        assertEquals(1f, shadowOf(video).getLeftVolume(), 0);
        assertFalse(music.isPlaying());
        editor.pause().stop().destroy();
    }
}
