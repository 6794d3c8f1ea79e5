/*
 * Robolectric tests of the clip picker. One test fills a folder with three clips whose
 * modification times fix the grid order, then taps grid cells and checks that the
 * SelectedVideoFragment strip follows. It checks order and 1-based numbering after picks,
 * deselects and strip deletes, and that the strip's edit button starts TrimActivity. The other
 * test starts the trim, share and merge screens and taps every view whose click handler comes from
 * android:onClick, counting the taps. tap idles the main looper both before and after a click,
 * because grid layout and selection updates are posted.
 */
package util.video.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.prirovik.video.square.TrimActivity;

import java.io.File;
import java.util.Arrays;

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

import util.pickvideo.PhotoActivityTest;
import util.video.VideoShareActivity;

@RunWith(RobolectricTestRunner.class)
public class MergeActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void picksClipsIntoTheStrip() throws Exception {
        File root = tmp.getRoot();
        // Times of 3,000,000, 2,000,000 and 1,000,000 ms make clip0 the newest; the grid lists it
        // first, as the check below confirms.
        for (int i = 0; i < 3; i++) {
            TestMedia.clip(root, "clip" + i + ".mp4", 0.5, 160, 120, 0, false)
                    .setLastModified(1_000_000L * (3 - i));
        }
        HostMedia.install(root);
        ActivityController<MergeActivity> controller =
                Robolectric.buildActivity(MergeActivity.class).setup();
        MergeActivity activity = controller.get();
        GridView grid = activity.findViewById(R.id.grid);
        RecyclerView strip = activity.findViewById(R.id.selected);
        SelectedVideoFragment picked = (SelectedVideoFragment) activity
                .getSupportFragmentManager().findFragmentById(R.id.selected_container);
        // The grid fills asynchronously, so this polls until all three rows arrive.
        PhotoActivityTest.await(() -> grid.getCount() == 3);
        Video first = (Video) grid.getItemAtPosition(0);
        Video second = (Video) grid.getItemAtPosition(1);
        Video third = (Video) grid.getItemAtPosition(2);
        assertEquals(new File(root, "clip0.mp4").getPath(), first.getPath());

        // Picking cells 2, 0, 1 gives a strip of third, first, second, numbered 1, 2 and 3.
        tap(grid, 2);
        tap(grid, 0);
        tap(grid, 1);
        assertStrip(picked, strip, third, first, second);
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.image_border).getVisibility());

        // A second tap deselects; the strip's delete removes; both renumber the rest.
        tap(grid, 0);
        assertStrip(picked, strip, third, second);
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.image_border).getVisibility());
        strip.getChildAt(0).findViewById(R.id.delete_photo).performClick();
        PhotoActivityTest.idle();
        assertStrip(picked, strip, second);
        assertFalse(third.isSelected());
        assertEquals(View.GONE, grid.getChildAt(2).findViewById(R.id.image_border).getVisibility());

        // Strip child 0 is now second; its edit passes the clip to TrimActivity as the parcelable
        // "video" extra.
        strip.getChildAt(0).findViewById(R.id.edit_photo).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(TrimActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(second.getPath(), ((Video) edit.getParcelableExtra("video")).getPath());
        controller.destroy();
    }

    /**
     * The trim, share and merge screens start on a clip with every view their code looks up, and
     * each android:onClick of their layouts names a handler (a wrong name throws on the tap).
     */
    @Test
    public void screensInflateWithTheirHandlers() throws Exception {
        File clip = TestMedia.clip(tmp.getRoot(), "clip.mp4", 0.5, 160, 120, 0, true);
        HostMedia.install(tmp.getRoot());
        // The same intent serves trim and share; MergeActivity starts without one.
        Intent intent = new Intent().putExtra("videoPath", clip.getPath());
        ActivityController<?>[] screens = {
                Robolectric.buildActivity(TrimActivity.class, intent).setup(),
                Robolectric.buildActivity(VideoShareActivity.class, intent).setup(),
                Robolectric.buildActivity(MergeActivity.class).setup() };
        Activity trim = (Activity) screens[0].get();
        Activity share = (Activity) screens[1].get();
        Activity merge = (Activity) screens[2].get();
        assertFalse(trim.isFinishing() || share.isFinishing() || merge.isFinishing());
        // Trim: 10 menu items, Fit/Full and "more" (the other share apps are not installed).
        assertEquals(12, tapDeclaredHandlers(trim.getWindow().getDecorView()));
        assertEquals(1, tapDeclaredHandlers(share.getWindow().getDecorView()));
        assertEquals(2, tapDeclaredHandlers(merge.getWindow().getDecorView()));
        // One of the two declared handlers on the merge screen closes it.
        assertTrue(merge.isFinishing());
        for (ActivityController<?> screen : screens) {
            screen.destroy();
        }
    }

    /**
     * Walks the tree depth-first, tapping children before their parent. It counts only enabled
     * views whose listener is the framework's DeclaredOnClickListener, the class built from
     * android:onClick; a handler name the activity lacks throws during the tap.
     */
    private static int tapDeclaredHandlers(View view) {
        int taps = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                taps += tapDeclaredHandlers(((ViewGroup) view).getChildAt(i));
            }
        }
        View.OnClickListener listener = shadowOf(view).getOnClickListener();
        if (view.isEnabled() && listener != null
                && listener.getClass().getSimpleName().equals("DeclaredOnClickListener")) {
            view.performClick();
            taps++;
        }
        return taps;
    }

    /** The strip lists the picks in order, numbered from 1. */
    private static void assertStrip(SelectedVideoFragment picked, RecyclerView strip,
            Video... picks) {
        // The fragment's list must equal the picks in the same order, not merely contain them.
        assertEquals(Arrays.asList(picks), picked.getVideos());
        assertEquals(picks.length, strip.getAdapter().getItemCount());
        for (int i = 0; i < picks.length; i++) {
            assertTrue(picks[i].isSelected());
            assertEquals(i + 1, index(picks[i]));
        }
    }

    /** A clip's number, read back from its parcel (path, edited path, selected, index). */
    private static int index(Video video) {
        // The reads must follow the order of writeToParcel: two strings and a byte are skipped to
        // reach the int.
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so it is rewound before reading.
        parcel.setDataPosition(0);
        parcel.readString();
        parcel.readString();
        parcel.readByte();
        int index = parcel.readInt();
        parcel.recycle();
        return index;
    }

    /**
     * position is passed as both the position and the id of the clicked item.
     */
    private static void tap(GridView grid, int position) {
        PhotoActivityTest.idle();
        grid.performItemClick(grid.getChildAt(position), position, position);
        PhotoActivityTest.idle();
    }
}
