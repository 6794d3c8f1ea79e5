/*
 * Tests MainActivity, the launcher, against videos written into a temporary folder that
 * HostMedia.install points the app at. clip makes 1 s 160x120 clips and sets their modified time
 * from a count of seconds; start opens the launcher and polls until its scan is shown and each
 * on-screen thumbnail has a drawable. Tests then read the adapter's order and header ids, the
 * grid's cells, and the intents that taps, a long press and the two buttons start.
 */
package com.prirovik.videos;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ImageView;

import com.prirovik.video.square.EditorActivity;
import com.prirovik.video.square.TrimActivity;
import com.prirovik.videos.adapter.FolderVideoAdapter;
import com.prirovik.videos.model.VideoItem;

import net.prirovik.videoeditor.TestMedia;
import net.prirovik.videoeditor.host.HostMedia;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import util.pickvideo.PhotoActivity;
import util.video.picker.MergeActivity;

/** The launcher of issue 8: the device's videos by folder, and what its taps open. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 1 s clip under the media folder, added to the media store at the given second. */
    private File clip(String path, long second) {
        // A 1 s testsrc clip at 160x120, with no rotation and no sound.
        File file = TestMedia.clip(tmp.getRoot(), path, 1, 160, 120, 0, false);
        // setLastModified takes milliseconds, so 1000 s becomes 1 000 000 ms.
        file.setLastModified(second * 1000);
        return file;
    }

    /** The launcher once its scan is shown and the thumbnails on screen are loaded (Glide). */
    private MainActivity start() throws Exception {
        HostMedia.install(tmp.getRoot());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View loading = activity.findViewById(R.id.main_loading);
        GridView grid = activity.findViewById(R.id.main_video_grid);
        // At most 600 rounds of 50 ms, about 30 s. The loop goes on while the loading view shows
        // or any video cell has no drawable yet.
        for (int i = 0; i < 600 && (loading.getVisibility() == View.VISIBLE
                || thumbs(grid).contains(null)); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Only the loading view is checked here; thumbnails still missing after the time runs out
        // do not fail start.
        assertEquals(View.GONE, loading.getVisibility());
        return activity;
    }

    /** The drawables of the video cells on screen. */
    private static List<Object> thumbs(GridView grid) {
        List<Object> thumbs = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Cells without an image view are skipped, so the list holds only video cells.
            ImageView image = grid.getChildAt(i).findViewById(R.id.image);
            if (image != null) {
                thumbs.add(image.getDrawable());
            }
        }
        return thumbs;
    }

    @Test
    public void listsMp4VideosByFolderAppAndCameraFirstNewestFirst() throws Exception {
        // Times 1000, 1005, 1010 and 1020 s: the app's folder and Camera must lead even though
        // Movies holds the newest clip, and within Movies new.mp4 comes before old.mp4.
        File old = clip("Movies/old.mp4", 1000);
        File camera = clip("DCIM/Camera/cam.mp4", 1010);
        File latest = clip("Movies/new.mp4", 1020);
        File own = clip("VideoEditor/mine.mp4", 1005);
        // Skipped: not an .mp4 name, an empty file, and a photo.
        Files.copy(old.toPath(), new File(old.getParent(), "other.3gp").toPath());
        new File(old.getParent(), "empty.mp4").createNewFile();
        TestMedia.photo(new File(tmp.getRoot(), "Movies"), "photo.png", "red", 32, 32);

        MainActivity activity = start();

        // The adapter is a private field, read by reflection.
        FolderVideoAdapter adapter = ReflectionHelpers.getField(activity, "adapter");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            VideoItem item = adapter.getVideo(i);
            // Each entry joins the header id, folder name and path, so the single list compare
            // below checks grouping and order at once.
            shown.add(adapter.getHeaderId(i) + " " + item.getFolderName() + " " + item.getPath());
            // Each thumbnail is the video's first frame, written as a JPEG at its size.
            assertEquals("160", TestMedia.probe(new File(item.getThumbPath()), "v:0",
                    "stream=width"));
        }
        // Header ids run 0, 1, 2 in folder order, and both Movies clips share id 2.
        assertEquals(List.of("0 VideoEditor " + own, "1 Camera " + camera,
                "2 Movies " + latest, "2 Movies " + old), shown);
        GridView grid = activity.findViewById(R.id.main_video_grid);
        assertFalse(thumbs(grid).isEmpty());
        assertFalse(thumbs(grid).contains(null));
    }

    @Test
    public void emptyFolderShowsAnEmptyGrid() throws Exception {
        MainActivity activity = start();
        GridView grid = activity.findViewById(R.id.main_video_grid);
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void tapsOpenTheEditorOnTheVideoTheMergerAndThePhotoPicker() throws Exception {
        clip("DCIM/Camera/a.mp4", 1000);
        File second = clip("Movies/b.mp4", 1000);
        MainActivity activity = start();

        // Grid positions: Camera header, filler, a.mp4, filler, Movies header, filler, b.mp4.
        GridView grid = activity.findViewById(R.id.main_video_grid);
        // Position 6 is b.mp4; subtracting the first visible position turns it into a child index,
        // and 6 doubles as the item id.
        grid.performItemClick(grid.getChildAt(6 - grid.getFirstVisiblePosition()), 6, 6);
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(second.getPath(), editor.getStringExtra("videoPath"));
        // The editor opens on it.
        assertFalse(Robolectric.buildActivity(EditorActivity.class, editor).setup().get()
                .isFinishing());
        // A long press opens it in the standalone trimmer.
        View cell = grid.getChildAt(6 - grid.getFirstVisiblePosition());
        // A down event at the cell's centre with no up; idling twice the long-press timeout then
        // fires the long press.
        grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN,
                cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() * 2L,
                TimeUnit.MILLISECONDS);
        Intent trim = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
        assertEquals(second.getPath(), trim.getStringExtra("videoPath"));

        // Each button starts one activity, read back in start order.
        activity.findViewById(R.id.main_merge_button).performClick();
        assertEquals(MergeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.main_photo_button).performClick();
        assertEquals(PhotoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
