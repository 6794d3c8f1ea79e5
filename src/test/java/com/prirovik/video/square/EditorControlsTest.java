/*
 * Exercises the editor's trim, background, sticker and text controls through the real views of
 * EditorActivity, on a 360x640 dp screen with a generated 10 s clip. start creates the clip once
 * per test, sets up an editor and gives it a 360 px surface, and records every controller so close
 * can tear each one down. The touch helpers build MotionEvents in the view's own coordinates and
 * idle the main looper after each gesture. dragThumb turns percentages into pixel positions on a
 * RangeSeekBar, and EditorSaveTest reuses it for its own trims.
 */
package com.prirovik.video.square;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovik.common.ui.RangeSeekBar;
import com.prirovik.common.ui.StickerView;

import net.prirovik.videoeditor.R;
import net.prirovik.videoeditor.TestMedia;
import net.prirovik.videoeditor.host.HostMedia;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The editor's controls of issue 6, through EditorActivity on a 10 s clip. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorControlsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Created by the first start call and reused by later calls in the same test, so a second
     * editor opens the same file.
     */
    private File clip;
    /**
     * Every editor that start set up, in creation order; close destroys each one, including the
     * second editor in the sticker test.
     */
    private final List<ActivityController<EditorActivity>> started = new ArrayList<>();

    @After
    public void close() {
        // Stops each editor's progress timer.
        for (ActivityController<EditorActivity> controller : started) {
            // Pause, stop and then destroy is the lifecycle order that is valid from the resumed
            // state that setup leaves.
            controller.pause().stop().destroy();
        }
    }

    private EditorActivity start() throws Exception {
        if (clip == null) {
            // The clip lasts 10 s at 320x240.
            clip = TestMedia.clip(tmp.getRoot(), "clip.mp4", 10, 320, 240, 0, false);
        }
        HostMedia.install(tmp.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("videoPath", clip.getPath());
        ActivityController<EditorActivity> controller =
                Robolectric.buildActivity(EditorActivity.class, intent).setup();
        started.add(controller);
        EditorActivity activity = controller.get();
        // 360x360 is the surface size the preview receives; the idle then runs whatever the editor
        // posts in response.
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 360);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    /** A one-finger drag on a view, in its own coordinates. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one downTime t, with event times 10 ms apart, so the view sees a
        // single gesture; the last 0 is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        // Lets handler posts caused by the gesture finish before the caller asserts.
        shadowOf(getMainLooper()).idle();
    }

    /** The x of a value in percent on a bar laid out with 10 dp thumbs (density 1). */
    private static float barX(RangeSeekBar bar, float percent) {
        // The track begins 10 px inside the padding, the thumb size at density 1. For a bar 300 px
        // wide with no padding, 15 percent gives 10 + 280 * 0.15 = 52 px.
        float left = bar.getPaddingLeft() + 10;
        float right = bar.getWidth() - bar.getPaddingRight() - 10;
        return left + (right - left) * percent / 100;
    }

    /** Drags a range bar's thumb from one value in percent to another. */
    public static void dragThumb(RangeSeekBar bar, float fromPercent, float toPercent) {
        // The drag keeps y fixed at the bar's vertical middle and moves only along x.
        float y = bar.getHeight() / 2f;
        drag(bar, barX(bar, fromPercent), y, barX(bar, toPercent), y);
    }

    @Test
    public void trimBarSetsStartEndAndLabels() throws Exception {
        EditorActivity activity = start();
        activity.findViewById(R.id.menu_item_trim).performClick();
        shadowOf(getMainLooper()).idle();
        RangeSeekBar bar = activity.findViewById(R.id.editor_trim_seek_bar);
        // Starting at 0 grabs the start thumb, and starting at 100 grabs the end thumb.
        dragThumb(bar, 0, 15);
        dragThumb(bar, 100, 72);
        assertEquals(15, bar.getCurrentRange()[0], 0.5);
        assertEquals(72, bar.getCurrentRange()[1], 0.5);
        // On the 10 s clip, 15 percent is 1.5 s and 72 percent is 7.2 s. The labels read 00:01 and
        // 00:07, so seconds are cut off, not rounded, and the total shows 00:05 for 5.7 s.
        assertEquals("00:01", text(activity, R.id.editor_trim_start_text_view));
        assertEquals("00:07", text(activity, R.id.editor_trim_end_text_view));
        assertEquals("TOTAL:00:05", text(activity, R.id.editor_trim_total_text_view));

        // The nearer thumb moves and stops at the other; once they meet, a drag to the left
        // takes the start thumb.
        dragThumb(bar, 80, 5);
        assertEquals(15, bar.getCurrentRange()[1], 0.5);
        // Both thumbs now sit at 15, and a drag to the left must take the start thumb, or the
        // range could never open again.
        dragThumb(bar, 15, 5);
        assertEquals(5, bar.getCurrentRange()[0], 0.5);
        assertEquals(15, bar.getCurrentRange()[1], 0.5);
    }

    @Test
    public void backgroundShowsPictureOrBlurredFrame() throws Exception {
        EditorActivity activity = start();
        ViewGroup list = activity.findViewById(R.id.editor_bg_image_scroll_container_view);
        ImageView background = activity.findViewById(R.id.editor_bg_image_view);
        // 30 entries. Index 0 gives the blurred frame and index 4 gives bg_5.jpg, as the checks
        // below show.
        assertEquals(30, list.getChildCount());

        list.getChildAt(4).performClick();
        Bitmap picture = BitmapFactory.decodeStream(activity.getAssets().open("images/bg/bg_5.jpg"));
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The shown bitmap may be scaled, so its centre is compared with the asset's pixel at
        // (240, 240), within 12 per channel.
        assertSimilar(picture.getPixel(240, 240), shown.getPixel(shown.getWidth() / 2,
                shown.getHeight() / 2));

        list.getChildAt(0).performClick();
        Bitmap frame = ((BitmapDrawable) background.getDrawable()).getBitmap();
        assertEquals(480, frame.getWidth());
        // The clip's colour bars, softened: not the picture, not one colour.
        assertNotEquals(shown.getPixel(240, 240), frame.getPixel(240, 240));
        // Two points on the same row, at the left and the right, still differ after the blur, so
        // the frame's content shows through.
        assertNotEquals(frame.getPixel(60, 100), frame.getPixel(420, 100));
    }

    @Test
    public void pickedStickerIsAddedWithRangeRowAndKeptInRecent() throws Exception {
        EditorActivity activity = start();
        activity.findViewById(R.id.menu_item_sticker).performClick();
        GridView grid = activity.findViewById(R.id.editor_sticker_grid_view);
        // No recent stickers yet: the first asset category is open.
        assertEquals(4, grid.getAdapter().getCount());
        // Position 1 is the category's second sticker, which later appears in recents as s1_2.png.
        grid.performItemClick(null, 1, 1);

        ViewGroup preview = activity.findViewById(R.id.editor_main_view);
        // The new sticker is taken as the last child added to the preview container.
        StickerView sticker = (StickerView) preview.getChildAt(preview.getChildCount() - 1);
        assertTrue(sticker.isActive());
        ViewGroup rows = activity.findViewById(R.id.editor_range_scroll_container_view);
        // One range row per sticker added.
        assertEquals(1, rows.getChildCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editor_range_menu_view).getVisibility());

        // A second editor in the same test. Its grid holding one item, the sticker just picked,
        // shows the pick was stored and that recents are shown first once there are any.
        EditorActivity restarted = start();
        GridView recent = restarted.findViewById(R.id.editor_sticker_grid_view);
        assertEquals(1, recent.getAdapter().getCount());
        assertEquals("images/sticker/s1/s1_2.png", recent.getAdapter().getItem(0));
    }

    @Test
    public void stickerMovesScalesRotatesAndShowsOnlyInItsRange() throws Exception {
        EditorActivity activity = start();
        activity.findViewById(R.id.menu_item_sticker).performClick();
        ((GridView) activity.findViewById(R.id.editor_sticker_grid_view)).performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        ViewGroup preview = activity.findViewById(R.id.editor_main_view);
        StickerView sticker = (StickerView) preview.getChildAt(preview.getChildCount() - 1);

        float x = sticker.getTranslationX();
        float y = sticker.getTranslationY();
        // A one-finger drag of 30 by 20 px moves the translation by exactly that much.
        drag(sticker, 10, 10, 40, 30);
        assertEquals(x + 30, sticker.getTranslationX(), 0.01);
        assertEquals(y + 20, sticker.getTranslationY(), 0.01);
        // Two fingers 20 px apart end 40 px apart, turned a quarter: twice the size, 90 degrees.
        long t = SystemClock.uptimeMillis();
        sticker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 30, 30, 0));
        // POINTER_DOWN with pointer index 1 in the bits from 8 upward adds the second finger at
        // (50, 30), 20 px to the right of the first.
        sticker.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 30, 30, 50, 30));
        // The second finger moves to (30, 70): the distance becomes 40 and the vector turns from
        // pointing right to pointing down, which is +90 degrees with y growing downward.
        sticker.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_MOVE, 30, 30, 30, 70));
        assertEquals(2, sticker.getScale(), 0.01);
        assertEquals(90, sticker.getRotation(), 0.01);

        // The row's range starts at 20% (2 s); replay from the start.
        View row = ((ViewGroup) activity.findViewById(R.id.editor_range_scroll_container_view))
                .getChildAt(0);
        // 20 percent of 10 s is 2 s, the new start of the sticker's range.
        dragThumb(row.findViewById(R.id.item_sticker_range_seek_bar), 0, 20);
        activity.findViewById(R.id.button_item_reset).performClick();
        // The two checks run one after the other, so the second samples after the first's time has
        // passed as well.
        assertEquals(View.INVISIBLE, visibilityAfter(sticker, 1000));
        assertEquals(View.VISIBLE, visibilityAfter(sticker, 2000));
    }

    private static MotionEvent pinch(long t, int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] ids = { new MotionEvent.PointerProperties(),
                new MotionEvent.PointerProperties() };
        // The two pointers need distinct ids; 0 and 1 match their indexes in the action.
        ids[1].id = 1;
        MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(),
                new MotionEvent.PointerCoords() };
        at[0].x = x0;
        at[0].y = y0;
        at[1].x = x1;
        at[1].y = y1;
        // Two pointers, then meta state 0, button state 0, x and y precision 1, device 0, edge
        // flags 0, source 0 and flags 0.
        return MotionEvent.obtain(t, t + 10, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Plays on for ms, lets the editor's 100 ms progress timer tick, and reads the visibility. */
    private static int visibilityAfter(View view, long ms) throws InterruptedException {
        // Advancing the looper clock by ms runs the timer's posted ticks; the real sleep lets work
        // outside the looper catch up before a final idle.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
        Thread.sleep(800);
        shadowOf(getMainLooper()).idle();
        return view.getVisibility();
    }

    @Test
    public void textMenuSetsWatermarkTextColourAndFont() throws Exception {
        EditorActivity activity = start();
        activity.findViewById(R.id.menu_item_text).performClick();
        ((EditText) activity.findViewById(R.id.editor_edit_text)).setText("Hello");
        ((ViewGroup) activity.findViewById(R.id.editor_text_color_scroll_container_view))
                .getChildAt(2).performClick();
        ((ViewGroup) activity.findViewById(R.id.editor_text_font_scroll_container_view))
                .getChildAt(1).performClick();
        activity.findViewById(R.id.button_top_ok).performClick();

        TextView watermark = activity.findViewById(R.id.editor_watermark_text_view);
        assertEquals("Hello", watermark.getText().toString());
        assertEquals(View.VISIBLE, watermark.getVisibility());
        // fontColors and fontFiles are read from the activity itself, so the test follows their
        // order.
        assertEquals(Color.parseColor(activity.fontColors[2]), watermark.getCurrentTextColor());
        // Drawn in the second font: its text widths are those of that file, not the first's.
        float width = width(watermark.getTypeface());
        assertEquals(width(Typeface.createFromAsset(activity.getAssets(),
                "fonts/" + activity.fontFiles[1])), width, 0.01);
        assertNotEquals(width(Typeface.createFromAsset(activity.getAssets(),
                "fonts/" + activity.fontFiles[0])), width, 0.01);

        // After OK the first tap on Text opens the menu again, on the watermark's text.
        activity.findViewById(R.id.menu_item_text).performClick();
        assertEquals(View.VISIBLE,
                activity.findViewById(R.id.editor_sub_menu_text).getVisibility());
        assertEquals("Hello", text(activity, R.id.editor_edit_text));
    }

    private static float width(Typeface typeface) {
        Paint paint = new Paint();
        paint.setTypeface(typeface);
        return paint.measureText("Hello Wim");
    }

    private static String text(EditorActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void assertSimilar(int expected, int actual) {
        // 12 per channel allows for drift from scaling or JPEG decoding; the message shows both
        // colours in hex.
        assertTrue(Integer.toHexString(expected) + " vs " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 12
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 12
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 12);
    }
}
