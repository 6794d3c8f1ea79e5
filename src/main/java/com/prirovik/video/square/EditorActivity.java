/*
 * Drives a square video editor: onCreate probes the picked file, sizes a square preview and wires
 * the menus, and a MediaPlayer plays into a TextureView whose transform follows the chosen scale
 * mode. A 100 ms timer feeds progressHandler, which shows each sticker only inside its time range
 * and stops playback at the trim end. Menu handlers edit shared fields: startPosition,
 * endPosition, scaleMode, rotationAngle, flipAngle, and the paired stickerViews and range rows.
 * SaveVideoTask copies that state on the UI thread, redraws each extracted frame onto a 480x480
 * canvas, encodes it, adds audio and registers the file, then opens the share view.
 */
package com.prirovik.video.square;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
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
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.MediaColumns;
import android.provider.MediaStore.Video.VideoColumns;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.Selection;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.flurry.android.FlurryAgent;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.prirovik.common.share.FacebookShareHandler;
import com.prirovik.common.share.ShareHelper;
import com.prirovik.common.share.ShareTarget;
import com.prirovik.common.ui.RangeSeekBar;
import com.prirovik.common.ui.StickerAdapter;
import com.prirovik.common.ui.StickerView;
import com.prirovik.common.util.AnalyticsSettings;
import com.prirovik.common.util.AppStartup;
import com.prirovik.common.util.AppState;
import com.prirovik.common.util.BitmapUtils;
import com.prirovik.common.util.ScreenUtils;
import com.prirovik.common.util.VideoEncoder;
import com.prirovik.music.MusicActivity;
import com.prirovik.music.beans.Audio;
import com.brilano.video.medialib.FrameExtractor;
import com.brilano.video.medialib.MediaApi;
import com.brilano.video.medialib.MediaInfo;
import com.brilano.video.medialib.MediaUtils;

import net.prirovik.videoeditor.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own SurfaceTextureListener, so the preview player attaches once the texture surface
 * exists. It is also the OnClickListener for the video view, the top bar, the share view and the
 * music controls. The public on...Clicked(View) methods handle the editing menus.
 */
public class EditorActivity extends Activity implements
        TextureView.SurfaceTextureListener, View.OnClickListener, AppState.Screen {

    /**
     * Output folder on external storage. Saved files are named from saveTime inside it, and the
     * share code rebuilds the same path from these two values.
     */
    public static final String saveDirectory = Environment
            .getExternalStorageDirectory().toString()
            + File.separator
            + "VideoEditor";
    /**
     * Points at the live editor from onCreate until onDestroy clears it.
     */
    public static EditorActivity instance = null;

    /**
     * Filled from the display metrics in onCreate. screenWidth is both the side of the square
     * preview and the divisor that turns screen pixels into the 480-pixel output space; on a
     * 1080-pixel screen the factor is 480/1080.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;
    /**
     * Inset per side, in 480-based units, for the Small mode of a square video. The preview scales
     * it by screenWidth/480 and doubles it, so on a 1080-pixel screen 80 becomes 180 per side and
     * the video 720 wide. The save path passes 480 - 160 = 320 to BitmapUtils.scale.
     */
    public static int smallPadding = 80;
    /**
     * Middle inset. On a 1080-pixel screen 50 * 1080 / 480 gives 112 per side in integer math, and
     * the save path uses 480 - 100 = 380.
     */
    public static int middlePadding = 50;
    /**
     * Large inset. On a 1080-pixel screen this gives 22 per side, and the save path uses 480 - 20
     * = 460.
     */
    public static int largePadding = 10;
    public static final int defaultDurations[] = { 60, 30, 30, 30, 30 };
    /**
     * Most recently used sticker asset paths, newest first. The sticker grid handler moves a
     * reused path to the front and drops index 19 before adding a new one, so the list holds at
     * most 20. loadRecentStickers and saveRecentStickers keep it in the default shared
     * preferences.
     */
    public static ArrayList<String> recentStickers = new ArrayList<String>(20);

    /**
     * Font asset names and color strings from resource arrays. Button tags index into them, and
     * the first font file is also the watermark's starting typeface.
     */
    public String fontFiles[] = null;
    public String fontColors[] = null;
    /**
     * Lets onResume load recent stickers and pick a sticker category only on the first resume
     * after creation.
     */
    private boolean firstResume = true;
    private String videoPath;
    private Bitmap thumbnail;
    private MediaInfo mediaInfo;
    private View topView;
    /**
     * Square container that holds the preview and, on top of it, every StickerView the user adds.
     */
    public RelativeLayout mainView;
    public ViewGroup mainMenu;
    /**
     * Holds the main menu items; clearMainMenuSelection walks its children.
     */
    public LinearLayout mainMenuContainer;
    private TextureView videoTexture;
    private ImageView backgroundView;
    private HorizontalScrollView textColorScrollView;
    private LinearLayout textColorContainer;
    private HorizontalScrollView fontScrollView;
    private LinearLayout fontContainer;
    private TextView watermarkText;
    /**
     * Double-tap state for the watermark: tapCount is 0 or 1, and lastTapTime holds the first
     * tap's time in milliseconds.
     */
    private int tapCount;
    private long lastTapTime;
    private EditText editText;
    /** Save buttons. **/
    private View saveButton;
    private View okButton;
    private boolean musicPendingStart = true;
    /** Save Video. **/
    private boolean saving = false;
    /**
     * Non-null only after a successful save; the share buttons and the share preview do nothing
     * while it is null.
     */
    private Uri savedUri;
    /**
     * Milliseconds stamp taken when a save begins. The output file name, and every later rebuild
     * of its path for sharing and for the path label, format this same value with the same
     * pattern, so it must not change between saving and sharing.
     */
    long saveTime;
    private View saveMask;
    /**
     * Save overlay parts: the ring shows progress from 1 to 100, and the done image fades out
     * after a successful save.
     */
    private DonutProgress saveProgress;
    private ImageView saveDoneImage;
    /**
     * Working bitmaps of the save task. currentFrame is the frame being drawn. backgroundFrame is
     * the prepared picture background. backgroundBitmap is the decoded picture, or null when the
     * blurred-video background is chosen.
     */
    Bitmap currentFrame;
    Bitmap backgroundFrame;
    Bitmap backgroundBitmap;
    /*** Share. ***/
    private View shareView;
    /**
     * Share view parts shown after a save: the output path label and a button whose background
     * becomes the first saved frame.
     */
    TextView sharePathText;
    private ImageButton sharePreviewButton;
    private Drawable previewDrawable;
    /**
     * Share targets resolved once by app package name. A null target means the app was not found,
     * and its icon is disabled.
     */
    private ShareTarget facebookTarget;
    private ShareTarget messengerTarget;
    private ShareTarget instagramTarget;
    private ShareTarget twitterTarget;
    private ShareTarget youtubeTarget;
    private ShareTarget otherTarget;
    private FacebookShareHandler shareCallback;
    /** Range menu buttons. */
    private ImageButton itemPlayButton;
    private ImageButton itemPauseButton;
    /** SubMenus. */
    private ViewGroup trimMenu;
    private TextView trimStartText;
    private TextView trimTotalText;
    private TextView trimEndText;
    private RangeSeekBar trimSeekBar;
    private ViewGroup fitHorizontalMenu;
    private ViewGroup fitVerticalMenu;
    private ViewGroup fitSquareMenu;
    private HorizontalScrollView bgScrollView;
    private ViewGroup stickerMenu;
    private ViewGroup orientationMenu;
    private View bgMenu;
    private LinearLayout bgContainer;
    public View rangeMenu;
    public ScrollView rangeScrollView;
    public LinearLayout rangeContainer;
    private GridView stickerGrid;
    /**
     * Big play button over the preview, used whenever the range menu is hidden.
     */
    ImageButton playButton;

    private View musicMenu;
    private View textMenu;
    private View trimMenuItem;
    /**
     * Tracks whether the preview is meant to be stopped. Play handlers start the players only when
     * it is true, and every pause path sets it.
     */
    private boolean paused = true;
    /**
     * The main menu item whose sub menu is open; clicking it again closes the sub menu and clears
     * this to null.
     */
    private View selectedMenuItem = null;
    /**
     * The background thumbnail last chosen. Its tag is 1 to 30: tag 1 means the blurred video
     * thumbnail, any other tag a picture from assets.
     */
    private ImageView selectedBgView = null;
    /**
     * Drives both the preview transform in applyScaleMode and the frame layout in SaveVideoTask.
     * Fit is the default; setupFitMenu switches square videos to Middle.
     */
    private ScaleMode scaleMode = ScaleMode.Fit;
    /**
     * Mirror state, 0 or 180 degrees about the Y axis, applied to the preview views and to the
     * saved frames.
     */
    private float flipAngle = 0;
    /**
     * Clockwise turn in steps of 90, cycling 0, 90, 180, 270. The same angle rotates the saved
     * frames and backgrounds.
     */
    private float rotationAngle = 0;

    /**
     * Trim bounds in milliseconds. endPosition is first set to the full duration in
     * onSurfaceTextureAvailable, and both move with the trim bar; the save path extracts only
     * between them.
     */
    private int startPosition = 0;
    private int endPosition;
    /**
     * Video length in milliseconds from the prepared player, zero until onSurfaceTextureAvailable
     * runs. Range bars store percentages of it.
     */
    private long duration;
    /**
     * Playback position saved by onPause, or -1 when none has been saved.
     * onSurfaceTextureAvailable seeks to it when no auto-play is pending.
     */
    private int pausePosition = -1;
    /**
     * Sticker views in the order they were added. Entry i belongs to child i of rangeContainer
     * because both are appended for the same click. The handler, the range callbacks and the save
     * task all rely on that pairing.
     */
    public ArrayList<StickerView> stickerViews = new ArrayList<StickerView>();
    /**
     * Plays the chosen soundtrack on a loop beside the muted video; musicPath tells whether a
     * track is loaded.
     */
    MediaPlayer musicPlayer = new MediaPlayer();
    private Audio music;
    private String musicPath;
    private TextView musicTitle;
    private ImageButton deleteMusicButton;
    /**
     * fontIndex is the font picked in the open text menu, selectedFontIndex the one committed to
     * the watermark, and selectedFontButton the highlighted button.
     */
    private int fontIndex = 0;
    private int selectedFontIndex = 0;
    private Button selectedFontButton = null;

    /**
     * True between surface availability and destruction; the play button's enabled state is set
     * from it.
     */
    private boolean surfaceReady = false;
    /**
     * Prepared in onSurfaceTextureAvailable once a surface exists; released and nulled in
     * onDestroy.
     */
    private MediaPlayer videoPlayer = new MediaPlayer();
    /**
     * Set once the timer tick stops playback at the trim end, so that stop runs once. Every play
     * path clears it.
     */
    private boolean reachedEnd = false;
    /**
     * Gets a 100 ms task when the surface appears and is cancelled in onDestroy.
     */
    private Timer progressTimer = new Timer();

    /**
     * Runs on the main thread for each timer tick, so it may touch views. While playing, it checks
     * every range row against the current position, then stops playback at the trim end.
     */
    Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (videoPlayer != null && videoPlayer.isPlaying() && !reachedEnd) {
                for (int i = 0; i < rangeContainer.getChildCount(); i++) {
                    RangeSeekBar seekBar = (RangeSeekBar) rangeContainer.getChildAt(i)
                            .findViewById(R.id.item_sticker_range_seek_bar);
                    // Row bounds are percentages of duration. Duration 60000 with a range of 25 to
                    // 50 gives start 15000 and end 30000 ms, so the sticker shows from 15 s to 30
                    // s inclusive.
                    int start = (int) (duration * seekBar.getCurrentRange()[0] / 100);
                    int end = (int) (duration * seekBar.getCurrentRange()[1] / 100);
                    if (videoPlayer.getCurrentPosition() >= start
                            && videoPlayer.getCurrentPosition() <= end) {
                        if (stickerViews.get(i).getVisibility() != View.VISIBLE) {
                            stickerViews.get(i).setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Outside its range a sticker is only hidden. It stays in mainView and
                        // stickerViews, so the index pairing holds.
                        stickerViews.get(i).setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Stops at endPosition rather than at the file end. The startPosition != endPosition
            // test skips the stop for an empty trim range, and reachedEnd keeps it from repeating
            // on later ticks.
            if (videoPlayer != null && videoPlayer.getCurrentPosition() >= endPosition
                    && startPosition != endPosition && !reachedEnd) {
                reachedEnd = true;
                videoPlayer.pause();
                // Seeking back leaves the preview at the trim start, so the next play begins
                // there; the music rewinds to its beginning.
                videoPlayer.seekTo(startPosition);
                if (musicPath != null && musicPlayer.isPlaying()) {
                    musicPlayer.pause();
                    musicPlayer.seekTo(0);
                }
                paused = true;
                // Playback controls differ by mode. The range menu has its own play and pause
                // buttons, so the big play button is shown only when that menu is hidden.
                if (rangeMenu.getVisibility() == View.VISIBLE) {
                    itemPlayButton.setVisibility(View.VISIBLE);
                    itemPauseButton.setVisibility(View.INVISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
        }

    };

    /**
     * Stops early with a toast and finish() when no path arrives or the file can't be probed.
     * Every setup call below needs mediaInfo and the views found here, so they run only after both
     * checks pass.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_square);
        // Loaded first because setupTextMenu indexes both arrays.
        fontFiles = getResources().getStringArray(R.array.font_file_name);
        fontColors = getResources().getStringArray(R.array.font_color);
        instance = this;

        Intent intent = getIntent();
        if (intent != null) {
            // The caller passes the source file under the videoPath extra.
            videoPath = intent.getExtras().getString("videoPath");
        }
        if (videoPath == null) {
            // No video path given.
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_LONG)
                    .show();
            finish();
        } else {
            // Check media info.
            mediaInfo = new MediaApi().getMediaInfo(videoPath);
            if (mediaInfo == null) {
                Toast.makeText(getApplicationContext(), R.string.pick_video_error,
                        Toast.LENGTH_LONG).show();
                finish();
            } else {
                // Get screen size related info
                thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath,
                        MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
                screenWidth = ScreenUtils.getDisplayMetrics(this).widthPixels;
                screenHeight = ScreenUtils.getDisplayMetrics(this).heightPixels;

                topView = findViewById(R.id.editor_top_view);
                /** Main View. */
                mainView = (RelativeLayout) findViewById(R.id.editor_main_view);
                mainMenu = (ViewGroup) findViewById(R.id.editor_main_menu);
                mainMenuContainer = (LinearLayout) findViewById(R.id.main_menu_scroll_container_view);

                videoTexture = (TextureView) findViewById(R.id.editor_front_video_texture_view);
                // Registering the listener here lets onSurfaceTextureAvailable prepare the player
                // once the surface exists.
                videoTexture.setSurfaceTextureListener(this);
                videoTexture.setOnClickListener(this);
                backgroundView = (ImageView) findViewById(R.id.editor_bg_image_view);
                saveMask = findViewById(R.id.editor_save_mask_view);
                saveProgress = (DonutProgress) findViewById(R.id.editor_save_progress);
                saveDoneImage = (ImageView) findViewById(R.id.editor_save_done_image_view);
                trimMenu = (ViewGroup) findViewById(R.id.editor_sub_menu_trim);
                fitHorizontalMenu = (ViewGroup) findViewById(R.id.editor_sub_menu_fit_h);
                fitVerticalMenu = (ViewGroup) findViewById(R.id.editor_sub_menu_fit_v);
                fitSquareMenu = (ViewGroup) findViewById(R.id.editor_sub_menu_fit_xy);
                bgMenu = findViewById(R.id.editor_sub_menu_bg);
                stickerMenu = (ViewGroup) findViewById(R.id.editor_sub_menu_sticker);
                orientationMenu = (ViewGroup) findViewById(R.id.editor_sub_menu_orientation);
                musicMenu = findViewById(R.id.editor_sub_menu_music);
                textMenu = findViewById(R.id.editor_sub_menu_text);
                playButton = (ImageButton) findViewById(R.id.button_play);
                playButton.setOnClickListener(this);
                /** top menu. **/
                saveButton = findViewById(R.id.button_top_save);
                okButton = findViewById(R.id.button_top_ok);
                findViewById(R.id.button_top_back).setOnClickListener(this);
                saveButton.setOnClickListener(this);
                okButton.setOnClickListener(this);

                // Order matters: setupPreview uses screenWidth and the views found above,
                // setupFitMenu reads mediaInfo, and setupTextMenu needs the font arrays loaded at
                // the top.
                setupPreview();
                setupTrimBar();
                setupFitMenu();
                setupBackgroundList();
                setupRangeMenu();
                setupMusicMenu();
                setupTextMenu();
                setupShareTargets();
                setupShareCallback();
            }
        }
    }

    /**************************************************************
     * Preview
     **************************************************************/
    private void setupPreview() {
        // Gives the player its data source, then makes the background, the container and the
        // texture all screenWidth square. Preparation waits for the surface in
        // onSurfaceTextureAvailable. A source the player rejects ends the activity before any
        // layout change.
        try {
            startPosition = 0;
            videoPlayer.setDataSource(videoPath);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        }
        // One side length defines the whole preview, so the same screenWidth serves as the scale
        // between screen and 480-pixel output.
        ViewGroup.LayoutParams params = mainView.getLayoutParams();
        params.width = screenWidth;
        params.height = screenWidth;
        mainView.setLayoutParams(params);

        ViewGroup.LayoutParams bgParams = backgroundView.getLayoutParams();
        bgParams.width = screenWidth;
        bgParams.height = screenWidth;
        backgroundView.setLayoutParams(bgParams);

        if (thumbnail != null) {
            // Shrinks the thumbnail to 480x480 and blurs it with radius 20, the same look that
            // background tag 1 restores later.
            Bitmap previewBitmap = BitmapUtils.getInstance().resize(thumbnail, 480, 480);
            backgroundView.setImageBitmap(BitmapUtils.fastBlur(previewBitmap, 20, false));
        } else {
            Toast.makeText(getApplicationContext(), R.string.preview_image_error, Toast.LENGTH_SHORT)
                    .show();
        }

        ViewGroup.LayoutParams params2 = videoTexture.getLayoutParams();
        params2.width = screenWidth;
        params2.height = screenWidth;
        videoTexture.setLayoutParams(params2);

        // surfaceReady is false until onSurfaceTextureAvailable has run, so play stays disabled
        // until then.
        playButton.setEnabled(surfaceReady);
    }

    /**
     * Binds the trim labels and the range bar. Each drag turns the percentages into startPosition
     * and endPosition, rewinds both players and redraws the three labels.
     */
    private void setupTrimBar() {
        trimMenuItem = findViewById(R.id.menu_item_trim);
        // Set up the video duration for the editor.
        String minutes = formatTime(TimeUnit.MILLISECONDS.toMinutes(duration));
        // duration is still zero during onCreate, so these labels start as 00:00;
        // onSurfaceTextureAvailable rewrites them once the player knows the length.
        String seconds = formatTime(TimeUnit.MILLISECONDS.toSeconds(duration) % 60);

        trimStartText = (TextView) findViewById(R.id.editor_trim_start_text_view);
        trimTotalText = (TextView) findViewById(R.id.editor_trim_total_text_view);
        trimEndText = (TextView) findViewById(R.id.editor_trim_end_text_view);
        trimTotalText.setText("TOTAL:" + minutes + ":" + seconds);
        trimEndText.setText(minutes + ":" + seconds);
        trimSeekBar = (RangeSeekBar) findViewById(R.id.editor_trim_seek_bar);
        trimSeekBar.setRange(0, 100);// Set range as percentage from total duration;
        trimSeekBar
                .setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
                    @Override
                    public void onRangeChanged(RangeSeekBar bar, float minValue, float maxValue) {
                        // Example: duration 90000 ms with thumbs at 10 and 50 gives startPosition
                        // 9000 and endPosition 45000. The labels read 00:09 and 00:45, and the
                        // total of 36000 ms shows as TOTAL:00:36.
                        startPosition = (int) (duration * minValue / 100);
                        String startMinutes = formatTime(TimeUnit.MILLISECONDS.toMinutes(startPosition));
                        String startSeconds = formatTime(TimeUnit.MILLISECONDS.toSeconds(startPosition) % 60);
                        endPosition = (int) (duration * maxValue / 100);
                        String endMinutes = formatTime(TimeUnit.MILLISECONDS.toMinutes(endPosition));
                        String endSeconds = formatTime(TimeUnit.MILLISECONDS.toSeconds(endPosition) % 60);
                        String totalMinutes = formatTime(TimeUnit.MILLISECONDS
                                .toMinutes(endPosition - startPosition));
                        String totalSeconds = formatTime(TimeUnit.MILLISECONDS
                                .toSeconds(endPosition - startPosition) % 60);
                        // pause and move to start
                        videoPlayer.pause();
                        // Any trim change pauses and seeks to the new start, so playback can't
                        // continue outside the new range; music rewinds to 0.
                        videoPlayer.seekTo(startPosition);
                        if (musicPath != null && musicPlayer.isPlaying()) {
                            musicPlayer.pause();
                            musicPlayer.seekTo(0);
                        }
                        paused = true;
                        playButton.setVisibility(View.VISIBLE);

                        trimStartText.setText(startMinutes + ":" + startSeconds);
                        trimEndText.setText(endMinutes + ":" + endSeconds);
                        trimTotalText.setText("TOTAL:" + totalMinutes + ":" + totalSeconds);
                    }

                    @Override
                    public void onThumbChanged(RangeSeekBar bar, RangeSeekBar.Thumb thumb, int value,
                            float minValue, float maxValue) {

                    }
                });
    }

    /**
     * Pads one-digit values to two: 0 gives 00, 7 gives 07, and 42 stays 42. Values of 100 or more
     * and negatives are returned unpadded.
     */
    private String formatTime(long time) {
        String timeStr = "" + time;
        if (time == 0) {
            timeStr = "00";
        } else if (time > 0 && time < 10) {
            timeStr = "0" + time;
        }
        return timeStr;
    }

    /**
     * Square videos switch to Middle and highlight that item. Other videos keep Fit and highlight
     * the Fit item in both fit sub menus, because onMainMenuItemClicked later shows only one of
     * them, depending on shape and rotation.
     */
    private void setupFitMenu() {
        // Highlight the default fit item.
        if (mediaInfo.getWidth() == mediaInfo.getHeight()) {
            scaleMode = ScaleMode.Middle;
            highlightMenuItem(findViewById(R.id.menu_item_fit_middle));
        } else {
            highlightMenuItem(findViewById(R.id.menu_item_fit_fit_h));
            highlightMenuItem(findViewById(R.id.menu_item_fit_fit_v));
        }
    }

    private void setupBackgroundList() {
        bgScrollView = (HorizontalScrollView) findViewById(R.id.editor_bg_image_scroll_view);
        bgContainer = (LinearLayout) findViewById(R.id.editor_bg_image_scroll_container_view);

        // Set button width proportional to screen.
        final int width = 69;
        final int margin = 10;
        final int padding = 2;
        final int baseWidth = 480;

        // Each thumbnail is square and 69/480 of the screen wide. With integer division a
        // 1080-pixel screen gives 155 pixels, a 22-pixel margin and 4-pixel padding.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                screenWidth * width / baseWidth, screenWidth * width / baseWidth);
        int buttonMargin = screenWidth * margin / baseWidth;
        params.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);
        int imagePadding = screenWidth * padding / baseWidth;
        // Builds 30 thumbnails from bg_N_preview.png in assets and tags each with N. A missing
        // asset is logged and leaves that thumbnail empty but still clickable.
        for (int i = 1; i <= 30; i++) {
            ImageView bgImage;
            bgImage = new ImageView(this);
            String fileName = "images/bg/bg_" + i + "_preview.png";
            try {
                // Only the small preview images are decoded here; the full bg_N.jpg is read when
                // the thumbnail is chosen.
                bgImage.setImageBitmap(BitmapFactory.decodeStream(getAssets().open(fileName)));
            } catch (IOException e) {
                e.printStackTrace();
            }
            bgContainer.addView(bgImage);
            bgScrollView.scrollTo(0, 0);

            bgImage.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
            bgImage.setBackgroundDrawable(null);
            bgImage.setLayoutParams(params);
            // The tag ties the thumbnail to its full image bg_N.jpg and marks tag 1 as the
            // blurred-video option. SaveVideoTask reads the tag again to load the same picture.
            bgImage.setTag(i);

            bgImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removes the previous highlight first. Tag 1 shows selection by swapping its
                    // drawable and the others by a colored background, so each is undone the same
                    // way it was set.
                    if (selectedBgView != null) {
                        if ((Integer) selectedBgView.getTag() == 1) {
                            selectedBgView.setImageDrawable(getResources().getDrawable(
                                    R.drawable.button_blur_bg));
                        } else {
                            selectedBgView.setBackgroundColor(getResources().getColor(
                                    android.R.color.transparent));
                        }
                    }
                    ImageView bgView = (ImageView) v;
                    int bgId = (Integer) v.getTag();

                    // Tag 1 restores the blurred thumbnail shown at start. Without a thumbnail the
                    // old background stays and a toast reports it.
                    if (bgId == 1) {
                        bgView.setImageDrawable(getResources().getDrawable(
                                R.drawable.button_blur_bg_on));
                        if (thumbnail != null) {
                            Bitmap previewBitmap = BitmapUtils.getInstance().resize(thumbnail, 480, 480);
                            backgroundView.setImageBitmap(BitmapUtils.fastBlur(previewBitmap, 20, false));
                        } else {
                            Toast.makeText(getApplicationContext(),
                                    R.string.preview_image_error, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        bgView.setBackgroundColor(getResources().getColor(
                                R.color.button_bg_border));
                        // Other tags load the full picture from assets and blur it with radius 20
                        // through BitmapUtils.blur. A read error is only logged, and the previous
                        // background stays on screen.
                        String fileName = "images/bg/bg_" + bgId + ".jpg";
                        try {
                            backgroundView.setImageBitmap(BitmapUtils.blur(EditorActivity.this,
                                    BitmapFactory.decodeStream(getAssets().open(fileName)), 20.0F));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Recorded even when the image failed to load, so SaveVideoTask tries the same
                    // file again.
                    selectedBgView = bgView;
                }
            });

            // Thumbnail 1 starts selected, matching the blurred background setupPreview already
            // shows.
            if (i == 1) {
                selectedBgView = bgImage;
            }
        }
    }

    /**
     * Only finds the range menu views; its rows are added later, one per sticker, by the sticker
     * grid handler.
     */
    private void setupRangeMenu() {
        rangeMenu = findViewById(R.id.editor_range_menu_view);
        rangeScrollView = (ScrollView) findViewById(R.id.editor_range_scroll_view);
        rangeContainer = (LinearLayout) findViewById(R.id.editor_range_scroll_container_view);
        stickerGrid = (GridView) findViewById(R.id.editor_sticker_grid_view);

        /** Buttons. */
        itemPlayButton = (ImageButton) findViewById(R.id.button_item_play);
        itemPauseButton = (ImageButton) findViewById(R.id.button_item_pause);
    }

    /**
     * The select view and the delete button are both handled in onClick.
     */
    private void setupMusicMenu() {
        musicTitle = (TextView) findViewById(R.id.music_title);
        deleteMusicButton = (ImageButton) findViewById(R.id.button_delete_music);
        deleteMusicButton.setOnClickListener(this);
        findViewById(R.id.select_music_view).setOnClickListener(this);
    }

    private void setupTextMenu() {
        textColorScrollView = (HorizontalScrollView) findViewById(R.id.editor_text_color_scroll_view);
        textColorContainer = (LinearLayout) findViewById(R.id.editor_text_color_scroll_container_view);
        fontScrollView = (HorizontalScrollView) findViewById(R.id.editor_text_font_scroll_view);
        fontContainer = (LinearLayout) findViewById(R.id.editor_text_font_scroll_container_view);
        watermarkText = (TextView) findViewById(R.id.editor_watermark_text_view);
        // The watermark starts in the first font, which matches the starting fontIndex and
        // selectedFontIndex of 0.
        Typeface watermarkTypeface = Typeface.createFromAsset(getAssets(), "fonts/"
                + fontFiles[0]);
        watermarkText.setTypeface(watermarkTypeface);
        // Example: taps at 1000 and 1300 ms open the text menu, show the keyboard and reset the
        // counter. Taps at 1000 and 1700 ms only reset it, so a third tap starts a new pair.
        watermarkText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A double tap opens the text menu.
                if (tapCount == 0) {
                    lastTapTime = System.currentTimeMillis();
                    tapCount++;
                } else if (tapCount == 1) {
                    // The second tap must come less than 500 ms after the first.
                    if (System.currentTimeMillis() - lastTapTime < 500) {
                        // performClick goes through onMainMenuItemClicked, which copies the
                        // watermark into editText before it takes focus.
                        findViewById(R.id.menu_item_text).performClick();
                        editText.requestFocus();
                        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                                .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                    tapCount = 0;
                    lastTapTime = 0;
                } else {
                    tapCount = 0;
                    lastTapTime = 0;
                }
            }
        });
        editText = (EditText) findViewById(R.id.editor_edit_text);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed, hiding the keyboard; other actions return
                // false and keep their default behaviour. The paths that close the text menu call
                // onEditorAction with Done to reuse this.
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) v.getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        setupTextColors();
        setupFonts();
    }

    private void setupTextColors() {
        // Set button width proportional to screen.
        final int width = 60;
        final int baseWidth = 480;

        // Each swatch is 60/480 of the screen wide, 135 pixels on a 1080-pixel screen, and as tall
        // as the strip.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ScreenUtils.getDisplayMetrics(this).widthPixels * width
                / baseWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < fontColors.length; i++) {
            Button button;
            button = new Button(this);
            textColorContainer.addView(button);
            textColorScrollView.scrollTo(0, 0);

            // Each fontColors entry must be a string Color.parseColor accepts; otherwise it throws
            // IllegalArgumentException and setup fails.
            button.setBackgroundColor(Color.parseColor(fontColors[i]));

            button.setLayoutParams(params);
            button.setTag(i);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only editText changes color here. The watermark takes the color when the
                    // text menu is closed through the OK or back paths.
                    int currentId = (Integer) v.getTag();
                    int color = Color.parseColor(fontColors[currentId]);
                    editText.setTextColor(color);
                }
            });
        }
    }

    /**
     * Adds one button per font file, each showing the app name in that font as a preview of the
     * face. Button 0 starts highlighted and becomes selectedFontButton.
     */
    private void setupFonts() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        for (int i = 0; i < fontFiles.length; i++) {
            Button button = new Button(this);
            fontContainer.addView(button);
            fontScrollView.scrollTo(0, 0);

            Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontFiles[i]);
            button.setTextSize(20);
            if (i == 0) {
                button.setTextColor(getResources()
                        .getColor(R.color.font_button_color_selected));
                selectedFontButton = button;
            } else {
                button.setTextColor(getResources()
                        .getColor(R.color.font_button_color));
            }
            button.setTypeface(typeface);
            button.setText(R.string.app_name);
            button.setLayoutParams(params);
            button.setTag(i);
            button.setBackgroundDrawable(null);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Button button = (Button) v;
                    int index = (Integer) v.getTag();

                    // fontIndex is the font being tried. It becomes selectedFontIndex only when
                    // the text menu closes, and the highlight shown on reopening comes from
                    // selectedFontIndex.
                    fontIndex = index;

                    // Moves the highlight: the old button gets the normal color before the clicked
                    // one gets the selected color, so one button stays highlighted.
                    selectedFontButton.setTextColor(getResources()
                            .getColor(R.color.font_button_color));
                    selectedFontButton = button;
                    selectedFontButton.setTextColor(getResources()
                            .getColor(R.color.font_button_color_selected));

                    // The typeface is built from the asset again on each click. Only editText uses
                    // it until the menu closes.
                    Typeface typeface = Typeface.createFromAsset(getAssets(),
                            "fonts/" + fontFiles[index]);
                    editText.setTypeface(typeface);
                }
            });
        }
    }

    /**
     * Called when the text menu opens. It makes the highlighted font match the last committed one,
     * selectedFontIndex, and points selectedFontButton at that button again.
     */
    private void updateFontSelection() {
        for (int i = 0; i < fontContainer.getChildCount(); i++) {
            Button button = (Button) fontContainer.getChildAt(i);
            // Each tag holds the button's index into fontFiles, set when the buttons were built.
            int index = (Integer) button.getTag();
            if (index == selectedFontIndex) {
                button.setTextColor(getResources()
                        .getColor(R.color.font_button_color_selected));
                selectedFontButton = button;
            } else {
                button.setTextColor(getResources()
                        .getColor(R.color.font_button_color));
            }
        }
    }

    /**
     * Each outcome of a Facebook share, whether success, cancel or error, only shows a toast.
     */
    private void setupShareCallback() {
        shareCallback = new FacebookShareHandler(this,
                new FacebookCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        onSharerResult((Sharer.Result) result);
                    }

                    public void onSharerResult(Sharer.Result result) {
                        Toast.makeText(getApplicationContext(),
                                R.string.share_successfully,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCancel() {
                        Toast.makeText(getApplicationContext(),
                                R.string.share_cancelled,
                                Toast.LENGTH_SHORT)
                                .show();
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(getApplicationContext(),
                                R.string.share_failed,
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Looks up each share target by app package name; a null result disables and greys the
     * matching icon. otherTarget backs the More item and the share preview, and its icon is left
     * enabled.
     */
    private void setupShareTargets() {
        shareView = findViewById(R.id.editor_share_view);
        sharePathText = (TextView) findViewById(R.id.editor_share_video_path_text_view);
        sharePreviewButton = (ImageButton) findViewById(R.id.button_share_preview);
        sharePreviewButton.setOnClickListener(this);
        findViewById(R.id.button_share_back).setOnClickListener(this);
        findViewById(R.id.button_share_home).setOnClickListener(this);
        ShareHelper helper = new ShareHelper();
        facebookTarget = helper.findTarget(this, "com.facebook.katana");
        messengerTarget = helper.findTarget(this, "com.facebook.orca");
        instagramTarget = helper.findTarget(this, "com.instagram.android");
        twitterTarget = helper.findTarget(this, "com.twitter.android");
        youtubeTarget = helper.findTarget(this, "com.google.android.youtube");
        otherTarget = helper.findTarget(this, "OTHERS_PACKAGE_NAME");
        ImageView facebookView = (ImageView) findViewById(R.id.item_facebook);
        ImageView messengerView = (ImageView) findViewById(R.id.item_fb_messenger);
        ImageView instagramView = (ImageView) findViewById(R.id.item_instagram);
        ImageView twitterView = (ImageView) findViewById(R.id.item_twitter);
        ImageView youtubeView = (ImageView) findViewById(R.id.item_youtube);
        // An app that was not found can't be shared to: its icon is greyed and its clicks are
        // disabled.
        if (facebookTarget == null) {
            facebookView.setEnabled(false);
            facebookView.setImageResource(R.drawable.button_share_facebook_off);
        }
        if (messengerTarget == null) {
            messengerView.setEnabled(false);
            messengerView.setImageResource(R.drawable.button_share_fbmessenger_off);
        }
        if (instagramTarget == null) {
            instagramView.setEnabled(false);
            instagramView.setImageResource(R.drawable.button_share_instagram_off);
        }
        if (twitterTarget == null) {
            twitterView.setEnabled(false);
            twitterView.setImageResource(R.drawable.button_share_twitter_off);
        }
        if (youtubeTarget == null) {
            youtubeView.setEnabled(false);
            youtubeView.setImageResource(R.drawable.button_share_youtube_off);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * On the first resume it loads recent stickers and opens the recent category, or emoji when
     * the list is empty, because the grid gets an adapter only through onStickerMenuItemClicked.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            loadRecentStickers();
            if (recentStickers.size() == 0) {
                findViewById(R.id.menu_item_sticker_emoji).performClick();
            } else {
                findViewById(R.id.menu_item_sticker_recent).performClick();
            }
        }
        // Reapplied on every resume, so the preview transform matches scaleMode after returning
        // from another screen.
        applyScaleMode(scaleMode);

        // Start the session once.
        if (!AppState.started) {
            // AppState.started is static, so startup work and the analytics session run once per
            // process, not once per activity. The session starts only when AnalyticsSettings
            // allows it.
            AppState.started = true;
            AppStartup.run(this);
            if (AnalyticsSettings.isEnabled(this)) {
                FlurryAgent.onStartSession(this);
            }
        }
    }

    /**
     * Pauses only if playing, and records the position in pausePosition for
     * onSurfaceTextureAvailable to seek back to. A video already paused keeps the older
     * pausePosition.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (videoPlayer.isPlaying()) {
            videoPlayer.pause();
            if (musicPath != null && musicPlayer.isPlaying()) {
                musicPlayer.pause();
            }
            pausePosition = videoPlayer.getCurrentPosition();
            paused = true;
            if (rangeMenu.getVisibility() == View.VISIBLE) {
                itemPlayButton.setVisibility(View.VISIBLE);
                itemPauseButton.setVisibility(View.INVISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent resultIntent) {
        super.onActivityResult(request, result, resultIntent);
        // Request code 2 is the one passed to MusicActivity.startForResult. Other codes, cancelled
        // results and missing extras are ignored.
        if (result == Activity.RESULT_OK) {
            switch (request) {
                case 2: {
                    if (resultIntent != null) {
                        Audio music = (Audio) resultIntent.getSerializableExtra("MUSIC");
                        if (music != null) {
                            setMusic(music);
                        }
                    }
                    break;
                }
                default: {

                }
            }
        }
    }

    /**
     * Switches the top bar to OK while the range menu is up; the OK and back paths restore Save.
     */
    public void showRangeMenu() {
        rangeMenu.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.INVISIBLE);
        okButton.setVisibility(View.VISIBLE);
        saveButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears the active state of every StickerView among mainView's children, and runs only when
     * mainView has at least two children.
     */
    public void deactivateStickers() {
        if (mainView != null && mainView.getChildCount() >= 2) {
            for (int i = 0; i < mainView.getChildCount(); i++) {
                View child = mainView.getChildAt(i);
                if (child instanceof StickerView) {
                    ((StickerView) child).setActive(false);
                }
            }
        }
    }

    /**
     * Unselects every range row; callers then select one row again.
     */
    public void clearRangeSelection() {
        for (int i = 0; i < rangeContainer.getChildCount(); i++) {
            rangeContainer.getChildAt(i).setSelected(false);
        }
    }

    // Load recent stickers from shared preferences.
    public void loadRecentStickers() {
        // The count is stored under sticker_size and each path under recentSticker plus its index.
        // A missing entry loads as null.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        recentStickers.clear();
        int size = settings.getInt("sticker_size", 0);
        for (int i = 0; i < size; i++) {
            recentStickers.add(settings.getString("recentSticker" + i, null));
        }
    }

    // Save recent stickers to shared preferences.
    public boolean saveRecentStickers() {
        // Each entry is removed and put again so the stored order follows the list. Keys beyond
        // the new count stay stored but are never read, because loading stops at sticker_size.
        // commit writes synchronously and returns whether it succeeded.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("sticker_size", recentStickers.size());
        for (int i = 0; i < recentStickers.size(); i++) {
            editor.remove("recentSticker" + i);
            editor.putString("recentSticker" + i,
                    recentStickers.get(i));
        }
        return editor.commit();
    }

    // Scales the preview texture for the given mode.
    private void applyScaleMode(ScaleMode mode) {
        // Works in two phases: first the target size of the picture inside the screenWidth square,
        // then a scale matrix about a pivot. The TextureView stretches content to its square
        // bounds, so scaling one axis restores the aspect ratio, and the pivot chooses which edge
        // or centre stays fixed.
        if (videoPath != null) {
            scaleMode = mode;
            // Scale 1 and pivot 0 leave the texture as it is for any case below that sets nothing.
            float scaleX = 1f, scaleY = 1f;
            float pivotX = 0, pivotY = 0;
            int newWidth = 0, newHeight = 0;
            // Square videos use a padded size. On a 1080-pixel screen Small gives 1080 - 360 =
            // 720, Middle 1080 - 224 = 856, Large 1080 - 44 = 1036, and Full 1080.
            if (mediaInfo.getWidth() == mediaInfo.getHeight()) {
                if (scaleMode == ScaleMode.Small) {
                    newWidth = newHeight = screenWidth - smallPadding * screenWidth / 480
                            * 2;
                } else if (scaleMode == ScaleMode.Middle) {
                    newWidth = newHeight = screenWidth - middlePadding * screenWidth / 480
                            * 2;
                } else if (scaleMode == ScaleMode.Large) {
                    newWidth = newHeight = screenWidth - largePadding * screenWidth / 480
                            * 2;
                } else if (scaleMode == ScaleMode.Full) {
                    newWidth = newHeight = screenWidth;
                }
            } else {
                // Portrait sources fill the height: a 720x1280 video on a 1080 screen gets width
                // 1080 * 720 / 1280 = 607 and height 1080.
                if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
                    newWidth = screenWidth * mediaInfo.getWidth() / mediaInfo.getHeight();
                    newHeight = screenWidth;
                } else {
                    // Landscape-stored sources depend on the rotate tag. 0 or 180 keeps them wide,
                    // so 1920x1080 gets 1080 by 607; 90 or 270 shows them upright, so the same
                    // size gets 607 by 1080.
                    if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
                        newWidth = screenWidth;
                        newHeight = screenWidth * mediaInfo.getHeight() / mediaInfo.getWidth();
                    } else {
                        newWidth = screenWidth * mediaInfo.getHeight() / mediaInfo.getWidth();
                        newHeight = screenWidth;
                    }
                }
            }

            // Square sources scale both axes about the centre, for example 720 / 1080 = 0.667 for
            // Small.
            Matrix matrix = new Matrix();
            if (mediaInfo.getWidth() == mediaInfo.getHeight()) {
                scaleX = scaleY = (float) newWidth / screenWidth;
                pivotX = screenWidth / 2;
                pivotY = screenWidth / 2;
            } else {
                switch (scaleMode) {
                    // Fit squeezes the axis that is too long in the stretched view, about the
                    // centre. The portrait example gives scaleX 607 / 1080 = 0.56 with pivotX 540.
                    case Fit: {
                        if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
                            scaleX = (float) newWidth / screenWidth;
                            pivotX = screenWidth / 2;
                        } else {
                            if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
                                scaleY = (float) newHeight / screenWidth;
                                pivotY = screenWidth / 2;
                            } else {
                                scaleX = (float) newWidth / screenWidth;
                                pivotX = screenWidth / 2;
                            }
                        }
                        break;
                    }
                    // Full enlarges instead, so the picture covers the square and overflows. The
                    // portrait example gets height 1080 * 1280 / 720 = 1920 and scaleY 1.78 about
                    // the centre, cropping top and bottom.
                    case Full: {
                        if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
                            newHeight = screenWidth * mediaInfo.getHeight()
                                    / mediaInfo.getWidth();
                            scaleY = (float) newHeight / screenWidth;
                            pivotY = screenWidth / 2;
                        } else {
                            if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
                                newWidth = screenWidth * mediaInfo.getWidth()
                                        / mediaInfo.getHeight();
                                scaleX = (float) newWidth / screenWidth;
                                pivotX = screenWidth / 2;
                            } else {
                                newHeight = screenWidth * mediaInfo.getWidth()
                                        / mediaInfo.getHeight();
                                scaleY = (float) newHeight / screenWidth;
                                pivotY = screenWidth / 2;
                            }
                        }
                        break;
                    }
                    // Top and Left keep pivot 0, so the squeezed picture stays against the top or
                    // left edge.
                    case Top:
                        scaleY = (float) newHeight / screenWidth;
                        break;
                    case Left:
                        scaleX = (float) newWidth / screenWidth;
                        break;
                    // Bottom falls through into Right. It first moves pivotY to the bottom edge,
                    // and the shared block then picks the axis from the mode, so Bottom scales Y
                    // and Right scales X about the right edge.
                    case Bottom:
                        pivotY = screenWidth;
                    case Right: {
                        if (scaleMode == ScaleMode.Right) {
                            pivotX = screenWidth;
                        }
                        if (scaleMode == ScaleMode.Bottom) {
                            scaleY = (float) newHeight / screenWidth;
                        } else {
                            scaleX = (float) newWidth / screenWidth;
                        }
                        break;
                    }
                    default:
                }
            }
            // setScale with a pivot keeps that point fixed, so pivot 0 pins the left or top edge
            // and screenWidth pins the right or bottom.
            matrix.setScale(scaleX, scaleY, pivotX, pivotY);
            videoTexture.setTransform(matrix);
            videoTexture.invalidate();
        } // End if videoPath != null
    }

    /**
     * Replaces the soundtrack. It mutes the video, resets the music player, prepares it
     * synchronously from the download path and sets it to loop. musicPendingStart is raised so a
     * fresh start follows.
     */
    private void setMusic(Audio music) {
        if (music != null) {
            musicPendingStart = true;
            this.music = music;
            musicPath = music.getDownloadPath();
            musicTitle.setText(music.getTitle());
            deleteMusicButton.setVisibility(View.VISIBLE);
            try {
                videoPlayer.setVolume(0, 0);
                // reset returns the player to its idle state, so a new data source can be set
                // after an earlier track.
                musicPlayer.reset();
                musicPlayer.setDataSource(musicPath);
                musicPlayer.prepare();
                // Looping keeps the music going past its own length for as long as the video
                // plays.
                musicPlayer.setLooping(true);
            } catch (IOException e) {
                e.printStackTrace();
                // A track that can't be played is removed again, as its delete button does.
                onClick(deleteMusicButton);
            }
        }
    }

    /**
     * Returns a new bitmap with the size and config of base: base is drawn at the origin, then
     * overlay through matrix. Neither input changes, so repeated calls stack layers on fresh
     * copies.
     */
    private Bitmap overlayBitmap(Bitmap base, Bitmap overlay, Matrix matrix) {
        Bitmap bmOverlay = Bitmap.createBitmap(base.getWidth(), base.getHeight(), base.getConfig());
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(base, new Matrix(), null);
        canvas.drawBitmap(overlay, matrix, null);
        return bmOverlay;
    }

    /**
     * Closes every sub menu, then opens the one for the clicked item. Clicking the item that is
     * already open only clears selectedMenuItem and returns, so its sub menu stays closed and
     * nothing is highlighted.
     */
    public void onMainMenuItemClicked(View view) {
        // toggle sub menu
        trimMenu.setVisibility(View.GONE);
        fitHorizontalMenu.setVisibility(View.GONE);
        fitVerticalMenu.setVisibility(View.GONE);
        fitSquareMenu.setVisibility(View.GONE);
        bgMenu.setVisibility(View.GONE);
        stickerMenu.setVisibility(View.GONE);
        orientationMenu.setVisibility(View.GONE);
        stickerGrid.setVisibility(View.GONE);
        musicMenu.setVisibility(View.GONE);
        textMenu.setVisibility(View.GONE);

        // Every item is unhighlighted first; the chosen one is highlighted again at the end.
        clearMainMenuSelection();

        switch (view.getId()) {
            case R.id.menu_item_trim: {
                if (selectedMenuItem != view) {
                    trimMenu.setVisibility(View.VISIBLE);
                    selectedMenuItem = view;
                } else {
                    selectedMenuItem = null;
                    return;
                }
                break;
            }
            // The fit sub menu depends on shape. Square sources get fitSquareMenu; portrait
            // sources, and landscape sources rotated by 90 or 270, get fitHorizontalMenu;
            // unrotated landscape sources get fitVerticalMenu. This is the same three-way split
            // applyScaleMode uses.
            case R.id.menu_item_fit: {
                if (selectedMenuItem != view) {
                    if (mediaInfo.getWidth() == mediaInfo.getHeight()) {
                        fitSquareMenu.setVisibility(View.VISIBLE);
                    } else {
                        if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
                            fitHorizontalMenu.setVisibility(View.VISIBLE);
                        } else {
                            if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
                                fitVerticalMenu.setVisibility(View.VISIBLE);
                            } else {
                                fitHorizontalMenu.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    selectedMenuItem = view;
                } else {
                    selectedMenuItem = null;
                    return;
                }
                break;
            }
            case R.id.menu_item_bg: {
                if (selectedMenuItem != view) {
                    bgMenu.setVisibility(View.VISIBLE);
                    selectedMenuItem = view;
                } else {
                    selectedMenuItem = null;
                    return;
                }
                break;
            }
            case R.id.menu_item_sticker: {
                if (selectedMenuItem != view) {
                    stickerMenu.setVisibility(View.VISIBLE);
                    stickerGrid.setVisibility(View.VISIBLE);
                    selectedMenuItem = view;
                } else {
                    selectedMenuItem = null;
                    return;
                }
                break;
            }
            case R.id.menu_item_orientation: {
                if (selectedMenuItem != view) {
                    orientationMenu.setVisibility(View.VISIBLE);
                    selectedMenuItem = view;
                } else {
                    selectedMenuItem = null;
                    return;
                }
                break;
            }
            case R.id.menu_item_music: {
                if (selectedMenuItem != view) {
                    // Playback is paused before the picker opens. The result arrives in
                    // onActivityResult, and setMusic then arms a fresh start.
                    if (videoPlayer.isPlaying()) {
                        videoPlayer.pause();
                        if (musicPath != null && musicPlayer.isPlaying()) {
                            musicPlayer.pause();
                        }
                        paused = true;
                        playButton.setVisibility(View.VISIBLE);
                    }
                    musicMenu.setVisibility(View.VISIBLE);
                    // Request code 2 is matched in onActivityResult.
                    MusicActivity.startForResult(this, 2);
                    selectedMenuItem = view;
                } else {
                    selectedMenuItem = null;
                    return;
                }
                break;
            }
            case R.id.menu_item_text: {
                if (selectedMenuItem != view) {
                    // Entering text editing swaps Save for OK and hides the watermark while
                    // editText stands in for it.
                    okButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.INVISIBLE);
                    watermarkText.setVisibility(View.INVISIBLE);
                    textMenu.setVisibility(View.VISIBLE);
                    // editText starts from the watermark's text, color and typeface, so editing
                    // continues from what is shown; the cursor then goes to the end.
                    editText.setText(watermarkText.getText());
                    editText.setTextColor(watermarkText.getCurrentTextColor());
                    editText.setTypeface(watermarkText.getTypeface());

                    Selection.setSelection(editText.getText(), editText.getText().length());
                    // Restores the font highlight to the committed font, dropping any pick from an
                    // earlier session.
                    updateFontSelection();
                    selectedMenuItem = view;
                } else {
                    selectedMenuItem = null;
                    return;
                }
                break;
            }
        }

        // Reached only when an item was just opened; the toggle-off paths return before this.
        highlightMenuItem(selectedMenuItem);
    }

    /**
     * Expects an item whose first child is a group holding the icon at index 0 and the label at
     * index 1. It selects the icon and tints the label.
     */
    private void highlightMenuItem(View selected) {
        if (selected != null) {
            ViewGroup itemView = (ViewGroup) selected;
            View v = itemView.getChildAt(0);
            v = ((ViewGroup) v).getChildAt(0);
            v.setSelected(true);
            v = itemView.getChildAt(0);
            v = ((ViewGroup) v).getChildAt(1);
            ((TextView) v).setTextColor(getResources().getColor(
                    R.color.editor_menu_text));
        }
    }

    /**
     * Takes that inner group directly, not the item, and undoes highlightMenuItem: the icon is
     * unselected and the label turns white.
     */
    private void unhighlightMenuItem(View unselected) {
        if (unselected != null) {
            View view = ((ViewGroup) unselected).getChildAt(0);
            ((ImageView) view).setSelected(false);
            view = ((ViewGroup) unselected).getChildAt(1);
            ((TextView) view).setTextColor(getResources().getColor(
                    android.R.color.white));
        }
    }

    /**
     * Passes the first child of each item in the container, which is the group unhighlightMenuItem
     * expects.
     */
    private void clearMainMenuSelection() {
        // clear menu item selection
        for (int i = 0; i < mainMenuContainer.getChildCount(); i++) {
            View menuView = ((ViewGroup) mainMenuContainer.getChildAt(i)).getChildAt(0);
            unhighlightMenuItem(menuView);
        }
    }

    public void onFitMenuItemClicked(View view) {
        // clear item selection
        if (mediaInfo.getWidth() == mediaInfo.getHeight()) {
            for (int i = 0; i < fitSquareMenu.getChildCount(); i++) {
                View menuView = ((ViewGroup) fitSquareMenu.getChildAt(i)).getChildAt(0);
                unhighlightMenuItem(menuView);
            }
        } else {
            // Non-square sources clear both fit sub menus, since either may be the one showing.
            for (int i = 0; i < fitHorizontalMenu.getChildCount(); i++) {
                View menuView = ((ViewGroup) fitHorizontalMenu.getChildAt(i)).getChildAt(0);
                unhighlightMenuItem(menuView);
            }
            for (int i = 0; i < fitVerticalMenu.getChildCount(); i++) {
                View menuView = ((ViewGroup) fitVerticalMenu.getChildAt(i)).getChildAt(0);
                unhighlightMenuItem(menuView);
            }
        }
        switch (view.getId()) {
            case R.id.menu_item_fit_full: {
                applyScaleMode(ScaleMode.Full);
                break;
            }
            // Both Fit items map to the same mode; they differ only in which sub menu holds them.
            case R.id.menu_item_fit_fit_h:
            case R.id.menu_item_fit_fit_v: {
                applyScaleMode(ScaleMode.Fit);
                break;
            }
            case R.id.menu_item_fit_left: {
                applyScaleMode(ScaleMode.Left);
                break;
            }
            case R.id.menu_item_fit_right: {
                applyScaleMode(ScaleMode.Right);
                break;
            }
            case R.id.menu_item_fit_top: {
                applyScaleMode(ScaleMode.Top);
                break;
            }
            case R.id.menu_item_fit_bottom: {
                applyScaleMode(ScaleMode.Bottom);
                break;
            }
            case R.id.menu_item_fit_small: {
                applyScaleMode(ScaleMode.Small);
                break;
            }
            case R.id.menu_item_fit_middle: {
                applyScaleMode(ScaleMode.Middle);
                break;
            }
            case R.id.menu_item_fit_large: {
                applyScaleMode(ScaleMode.Large);
                break;
            }
            // In the saved video, Stock stretches each frame to 480x480.
            case R.id.menu_item_fit_stock: {
                applyScaleMode(ScaleMode.Stock);
                break;
            }
        }
        // The clicked item is highlighted after the switch, whatever mode it applied.
        highlightMenuItem(view);
    }

    /**
     * Loads a category into the grid and installs the click handler that adds a sticker. The
     * handler captures stickerType and its own adapter, so each category click replaces both.
     */
    public void onStickerMenuItemClicked(View view) {
        // Clear the previous selection.
        for (int i = 0; i < stickerMenu.getChildCount(); i++) {
            View menuView = ((ViewGroup) stickerMenu.getChildAt(i)).getChildAt(0);
            unhighlightMenuItem(menuView);
        }
        highlightMenuItem(view); // Highlight category.

        final int stickerType = Integer.valueOf((String) view.getTag()); // Tag holds the
                                                                        // category index.
        final StickerAdapter stickerAdapter = new StickerAdapter(this,
                stickerType);
        // A new adapter per category; the item handler below keeps the one it was created with.
        stickerGrid.setAdapter(stickerAdapter);
        stickerGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Adding a sticker first deactivates the others and unselects every range row, so
                // the new row is the only selected one.
                deactivateStickers();
                clearRangeSelection();
                String imageName;
                // Category 0 is the recent list, so the grid position indexes recentStickers.
                // Other categories build the asset path: type 3, position 4 gives
                // images/sticker/s3/s3_5.png.
                if (stickerType == 0) {
                    imageName = recentStickers.get(position);
                } else {
                    imageName = "images/sticker/s" + stickerType + "/s" + stickerType + "_"
                            + (position + 1) + ".png";
                }
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(getAssets().open(
                            imageName));
                    // The decoded bitmap goes to the StickerView and onto its image view. The save
                    // task later reads StickerView.bitmap.
                    StickerView currentSticker = new StickerView(
                            EditorActivity.this, bitmap);
                    currentSticker.getImageView().setImageBitmap(bitmap);
                    // Added to stickerViews and mainView in the same click that appends its range
                    // row, keeping index i of both lists on the same sticker.
                    stickerViews.add(currentSticker);
                    mainView.addView(currentSticker);

                    // A path already present moves to the front. Otherwise index 19 is dropped
                    // once 20 are stored and the new path goes to the front, so a new sticker on a
                    // full list still leaves 20, newest first.
                    if (recentStickers.contains(imageName)) {
                        recentStickers.remove(imageName);
                        recentStickers.add(0, imageName);
                    } else {
                        // Keep at most 20 recent stickers.
                        if (recentStickers.size() >= 20) {
                            recentStickers.remove(19);
                        }
                        recentStickers.add(0, imageName);
                    }

                    // Add and select range item
                    final View item = getLayoutInflater().inflate(
                            R.layout.item_sticker_range, null);
                    // The new row starts selected, matching the sticker this click added.
                    item.setSelected(true);
                    ImageView imageView = (ImageView) item
                            .findViewById(R.id.item_image_view);
                    imageView.setImageBitmap(bitmap);

                    // Tapping a row's image selects that row, then shows and activates its
                    // sticker. The row's position in rangeContainer is also the sticker's index in
                    // stickerViews.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clearRangeSelection();
                            // The image's parent is the row, which is a direct child of
                            // rangeContainer.
                            View rangeView = (View) view.getParent();
                            int index = rangeContainer.indexOfChild(rangeView);
                            rangeView.setSelected(true);
                            try {
                                        if (stickerViews.get(index).getVisibility() != View.VISIBLE) {
                                            stickerViews.get(index).setVisibility(
                                                    View.VISIBLE);
                                        }
                                        if (!stickerViews.get(index).isActive()) {
                                            deactivateStickers();
                                            stickerViews.get(index)
                                                    .setActive(true);
                                        }
                            } catch (Exception e) {
                                Log.e("seek error : ", e.getMessage());
                            }
                        }
                    });

                    RangeSeekBar seekBar = (RangeSeekBar) item
                            .findViewById(R.id.item_sticker_range_seek_bar);
                    // Row bars use 0 to 100 as percentages of duration, like the trim bar;
                    // progressHandler and onPreExecute convert them to milliseconds.
                    seekBar.setRange(0, 100);

                    seekBar.setOnRangeChangedListener(new RangeSeekBar.OnRangeChangedListener() {
                        @Override
                        public void onRangeChanged(RangeSeekBar bar,
                                float minValue, float maxValue) {

                        }

                        // Only thumb moves act. The preview pauses and seeks to the moved edge,
                        // where value 0 means the start thumb, so the user sees the frame at that
                        // edge; the row and its sticker then become current.
                        @Override
                        public void onThumbChanged(RangeSeekBar bar, RangeSeekBar.Thumb thumb,
                                int value, float minValue, float maxValue) {
                            int start = (int) (duration * minValue / 100);
                            int end = (int) (duration * maxValue / 100);
                            videoPlayer.pause();
                            if (musicPath != null && musicPlayer.isPlaying()) {
                                musicPlayer.pause();
                                musicPlayer.seekTo(0);
                            }
                            paused = true;
                            itemPlayButton.setVisibility(View.VISIBLE);
                            itemPauseButton.setVisibility(View.INVISIBLE);
                            // Example: duration 60000 with thumbs at 20 and 40. Moving the start
                            // thumb seeks to 12000, and moving the end thumb seeks to 24000.
                            if (value == 0) {
                                videoPlayer.seekTo(start);
                            } else {
                                videoPlayer.seekTo(end);
                            }
                            clearRangeSelection();
                            View rangeView = (View) bar.getParent();
                            int index = rangeContainer.indexOfChild(rangeView);
                            rangeView.setSelected(true);
                            try {
                                if (stickerViews.get(index).getVisibility() != View.VISIBLE) {
                                    stickerViews.get(index).setVisibility(View.VISIBLE);
                                }
                                if (!stickerViews.get(index).isActive()) {
                                    deactivateStickers();
                                    stickerViews.get(index).setActive(true);
                                }
                            } catch (Exception e) {
                                Log.e("seek error : ", e.getMessage());
                            }
                        }
                    });

                    // The range menu replaces the grid and brings its own play controls, and Save
                    // becomes OK until the user returns.
                    rangeContainer.addView(item);
                    stickerGrid.setVisibility(View.INVISIBLE);
                    stickerMenu.setVisibility(View.INVISIBLE);
                    rangeMenu.setVisibility(View.VISIBLE);
                    playButton.setVisibility(View.INVISIBLE);
                    okButton.setVisibility(View.VISIBLE);
                    saveButton.setVisibility(View.INVISIBLE);
                    // Persists the reordered recent list right after each added sticker.
                    saveRecentStickers();
                    // Refresh the recent stickers grid.
                    if (stickerType == 0) {
                        // Only the recent category shows recentStickers, so only it needs a
                        // refresh after the reorder.
                        stickerAdapter.notifyDataSetChanged();
                    }
                } catch (IOException e) {
                    Log.e("Error add sticker ==== ", "" + imageName);
                }
            }
        });

        // Category clicks from onResume or the back paths can run while the sticker menu is
        // hidden; the grid is shown only when its menu is.
        if (stickerMenu.getVisibility() == View.VISIBLE) {
            stickerGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the range menu's reset, pause, play and add buttons. Play and pause swap visibility,
     * so only one of them shows.
     */
    public void onRangeMenuItemClicked(View view) {
        switch (view.getId()) {
            // Reset rewinds the video to the trim start and the music to 0, then plays both, even
            // if playback was paused.
            case R.id.button_item_reset: {
                deactivateStickers();
                videoPlayer.pause();
                if (musicPath != null && musicPlayer.isPlaying()) {
                    musicPlayer.pause();
                    musicPlayer.seekTo(0);
                }
                videoPlayer.seekTo(startPosition);
                videoPlayer.start();
                if (musicPath != null) {
                    musicPlayer.start();
                }
                reachedEnd = false;
                paused = false;
                itemPlayButton.setVisibility(View.INVISIBLE);
                itemPauseButton.setVisibility(View.VISIBLE);
                break;
            }
            case R.id.button_item_pause: {
                // Pause acts only while playing, and the music pauses in place without rewinding.
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    if (musicPath != null && musicPlayer.isPlaying()) {
                        musicPlayer.pause();
                    }
                    paused = true;
                    itemPlayButton.setVisibility(View.VISIBLE);
                    itemPauseButton.setVisibility(View.INVISIBLE);
                }
                break;
            }
            case R.id.button_item_play: {
                // Play resumes from the current position, not the trim start, and deactivates all
                // stickers first.
                if (paused) {
                    deactivateStickers();
                    videoPlayer.start();
                    if (musicPath != null) {
                        musicPlayer.start();
                    }
                    reachedEnd = false;
                    paused = false;
                    itemPlayButton.setVisibility(View.INVISIBLE);
                    itemPauseButton.setVisibility(View.VISIBLE);
                }
                break;
            }
            // Add hides the range menu and reopens the sticker grid so another sticker can be
            // picked; the OK button stays up.
            case R.id.button_item_add: {
                rangeMenu.setVisibility(View.INVISIBLE);
                mainMenu.setVisibility(View.VISIBLE);
                stickerMenu.setVisibility(View.VISIBLE);
                stickerGrid.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Rotation cycles 0, 90, 180, 270 and back to 0, turning the background and the video
     * together. SaveVideoTask applies the same rotationAngle to every output frame.
     */
    public void onOrientationMenuItemClicked(View view) {
        switch (view.getId()) {
            case R.id.menu_item_rotation: {
                if (rotationAngle == 0) {
                    backgroundView.setRotation(90);
                    videoTexture.setRotation(90);
                    rotationAngle = 90;
                } else if (rotationAngle == 90) {
                    backgroundView.setRotation(180);
                    videoTexture.setRotation(180);
                    rotationAngle = 180;
                } else if (rotationAngle == 180) {
                    backgroundView.setRotation(270);
                    videoTexture.setRotation(270);
                    rotationAngle = 270;
                } else if (rotationAngle == 270) {
                    backgroundView.setRotation(0);
                    videoTexture.setRotation(0);
                    rotationAngle = 0;
                }
                break;
            }
            case R.id.menu_item_flip: {
                // Flip toggles a 180-degree turn about the Y axis, a horizontal mirror, on both
                // views; flipAngle 180 makes the save path mirror frames too.
                if (flipAngle == 0) {
                    backgroundView.setRotationY(180);
                    videoTexture.setRotationY(180);
                    flipAngle = 180;
                } else {
                    backgroundView.setRotationY(0);
                    videoTexture.setRotationY(0);
                    flipAngle = 0;
                }
                break;
            }
        }
    }

    public void onShareItemClicked(View view) {
        // Sharing needs a finished save. The path is rebuilt from saveTime with the same pattern
        // extractFrames used, so it names the file that save wrote.
        if (savedUri != null) {
            String path = saveDirectory
                    + File.separator
                    + DateFormat.format("yyyy-MM-dd_kk.mm.ss", saveTime)
                            .toString() + ".mp4";
            ShareHelper helper = new ShareHelper();
            switch (view.getId()) {
                case R.id.item_facebook: {
                    // The messenger target gets 0 as the third argument; every other target here
                    // gets 1.
                    helper.share(this, path, 1, shareCallback, facebookTarget);
                    break;
                }
                case R.id.item_fb_messenger: {
                    helper.share(this, path, 0, shareCallback, messengerTarget);
                    break;
                }
                case R.id.item_instagram: {
                    helper.share(this, path, 1, shareCallback, instagramTarget);
                    break;
                }
                case R.id.item_twitter: {
                    helper.share(this, path, 1, shareCallback, twitterTarget);
                    break;
                }
                case R.id.item_youtube: {
                    helper.share(this, path, 1, shareCallback, youtubeTarget);
                    break;
                }
                case R.id.item_more: {
                    helper.share(this, path, 1, shareCallback, otherTarget);
                    break;
                }
            }
        } // end if savedUri != null
    }

    @Override
    public void onClick(View v) {
        // Single click handler for the video surface, the top bar, the share view and the music
        // menu.
        switch (v.getId()) {
            // Tapping the video only pauses; starting again needs a play button.
            case R.id.editor_front_video_texture_view: {
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    if (musicPath != null && musicPlayer.isPlaying()) {
                        musicPlayer.pause();
                    }
                    paused = true;
                    if (rangeMenu.getVisibility() == View.VISIBLE) {
                        itemPlayButton.setVisibility(View.VISIBLE);
                        itemPauseButton.setVisibility(View.INVISIBLE);
                    } else {
                        playButton.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            case R.id.button_play: {
                if (paused) {
                    // Starts from wherever the player stands, which the end-of-trim stop has set
                    // to startPosition.
                    videoPlayer.start();
                    if (musicPath != null) {
                        musicPlayer.start();
                    }
                    reachedEnd = false;
                    paused = false;
                    // GONE rather than INVISIBLE; the stop paths show it again with VISIBLE.
                    playButton.setVisibility(View.GONE);
                }
                break;
            }
            case R.id.button_top_back: {
                // The top back button steps back one layer per press, like onBackPressed: save
                // mask, range menu, text menu, sticker grid, then an exit prompt. It does nothing
                // while saving.
                if (!saving) {
                    if (saveMask.getVisibility() == View.VISIBLE) {
                        saveMask.setVisibility(View.INVISIBLE);
                    } else if (rangeMenu.getVisibility() == View.VISIBLE) {
                        // Clicking the sticker item goes through the main menu toggle; the range
                        // menu is then closed and Save returns.
                        findViewById(R.id.menu_item_sticker).performClick();
                        rangeMenu.setVisibility(View.INVISIBLE);
                        saveButton.setVisibility(View.VISIBLE);
                        okButton.setVisibility(View.INVISIBLE);
                        if (paused) {
                            playButton.setVisibility(View.VISIBLE);
                        }
                    } else if (textMenu.getVisibility() == View.VISIBLE) {
                        // Closing the text menu commits the edit: the keyboard is hidden,
                        // fontIndex becomes selectedFontIndex, and the watermark takes editText's
                        // text, typeface and color.
                        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                        selectedFontIndex = fontIndex;
                        watermarkText.setText(editText.getText());
                        watermarkText.setTypeface(editText.getTypeface());
                        watermarkText.setTextColor(editText.getCurrentTextColor());
                        watermarkText.setVisibility(View.VISIBLE);
                        textMenu.setVisibility(View.GONE);
                        saveButton.setVisibility(View.VISIBLE);
                        okButton.setVisibility(View.INVISIBLE);
                        clearMainMenuSelection();
                        selectedMenuItem = null;
                    } else if (stickerGrid.getVisibility() == View.VISIBLE) {
                        stickerGrid.setVisibility(View.INVISIBLE);
                    } else {
                        // Exit prompt. It can't be cancelled with back or by tapping outside, and
                        // only Yes finishes the activity.
                        new AlertDialog.Builder(this)
                                .setMessage(
                                        "Are you sure you want to exit?")
                                .setCancelable(false)
                                .setPositiveButton("Yes",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                finish();
                                            }
                                        })
                                .setNegativeButton("No", null).show();
                    }
                }
                break;
            }
            case R.id.button_top_save: {
                // Clips shorter than 1000 ms open the trim menu instead of saving.
                int trimmedDuration = endPosition - startPosition;
                // Example: a trim of 4000 to 4800 ms gives 800 and is refused; 4000 to 5000 gives
                // exactly 1000 and saves.
                if (trimmedDuration < 1000) {
                    Toast.makeText(getApplicationContext(),
                            R.string.error_video_too_short,
                            Toast.LENGTH_SHORT).show();
                    // Opens the trim menu so the user can widen the range.
                    trimMenuItem.performClick();
                } else {
                    SaveVideoTask task = new SaveVideoTask();
                    // Runs on AsyncTask's thread pool executor.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            }
            case R.id.button_top_ok: {
                // OK closes whichever editing layer is open and brings back Save. The range and
                // text branches both run if both menus were visible.
                okButton.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                if (rangeMenu.getVisibility() == View.VISIBLE) {
                    stickerGrid.setVisibility(View.VISIBLE);
                    stickerMenu.setVisibility(View.VISIBLE);
                    rangeMenu.setVisibility(View.INVISIBLE);
                    if (paused) {
                        playButton.setVisibility(View.VISIBLE);
                    }
                }
                if (textMenu.getVisibility() == View.VISIBLE) {
                    editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                    selectedFontIndex = fontIndex;
                    watermarkText.setText(editText.getText());
                    watermarkText.setTypeface(editText.getTypeface());
                    watermarkText.setTextColor(editText.getCurrentTextColor());
                    watermarkText.setVisibility(View.VISIBLE);
                    textMenu.setVisibility(View.GONE);
                    saveButton.setVisibility(View.VISIBLE);
                    okButton.setVisibility(View.INVISIBLE);
                    clearMainMenuSelection();
                    selectedMenuItem = null;
                }
                break;
            }
            case R.id.button_share_preview: {
                // Shares through otherTarget once a save has produced a file, with the path
                // rebuilt from saveTime.
                if (savedUri != null) {
                    String path = saveDirectory
                            + File.separator
                            + DateFormat.format("yyyy-MM-dd_kk.mm.ss", saveTime).toString()
                            + ".mp4";
                    ShareHelper helper = new ShareHelper();
                    helper.share(this, path, 1, shareCallback, otherTarget);
                }
                break;
            }
            case R.id.button_share_back: {
                // Closing the share view returns to the editor with its state kept, so another
                // save or share is possible.
                shareView.setVisibility(View.INVISIBLE);
                break;
            }
            case R.id.button_share_home: {
                // Home finishes the editor.
                finish();
                break;
            }
            case R.id.select_music_view: {
                if (videoPlayer.isPlaying()) {
                    videoPlayer.pause();
                    if (musicPath != null && musicPlayer.isPlaying()) {
                        musicPlayer.pause();
                    }
                    paused = true;
                    playButton.setVisibility(View.VISIBLE);
                }
                MusicActivity.startForResult(this, 2);
                break;
            }
            case R.id.button_delete_music: {
                // Removing music clears the path, so every musicPath check skips the music player,
                // and restores the video volume that setMusic muted.
                music = null;
                musicPath = null;
                videoPlayer.setVolume(1, 1);
                musicTitle.setText("Select music");
                deleteMusicButton.setVisibility(View.INVISIBLE);
                musicPlayer.pause();
                break;
            }
        }
    }

    /**
     * Dismisses the top layer in this order: save mask, share view, range menu, text menu, sticker
     * grid. With nothing open it asks before finishing. Presses are ignored while saving.
     */
    @Override
    public void onBackPressed() {
        if (!saving) {
            if (saveMask.getVisibility() == View.VISIBLE) {
                saveMask.setVisibility(View.INVISIBLE);
            } else if (shareView.getVisibility() == View.VISIBLE) {
                shareView.setVisibility(View.INVISIBLE);
            } else if (rangeMenu.getVisibility() == View.VISIBLE) {
                findViewById(R.id.menu_item_sticker).performClick();
                rangeMenu.setVisibility(View.INVISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.INVISIBLE);
                if (paused) {
                    playButton.setVisibility(View.VISIBLE);
                }
            } else if (textMenu.getVisibility() == View.VISIBLE) {
                editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
                selectedFontIndex = fontIndex;
                watermarkText.setText(editText.getText());
                watermarkText.setTypeface(editText.getTypeface());
                watermarkText.setTextColor(editText.getCurrentTextColor());
                watermarkText.setVisibility(View.VISIBLE);
                textMenu.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                okButton.setVisibility(View.INVISIBLE);
                clearMainMenuSelection();
                selectedMenuItem = null;
            } else if (stickerGrid.getVisibility() == View.VISIBLE) {
                stickerGrid.setVisibility(View.INVISIBLE);
            } else {
                new AlertDialog.Builder(this)
                        .setMessage("Are you sure you want to exit?")
                        .setCancelable(false)
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int id) {
                                        finish();
                                    }
                                })
                        .setNegativeButton("No", null).show();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Releases both players and cancels the timer so no further ticks reach
        // progressHandler.
        AppState.currentScreen = null;
        // Clears the static reference so it no longer points at this activity.
        instance = null;
        if (videoPlayer != null) {
            // The player field is nulled after release, so the handler's null checks stop using
            // it.
            videoPlayer.release();
            videoPlayer = null;
        }
        // musicPlayer exists from construction, so it is released without a check.
        musicPlayer.release();
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Attaches the player to the new surface and prepares it synchronously; only then are
     * duration, the trim end and the trim labels known. It then schedules the 100 ms tick and
     * either auto-plays or restores the paused position.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        surfaceReady = true;
        try {
            // The player renders into a Surface wrapped around this texture. prepare needs both
            // this surface and the data source set in setupPreview.
            videoPlayer.setSurface(new Surface(texture));
            videoPlayer.prepare();
            // Prepared duration in milliseconds: 75500 shows as TOTAL:01:15.
            duration = videoPlayer.getDuration();
            // Defaults the trim end to the full length.
            endPosition = (int) duration;
            String minutes = formatTime(TimeUnit.MILLISECONDS.toMinutes(duration));
            String seconds = formatTime(TimeUnit.MILLISECONDS.toSeconds(duration) % 60);
            trimTotalText.setText("TOTAL:" + minutes + ":" + seconds);
            trimEndText.setText(minutes + ":" + seconds);
            videoPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // At the real end of the file the video seeks to the trim start and the music
                    // rewinds, leaving the matching play button visible.
                    videoPlayer.seekTo(startPosition);
                    if (musicPath != null) {
                        musicPlayer.pause();
                        musicPlayer.seekTo(0);
                    }
                    paused = true;
                    if (rangeMenu.getVisibility() == View.VISIBLE) {
                        itemPlayButton.setVisibility(View.VISIBLE);
                        itemPauseButton.setVisibility(View.INVISIBLE);
                    } else {
                        playButton.setVisibility(View.VISIBLE);
                    }
                }
            });
        } catch (IllegalArgumentException e) {
            // Argument, security and state errors are only logged and the method goes on; an
            // IOException from prepare ends the activity.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_LONG)
                    .show();
            finish();
            return;
        }
        playButton.setEnabled(surfaceReady);
        // The tick runs on the Timer's own thread, so it only posts a message and progressHandler
        // does the work on the main thread. The first tick comes at once, then one every 100 ms.
        progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = new Message();
                msg.what = 1;
                progressHandler.sendMessage(msg);
            }
        }, 0, 100);

        // musicPendingStart starts true and setMusic sets it again. The next available surface
        // then starts the video from the trim start, with the music when one is set. Otherwise
        // the last paused position is restored, where -1 means there is none.
        if (musicPendingStart) {
            musicPendingStart = false;
            deactivateStickers();
            videoPlayer.seekTo(startPosition);
            if (musicPath != null) {
                musicPlayer.seekTo(0);
            }
            reachedEnd = false;
            paused = false;
            videoPlayer.start();
            if (musicPath != null) {
                musicPlayer.start();
            }
            playButton.setVisibility(View.GONE);
        } else {
            videoPlayer.seekTo(pausePosition != -1 ? pausePosition : startPosition);
            paused = true;
            if (rangeMenu.getVisibility() == View.VISIBLE) {
                itemPlayButton.setVisibility(View.VISIBLE);
                itemPauseButton.setVisibility(View.INVISIBLE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceReady = false;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /************************************************************************************* Save Video *************************************************************************************/
    private class SaveVideoTask extends AsyncTask<Void, Integer, Uri> {
        /**
         * The saved video's Uri. onPostExecute copies it to savedUri, which the share buttons
         * read.
         */
        Uri resultUri = null;
        /**
         * Last percentage sent to publishProgress, so only changes are posted.
         */
        int progress = 0;
        /**
         * 0 means every frame is extracted. Otherwise frames are taken in steps of this size, and
         * the blurred background is rebuilt only on step boundaries.
         */
        int frameStep = 0;
        MediaApi mediaApi = new MediaApi();
        /**
         * Placement of the scaled frame on the 480 canvas. It is built on the first frame and
         * reused for all later frames.
         */
        Matrix frameMatrix = null;
        /**
         * Target of the RenderScript blur; after each blur it is replaced by its rotated and, if
         * needed, mirrored copy.
         */
        Bitmap blurBitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        int[][] stickerRanges = null; // Start and end position for each
                                                 // sticker.
        Matrix[] stickerMatrices = null; // Transform matrices for each
                                                    // sticker.
        Bitmap[] stickerBitmaps = null; // Sticker image array.

        // Watermark text settings.
        int textColor = 0;
        float textSize = 24;
        String watermark = null;
        float textX = 0;
        float textY = 0;
        Typeface textTypeface = null;

        /**
         * Example: 30 fps gives ceil(1.5) = 2, 60 fps gives 3, and 20 fps or less leaves frameStep
         * at 0.
         */
        public SaveVideoTask() {
            // Use a frame step for videos above 20 frames/sec.
            if (mediaInfo != null) {
                int frameRate = mediaInfo.getFps();
                if (frameRate > 20) {
                    frameStep = (int) Math.ceil(frameRate / 20f);
                }
            }
        }

        /**
         * Runs on the UI thread, so it copies everything the worker needs from views: the
         * background picture, sticker geometry and ranges, and the watermark's text, style and
         * position, all in 480-pixel output units.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // saving stays true until onPostExecute or onCancelled, so both back buttons ignore
            // presses while the mask shows.
            saving = true;
            // Pause if player is playing.
            if (videoPlayer.isPlaying()) {
                videoPlayer.pause();
                if (musicPath != null && musicPlayer.isPlaying()) {
                    musicPlayer.pause();
                }
                paused = true;
                if (rangeMenu.getVisibility() == View.VISIBLE) {
                    itemPlayButton.setVisibility(View.VISIBLE);
                    itemPauseButton.setVisibility(View.INVISIBLE);
                } else {
                    playButton.setVisibility(View.VISIBLE);
                }
            }
            // Stickers are deactivated before their geometry is read.
            deactivateStickers();
            saveProgress.setProgress(1);
            saveProgress.setVisibility(View.VISIBLE);
            saveDoneImage.setAlpha(1f);
            saveDoneImage.setVisibility(View.INVISIBLE);
            saveMask.setVisibility(View.VISIBLE);

            // Picture background; tag 1 (the blurred video) has none.
            if (selectedBgView != null
                    && (Integer) selectedBgView.getTag() != 1) {
                // Loads the full picture matching the selected thumbnail's tag. A read error
                // leaves backgroundBitmap as it was.
                String fileName = "images/bg/bg_" + selectedBgView.getTag()
                        + ".jpg";
                try {
                    backgroundBitmap = BitmapFactory.decodeStream(getAssets()
                            .open(fileName));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                backgroundBitmap = null;
            }

            // Sticker positions are read in screen coordinates; subtracting the top view's height
            // measures them from that view's bottom edge.
            int topViewHeight = topView.getHeight();

            // One entry per range row, indexed the same as stickerViews.
            stickerRanges = new int[rangeContainer.getChildCount()][6];
            stickerMatrices = new Matrix[rangeContainer.getChildCount()];
            stickerBitmaps = new Bitmap[rangeContainer.getChildCount()];
            for (int i = 0; i < rangeContainer.getChildCount(); i++) {
                float width = stickerViews.get(i).getMeasuredWidth();
                // Output width of the sticker: measured width times its scale, converted to 480
                // units. For example, 200 pixels at scale 1.5 on a 1080 screen gives 300 * 480 /
                // 1080 = 133.
                int stickerWidth = (int) (stickerViews.get(i).getScale() * width
                        * 480.0F / screenWidth);
                float rotation = stickerViews.get(i).getRotation();
                int[] location = new int[2];
                // Screen coordinates of the sticker view's top-left corner.
                stickerViews.get(i).getLocationOnScreen(location);
                float x = location[0];
                float y = location[1] - topViewHeight;
                x = x * 480.0F / screenWidth;
                y = y * 480.0F / screenWidth;
                Matrix matrix = new Matrix();
                // The matrix rotates about the origin first, then moves to the converted position.
                // For example, x 540 on a 1080 screen becomes 240.
                matrix.postRotate(rotation);
                matrix.postTranslate(x, y);

                stickerMatrices[i] = matrix;
                // The sticker image is scaled to the computed output width by BitmapUtils.scale.
                stickerBitmaps[i] = BitmapUtils.scale(stickerViews.get(i).bitmap,
                        (float) stickerWidth);
                RangeSeekBar seekBar = (RangeSeekBar) rangeContainer.getChildAt(i)
                        .findViewById(R.id.item_sticker_range_seek_bar);
                // Columns 0 and 1 hold the sticker's start and end in milliseconds, from the same
                // percent-of-duration formula the preview uses.
                stickerRanges[i][0] = (int) (duration * seekBar.getCurrentRange()[0] / 100);
                stickerRanges[i][1] = (int) (duration * seekBar.getCurrentRange()[1] / 100);
            }

            textColor = watermarkText.getCurrentTextColor();
            // Font size in output pixels: 48 screen pixels on a 1080 screen become 21.3.
            textSize = watermarkText.getTextSize() * 480.0F / screenWidth;
            watermark = watermarkText.getText().toString();
            textTypeface = watermarkText.getTypeface();
            int[] location = new int[2];
            watermarkText.getLocationOnScreen(location);
            // Integer math: x 300 on a 1080 screen gives 133. The vertical position is fixed, and
            // since drawText treats y as the baseline, the text sits 22 pixels above the bottom of
            // the 480 frame.
            textX = location[0] * 480 / screenWidth;
            textY = 458.0F;
        }

        @Override
        protected Uri doInBackground(Void... unused) {
            // Runs on the worker thread and returns the Uri set by the completion callback.
            return extractFrames(unused);
        }

        /**
         * Runs on the worker thread. resultUri is set only by the completion callback, so it is
         * non-null on return only if that callback has already run when extract returns. Any
         * exception leaves it null, and onPostExecute reports that as a save error.
         */
        protected Uri extractFrames(Void... unused) {
            try {
                // The output folder is created on demand.
                File dir = new File(saveDirectory);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // saveTime is written here on the worker thread and read later on the UI thread to
                // rebuild the file path.
                saveTime = System.currentTimeMillis();
                String name = DateFormat.format("yyyy-MM-dd_kk.mm.ss",
                        saveTime).toString()
                        + ".mp4";
                // path and file name the same output file; path is used by the merge, rename and
                // media store steps.
                String path = saveDirectory + File.separator + name;
                File file = new File(saveDirectory, name);
                // An existing file with the same name, which has seconds resolution, is replaced.
                if (file.exists()) {
                    file.delete();
                }
                // Frames are encoded into this temp file first; audio is added while writing the
                // final path afterwards.
                File tempFile = new File(saveDirectory, "video_square_temp.mp4");
                if (tempFile.exists()) {
                    tempFile.delete();
                }

                // A picture background is scaled, rotated, mirrored and blurred once before any
                // frame, then reused for every frame.
                if (backgroundBitmap != null) {
                    // Scale to proper size.
                    backgroundFrame = BitmapUtils.rotate(
                            BitmapUtils.scale(backgroundBitmap, 480.0F), rotationAngle);
                    if (flipAngle == 180) {
                        backgroundFrame = BitmapUtils.flip(backgroundFrame);
                    }
                    // Blurred with the same radius of 20 as the on-screen background.
                    backgroundFrame = BitmapUtils.blur(EditorActivity.this, backgroundFrame, 20.0F);
                }

                // RS blur.
                RenderScript rs = RenderScript.create(EditorActivity.this);
                // The video background path blurs frames with RenderScript at radius 20. The
                // intrinsic works on 4-byte RGBA pixels, matching the ARGB_8888 blurBitmap, and
                // out is made once from that bitmap and reused for every blur.
                ScriptIntrinsicBlur rsBlur = ScriptIntrinsicBlur.create(rs,
                        Element.U8_4(rs));
                rsBlur.setRadius(20f);
                Allocation out = Allocation.createFromBitmap(rs, blurBitmap);

                // One paint draws the frames, stickers and watermark text.
                Paint paint = new Paint();
                // One antialiased paint serves frames, rotated stickers and text, carrying the
                // watermark's color, size and typeface.
                paint.setAntiAlias(true);
                paint.setColor(textColor);
                paint.setTextSize(textSize);
                paint.setTypeface(textTypeface);

                // Output is a 480x480 video in tempFile. Each frame is drawn on the canvas from
                // lockCanvas, submitted, then encoded with its frame duration.
                final VideoEncoder writer = new VideoEncoder(tempFile, 480,
                        480, 921600, 2);
                // The extractor calls back once per extracted frame, then calls either the error
                // or the completion callback; all rendering happens inside these callbacks.
                FrameExtractor frameExtractor = new FrameExtractor(videoPath);
                frameExtractor
                        .setCallback(new FrameExtractor.OnFrameExtractingCallback() {
                            @Override
                            public void onFrameExtracting(long index, Bitmap bitmap,
                                            long pts, long frameDuration, int degrees,
                                            long videoDuration) {
                                // A frame with a rotation tag is turned upright through
                                // MediaUtils.adjustImage; otherwise Bitmap.createBitmap gives a
                                // frame of the same size.
                                if (degrees != 0) {
                                    currentFrame = MediaUtils.adjustImage(bitmap,
                                            degrees, -1, -1);
                                } else {
                                    currentFrame = Bitmap.createBitmap(bitmap);
                                }

                                // Full mode crops the frame to its centred square and Stock
                                // stretches it, as the preview shows them, to 480x480. This branch
                                // therefore draws no background, only the turned frame, the
                                // stickers and the watermark.
                                if (scaleMode == ScaleMode.Full || scaleMode == ScaleMode.Stock) {
                                    if (scaleMode == ScaleMode.Full) {
                                        // Example: a 1920x1080 frame gives side 1080, and the crop
                                        // starts at x 420, y 0.
                                        int side = Math.min(currentFrame.getWidth(),
                                                currentFrame.getHeight());
                                        currentFrame = Bitmap.createBitmap(currentFrame,
                                                (currentFrame.getWidth() - side) / 2,
                                                (currentFrame.getHeight() - side) / 2, side, side);
                                    }
                                    // The square is then resized to 480x480, rotated and mirrored,
                                    // the same turn and mirror the other path applies.
                                    Bitmap previewBitmap = BitmapUtils.rotate(BitmapUtils
                                            .getInstance().resize(currentFrame, 480, 480),
                                            rotationAngle);
                                    if (flipAngle == 180) {
                                        previewBitmap = BitmapUtils.flip(previewBitmap);
                                    }
                                    // pos is the source position on the same millisecond scale as
                                    // stickerRanges: pts / 1000 added to startPosition.
                                    float pos = pts / 1000f + startPosition;
                                    for (int i = 0; i < stickerRanges.length; i++) {
                                        // Stickers whose range covers pos are drawn straight onto
                                        // the frame bitmap before it goes to the encoder.
                                        if (pos >= stickerRanges[i][0] && pos <= stickerRanges[i][1]) {
                                            new Canvas(previewBitmap).drawBitmap(stickerBitmaps[i],
                                                    stickerMatrices[i], paint);
                                        }
                                    }
                                    // The encoder's canvas receives the finished frame at the
                                    // origin, then the text on top.
                                    Canvas canvas = writer.lockCanvas();
                                    canvas.drawBitmap(previewBitmap, 0, 0,
                                            paint);
                                    // Draw watermark text if any
                                    if (watermark != null && !watermark.equals("")) {
                                        canvas.drawText(watermark, textX,
                                                textY, paint);
                                    }
                                    writer.submitCanvas(canvas);
                                    writer.encodeFrame((int) frameDuration);
                                    // The first frame also becomes the share preview image.
                                    if (pts == 0) {
                                        previewDrawable = new BitmapDrawable(
                                                getResources(), previewBitmap);
                                    }
                                } else {
                                    if (backgroundBitmap == null) {
                                        // Blur operation is time costing, only
                                        // generate blurred frame when:
                                        // 1. frame step is 0 (fps is 20 or less).
                                        // 2. no blurred frame exists yet or the
                                        // index is below the step.
                                        // 3. the frame index is a multiple of the step.
                                        if (frameStep == 0
                                                || backgroundFrame == null
                                                || index < frameStep
                                                || (index >= frameStep && index
                                                        % frameStep == 0)) {
                                            // Example with frameStep 3: frames with index 0, 1 and
                                            // 2 are blurred, then 3, 6, 9 and so on, while 4 and 5
                                            // reuse the blur from 3. Each blur resizes the frame
                                            // to 480x480, runs the intrinsic into out, copies that
                                            // into blurBitmap, then rotates and mirrors the copy.
                                            backgroundFrame = BitmapUtils.getInstance().resize(
                                                    currentFrame, 480, 480);
                                            Allocation in = Allocation
                                                    .createFromBitmap(rs,
                                                            backgroundFrame,
                                                            Allocation.MipmapControl.MIPMAP_NONE, 1);
                                            rsBlur.setInput(in);
                                            rsBlur.forEach(out);
                                            // The input allocation is freed after each blur, since
                                            // a new one is made every time.
                                            in.destroy();
                                            out.copyTo(blurBitmap); // Blurred bitmap.
                                            blurBitmap = BitmapUtils.rotate(
                                                    blurBitmap, rotationAngle);
                                            if (flipAngle == 180) {
                                                blurBitmap = BitmapUtils
                                                        .flip(blurBitmap);
                                            }
                                        } // else will use the generated blur
                                                // frame
                                    }

                                    // Scale
                                    if (mediaInfo.getWidth() == mediaInfo.getHeight()) {
                                        // Square sources shrink to the padded size for Small,
                                        // Middle and Large, for example 480 - 50 * 2 = 380 for
                                        // Middle; every other case passes 480 to
                                        // BitmapUtils.scale. Rotation is applied after scaling.
                                        if (scaleMode == ScaleMode.Small) {
                                            currentFrame = BitmapUtils
                                                    .rotate(BitmapUtils
                                                            .scale(currentFrame,
                                                                    480
                                                                            - smallPadding
                                                                            * 2f),
                                                            rotationAngle);
                                        } else if (scaleMode == ScaleMode.Middle) {
                                            currentFrame = BitmapUtils
                                                    .rotate(BitmapUtils
                                                            .scale(currentFrame,
                                                                    480
                                                                            - middlePadding
                                                                            * 2f),
                                                            rotationAngle);
                                        } else if (scaleMode == ScaleMode.Large) {
                                            currentFrame = BitmapUtils
                                                    .rotate(BitmapUtils
                                                            .scale(currentFrame,
                                                                    480
                                                                            - largePadding
                                                                            * 2f),
                                                            rotationAngle);
                                        } else {
                                            currentFrame = BitmapUtils.rotate(
                                                    BitmapUtils.scale(currentFrame,
                                                            480.0F), rotationAngle);
                                        }
                                    } else {
                                        // Non-square sources always pass 480 to BitmapUtils.scale,
                                        // whatever the mode.
                                        currentFrame = BitmapUtils.rotate(BitmapUtils.scale(
                                                currentFrame, 480.0F),
                                                rotationAngle);
                                    }

                                    // Mirroring follows the rotation, the same order the save path
                                    // uses for the blurred background.
                                    if (flipAngle == 180) {
                                        currentFrame = BitmapUtils
                                                .flip(currentFrame);
                                    }

                                    if (frameMatrix == null) {
                                        frameMatrix = new Matrix();
                                        // The preview turns the whole view clockwise, then mirrors
                                        // it, so an edge mode's frame goes to the edge the turn
                                        // (Top, Right, Bottom, Left) and the mirror carry it to.
                                        ScaleMode[] edges = {ScaleMode.Top, ScaleMode.Right,
                                                ScaleMode.Bottom, ScaleMode.Left};
                                        // placement is the mode with edges remapped; it only
                                        // chooses the translation below.
                                        ScaleMode placement = scaleMode;
                                        // Example: Top with rotationAngle 90 gives edge (0 + 1) %
                                        // 4 = 1, Right; a flip then turns 1 into (4 - 1) % 4 = 3,
                                        // Left. Top and Bottom stay put under a flip, since 0 and
                                        // 2 map to themselves. Non-edge modes keep their own
                                        // placement.
                                        for (int i = 0; i < 4; i++) {
                                            if (edges[i] == scaleMode) {
                                                int edge = (i + (int) rotationAngle / 90) % 4;
                                                placement = edges[flipAngle == 180
                                                        ? (4 - edge) % 4 : edge];
                                            }
                                        }

                                        // Small, Middle and Large share the centring case, and any
                                        // other mode falls to default with no move, leaving the
                                        // frame at the origin.
                                        switch (placement) {
                                            case Fit: {
                                                // Fit centres the short side: a 480x270 frame moves
                                                // down by (480 - 270) / 2 = 105.
                                                if (currentFrame.getWidth() > currentFrame.getHeight()) {
                                                    float y = (480 - currentFrame
                                                            .getHeight()) / 2f;
                                                    frameMatrix.postTranslate(
                                                            0, y);
                                                } else {
                                                    float x = (480 - currentFrame
                                                            .getWidth()) / 2f;
                                                    frameMatrix.postTranslate(
                                                            x, 0);
                                                }
                                                break;
                                            }
                                            case Left:
                                            case Top: {
                                                frameMatrix.postTranslate(0, 0);
                                                break;
                                            }
                                            // Bottom and Right push the frame against the far
                                            // edge: a height of 270 gives y 210.
                                            case Bottom: {
                                                int y = 480
                                                        - currentFrame
                                                                .getHeight();
                                                frameMatrix.postTranslate(0, y);
                                                break;
                                            }
                                            case Right: {
                                                int x = 480
                                                        - currentFrame.getWidth();
                                                frameMatrix.postTranslate(x, 0);
                                                break;
                                            }
                                            // Padded square modes centre the frame: a 380-wide
                                            // frame gets offsets of 50.
                                            case Small:
                                            case Middle:
                                            case Large: {
                                                float x = (480 - currentFrame
                                                        .getWidth()) / 2f;
                                                float y = (480 - currentFrame
                                                        .getHeight()) / 2f;
                                                frameMatrix.postTranslate(x, y);
                                                break;
                                            }
                                            default:
                                        }
                                    }

                                    float pos = pts / 1000f + startPosition;
                                    // The first frame is composed into a separate bitmap with
                                    // overlayBitmap, so the same image can serve as the share
                                    // preview and be encoded.
                                    if (pts == 0) {
                                        Bitmap result = null;
                                        if (backgroundBitmap == null) {
                                            // The frame is laid over the blurred frame, or over
                                            // the picture background if one was chosen.
                                            result = overlayBitmap(
                                                    blurBitmap, currentFrame,
                                                    frameMatrix);
                                        } else {
                                            result = overlayBitmap(
                                                    backgroundFrame, currentFrame,
                                                    frameMatrix);
                                        }

                                        // Draw stickers
                                        if (stickerRanges != null
                                                && stickerRanges.length > 0) {
                                            for (int i = 0; i < stickerRanges.length; i++) {
                                                if (pos >= stickerRanges[i][0]
                                                        && pos <= stickerRanges[i][1]) {
                                                    result = overlayBitmap(result,
                                                            stickerBitmaps[i],
                                                            stickerMatrices[i]);
                                                }
                                            }
                                        }

                                        previewDrawable = new BitmapDrawable(
                                                getResources(), result);
                                        Canvas canvas = writer.lockCanvas();
                                        canvas.drawBitmap(result, 0, 0,
                                                paint);
                                        // Draw watermark
                                        if (watermark != null && !watermark.equals("")) {
                                            canvas.drawText(watermark, textX,
                                                    textY, paint);
                                        }
                                        writer.submitCanvas(canvas);
                                        writer.encodeFrame((int) frameDuration);
                                    } else {
                                        // Later frames draw the background, the frame, the
                                        // stickers and the text straight onto the encoder canvas
                                        // without extra bitmaps.
                                        Canvas canvas = writer.lockCanvas();
                                        if (backgroundBitmap == null) {
                                            canvas.drawBitmap(blurBitmap, 0, 0,
                                                    paint);
                                        } else {
                                            canvas.drawBitmap(backgroundFrame, 0,
                                                    0, paint);
                                        }
                                        // Same layer order as the first frame: background, then
                                        // the frame through frameMatrix, then stickers, then text.
                                        canvas.drawBitmap(currentFrame, frameMatrix,
                                                paint);

                                        // Draw stickers.
                                        if (stickerRanges != null
                                                && stickerRanges.length > 0) {
                                            for (int i = 0; i < stickerRanges.length; i++) {
                                                if (pos >= stickerRanges[i][0]
                                                        && pos <= stickerRanges[i][1]) {
                                                    canvas.drawBitmap(stickerBitmaps[i],
                                                            stickerMatrices[i],
                                                            paint);
                                                }
                                            }
                                        }
                                        // Draw watermark
                                        if (watermark != null && !watermark.equals("")) {
                                            canvas.drawText(watermark, textX,
                                                    textY, paint);
                                        }
                                        writer.submitCanvas(canvas);
                                        writer.encodeFrame((int) frameDuration);
                                    }
                                }
                                // Progress is pts as a share of videoDuration: a pts at half of
                                // videoDuration gives 50. publishProgress fires only when the
                                // integer percent changes.
                                int percent = (int) ((float) pts
                                        / videoDuration * 100);
                                if (percent != progress) {
                                    progress = percent;
                                    publishProgress(progress);
                                }
                            }

                            // On error the encoder and RenderScript are released; resultUri stays
                            // null, so onPostExecute reports a save error.
                            @Override
                            public void onFrameExtractingError(
                                    Exception e) {
                                Log.e("extracting error", "" + e.getMessage());
                                com.app.crash.report.CrashReporter.getInstance().log(
                                        "extracting error : " + e.getMessage());
                                writer.release();
                                rs.destroy();
                            }

                            // Finishes the temp file, then builds the final file. With music it
                            // merges the music track; without music but with source audio it takes
                            // that audio from the trim start; a silent source just has the temp
                            // file renamed.
                            @Override
                            public void onFrameExtractingCompleted() {
                                writer.encodeFrame(-1);
                                writer.release();

                                if (musicPath != null) {
                                    // mergeVideo combines the temp video with the music file into
                                    // path.
                                    mediaApi.mergeVideo(tempFile
                                            .getAbsolutePath(), musicPath, path);
                                } else {
                                    if (mediaInfo.hasAudio()) {
                                        // The offset is the trim start in seconds: startPosition
                                        // 15000 gives 15.0.
                                        mediaApi.mergeVideoEx(tempFile
                                                .getAbsolutePath(), videoPath,
                                                path, 0,
                                                (float) startPosition / 1000);
                                    } else {
                                        // Without any audio the temp file itself becomes the
                                        // output by rename.
                                        File f = new File(path);
                                        tempFile.renameTo(f);
                                    }
                                }
                                rs.destroy();
                                // Logs the elapsed save time in milliseconds.
                                Log.e("duration : ", "############"
                                        + (System.currentTimeMillis() - saveTime));

                                // Removes the temp file when a merge produced a separate output;
                                // after a successful rename it no longer exists.
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }

                                // The short sleep keeps 100% on screen briefly before
                                // onPostExecute hides the ring.
                                publishProgress(100);
                                try {
                                    Thread.sleep(100); // Wait a moment to show
                                                          // 100%
                                } catch (InterruptedException e1) {
                                }

                                // Registers the file with the media store by title, display name,
                                // date taken, MIME type and file path.
                                ContentValues values = new ContentValues(7);
                                values.put(VideoColumns.TITLE, name);
                                values.put(MediaColumns.DISPLAY_NAME, name);
                                values.put(Images.Media.DATE_TAKEN, saveTime);
                                values.put(MediaColumns.MIME_TYPE, "video/mp4");
                                values.put(VideoColumns.DATA, path);
                                // The insert result becomes resultUri, which extractFrames returns
                                // and onPostExecute checks.
                                resultUri = getContentResolver()
                                        .insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                                values);
                                // Also asks the media scanner to index the path.
                                MediaScannerConnection.scanFile(
                                        EditorActivity.this,
                                        new String[] {
                                            path
                                        },
                                        null,
                                        null);
                            }
                        });

                // Extract every frame unless a frame step is set.
                if (frameStep == 0) {
                    // Bounds are passed in seconds: a trim of 9000 to 45000 ms becomes 9.0 to
                    // 45.0.
                    frameExtractor.extract(startPosition / 1000.0f,
                            endPosition / 1000.0f);
                } else {
                    frameExtractor.extract(startPosition / 1000.0f,
                            endPosition / 1000.0f, frameStep);
                }
            } catch (Exception e) {
                // Any exception thrown while setting up or extracting is logged and reported, and
                // resultUri keeps its current value.
                Log.e("save file error", "" + e.getMessage());
                com.app.crash.report.CrashReporter.getInstance().log(
                        "save file error : " + e.getMessage());
                e.printStackTrace();
            }
            // null unless the completion callback has set resultUri.
            return resultUri;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the UI thread with the percent from publishProgress.
            saveProgress.setProgress(progress[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clears saving so back navigation works again; the mask is left as it is.
            saving = false;
        }

        /**
         * Runs on the UI thread. A Uri with path segments counts as success: the progress ring
         * gives way to a done image that fades out over 500 ms, then the share view opens with the
         * preview image and path. Anything else hides the mask and shows a save error.
         */
        @Override
        protected void onPostExecute(final Uri uri) {
            super.onPostExecute(uri);
            try {
                if (uri != null && uri.getPathSegments() != null) {
                    // Stored at once, so sharing works even before the fade completes.
                    savedUri = uri;
                    saveProgress.setVisibility(View.INVISIBLE);
                    saveDoneImage.setAlpha(1f);
                    saveDoneImage.setVisibility(View.VISIBLE);
                    saveDoneImage.animate().alpha(0f).setDuration(500)
                            .setInterpolator(new DecelerateInterpolator())
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // The mask stays until the fade ends, so the share view
                                    // appears only after the animation.
                                    saveMask.setVisibility(View.GONE);
                                    savedUri = uri;
                                    // previewDrawable was set while drawing the first frame, at
                                    // pts 0.
                                    sharePreviewButton.setBackground(previewDrawable);
                                    String path = saveDirectory
                                            + File.separator
                                            + DateFormat.format("yyyy-MM-dd_kk.mm.ss",
                                                    saveTime).toString() + ".mp4";
                                    sharePathText.setText(path);
                                    shareView.setVisibility(View.VISIBLE);
                                }
                            }).start();
                    // Logs a save event to analytics.
                    FlurryAgent.logEvent("Saved.");
                } else {
                    // A null Uri clears any earlier savedUri, so the share buttons do nothing
                    // until the next successful save.
                    savedUri = null;
                    saveMask.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.save_error,
                            Toast.LENGTH_SHORT).show();
                    FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);
                }
            } catch (Exception e) {
                saveMask.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.save_error,
                        Toast.LENGTH_SHORT).show();
                FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);
            }
            // saving is cleared at the end of every branch, re-enabling both back buttons.
            saving = false;
        }
    }
    /********************************************************** End Of Save Video **********************************************************/

    enum ScaleMode
    {
        /**
         * Keeps the whole picture at its aspect ratio, centred in the square.
         */
        Fit,
        /**
         * Covers the square; the saved video crops the centred square of each frame.
         */
        Full,
        /**
         * Edge modes pin the picture to one side. For saving, the edge is carried around by
         * rotationAngle and mirrored by flipAngle.
         */
        Left,
        Right,
        Top,
        Bottom,
        /**
         * Padded sizes for square sources, inset by smallPadding, middlePadding and largePadding.
         */
        Small,
        Middle,
        Large,
        /**
         * Stretches each frame to 480x480 in the saved video.
         */
        Stock
    }

}
