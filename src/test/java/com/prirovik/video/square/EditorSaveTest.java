/*
 * Runs complete saves end to end. start has ffmpeg write a red 30 fps clip, optionally with a
 * tone, and opens the editor on it. save taps Save, polls until the share panel shows, and probes
 * the file the panel names. frame pulls one decoded frame as a PNG for pixel checks. The tests
 * cover preview playback and labels, fit modes with their preview transforms and saved frames,
 * turning and mirroring, a trimmed save with sticker, text and sound, and back handling. Each test
 * calls start first, so close always has a controller to destroy.
 */
package com.prirovik.video.square;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.prirovik.common.ui.RangeSeekBar;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The editor's preview, saves and back (issue 11) and its slips 2, 5, 6 of issue 10. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorSaveTest {
    /**
     * The background at position 4 of the list, compared within 40 per channel.
     */
    private static final int ORANGE = 0xfff1b047; // bg_5.jpg
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<EditorActivity> controller;
    private EditorActivity activity;

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Opens the editor on a red 30 fps clip painted by the filters vf, with the sound, if any. */
    private void start(int width, int height, double seconds, String vf, String sound) {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-v", "error", "-f",
                "lavfi", "-i", "color=c=red:s=" + width + "x" + height + ":r=30:d=" + seconds));
        if (sound != null) {
            // The sound expression is passed to aevalsrc as it is, with the same length as the
            // video, and becomes the output's audio stream.
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "aevalsrc=" + sound + ":d=" + seconds));
        }
        File clip = new File(tmp.getRoot(), "clip.mp4");
        // With vf set to "null" the frames pass unchanged; yuv420p is the pixel format the output
        // is written in.
        cmd.addAll(Arrays.asList("-vf", vf, "-pix_fmt", "yuv420p", clip.getPath()));
        TestMedia.run(cmd);
        // Runs after the clip exists and before the editor is built.
        HostMedia.install(tmp.getRoot());
        controller = Robolectric.buildActivity(EditorActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("videoPath", clip.getPath())).setup();
        activity = controller.get();
        activity.onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 360);
        shadowOf(getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Saves, waits for the share panel and checks the file it names: 480x480 H.264. */
    private File save() throws Exception {
        click(R.id.button_top_save);
        View panel = activity.findViewById(R.id.editor_share_view);
        // At most 1200 steps of 50 ms, about a minute. Real sleep gives the encode time, and
        // looper time runs the posted UI updates; the assertion below fails if the panel never
        // appears.
        for (int i = 0; i < 1200 && panel.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        File saved = new File(((TextView) activity.findViewById(
                R.id.editor_share_video_path_text_view)).getText().toString());
        // The probe prints one value per line; carriage returns are removed so the comparison
        // ignores the line ending style.
        assertEquals("h264\n480\n480", TestMedia.probe(saved, "v:0",
                "stream=codec_name,width,height").replace("\r", ""));
        assertTrue(TestMedia.listedAsVideo(saved));
        return saved;
    }

    private Bitmap frame(File video, double seconds) {
        // Every call overwrites the same frame.png, so each Bitmap is decoded before the next
        // call.
        File png = new File(tmp.getRoot(), "frame.png");
        // -ss before -i seeks the input to the given second, and one frame is written.
        TestMedia.run(Arrays.asList("ffmpeg", "-y", "-v", "error", "-ss", "" + seconds, "-i",
                video.getPath(), "-frames:v", "1", png.getPath()));
        return BitmapFactory.decodeFile(png.getPath());
    }

    private static void assertColor(int expected, Bitmap frame, int x, int y) {
        int actual = frame.getPixel(x, y);
        // 40 per channel absorbs the H.264 and YUV colour loss; the message gives the position and
        // the actual colour.
        assertTrue(x + "," + y + ": " + Integer.toHexString(actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }

    /** Adds the first emoji sticker, shown up to end percent of the clip. */
    private void addSticker(float end) {
        click(R.id.menu_item_sticker);
        ((GridView) activity.findViewById(R.id.editor_sticker_grid_view))
                .performItemClick(null, 0, 0);
        shadowOf(getMainLooper()).idle();
        // Drags the first row's end thumb from 100 percent down to end; the row only exists after
        // the grid click, hence the idle first.
        EditorControlsTest.dragThumb(((ViewGroup) activity.findViewById(R.id.editor_range_scroll_container_view))
                .getChildAt(0).findViewById(R.id.item_sticker_range_seek_bar), 100, end);
        click(R.id.button_top_ok);
    }

    private int stickerColor() throws Exception {
        // The sticker image's pixel at (64, 64) stands for its colour in the frame checks.
        return BitmapFactory.decodeStream(activity.getAssets().open("images/sticker/s1/s1_1.png"))
                .getPixel(64, 64);
    }

    private void pickOrangeBackground() {
        ((ViewGroup) activity.findViewById(R.id.editor_bg_image_scroll_container_view))
                .getChildAt(4).performClick();
    }

    /** The video's on-screen edges {left, top, right, bottom} in the 360 px preview. */
    private float[] previewEdges() {
        // The preview corners as the two points (0, 0) and (360, 360); the texture view's
        // transform maps them to where the fit mode places the video.
        float[] edges = {0, 0, 360, 360};
        ((TextureView) activity.findViewById(R.id.editor_front_video_texture_view))
                .getTransform(null).mapPoints(edges);
        return edges;
    }

    @Test
    public void previewPlaysAndPausesAndLabelsReadMinutesAndSeconds() {
        // A 90 s clip makes the labels show minutes: 01:30.
        start(32, 32, 90, "null", null);
        assertEquals("TOTAL:01:30", ((TextView) activity.findViewById(
                R.id.editor_trim_total_text_view)).getText().toString());
        assertEquals("01:30", ((TextView) activity.findViewById(
                R.id.editor_trim_end_text_view)).getText().toString());

        // The surface starts the preview; a tap on the video pauses it, the play button plays.
        MediaPlayer player = ReflectionHelpers.getField(activity, "videoPlayer");
        View play = activity.findViewById(R.id.button_play);
        assertTrue(player.isPlaying());
        // A click on the video pauses it and shows the play button; playing hides the button with
        // GONE.
        click(R.id.editor_front_video_texture_view);
        assertFalse(player.isPlaying());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(View.GONE, play.getVisibility());
    }

    @Test
    public void fitModePlacesWideFrameInPreviewAndSave() throws Exception {
        // Red, lime in its left eighth.
        start(320, 180, 1, "drawbox=w=40:c=lime:t=fill", null);
        click(R.id.menu_item_fit);
        ViewGroup menu = activity.findViewById(R.id.editor_sub_menu_fit_v);
        // A wide clip opens the fit_v menu and not fit_h; the square clip in the next test opens
        // fit_xy.
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.editor_sub_menu_fit_h).getVisibility());
        pickOrangeBackground();
        // Top: the 16:9 frame is 202 of 360 px high (270 of 480 saved). Stock stretches it to the
        // square, Full crops its middle square (no lime). Bottom, turned a quarter clockwise and
        // mirrored, shows at the right.
        int[] modes = {R.id.menu_item_fit_top, R.id.menu_item_fit_stock, R.id.menu_item_fit_full,
                R.id.menu_item_fit_bottom};
        // Top: 360 * 180 / 320 = 202.5, shown as 202. Full scales the height to 360, so the width
        // is 640, centred from -140 to 500. Bottom puts the 202 px band from 158 down to 360.
        String[] edges = {"[0.0, 0.0, 360.0, 202.0]", "[0.0, 0.0, 360.0, 360.0]",
                "[-140.0, 0.0, 500.0, 360.0]", "[0.0, 158.0, 360.0, 360.0]"};
        // Per mode: {x, y} of a red point, then of a point in the colour others gives.
        int[][] points = {{240, 100, 240, 380}, {240, 380, 30, 240}, {240, 240, 30, 240},
                {380, 240, 100, 240}};
        int[] others = {ORANGE, Color.GREEN, Color.RED, ORANGE};
        for (int i = 0; i < 4; i++) {
            menu.findViewById(modes[i]).performClick();
            assertEquals(edges[i], Arrays.toString(previewEdges()));
            // Only the last mode adds the turn and the mirror, and only after its preview edges
            // are checked.
            if (i == 3) {
                click(R.id.menu_item_orientation);
                click(R.id.menu_item_rotation);
                click(R.id.menu_item_flip);
            }
            Bitmap frame = frame(save(), 0.5);
            assertColor(Color.RED, frame, points[i][0], points[i][1]);
            assertColor(others[i], frame, points[i][2], points[i][3]);
            // Back closes the share panel, leaving the editor ready for the next mode.
            activity.onBackPressed();
        }
    }

    @Test
    public void rotatedAndFlippedSquareSavesTurnedMirroredFrame() throws Exception {
        // Quadrants: lime, red / blue, white.
        start(160, 160, 1, "drawbox=w=80:h=80:c=lime:t=fill,drawbox=y=80:w=80:h=80:c=blue:t=fill,"
                + "drawbox=x=80:y=80:w=80:h=80:c=white:t=fill", null);
        click(R.id.menu_item_fit);
        ViewGroup menu = activity.findViewById(R.id.editor_sub_menu_fit_xy);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.findViewById(R.id.menu_item_fit_small).performClick();
        // Small shows the video as a 240 px square centred in the 360 px preview, from 60 to 300.
        assertEquals("[60.0, 60.0, 300.0, 300.0]", Arrays.toString(previewEdges()));
        pickOrangeBackground();
        click(R.id.menu_item_orientation);
        click(R.id.menu_item_rotation);
        click(R.id.menu_item_flip);
        View video = activity.findViewById(R.id.editor_front_video_texture_view);
        assertEquals(90, video.getRotation(), 0);
        assertEquals(180, video.getRotationY(), 0);
        assertEquals(90, activity.findViewById(R.id.editor_bg_image_view).getRotation(), 0);

        // Small: 320 px in the middle. Turned a quarter clockwise, then mirrored.
        Bitmap frame = frame(save(), 0.5);
        // Small is 320 px centred in 480, from 80 to 400, and the points are the quadrant centres.
        // A clockwise quarter gives blue, lime / white, red; the mirror then gives lime, blue /
        // red, white.
        assertColor(Color.GREEN, frame, 160, 160);
        assertColor(Color.BLUE, frame, 320, 160);
        assertColor(Color.RED, frame, 160, 320);
        assertColor(Color.WHITE, frame, 320, 320);
        // Points outside 80 to 400 show the orange background.
        assertColor(ORANGE, frame, 40, 40);
        assertColor(ORANGE, frame, 440, 440);

        // Full: the whole square, turned and mirrored the same, under a sticker.
        activity.onBackPressed();
        menu.findViewById(R.id.menu_item_fit_full).performClick();
        // The sticker is shown for the whole clip, so it appears at the frame's centre at 0.5 s.
        addSticker(100);
        frame = frame(save(), 0.5);
        assertColor(Color.GREEN, frame, 60, 60);
        assertColor(Color.BLUE, frame, 420, 60);
        assertColor(Color.RED, frame, 60, 420);
        assertColor(Color.WHITE, frame, 420, 420);
        assertColor(stickerColor(), frame, 240, 240);
    }

    @Test
    public void saveHoldsTrimmedRangeWithStickerTextAndSoundThenSharePanel() throws Exception {
        // Red, lime from 1 s, blue from 2 s; a tone from 1 s to 2 s only.
        start(160, 120, 3, "drawbox=c=lime:t=fill:enable='between(t,1,2)',"
                + "drawbox=c=blue:t=fill:enable='gte(t,2)'", "'sin(2*PI*440*t)*between(t,1,2)'");
        // The sticker is shown until 50 percent of 3 s, that is 1.5 s.
        addSticker(50);
        click(R.id.menu_item_text);
        ((EditText) activity.findViewById(R.id.editor_edit_text)).setText("Hello");
        click(R.id.button_top_ok);

        // 1.02 s to 1.5 s is refused, with the trim menu opened.
        click(R.id.menu_item_trim);
        RangeSeekBar bar = activity.findViewById(R.id.editor_trim_seek_bar);
        // 34 percent of 3 s is 1.02 s and 50 percent is 1.5 s, so the range is 0.48 s long and the
        // save refuses it.
        EditorControlsTest.dragThumb(bar, 0, 34);
        EditorControlsTest.dragThumb(bar, 100, 50);
        // A second tap closes the trim menu, so the check below can show that the refused save
        // opens it again.
        click(R.id.menu_item_trim);
        View trimMenu = activity.findViewById(R.id.editor_sub_menu_trim);
        assertEquals(View.GONE, trimMenu.getVisibility());
        click(R.id.button_top_save);
        assertEquals(activity.getString(R.string.error_video_too_short),
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, trimMenu.getVisibility());

        // 1.02 s to 2.07 s is saved: lime, with the tone, the sticker up to 1.5 s, the text.
        EditorControlsTest.dragThumb(bar, 50, 69);
        File saved = save();
        // (The folder is fixed when the class loads: here in the first test's storage.)
        assertEquals(EditorActivity.saveDirectory, saved.getParent());
        // The file name must be a four-digit year, two-digit month and day, then hours, minutes
        // and seconds separated by dots.
        assertTrue(saved.getPath(), saved.getPath().matches(
                ".*/VideoEditor/\\d{4}-\\d\\d-\\d\\d_\\d\\d\\.\\d\\d\\.\\d\\d\\.mp4"));
        assertEquals(1.05, TestMedia.duration(saved), 0.1);
        // volumedetect over the first 0.9 s, read from ffmpeg's log; the regex accepts a mean of
        // -0.x to -9.x dB, which rules out silence and faint sound.
        String sound = TestMedia.run(Arrays.asList("ffmpeg", "-t", "0.9", "-i", saved.getPath(),
                "-af", "volumedetect", "-f", "null", "-"));
        assertTrue(sound, sound.matches("(?s).*mean_volume: -[0-9]\\..*"));
        Bitmap first = frame(saved, 0.1);
        Bitmap late = frame(saved, 0.8);
        // Saved 0.1 s and 0.8 s are 1.12 s and 1.82 s of the source, both within the lime span.
        assertColor(Color.GREEN, first, 60, 150);
        assertColor(Color.GREEN, late, 60, 150);
        // The sticker ends at 1.5 s of the source, so it is at the centre in the first frame and
        // gone in the later one.
        assertColor(stickerColor(), first, 240, 240);
        assertColor(Color.GREEN, late, 240, 240);
        int white = 0;
        // Walks 32 rows from y = 430 across x 0 to 159, 5120 pixels, counting those with blue
        // above 200; lime has blue near 0, so only the text can supply them.
        for (int x = 0; x < 160 * 32; x++) {
            white += Color.blue(late.getPixel(x % 160, 430 + x / 160)) > 200 ? 1 : 0;
        }
        assertTrue("white " + white, white > 20);

        // The ring reached 100, the panel shows the first frame; back closes the panel.
        assertEquals(100, (int) ReflectionHelpers.getField(
                activity.findViewById(R.id.editor_save_progress), "progress"));
        // The share button's background is the saved first frame, so it shows the same lime.
        assertColor(Color.GREEN, ((BitmapDrawable) activity.findViewById(
                R.id.button_share_preview).getBackground()).getBitmap(), 60, 150);
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.editor_share_view).getVisibility());
        // Back closed only the panel; the activity is still running.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backClosesOpenMenusThenAsksToExit() {
        start(64, 48, 1, "null", null);
        // The top back commits the open text menu to the watermark.
        click(R.id.menu_item_text);
        ((EditText) activity.findViewById(R.id.editor_edit_text)).setText("Hi");
        // The top back button commits the text, the same as OK.
        click(R.id.button_top_back);
        TextView watermark = activity.findViewById(R.id.editor_watermark_text_view);
        assertEquals("Hi", watermark.getText().toString());
        assertEquals(View.VISIBLE, watermark.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.editor_sub_menu_text).getVisibility());

        // A sticker's range menu closes with the sticker menu; an open sticker grid closes.
        click(R.id.menu_item_sticker);
        GridView grid = activity.findViewById(R.id.editor_sticker_grid_view);
        grid.performItemClick(null, 0, 0);
        View rangeMenu = activity.findViewById(R.id.editor_range_menu_view);
        assertEquals(View.VISIBLE, rangeMenu.getVisibility());
        // One back closes both the range menu and the grid and brings the Save button back.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, rangeMenu.getVisibility());
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_top_save).getVisibility());
        click(R.id.menu_item_sticker);
        // With the grid reopened and no range menu, one back hides the grid, this time as
        // INVISIBLE.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, grid.getVisibility());

        // Then the question: No stays, Yes closes.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_POSITIVE}) {
            assertFalse(activity.isFinishing());
            activity.onBackPressed();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Are you sure you want to exit?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(button).performClick();
            // Idling runs the dialog's dismissal and anything its click posts before the next
            // check.
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
    }
}
