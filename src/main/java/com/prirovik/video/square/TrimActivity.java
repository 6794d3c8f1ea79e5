/*
 * Plays one video in a square preview and lets the user pick a trimmed range, a placement, a
 * rotation and a mirroring for it, then renders that range into a new 480x480 video. onCreate
 * reads the path, sizes the views and gives the player its data source. The player is prepared
 * only once the texture view's surface exists, which also sets duration and starts a 100 ms timer
 * whose handler stops playback at the trimmed end. The trim bar, the menu handlers and the surface
 * callback share startTime, endTime (in milliseconds), scaleMode, rotation and flipRotation, and
 * SaveTask reads all of them on a worker thread when a save starts. SaveTask writes each extracted
 * frame into a temporary file, either cropped square in Full mode or placed over a blurred
 * background otherwise. It hands that file and the source to MediaApi.mergeVideoEx, then either
 * posts a VideoEvent and closes (when launched with a picked Video) or adds the result to the
 * media store and opens the share panel.
 */
package com.prirovik.video.square;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.flurry.android.FlurryAgent;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import com.prirovik.common.share.ShareTarget;
import com.prirovik.common.util.AnalyticsSettings;
import com.prirovik.common.util.AppStartup;
import com.prirovik.common.util.AppState;
import com.prirovik.common.util.BitmapUtils;
import com.prirovik.common.util.ScreenUtils;
import com.prirovik.common.util.VideoEncoder;
import com.prirovik.common.ui.RangeSeekBar;
import com.brilano.video.medialib.FrameExtractor;
import com.brilano.video.medialib.MediaApi;
import com.brilano.video.medialib.MediaInfo;
import com.brilano.video.medialib.MediaUtils;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import net.prirovik.videoeditor.R;
import util.video.picker.Video;
import util.video.picker.VideoEvent;

/**
 * Listens to its own texture view for surface lifecycle events and acts as the single click
 * listener for the play, top bar and share buttons, dispatching on the clicked view's id.
 */
public class TrimActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener, AppState.Screen
{
    /**
     * Set to this activity in onCreate and cleared in onDestroy, so it is non-null only while a
     * trim screen exists.
     */
    public static TrimActivity instance = null;
    /**
     * Filled in onCreate from the display metrics. screenWidth is the side of the square editor,
     * background and texture views, and the reference size for every scale factor in
     * applyScaleMode.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Picker mode: the Video travels as a parcelable extra named "video". onCreate takes its path,
     * shows the OK button, and after a successful save the edited path is posted back as a
     * VideoEvent and the screen closes.
     */
    static public void startForVideo(Activity activity, Video video)
    {
        Intent intent = new Intent(activity, TrimActivity.class);
        intent.putExtra("video", video);
        activity.startActivity(intent);
    }

    /**
     * Standalone mode: only a file path is passed. onCreate checks this extra first, so it wins if
     * both extras are present. After saving, the file is added to the media store and the share
     * panel opens.
     */
    static public void startForPath(Activity activity, String path)
    {
        Intent intent = new Intent(activity, TrimActivity.class);
        intent.putExtra("videoPath", path);
        activity.startActivity(intent);
    }

    private boolean isFirstResume = true;
    /**
     * True until the first surface arrives. That first surface starts playback at once, while
     * later surfaces restore a paused state instead.
     */
    private boolean isFirstSurface = true;
    /**
     * True from SaveTask.onPreExecute until the task posts or is cancelled. While set, both the
     * back key and the top back button are ignored.
     */
    private boolean isSaving = false;
    /**
     * The play button starts the player only when this is true. Every path that pauses or rewinds
     * the player sets it and shows the play button again.
     */
    private boolean isPaused = true;

    public RelativeLayout editorMainView;
    private TextureView textureView;
    private ImageView backgroundImage;
    private ViewGroup subMenuTrim;
    private View trimMenuItem;
    /**
     * The main menu item clicked last. Clicking the same item again clears it without
     * re-highlighting anything.
     */
    private View selectedMenuItem = null;
    private ImageView selectedMenuIcon = null;
    private RangeSeekBar trimSeekBar;
    private TextView startTimeText;
    private TextView totalTimeText;
    private TextView endTimeText;
    /**
     * Set by SaveTask.onPostExecute when a Uri comes back. The share item and preview handlers do
     * nothing while it is null.
     */
    private Uri savedUri;

    private View saveMaskView;
    private DonutProgress saveProgress;
    private ImageView saveDoneImage;

    private View okButton;
    private View saveButton;
    ImageButton playButton;

    private View shareView;
    private ImageButton sharePreviewButton;

    private com.prirovik.common.share.FacebookShareHandler shareCallback;

    /**
     * Read by applyScaleMode for the preview and by SaveTask to decide between a cropped square
     * frame (Full) and a frame placed over a blurred background (every other mode).
     */
    private ScaleMode scaleMode = ScaleMode.Fit;
    /**
     * Either 0 or 180. A value of 180 mirrors the preview through rotationY and flips every
     * rendered frame and background in SaveTask.
     */
    private float flipRotation = 0;
    /**
     * Cycles through 0, 90, 180 and 270 degrees. The same value turns the preview views and each
     * rendered bitmap, so the saved video matches what was shown.
     */
    private float rotation = 0;

    /**
     * Evaluated once when the class loads, from the external storage root. Both the final file and
     * the temporary encoder file are written here.
     */
    public final static String outputDirectory = Environment.getExternalStorageDirectory().toString() + File.separator + "VideoEditor";

    private String videoPath;
    private Video pickedVideo;
    private MediaInfo mediaInfo;

    private Bitmap thumbnail;
    /**
     * -1 means no pause has been recorded. onPause stores the position only if the player was
     * playing, and a later surface callback seeks there rather than to startTime.
     */
    private int pausedPosition = -1;
    private boolean isSurfaceReady = false;

    /**
     * Created with the activity and released and set to null in onDestroy. setupPlayer gives it
     * the data source, and onSurfaceTextureAvailable attaches the surface and prepares it.
     */
    private MediaPlayer player = new MediaPlayer();
    /**
     * Length of the video in milliseconds from the prepared player. It stays 0 until the first
     * surface callback, so trim times computed before then are 0.
     */
    private long duration;
    /**
     * Trim bounds in milliseconds. The range bar maps its 0 to 100 percent thumbs onto these
     * values, and SaveTask converts them to seconds for extraction.
     */
    private int startTime;
    private int endTime;
    /**
     * Set when the handler has stopped playback at endTime, so the following ticks do not pause
     * and seek again. The play button clears it.
     */
    private boolean isAtEnd = false;
    /**
     * Fires on its own thread and only posts messages. The handler below was created while the
     * activity was constructed, so it runs them on the main thread where the player and views can
     * be touched.
     */
    private Timer progressTimer = new Timer();
    // Stops playback and rewinds once the trimmed end is reached
    Handler progressHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            // Five conditions must all hold. The trimmed end must lie before the real end, since
            // the completion listener covers the real end. The player must still exist, the
            // position must have reached endTime, the range must be non-empty, and the stop must
            // not already have happened. For example, with duration 10000 and endTime 7000, the
            // first tick at position 7050 pauses and rewinds to startTime.
            if (endTime < duration && player != null && player.getCurrentPosition() >= endTime && startTime != endTime && !isAtEnd)
            {
                isAtEnd = true;
                player.pause();
                player.seekTo(startTime);
                isPaused = true;
                playButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Each target is looked up by app package through ShareHelper and is null when none is found.
     * A null target disables its share icon in setupShareTargets.
     */
    private ShareTarget facebookTarget;
    private ShareTarget messengerTarget;
    private ShareTarget instagramTarget;
    private ShareTarget twitterTarget;
    private ShareTarget youtubeTarget;
    private ShareTarget othersTarget;

    /**
     * Built by SaveTask from the frame whose pts is exactly 0, and shown as the background of the
     * share preview button after a standalone save.
     */
    private Drawable thumbnailDrawable;

    /**
     * Reads the video path, leaving with a toast when neither extra yields one. It then loads
     * media info and a full-screen thumbnail, and records the screen size before setupPlayer,
     * which depends on screenWidth, thumbnail and the found views. The setup helpers run in this
     * order because setupPlayer disables playButton and the later helpers find their own views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trim);
        instance = this;

        Intent intent = getIntent();
        if (intent != null)
        {
            // The path extra is checked before the Video extra. When both are set, pickedVideo
            // stays null and the screen runs in standalone mode.
            if (intent.getExtras().containsKey("videoPath"))
            {
                videoPath = intent.getExtras().getString("videoPath");
            }
            else if (intent.getExtras().containsKey("video"))
            {
                pickedVideo = intent.getParcelableExtra("video");
                videoPath = pickedVideo.getPath();
            }
        }

        if (videoPath == null)
        {
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Its width, height, rotation and frame rate drive the preview scaling in applyScaleMode
        // and the frame skip in SaveTask.
        mediaInfo = new MediaApi().getMediaInfo(videoPath);
        thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
                MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);

        screenWidth = ScreenUtils.getDisplayMetrics(this).widthPixels;
        screenHeight = ScreenUtils.getDisplayMetrics(this).heightPixels;

        editorMainView = (RelativeLayout) findViewById(R.id.editor_main_view);
        textureView = (TextureView) findViewById(R.id.editor_front_video_texture_view);
        textureView.setSurfaceTextureListener(this);
        textureView.setOnClickListener(this);

        backgroundImage = (ImageView) findViewById(R.id.editor_bg_image_view);
        saveMaskView = findViewById(R.id.editor_save_mask_view);
        saveProgress = (DonutProgress) findViewById(R.id.editor_save_progress);
        saveDoneImage = (ImageView) findViewById(R.id.editor_save_done_image_view);

        subMenuTrim = (ViewGroup) findViewById(R.id.editor_sub_menu_trim);
        subMenuTrim.setVisibility(View.VISIBLE);

        playButton = (ImageButton) findViewById(R.id.button_play);
        playButton.setOnClickListener(this);

        saveButton = findViewById(R.id.button_top_save);
        okButton = findViewById(R.id.button_top_ok);

        // Picker mode swaps the save button for OK. Both ids reach the same save branch in
        // onClick, so only the visible label differs.
        if(pickedVideo != null)
        {
            okButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.GONE);
        }
        findViewById(R.id.button_top_back).setOnClickListener(this);
        saveButton.setOnClickListener(this);
        okButton.setOnClickListener(this);

        setupPlayer();
        setupTrimBar();
        setupShareTargets();
        setupShareCallback();

        // Built here, connected with a view action in onStart, and ended and disconnected in
        // onStop.
        appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    /**
     * Only sets the data source. Preparing waits for the surface, so duration is still 0 here and
     * endTime is set again after prepare. On failure it shows an error toast and requests finish.
     * The three square views are then sized to screenWidth on both sides, and a blurred copy of
     * the thumbnail becomes the background.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setupPlayer() {
        try {
            startTime = 0;
            endTime = (int) duration;
            player.setDataSource(videoPath);
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_SHORT).show();
            finish();
        }


        ViewGroup.LayoutParams editorParams = editorMainView.getLayoutParams();
        editorParams.width = screenWidth;
        editorParams.height = screenWidth;
        editorMainView.setLayoutParams(editorParams);

        ViewGroup.LayoutParams bgParams = backgroundImage.getLayoutParams();
        bgParams.width = screenWidth;
        bgParams.height = screenWidth;
        backgroundImage.setLayoutParams(bgParams);

        if (thumbnail != null) {
            // The thumbnail is first reduced to 480x480 and then blurred with radius 20, so the
            // blur always works on a bitmap of the same size whatever the video resolution.
            Bitmap blurredThumbnail = BitmapUtils.getInstance().resize(thumbnail, 480, 480);
            blurredThumbnail = BitmapUtils.fastBlur(blurredThumbnail, 20, false);
            backgroundImage.setImageBitmap(blurredThumbnail);
        } else {
            Toast.makeText(getApplicationContext(), R.string.preview_image_error, Toast.LENGTH_SHORT).show();
        }

        ViewGroup.LayoutParams textureParams = textureView.getLayoutParams();
        textureParams.width = screenWidth;
        textureParams.height = screenWidth;
        textureView.setLayoutParams(textureParams);

        // Normally false at this point, because isSurfaceReady turns true only in
        // onSurfaceTextureAvailable, which enables the button again.
        playButton.setEnabled(isSurfaceReady);
    }

    /**
     * The range bar works in percent from 0 to 100, and each change is turned into milliseconds
     * through duration.
     */
    private void setupTrimBar() {
        trimMenuItem = findViewById(R.id.menu_item_trim);
        startTimeText = (TextView) findViewById(R.id.editor_trim_start_text_view);
        totalTimeText = (TextView) findViewById(R.id.editor_trim_total_text_view);
        endTimeText = (TextView) findViewById(R.id.editor_trim_end_text_view);
        trimSeekBar = (RangeSeekBar) findViewById(R.id.editor_trim_seek_bar);

        trimSeekBar.setRange(0f, 100f);
        trimSeekBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
            @Override
            public void onRangeChanged(RangeSeekBar rangeSeekBar, float min, float max) {
                // For example, with duration 10000, min 25 and max 75 give startTime 2500 and
                // endTime 7500, shown as 00:02, 00:07 and TOTAL:00:05. Seconds are taken modulo 60
                // and minutes are not, so 125000 ms shows as 02:05.
                startTime = (int) (duration * min / 100);
                String startMin = formatTime(TimeUnit.MILLISECONDS.toMinutes(startTime));
                String startSec = formatTime(TimeUnit.MILLISECONDS.toSeconds(startTime) % 60);

                endTime = (int) (duration * max / 100);
                String endMin = formatTime(TimeUnit.MILLISECONDS.toMinutes(endTime));
                String endSec = formatTime(TimeUnit.MILLISECONDS.toSeconds(endTime) % 60);

                String totalMin = formatTime(TimeUnit.MILLISECONDS.toMinutes(endTime - startTime));
                String totalSec = formatTime(TimeUnit.MILLISECONDS.toSeconds(endTime - startTime) % 60);

                // Moving either thumb pauses and rewinds to the new start, so the next play starts
                // inside the new range and the end check in progressHandler applies to the new
                // endTime.
                player.pause();

                player.seekTo(startTime);
                isPaused = true;
                playButton.setVisibility(View.VISIBLE);

                startTimeText.setText(startMin + ":" + startSec);
                endTimeText.setText(endMin + ":" + endSec);
                totalTimeText.setText("TOTAL:" + totalMin + ":" + totalSec);
            }

            @Override
            public void onThumbChanged(RangeSeekBar rangeSeekBar, RangeSeekBar.Thumb thumb, int state, float min, float max) {
            }
        });

        updateTotalTime();
    }

    /**
     * Shows the full length as both the total and the end label. It is called once before prepare,
     * when duration is 0 and the labels read 00:00, and again once duration is known.
     */
    private void updateTotalTime() {
        String totalMin = formatTime(TimeUnit.MILLISECONDS.toMinutes(duration));
        String totalSec = formatTime(TimeUnit.MILLISECONDS.toSeconds(duration) % 60);

        totalTimeText.setText("TOTAL:" + totalMin + ":" + totalSec);
        endTimeText.setText(totalMin + ":" + totalSec);
    }

    /**
     * Pads to two digits: 0 gives "00", 7 gives "07" and 12 gives "12". A negative value is
     * returned as is, for example -3 gives "-3".
     */
    private String formatTime(long time) {
        return time == 0 ? "00" : time > 0 && time < 10 ? "0" + time : time + "";
    }

    /**
     * Wraps the share result callback in the shared Facebook handler. Each outcome, whether
     * success, cancel or error, only shows a toast.
     */
    private void setupShareCallback() {
        shareCallback = new com.prirovik.common.share.FacebookShareHandler(this, new FacebookCallback() {
            @Override
            public void onSuccess(Object result) {
                onShareSuccess((Sharer.Result) result);
            }

            public void onShareSuccess(Sharer.Result result) {
                Toast.makeText(getApplicationContext(), R.string.share_successfully, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel() {
                Toast.makeText(getApplicationContext(), R.string.share_cancelled, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(getApplicationContext(), R.string.share_failed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Finds the share panel views and resolves one target per app. Items whose target is missing
     * are disabled and switched to their "off" image.
     */
    private void setupShareTargets() {
        shareView = findViewById(R.id.editor_share_view);
        sharePathText = (TextView) findViewById(R.id.editor_share_video_path_text_view);
        sharePreviewButton = (ImageButton) findViewById(R.id.button_share_preview);
        sharePreviewButton.setOnClickListener(this);

        findViewById(R.id.button_share_back).setOnClickListener(this);
        findViewById(R.id.button_share_home).setOnClickListener(this);

        com.prirovik.common.share.ShareHelper helper = new com.prirovik.common.share.ShareHelper();
        facebookTarget = helper.findTarget(this, "com.facebook.katana");
        messengerTarget = helper.findTarget(this, "com.facebook.orca");
        instagramTarget = helper.findTarget(this, "com.instagram.android");
        twitterTarget = helper.findTarget(this, "com.twitter.android");
        youtubeTarget = helper.findTarget(this, "com.google.android.youtube");
        // No icon is disabled for this target. It serves both the "more" item and the preview
        // button.
        othersTarget = helper.findTarget(this, "OTHERS_PACKAGE_NAME");

        ImageView facebookItem = (ImageView) findViewById(R.id.item_facebook);
        ImageView messengerItem = (ImageView) findViewById(R.id.item_fb_messenger);
        ImageView instagramItem = (ImageView) findViewById(R.id.item_instagram);
        ImageView twitterItem = (ImageView) findViewById(R.id.item_twitter);
        ImageView youtubeItem = (ImageView) findViewById(R.id.item_youtube);

        if (facebookTarget == null) {
            facebookItem.setEnabled(false);
            facebookItem.setImageResource(R.drawable.button_share_facebook_off);
        }

        if (messengerTarget == null) {
            messengerItem.setEnabled(false);
            messengerItem.setImageResource(R.drawable.button_share_fbmessenger_off);
        }

        if (instagramTarget == null) {
            instagramItem.setEnabled(false);
            instagramItem.setImageResource(R.drawable.button_share_instagram_off);
        }

        if (twitterTarget == null) {
            twitterItem.setEnabled(false);
            twitterItem.setImageResource(R.drawable.button_share_twitter_off);
        }

        if (youtubeTarget == null) {
            youtubeItem.setEnabled(false);
            youtubeItem.setImageResource(R.drawable.button_share_youtube_off);
        }
    }

    private GoogleApiClient appIndexClient;

    /**
     * Connects the app index client and starts a view action, which onStop ends with an action
     * built from the same values.
     */
    @Override
    public void onStart() {
        super.onStart();
        appIndexClient.connect();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Editor Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://app.example/http/host/path")
        );

        AppIndex.AppIndexApi.start(appIndexClient, viewAction);
    }

    /**
     * Reapplies the current scale mode on every resume, because it lives only in the texture
     * view's transform. The AppState.started flag is static, so the startup work and the optional
     * analytics session begin once per process, not once per screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (isFirstResume) {
            isFirstResume = false;
        }

        applyScaleMode(scaleMode);

        if (!AppState.started) {
            AppState.started = true;
            AppStartup.run(this);
            if (AnalyticsSettings.isEnabled(this))
            {
                FlurryAgent.onStartSession(this);
            }
        }
    }

    /**
     * Records the position only if the video was playing. A video that was already paused keeps
     * the earlier pausedPosition, or -1 if none was recorded.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (player.isPlaying()) {
            player.pause();
            pausedPosition = player.getCurrentPosition();
            isPaused = true;
            playButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The texture view stretches the video over the whole square, so a scale matrix shrinks or
     * enlarges one axis around a pivot to restore the aspect. Example: a 720x1280 video on a
     * 1080-wide screen gives width 607. Fit then scales x by 607/1080 about x 540 (centred bars),
     * while Full scales y by 1920/1080 about y 540 (cropped top and bottom). Landscape videos
     * rotated 90 or 270 swap which axis changes. Nothing happens when videoPath is null.
     */
    private void applyScaleMode(ScaleMode scaleMode)
    {
        if (videoPath != null) {
            this.scaleMode = scaleMode;

            int width = 0;
            int height = 0;
            // Compares the stored dimensions, ignoring rotation. Any video stored taller than wide
            // takes this branch whatever its rotation, and only wider or square ones consult
            // getRotate.
            if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
                width = screenWidth * mediaInfo.getWidth() / mediaInfo.getHeight();
                height = screenWidth;
            } else {
                if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
                    width = screenWidth;
                    height = screenWidth * mediaInfo.getHeight() / mediaInfo.getWidth();
                } else {
                    width = screenWidth * mediaInfo.getHeight() / mediaInfo.getWidth();
                    height = screenWidth;
                }
            }

            Matrix matrix = new Matrix();
            float sx = 1;
            float sy = 1;
            int px = 0;
            int py = 0;

            switch (this.scaleMode) {
                case Fit:
                    if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
                        width = screenWidth * mediaInfo.getWidth() / mediaInfo.getHeight();
                        sx = (float) width / screenWidth;
                        px = screenWidth / 2;
                    } else {
                        if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
                            sy = (float) height / screenWidth;
                            py = screenWidth / 2;
                        } else {
                            sx = (float) width / screenWidth;
                            px = screenWidth / 2;
                        }
                    }
                    break;
                case Full:
                    if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
                        height = screenWidth * mediaInfo.getHeight() / mediaInfo.getWidth();
                        sy = (float) height / screenWidth;
                        py = screenWidth / 2;
                    } else {
                        if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
                            width = screenWidth * mediaInfo.getWidth() / mediaInfo.getHeight();
                            sx = (float) width / screenWidth;
                            px = screenWidth / 2;
                        } else {
                            width = screenWidth * mediaInfo.getWidth() / mediaInfo.getHeight();
                            sy = (float) width / screenWidth;
                            py = screenWidth / 2;
                        }
                    }
                    break;
                // The edge modes keep the Fit size but move the pivot. A pivot of 0 pins the
                // scaled video to the left or top edge, and a pivot of screenWidth pins it to the
                // right or bottom edge.
                case Left:
                    sx = (float) width / screenWidth;
                    break;
                case Right:
                    sx = (float) width / screenWidth;
                    px = screenWidth;
                    break;
                case Top:
                    sy = (float) height / screenWidth;
                    break;
                case Bottom:
                    sy = (float) height / screenWidth;
                    py = screenWidth;
                    break;
                default:
                    break;
            }
            // setScale replaces any earlier transform, so switching modes never compounds scales.
            matrix.setScale(sx, sy, px, py);
            textureView.setTransform(matrix);
            textureView.invalidate();
        }
    }

    /**
     * Only the trim item is handled. Clicking it while already selected clears the selection and
     * returns before highlighting.
     */
    public void onMainMenuItemClicked(View view) {
        switch (view.getId()) {
            case R.id.menu_item_trim:
                if (selectedMenuItem != view) {
                    subMenuTrim.setVisibility(View.VISIBLE);
                    selectedMenuItem = view;
                } else {
                    selectedMenuItem = null;
                    return;
                }
                break;
            default:
                break;
        }

        highlightMenuItem(selectedMenuItem);
    }

    /**
     * Expects the item to contain a ViewGroup whose child 0 is the icon and child 1 the label. It
     * only selects and recolours and never clears a previous highlight.
     */
    private void highlightMenuItem(View selectedMenuItem) {
        if (selectedMenuItem != null) {
            ViewGroup group = (ViewGroup) ((ViewGroup) selectedMenuItem).getChildAt(0);
            ImageView iconView = (ImageView) group.getChildAt(0);
            iconView.setSelected(true);
            TextView textView = (TextView) group.getChildAt(1);
            textView.setTextColor(getResources().getColor(R.color.editor_menu_text));
        }
    }

    /**
     * Both fit ids map to ScaleMode.Fit. The clicked view is highlighted whatever its id,
     * including ids the switch ignores.
     */
    public void onFitMenuItemClicked(View view) {
        switch (view.getId()) {
            case R.id.menu_item_fit_fit_h:
            case R.id.menu_item_fit_fit_v:
                applyScaleMode(ScaleMode.Fit);
                break;
            case R.id.menu_item_fit_full:
                applyScaleMode(ScaleMode.Full);
                break;
            case R.id.menu_item_fit_left:
                applyScaleMode(ScaleMode.Left);
                break;
            case R.id.menu_item_fit_right:
                applyScaleMode(ScaleMode.Right);
                break;
            case R.id.menu_item_fit_top:
                applyScaleMode(ScaleMode.Top);
                break;
            case R.id.menu_item_fit_bottom:
                applyScaleMode(ScaleMode.Bottom);
                break;
            default:
                break;
        }

        highlightMenuItem(view);
    }


    /**
     * Working bitmaps shared with SaveTask's frame callback. While originalFrame is set,
     * blurredFrame built from it serves as the fixed background instead of one blurred from each
     * frame.
     */
    Bitmap currentFrame;
    Bitmap blurredFrame;
    Bitmap originalFrame;

    /**
     * Toggles between Full and Fit. Any mode other than Full, Left for example, goes to Full, and
     * Full goes back to Fit.
     */
    public void onScreenFit(View view) {
        if (scaleMode == ScaleMode.Full) {
            applyScaleMode(ScaleMode.Fit);
        } else
            applyScaleMode(ScaleMode.Full);
    }

    /**
     * Draws background unchanged as the base and frame through matrix, at background's size and
     * config. This reproduces an encoded frame for the thumbnail.
     */
    private Bitmap composeFrames(Bitmap background, Bitmap frame, Matrix matrix) {
        Bitmap mergedBitmap = Bitmap.createBitmap(background.getWidth(), background.getHeight(), background.getConfig());
        Canvas canvas = new Canvas(mergedBitmap);
        canvas.drawBitmap(background, new Matrix(), null);
        canvas.drawBitmap(frame, matrix, null);
        return mergedBitmap;
    }

    /**
     * Rotation steps 0, 90, 180, 270 and back to 0, and the flip toggles rotationY between 0 and
     * 180. Both are applied to the background and the texture view together so they stay aligned,
     * and SaveTask reads the same fields to turn and mirror each frame.
     */
    public void onOrientationMenuItemClicked(View view) {
        switch (view.getId()) {
            case R.id.menu_item_rotation:
                if (rotation == 0) {
                    backgroundImage.setRotation(90);
                    textureView.setRotation(90);
                    rotation = 90;
                } else if (rotation == 90) {
                    backgroundImage.setRotation(180);
                    textureView.setRotation(180);
                    rotation = 180;
                } else if (rotation == 180) {
                    backgroundImage.setRotation(270);
                    textureView.setRotation(270);
                    rotation = 270;
                } else if (rotation == 270) {
                    backgroundImage.setRotation(0);
                    textureView.setRotation(0);
                    rotation = 0;
                }
                break;
            case R.id.menu_item_flip:
                if (flipRotation == 0) {
                    backgroundImage.setRotationY(180);
                    textureView.setRotationY(180);
                    flipRotation = 180;
                } else {
                    backgroundImage.setRotationY(0);
                    textureView.setRotationY(0);
                    flipRotation = 0;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Rebuilds the saved file's path from savedTimestamp with the same pattern SaveTask used to
     * name it, and passes it to ShareHelper with the target for the clicked item. Nothing happens
     * until a save has produced savedUri.
     */
    public void onShareItemClicked(View view) {
        if (savedUri != null) {
            String path = outputDirectory + File.separator + DateFormat.format("yyyy-MM-dd_kk.mm.ss", savedTimestamp).toString() + ".mp4";
            com.prirovik.common.share.ShareHelper helper = new com.prirovik.common.share.ShareHelper();
            switch (view.getId()) {
                case R.id.item_twitter:
                    helper.share(this, path, 1, shareCallback, twitterTarget);
                    break;
                case R.id.item_youtube:
                    helper.share(this, path, 1, shareCallback, youtubeTarget);
                    break;
                case R.id.item_more:
                    helper.share(this, path, 1, shareCallback, othersTarget);
                    break;
                case R.id.item_facebook:
                    helper.share(this, path, 1, shareCallback, facebookTarget);
                    break;
                case R.id.item_fb_messenger:
                    helper.share(this, path, 0, shareCallback, messengerTarget);
                    break;
                case R.id.item_instagram:
                    helper.share(this, path, 1, shareCallback, instagramTarget);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Dispatches every click wired to this listener by view id. Tapping the video only pauses it,
     * and resuming goes through the play button.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.editor_front_video_texture_view:
                if (player.isPlaying()) {
                    player.pause();
                    isPaused = true;
                    playButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.button_play:
                // Starting clears isAtEnd so the handler can stop playback at endTime again on
                // this run.
                if (isPaused) {
                    player.start();
                    isAtEnd = false;
                    isPaused = false;
                    playButton.setVisibility(View.GONE);
                }
                break;
            case R.id.button_top_save:
            case R.id.button_top_ok:
                // A range under one second is refused. For example, startTime 2500 and endTime
                // 3200 give 700 ms, so a toast is shown and no task starts.
                if (endTime - startTime < 1000) {
                    Toast.makeText(getApplicationContext(), R.string.error_video_too_short, Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // The thread pool executor lets this task run alongside other AsyncTasks
                    // instead of queuing behind them on the default serial executor.
                    new SaveTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            case R.id.button_top_back:
                // While saving, the button does nothing. Otherwise a visible save mask is hidden
                // first, and only with no mask showing does it ask before closing.
                if (!isSaving) {
                    if (saveMaskView.getVisibility() == View.VISIBLE) {
                        saveMaskView.setVisibility(View.INVISIBLE);
                    } else {
                        new AlertDialog.Builder(this)
                            .setMessage("Are you sure you want to exit?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                finish();
                            }
                            })
                            .setNegativeButton("No", null)
                            .show();
                    }
                }
                break;
            case R.id.button_share_back:
                shareView.setVisibility(View.INVISIBLE);
                break;
            case R.id.button_share_home:
                finish();
                break;
            case R.id.button_share_preview:
                if (savedUri != null) {
                    // Same path rebuild as onShareItemClicked, sent to the generic target.
                    String path = outputDirectory + File.separator + DateFormat.format("yyyy-MM-dd_kk.mm.ss", savedTimestamp).toString() + ".mp4";
                    com.prirovik.common.share.ShareHelper helper = new com.prirovik.common.share.ShareHelper();
                    helper.share(this, path, 1, shareCallback, othersTarget);
                }
                break;
            default:
                break;
        }
    }

    TextView sharePathText;

    /**
     * Same rules as the top back button, with one extra step: an open share panel is closed before
     * the exit prompt appears.
     */
    @Override
    public void onBackPressed() {
        if (!isSaving) {
            if (saveMaskView.getVisibility() == View.VISIBLE) {
                saveMaskView.setVisibility(View.INVISIBLE);
            }
            else if (shareView.getVisibility() == View.VISIBLE) {
                shareView.setVisibility(View.INVISIBLE);
            } else {
                new AlertDialog.Builder(this)
                    .setMessage("Are you sure you want to exit?")
                    .setCancelable(false)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    })
                    .setNegativeButton("No", null)
                    .show();
            }
        }
    }

    /**
     * Ends the view action started in onStart, with an action built from the same values, and
     * disconnects the client.
     */
    @Override
    protected void onStop() {
        super.onStop();

        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Editor Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://app.example/http/host/path")
        );
        AppIndex.AppIndexApi.end(appIndexClient, viewAction);
        appIndexClient.disconnect();
    }

    /**
     * Clears both static references and releases the player. Setting the player to null makes
     * progressHandler's null check skip any message still queued. The timer is cancelled so no
     * further ticks are posted.
     */
    @Override
    protected void onDestroy() {
        AppState.currentScreen = null;
        instance = null;

        if (player != null) {
            player.release();
            player = null;
        }

        if (progressTimer != null) {
            progressTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs when the texture view gets a surface, which happens on first layout and again after the
     * surface was destroyed. The first call starts playback. Later calls attach the new surface
     * and wait paused at pausedPosition, or at startTime if no pause was recorded.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        isSurfaceReady = true;

        try {
            player.setSurface(new Surface(surface));
            // prepare is synchronous, so getDuration is valid right after it. A video that can't
            // be prepared closes the screen; other exceptions are only printed, so the play button
            // and the timer below are still set up.
            player.prepare();

            duration = player.getDuration();
            // Resets the trim end to the full length, so any range picked before this point is
            // replaced by the whole video.
            endTime = (int) duration;
            updateTotalTime();

            // Fires when playback reaches the real end of the file. It rewinds to startTime and
            // shows the play button, and the handler covers trimmed ends before that point.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    player.seekTo(startTime);
                    isPaused = true;
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        playButton.setEnabled(isSurfaceReady);
        // Posts a tick every 100 ms, starting at once, and progressHandler checks the end position
        // on each one.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                progressHandler.sendMessage(message);
            }
        }, 0, 100);

        if (isFirstSurface) {
            isFirstSurface = false;
            player.start();
            playButton.setVisibility(View.GONE);
        } else {
            if (pausedPosition != -1) {
                player.seekTo(pausedPosition);
            } else {
                player.seekTo(startTime);
            }
            isPaused = true;
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * Returning true lets the texture view release the SurfaceTexture itself. The play state is
     * kept, and the next available surface restores it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        isSurfaceReady = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Set by SaveTask when the save starts. The output name and every later path rebuild are
     * formatted from it with the same pattern, so they all name the same file.
     */
    long savedTimestamp;

    /**
     * How the video is placed in the square. The preview applies it through applyScaleMode, and
     * SaveTask either crops each frame square (Full) or positions it with frameMatrix.
     */
    enum ScaleMode
    {
        Fit,
        Full,
        Left,
        Right,
        Top,
        Bottom
    }

    /**
     * Runs the save. The main thread shows a progress mask, the worker renders the trimmed range
     * into a 480x480 temporary file and merges it into the final file, and the main thread then
     * shows the result. The Uri it returns is null when no result was recorded.
     */
    private class SaveTask extends AsyncTask<Void, Integer, Uri>
    {
        Uri resultUri = null;
        MediaApi mediaApi = new MediaApi();
        Matrix frameMatrix = null;
        /**
         * The blur writes into this bitmap. It is then replaced by rotated and flipped copies, and
         * the frames between sampled ones reuse that latest copy.
         */
        Bitmap blurredBackground = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        /**
         * frameSkip 0 means every frame is extracted. lastProgress holds the last whole percent
         * published, so progress is sent only on change.
         */
        int frameSkip = 0;
        int lastProgress = 0;

        public SaveTask()
        {
            if (mediaInfo != null)
            {
                int fps = mediaInfo.getFps();
                // Keep the output at roughly 20 frames per second
                if (fps > 20)
                {
                    // For example, 30 fps gives ceil(1.5) = 2, 24 fps gives 2 and 60 fps gives 3.
                    // At 20 fps or less frameSkip stays 0.
                    frameSkip = (int)Math.ceil((float)fps / 20);
                }
            }
        }

        /**
         * Runs on the main thread before the worker starts. It marks the save as running, pauses
         * playback, and shows the mask with the ring at 1 and the done image hidden.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            isSaving = true;

            if (player.isPlaying())
            {
                player.pause();
                isPaused = true;
                playButton.setVisibility(View.VISIBLE);
            }

            saveProgress.setProgress(1);
            saveProgress.setVisibility(View.VISIBLE);

            saveDoneImage.setAlpha(1.0f);
            saveDoneImage.setVisibility(View.INVISIBLE);

            saveMaskView.setVisibility(View.VISIBLE);
        }

        /**
         * Names the output from the current time with the pattern "yyyy-MM-dd_kk.mm.ss" plus
         * ".mp4", and deletes any existing file of that name and any leftover temporary file. It
         * then sets up the blur and the encoder and starts extraction, which delivers every frame
         * to the callback below. Any exception is logged and reported, and whatever resultUri
         * holds is returned.
         */
        protected Uri doInBackground(Void ... params)
        {
            try
            {
                File file = new File(outputDirectory);
                if(!file.exists())
                    file.mkdirs();

                savedTimestamp = System.currentTimeMillis();
                String fileName = DateFormat.format(
                    "yyyy-MM-dd_kk.mm.ss", savedTimestamp).toString() + ".mp4";
                String outputPath = outputDirectory + File.separator + fileName;

                File outputFile = new File(outputDirectory, fileName);
                if(outputFile.exists())
                    outputFile.delete();

                File tempFile = new File(outputDirectory, "video_editor_temp.mp4");
                if (tempFile.exists())
                    tempFile.delete();

                if (originalFrame != null)
                {
                    blurredFrame = BitmapUtils.scale(originalFrame, 480.0F);
                    blurredFrame = BitmapUtils.rotate(blurredFrame, rotation);
                    if (flipRotation == 180) {
                        blurredFrame = BitmapUtils.flip(blurredFrame);
                    }
                    blurredFrame = BitmapUtils.blur(TrimActivity.this, blurredFrame, 20.0F);
                }
                // One RenderScript context and blur script serve every frame of this save. The
                // completion and error callbacks destroy the context.
                RenderScript rs = RenderScript.create(TrimActivity.this);
                ScriptIntrinsicBlur intrinsicBlur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                intrinsicBlur.setRadius(20.0F);
                Allocation blurOutput = Allocation.createFromBitmap(rs, blurredBackground);
                Paint paint = new Paint();

                // The encoder writes 480x480 frames to the temporary file. Each frame is drawn on
                // the canvas it lends out, then submitted and encoded with that frame's duration.
                final VideoEncoder encoder = new VideoEncoder(
                    tempFile,
                    480,
                    480,
                    921600,
                    2);

                FrameExtractor extractor = new FrameExtractor(videoPath);
                extractor.setCallback(new FrameExtractor.OnFrameExtractingCallback() {
                    @Override
                    public void onFrameExtracting(long frameIndex, Bitmap frame, long pts, long frameDuration, int frameRotation, long videoDuration)
                    {
                        Log.e("frameIndex : ", "====================" + frameIndex);
                        Log.e("pts : ", "" + pts);
                        Log.e("duration : ", "" + frameDuration);
                        // A frame with a non-zero rotation tag is passed with that rotation to
                        // MediaUtils.adjustImage before any cropping or scaling.
                        if (frameRotation != 0) {
                            currentFrame = MediaUtils.adjustImage(frame, frameRotation, -1, -1);
                        } else {
                            currentFrame = Bitmap.createBitmap(frame);
                        }

                        // Progress is pts as a whole percentage of videoDuration. For example, pts
                        // 4500 of 9000 gives 50. It is published only when that integer changes,
                        // not once per frame.
                        int currentProgress = (int) ((pts/(float)videoDuration) * 100);
                        if (currentProgress != lastProgress)
                        {
                            lastProgress = currentProgress;
                            publishProgress(lastProgress);
                        }

                        if (scaleMode == ScaleMode.Full)
                        {
                            // Full mode crops the frame to its centred square, as the preview
                            // does, and turns it to 480x480 with no background behind it.
                            int side = Math.min(currentFrame.getWidth(), currentFrame.getHeight());
                            // For example, a 1280x720 frame gives side 720 and a crop starting at
                            // x 280, y 0.
                            currentFrame = Bitmap.createBitmap(currentFrame, (currentFrame.getWidth() - side) / 2,
                                    (currentFrame.getHeight() - side) / 2, side, side);
                            // Resized to 480x480, then turned by rotation and mirrored when
                            // flipped, in the same order the preview applies its view rotations.
                            Bitmap newFrame = BitmapUtils.rotate(BitmapUtils.getInstance().resize(currentFrame, 480, 480), rotation);
                            if(flipRotation == 180)
                            {
                                newFrame = BitmapUtils.flip(newFrame);
                            }
                            Canvas canvas = encoder.lockCanvas();
                            canvas.drawBitmap(newFrame, 0, 0, paint);
                            encoder.submitCanvas(canvas);
                            encoder.encodeFrame((int)frameDuration);


                            // Only a frame whose pts is exactly 0 sets the thumbnail, and in Full
                            // mode it is the finished square frame.
                            if (pts == 0)
                            {
                                thumbnailDrawable = new BitmapDrawable(getResources(), newFrame);
                            }
                        }
                        else
                        {
                            // Re-blur the background only on sampled frames
                            if(originalFrame == null && (frameSkip == 0 || blurredFrame == null || frameIndex < frameSkip || (frameIndex >= frameSkip && frameIndex % frameSkip == 0)))
                            {
                                // The background is rebuilt from the current frame only while
                                // originalFrame is null. With frameSkip 3, indices 0, 1, 2, 3, 6,
                                // 9 and so on rebuild it, and the frames in between reuse the
                                // previous blurredBackground. With frameSkip 0 every frame rebuilds
                                // it.
                                blurredFrame = BitmapUtils.getInstance().resize(currentFrame, 480, 480);
                                // The blur reads the 480x480 copy and writes through
                                // blurOutput into blurredBackground. That bitmap is then rotated
                                // and flipped to match the preview.
                                Allocation blurInput = Allocation.createFromBitmap(rs, blurredFrame, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                                intrinsicBlur.setInput(blurInput);
                                intrinsicBlur.forEach(blurOutput);
                                blurInput.destroy();
                                blurOutput.copyTo(blurredBackground);

                                blurredBackground = BitmapUtils.rotate(blurredBackground, rotation);
                                if(flipRotation == 180)
                                {
                                    blurredBackground = BitmapUtils.flip(blurredBackground);
                                }
                            }

                            // The frame is scaled, turned and mirrored before placement, so
                            // frameMatrix positions the bitmap exactly as it will be drawn.
                            currentFrame = BitmapUtils.scale(currentFrame, 480.0F);
                            currentFrame = BitmapUtils.rotate(currentFrame, rotation);
                            if(flipRotation == 180)
                            {
                                currentFrame = BitmapUtils.flip(currentFrame);
                            }

                            // Built once from the first frame's scaled size and reused for every
                            // later frame. A change of frame size mid-video would keep the first
                            // placement.
                            if(frameMatrix == null)
                            {
                                frameMatrix = new Matrix();
                                // The preview turns the whole view clockwise, then mirrors it, so
                                // an edge mode's frame goes to the edge the turn (Top, Right,
                                // Bottom, Left) and the mirror carry it to.
                                ScaleMode[] edges = {ScaleMode.Top, ScaleMode.Right, ScaleMode.Bottom, ScaleMode.Left};
                                ScaleMode placement = scaleMode;
                                for (int i = 0; i < 4; i++)
                                {
                                    if (edges[i] == scaleMode)
                                    {
                                        int edge = (i + (int) rotation / 90) % 4;
                                        placement = edges[flipRotation == 180 ? (4 - edge) % 4 : edge];
                                    }
                                }
                                switch (placement)
                                {
                                    // Centres along the short axis. A 480x270 frame is moved down
                                    // (480 - 270) / 2 = 105, and a 270x480 frame is moved right by
                                    // 105.
                                    case Fit:
                                        if(currentFrame.getWidth() > currentFrame.getHeight())
                                        {
                                            frameMatrix.postTranslate(0, (480 - currentFrame.getHeight())/2.0f);
                                        }
                                        else
                                        {
                                            frameMatrix.postTranslate((480 - currentFrame.getWidth())/2.0f, 0);
                                        }
                                        break;
                                    case Left:
                                        frameMatrix.postTranslate(0, 0);
                                        break;
                                    // Right and Bottom push the frame against the far edge. For
                                    // example, a 270-wide frame moves right by 480 - 270 = 210.
                                    case Right:
                                        frameMatrix.postTranslate(480 - currentFrame.getWidth(), 0);
                                        break;
                                    case Top:
                                        frameMatrix.postTranslate(0, 0);
                                        break;
                                    case Bottom:
                                        frameMatrix.postTranslate(0, 480 - currentFrame.getHeight());
                                        break;
                                    default:
                                        break;
                                }
                            }

                            // The background goes first and the frame is drawn on top through
                            // frameMatrix, so the blur shows only where the frame leaves the
                            // square uncovered.
                            Canvas canvas = encoder.lockCanvas();
                            if(originalFrame == null)
                            {
                                canvas.drawBitmap(blurredBackground, 0, 0, paint);
                            }
                            else
                            {
                                canvas.drawBitmap(blurredFrame, 0, 0, paint);
                            }
                            canvas.drawBitmap(currentFrame, frameMatrix, paint);
                            encoder.submitCanvas(canvas);
                            encoder.encodeFrame((int)frameDuration);

                            // The first frame is composed the same way into a separate bitmap
                            // through composeFrames, so the share thumbnail matches the encoded
                            // picture.
                            if(pts == 0)
                            {
                                if(originalFrame == null)
                                    thumbnailDrawable = new BitmapDrawable(getResources(), composeFrames(blurredBackground, currentFrame, frameMatrix));
                                else
                                    thumbnailDrawable = new BitmapDrawable(getResources(), composeFrames(blurredFrame, currentFrame, frameMatrix));
                            }
                        }
                    }

                    @Override
                    public void onFrameExtractingError(Exception e)
                    {
                        Log.e("extracting error", "" + e.getMessage());
                        com.app.crash.report.CrashReporter.getInstance().log("extracting error : " + e.getMessage());
                        encoder.release();
                        rs.destroy();
                    }

                    @Override
                    public void onFrameExtractingCompleted()
                    {
                        encoder.encodeFrame(-1);
                        encoder.release();
                        // Encoding is finished and the encoder released before the merge reads the
                        // temporary file. The trim start is passed in seconds, for example 2500 ms
                        // becomes 2.5.
                        mediaApi.mergeVideoEx(tempFile.getAbsolutePath(), videoPath, outputPath, 0, startTime / 1000.0f);
                        rs.destroy();

                        publishProgress(100);

                        try
                        {
                            Thread.sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                        }

                        // Picker mode records the edited path on the Video, posts it as a
                        // VideoEvent and returns a file Uri. Standalone mode inserts a media store
                        // row with title, name, time taken, MIME type and path, returns the new
                        // row's Uri, and asks the media scanner to index the file.
                        if (pickedVideo != null) {
                            pickedVideo.setEditedPath(outputPath);
                            new VideoEvent(pickedVideo).post();
                            resultUri = Uri.fromFile(new File(outputPath));
                        } else {
                            ContentValues values = new ContentValues(7);
                            values.put(MediaStore.Video.Media.TITLE, fileName);
                            values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
                            values.put(MediaStore.Video.Media.DATE_TAKEN, savedTimestamp);
                            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                            values.put(MediaStore.Video.Media.DATA, outputPath);

                            resultUri = TrimActivity.this.getContentResolver().insert(
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                            MediaScannerConnection.scanFile(TrimActivity.this,
                                new String[] { outputPath }, null, null);
                        }
                    }
                });

                // With no skip every frame between the bounds is extracted. Otherwise the skip
                // step is passed as well, which is what sets frameIndex for the background
                // sampling above.
                if(frameSkip == 0)
                {
                    // Milliseconds become seconds. For example, start 2500 and end 7500 give
                    // extract(2.5, 7.5).
                    extractor.extract(startTime/1000.f, endTime/1000.f);
                }
                else
                {
                    extractor.extract(startTime/1000.f, endTime/1000.f, frameSkip);
                }
            }
            catch (Exception e)
            {
                Log.e("save file error", "" + e.getMessage());
                com.app.crash.report.CrashReporter.getInstance().log("save file error : " + e.getMessage());
                e.printStackTrace();
            }

            return resultUri;
        }

        /**
         * Runs on the main thread for each publishProgress call from the frame callback and the
         * completion step, moving the ring to that percent.
         */
        @Override
        protected void onProgressUpdate(Integer ... progress)
        {
            saveProgress.setProgress(progress[0]);
        }

        /**
         * Clears the saving flag so back navigation works again when the task is cancelled.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            isSaving = false;
        }

        /**
         * Runs on the main thread with the worker's Uri. A failure hides the mask, shows an error
         * and logs an event with the SDK level. On success the done image fades over 500 ms, after
         * which the picker flow closes the screen and the standalone flow fills and opens the
         * share panel.
         */
        @Override
        protected void onPostExecute(final Uri uri)
        {
            super.onPostExecute(uri);

            try
            {
                // A picked video returns its file's Uri and a standalone one its media store
                // entry, so a null Uri means the save failed.
                if (uri == null || uri.getPathSegments() == null) {
                    savedUri = null;
                    saveMaskView.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();
                    FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);
                }
                else
                {
                    savedUri = uri;

                    saveProgress.setVisibility(View.INVISIBLE);
                    saveDoneImage.setAlpha(1.0f);
                    saveDoneImage.setVisibility(View.VISIBLE);

                    saveDoneImage.animate().alpha(0.0f).setDuration(500).setInterpolator(
                        new DecelerateInterpolator()).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            saveMaskView.setVisibility(View.GONE);
                            savedUri = uri;

                            if (pickedVideo != null) {
                                finish();
                            } else {
                                // The thumbnail and path shown here come from the save that just
                                // finished: the drawable from its pts 0 frame and the path rebuilt
                                // from savedTimestamp.
                                sharePreviewButton.setBackground(thumbnailDrawable);
                                String path = outputDirectory + File.separator + DateFormat.format("yyyy-MM-dd_kk.mm.ss", savedTimestamp).toString() + ".mp4";
                                sharePathText.setText(path);
                                shareView.setVisibility(View.VISIBLE);
                            }
                        }
                    }).start();

                    FlurryAgent.logEvent("Saved.");
                }
            }
            catch (Exception ex)
            {
                saveMaskView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();
                FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);
            }

            // Cleared after either branch and before the fade ends, so back navigation works again
            // while the done image is still animating.
            isSaving = false;
        }
    }
}
