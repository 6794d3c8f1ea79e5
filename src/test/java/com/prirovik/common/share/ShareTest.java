/*
 * Builds each screen that shares a video under Robolectric, with fake apps registered to take a
 * sent video. checkButtons clicks every share button and inspects the intent it starts. The editor
 * and trim tests first save through the screen's save button and wait for the share panel to show
 * the saved path. The share screen test also deletes the file to reach the failure toast.
 */
package com.prirovik.common.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.prirovik.video.square.EditorActivity;
import com.prirovik.video.square.TrimActivity;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import util.video.VideoShareActivity;

/** Issue 7: each share button of the screens sends the saved video to its app. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Installs apps that take a sent video; Messenger stays missing. */
    private static void installApps() throws Exception {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String pkg : new String[] {"com.facebook.katana", "com.instagram.android",
                "com.twitter.android", "com.google.android.youtube"}) {
            ComponentName component = new ComponentName(pkg, pkg + ".ShareActivity");
            pm.addActivityIfNotPresent(component);
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("video/*");
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /** Clicks each share button and checks the send it starts; Messenger is off. */
    private static void checkButtons(Activity activity, File video) {
        // Packages and button ids are in the same order, so index i pairs each button with its
        // expected target.
        String[] packages = {"com.facebook.katana", "com.instagram.android", "com.twitter.android",
                "com.google.android.youtube"};
        int[] ids = {R.id.item_facebook, R.id.item_instagram, R.id.item_twitter, R.id.item_youtube};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            // getNextStartedActivity removes the intent from the queue; the final null check
            // proves no click started more than one.
            Intent send = shadowOf(activity).getNextStartedActivity();
            assertEquals(packages[i], send.getComponent().getPackageName());
            checkSend(send, video);
        }
        ImageView messenger = activity.findViewById(R.id.item_fb_messenger);
        assertFalse(messenger.isEnabled());
        // The disabled button must also show the off drawable, not just ignore clicks.
        assertEquals(R.drawable.button_share_fbmessenger_off,
                shadowOf(messenger.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.item_more).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The wrapped send has no component, so the chooser lists every app that takes video.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertNull(send.getComponent());
        checkSend(send, video);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private static void checkSend(Intent send, File video) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/mp4", send.getType());
        // EXTRA_STREAM must be a file Uri of the exact video passed in.
        assertEquals(Uri.fromFile(video), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareScreenSendsToEachApp() throws Exception {
        installApps();
        File clip = TestMedia.clip(tmp.getRoot(), "clip.mp4", 1, 320, 240, 0, true);
        HostMedia.install(tmp.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoShareActivity.class)
                .putExtra("videoPath", clip.getPath());
        VideoShareActivity activity =
                Robolectric.buildActivity(VideoShareActivity.class, intent).setup().get();
        // The screen staying open shows it accepted the given videoPath.
        assertFalse(activity.isFinishing());
        checkButtons(activity, clip);

        // A send that can't start (the file is gone) ends in the "share failed" toast.
        clip.delete();
        activity.findViewById(R.id.item_facebook).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.share_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Saves through the screen's save button and waits for its share panel; the saved file. */
    private static File saveToSharePanel(Activity activity) throws Exception {
        activity.findViewById(R.id.button_top_save).performClick();
        View panel = activity.findViewById(R.id.editor_share_view);
        // Allows up to 1200 × 50 ms, or 60 s. The sleep gives the background save time, while
        // idling runs what it posts to the main looper.
        for (int i = 0; i < 1200 && panel.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(View.VISIBLE, panel.getVisibility());
        TextView path = activity.findViewById(R.id.editor_share_video_path_text_view);
        // The panel's path text is the saved file, and it must exist on disk.
        File saved = new File(path.getText().toString());
        assertTrue(saved.isFile());
        return saved;
    }

    @Test
    public void trimSharePanelSendsTheSavedVideo() throws Exception {
        installApps();
        File clip = TestMedia.clip(tmp.getRoot(), "clip.mp4", 1.5, 320, 240, 0, true);
        HostMedia.install(tmp.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimActivity.class)
                .putExtra("videoPath", clip.getPath());
        ActivityController<TrimActivity> controller =
                Robolectric.buildActivity(TrimActivity.class, intent).setup();
        // Hands the screen a 320x320 texture by hand, as the view would once its surface was
        // ready, before saving.
        controller.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        checkButtons(controller.get(), saveToSharePanel(controller.get()));
        // Runs the rest of the lifecycle so the screen's teardown code is also exercised.
        controller.pause().stop().destroy();
    }

    @Test
    public void editorSharePanelSendsTheSavedVideo() throws Exception {
        installApps();
        File clip = TestMedia.clip(tmp.getRoot(), "clip.mp4", 1.5, 320, 240, 0, true);
        HostMedia.install(tmp.getRoot());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("videoPath", clip.getPath());
        ActivityController<EditorActivity> controller =
                Robolectric.buildActivity(EditorActivity.class, intent).setup();
        controller.get().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 320);
        checkButtons(controller.get(), saveToSharePanel(controller.get()));
        controller.pause().stop().destroy();
    }
}
