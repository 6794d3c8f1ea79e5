/*
 * Tests PhotoActivity, the photo picker, on PNGs that TestMedia writes into a temporary folder.
 * The first test walks folder choice, grid order, selection numbering, removal from the strip, the
 * Next label, the toast for a single photo and the long-press preview; the second checks that a
 * SimpleEvent posted from another thread finishes the picker. tap, idle and await drive the main
 * looper in 50 ms steps between the actions.
 */
package util.pickvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import util.event.SimpleEvent;
import util.widgets.PhotoPreviewDialog;

@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void picksPhotosFolderByFolder() throws Exception {
        File root = tmp.getRoot();
        File older = TestMedia.photo(new File(root, "Camera"), "older.png", "red", 64, 64);
        File newer = TestMedia.photo(new File(root, "Camera"), "newer.png", "green", 64, 64);
        // The newest photo of all is in Pictures: Camera still comes first.
        File other = TestMedia.photo(new File(root, "Pictures"), "other.png", "blue", 64, 64);
        // Times in ms put newer after older, and other in Pictures after both.
        older.setLastModified(1_000_000L);
        newer.setLastModified(2_000_000L);
        other.setLastModified(3_000_000L);
        HostMedia.install(root);

        ActivityController<PhotoActivity> controller =
                Robolectric.buildActivity(PhotoActivity.class).setup();
        PhotoActivity activity = controller.get();
        ListView folders = activity.findViewById(R.id.category_photo_list);
        GridView grid = activity.findViewById(R.id.photo_list);
        RecyclerView strip = activity.findViewById(R.id.selected_photos);
        TextView next = activity.findViewById(R.id.title_bar).findViewById(com.prirovik.http.R.id.text);
        // Two photos in the grid means Camera's folder has loaded and is shown.
        await(() -> grid.getCount() == 2);

        CategoryAdapter categories = (CategoryAdapter) folders.getAdapter();
        assertEquals(2, categories.getCount());
        assertEquals("Camera", categories.getCategory(0).getName());
        assertTrue(categories.getCategory(0).isSelected());
        // Newest first within the folder, so newer.png sits at position 0.
        assertEquals(newer.getPath(), photo(grid, 0).getPath());
        tap(folders, 1);
        assertEquals(other.getPath(), photo(grid, 0).getPath());
        tap(folders, 0);

        // Selecting newer and then older numbers them 1 and 2, so position 1 holds index 2.
        tap(grid, 0);
        tap(grid, 1);
        assertEquals("Next(2)", next.getText().toString());
        assertEquals(2, strip.getAdapter().getItemCount());
        assertEquals(2, photo(grid, 1).getSelectedIndex());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.image_border).getVisibility());

        // Tapping a selected photo unselects it; the other one is renumbered.
        tap(grid, 0);
        assertEquals("Next(1)", next.getText().toString());
        assertEquals(1, photo(grid, 1).getSelectedIndex());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.image_border).getVisibility());

        // Removing the last selected photo from the strip clears its grid selection and disables
        // Next.
        strip.getChildAt(0).findViewById(R.id.delete_photo).performClick();
        idle();
        assertEquals("Next", next.getText().toString());
        assertFalse(next.isEnabled());
        assertFalse(photo(grid, 1).isSelected());
        assertEquals(0, strip.getAdapter().getItemCount());

        // With one photo picked, Next shows the toast instead of going on.
        tap(grid, 0);
        next.performClick();
        assertEquals("please select more than one video", ShadowToast.getTextOfLatestToast());

        // The long-click listener is called directly with the cell, and position 1 doubles as its
        // id.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview instanceof PhotoPreviewDialog && preview.isShowing());
        controller.destroy();
    }

    /** Any SimpleEvent closes the picker, posted from whichever thread. */
    @Test
    public void simpleEventClosesThePicker() throws Exception {
        HostMedia.install(tmp.getRoot());
        ActivityController<PhotoActivity> controller =
                Robolectric.buildActivity(PhotoActivity.class).setup();
        // join makes sure the event is posted before the looper is idled.
        Thread worker = new Thread(() -> new SimpleEvent().post());
        worker.start();
        worker.join();
        idle();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    private static Photo photo(GridView grid, int position) {
        return (Photo) grid.getItemAtPosition(position);
    }

    private static void tap(AbsListView list, int position) {
        idle();
        // Idling before and after lets the click see, and then finish, any posted updates.
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
    }

    public static void idle() {
        // Advances the main looper clock 50 ms, running each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of a 10 ms sleep and a 50 ms idle, so about 20 s of real waiting.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
