/*
 * Previews a video file named in the launching intent and offers buttons to share it. onCreate
 * reads the path, loads media info, makes the TextureView a square as wide as the screen, gives
 * the path to the MediaPlayer and wires the buttons. When the surface becomes available, the
 * player is prepared. It then either starts or seeks to the last paused position. Each onResume
 * scales the texture so the video keeps its aspect ratio. Share buttons go through ShareHelper
 * with a callback that toasts the outcome. onPause records the position, and onDestroy releases
 * the player and clears the static references.
 */
package util.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.flurry.android.FlurryAgent;
import com.prirovik.common.share.FacebookShareHandler;
import com.prirovik.common.share.ShareHelper;
import com.prirovik.common.share.ShareTarget;
import com.prirovik.common.util.AnalyticsSettings;
import com.prirovik.common.util.AppStartup;
import com.prirovik.common.util.AppState;
import com.prirovik.common.util.ScreenUtils;
import com.brilano.video.medialib.MediaApi;
import com.brilano.video.medialib.MediaInfo;

import java.io.IOException;

import net.prirovik.videoeditor.R;

public class VideoShareActivity extends Activity implements TextureView.SurfaceTextureListener, View.OnClickListener ,AppState.Screen {

    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy.
     */
    public static VideoShareActivity current = null;

    /**
     * Display size in pixels, filled in onCreate. The width is both the side of the square preview
     * and the base of every scale in applyVideoTransform.
     */
    public static int screenWidth = 0;
    public static int screenHeight = 0;

    /**
     * Start an instance
     *
     * @param activity activity to start new instance
     * @param videoPath video file path
     */
    public static void start(final Activity activity, final String videoPath) {
        // The extra key must match the one read back in onCreate.
        final Intent intent = new Intent(activity, VideoShareActivity.class);
        intent.putExtra("videoPath", videoPath);
        activity.startActivity(intent);
    }

    private String videoPath;
    private MediaInfo mediaInfo;

    private TextureView textureView;
    ImageButton playButton;

    TextView pathTextView;

    private ShareTarget facebookApp;
    private ShareTarget instagramApp;
    private ShareTarget twitterApp;
    private ShareTarget messengerApp;
    private ShareTarget youtubeApp;
    private ShareTarget otherApp;
    private FacebookShareHandler shareCallback;

    private boolean firstResume = true;
    /**
     * True until the first available surface starts playback; later surfaces seek and wait for the
     * play button instead.
     */
    private boolean shouldStartPlayback = true;
    private boolean playbackPaused = true; // true while playback is paused and can be started again
    /**
     * Playback position in milliseconds saved by onPause; -1 means none has been saved, and
     * playback then resumes from 0.
     */
    private int pausedPosition = -1;
    private boolean surfaceReady = false;

    /**
     * Created with the activity, and released and nulled in onDestroy.
     */
    private MediaPlayer mediaPlayer = new MediaPlayer();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        current = this;

        final Intent intent = getIntent();
        if (intent != null) {
            videoPath = intent.getStringExtra("videoPath");
        }

        // A missing extra ends the activity with a toast; the return keeps the rest of setup from
        // running on a null path.
        if (videoPath == null) {
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Media info supplies the width, height and rotation for applyVideoTransform; without it
        // the activity closes silently.
        mediaInfo = new MediaApi().getMediaInfo(videoPath);
        if (mediaInfo == null) {
            finish();
            return;
        }

        screenWidth = ScreenUtils.getDisplayMetrics(this).widthPixels;
        screenHeight = ScreenUtils.getDisplayMetrics(this).heightPixels;

        textureView = (TextureView) findViewById(R.id.editor_front_video_texture_view);
        textureView.setSurfaceTextureListener(this);
        textureView.setOnClickListener(this);

        playButton = (ImageButton) findViewById(R.id.button_play);
        playButton.setOnClickListener(this);

        findViewById(R.id.button_back).setOnClickListener(this);

        try {
            mediaPlayer.setDataSource(videoPath);
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_SHORT).show();
            finish();
        }

        // The view is made a square of screen width. applyVideoTransform then shrinks one axis of
        // the content inside it.
        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        params.width = screenWidth;
        params.height = screenWidth;

        textureView.setLayoutParams(params);

        // surfaceReady is still false here, so play stays disabled until onSurfaceTextureAvailable
        // enables it.
        playButton.setEnabled(surfaceReady);

        initShareButtons();
        initShareCallback();
    }

    /**
     * The view stretches the video to fill the square, so this scales one axis back down. Example
     * on a 1080-pixel-wide screen: a 720x1280 portrait clip gives newWidth 1080*720/1280 = 607 and
     * scaleW 607/1080 ≈ 0.56, centred at x = 540. A 1920x1080 clip with rotation 0 gives scaleH ≈
     * 0.56, centred at y = 540.
     */
    private void applyVideoTransform(){
        if (videoPath != null && mediaInfo != null) {

            int newWidth = 0;
            int newHeight = 0;

            // Taller than wide: full height, narrowed width.
            if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
                newWidth = screenWidth * mediaInfo.getWidth() / mediaInfo.getHeight();
                newHeight = screenWidth;
            } else {
                // Wider than wide-stored frames at 0 or 180 degrees stay landscape. Other
                // rotations display upright, so the width is narrowed as for portrait.
                if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
                    newWidth = screenWidth;
                    newHeight = screenWidth * mediaInfo.getHeight() / mediaInfo.getWidth();
                } else {
                    newWidth = screenWidth * mediaInfo.getHeight() / mediaInfo.getWidth();
                    newHeight = screenWidth;
                }
            }

            Matrix matrix = new Matrix();

            float scaleW;
            float scaleH;
            float pivotX;
            int pivotY;

            if (mediaInfo.getWidth() < mediaInfo.getHeight()) {
                // The pixel width is computed in integer arithmetic before the cast, so the ratio
                // is truncated to whole pixels, for example 607 rather than 607.5.
                scaleW = (float)(screenWidth * mediaInfo.getWidth() / mediaInfo.getHeight()) / screenWidth;
                scaleH = 1;
                pivotX = screenWidth / 2;
                pivotY = 0;
            } else {
                if (mediaInfo.getRotate() == 0 || mediaInfo.getRotate() == 180) {
                    scaleW = 1;
                    scaleH = (float) newHeight / screenWidth;
                    pivotX = 0;
                    pivotY = screenWidth / 2;
                } else {
                    scaleW = (float) newWidth / screenWidth;
                    scaleH = 1;
                    pivotX = screenWidth / 2;
                    pivotY = 0;
                }
            }

            // Scaling about the pivot keeps the shrunken axis centred in the square view.
            matrix.setScale(scaleW, scaleH, pivotX, pivotY);

            textureView.setTransform(matrix);
            textureView.invalidate();
        }
    }

    /**
     * Init the share callback.
     */
    private void initShareCallback(){
        // Each outcome only shows a toast; onSuccess casts the untyped result to Sharer.Result.
        shareCallback = new FacebookShareHandler(this, new FacebookCallback() {
            @Override
            public void onSuccess(Object result) {
                onShareSuccess((Sharer.Result) result);
            }

            public void onShareSuccess(Sharer.Result result){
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
     * Init buttons to share video.
     */
    private void initShareButtons() {
        pathTextView = (TextView) findViewById(R.id.editor_share_video_path_text_view);

        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.button_share_preview).setOnClickListener(this);
        findViewById(R.id.button_share_home).setOnClickListener(this);

        // otherApp has no view to disable here; it backs both the item_more entry and the preview
        // button.
        ShareHelper helper = new ShareHelper();

        // findTarget results are null for apps that are not installed, and those buttons are then
        // disabled and shown in their "off" image.
        facebookApp = helper.findTarget(this, "com.facebook.katana");
        messengerApp = helper.findTarget(this, "com.facebook.orca");
        instagramApp = helper.findTarget(this, "com.instagram.android");
        twitterApp = helper.findTarget(this, "com.twitter.android");
        youtubeApp = helper.findTarget(this, "com.google.android.youtube");
        otherApp = helper.findTarget(this, "OTHERS_PACKAGE_NAME");

        final ImageView facebookView = (ImageView)findViewById(R.id.item_facebook);
        final ImageView messengerView = (ImageView)findViewById(R.id.item_fb_messenger);
        final ImageView instagramView = (ImageView)findViewById(R.id.item_instagram);
        final ImageView twitterView = (ImageView)findViewById(R.id.item_twitter);
        final ImageView youtubeView = (ImageView)findViewById(R.id.item_youtube);

        if(facebookApp == null) {
            facebookView.setEnabled(false);
            facebookView.setImageResource(R.drawable.button_share_facebook_off);
        }

        if(messengerApp == null) {
            messengerView.setEnabled(false);
            messengerView.setImageResource(R.drawable.button_share_fbmessenger_off);
        }

        if(instagramApp == null){
            instagramView.setEnabled(false);
            instagramView.setImageResource(R.drawable.button_share_instagram_off);
        }

        if(twitterApp == null){
            twitterView.setEnabled(false);
            twitterView.setImageResource(R.drawable.button_share_twitter_off);
        }

        if(youtubeApp == null) {
            youtubeView.setEnabled(false);
            youtubeView.setImageResource(R.drawable.button_share_youtube_off);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (firstResume) {
            firstResume = false;
        }

        // Runs on every resume, not only the first.
        applyVideoTransform();

        // The session and Flurry start only while AppState.started is unset, and Flurry
        // also needs analytics to be enabled.
        if (!AppState.started) {
            AppState.started = true;
            AppStartup.run(this);
            if (AnalyticsSettings.isEnabled(this)) {
                FlurryAgent.onStartSession(this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses only if the video is playing, but the position is saved either way. That lets a
        // recreated surface seek back to it instead of restarting.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playbackPaused = true;
            playButton.setVisibility(View.VISIBLE);
        }
        pausedPosition = mediaPlayer.getCurrentPosition();
    }

    /**
     * Click event of the share item.
     *
     * @param v button view
     */
    public void onShareItemClicked(View v) {
        String path = videoPath;
        ShareHelper helper = new ShareHelper();
        // Each item shares the same path to the target found in initShareButtons. Messenger passes
        // 0 where the others pass 1.
        switch (v.getId()) {
            case R.id.item_facebook:
                helper.share(this, path, 1, shareCallback, facebookApp);
                break;
            case R.id.item_fb_messenger:
                helper.share(this, path, 0, shareCallback, messengerApp);
                break;
            case R.id.item_instagram:
                helper.share(this, path, 1, shareCallback, instagramApp);
                break;
            case R.id.item_twitter:
                helper.share(this, path, 1, shareCallback, twitterApp);
                break;
            case R.id.item_youtube:
                helper.share(this, path, 1, shareCallback, youtubeApp);
                break;
            case R.id.item_more:
                helper.share(this, path, 1, shareCallback, otherApp);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping the video pauses it and shows the play button. Play starts only from the paused
        // state. Both back and home close the activity.
        switch (view.getId()) {
            case R.id.button_back:
                finish();
                break;
            case R.id.editor_front_video_texture_view:
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playbackPaused = true;
                    playButton.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.button_play:
                if (playbackPaused) {
                    mediaPlayer.start();
                    playbackPaused = false;
                    playButton.setVisibility(View.GONE);
                }
                break;
            case R.id.button_share_preview:
                if (videoPath != null) {
                    new ShareHelper().share(this, videoPath, 1, shareCallback, otherApp);
                }
                break;
            case R.id.button_share_home:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {

        // Static state is cleared before the player is released, so nothing reaches this instance
        // through those references afterwards.
        AppState.currentScreen = null;
        current = null;
        
        // Nulling after release marks the player as gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        super.onDestroy();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Set before preparing so the play button is enabled below, even when setup threw a non-IO
        // exception.
        surfaceReady = true;
        // A video that can't be prepared is shown as an error, and nothing is started or sought.
        // Other exceptions from surface setup or prepare() are only printed; the start or seek
        // below still runs.
        try {
            Surface displaySurface = new Surface(surface);
            mediaPlayer.setSurface(displaySurface);
            mediaPlayer.prepare();
            // At the end, the video rewinds to 0 and returns to the paused state, so the next play
            // press replays it.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mediaPlayer.seekTo(0);
                    playbackPaused = true;
                    playButton.setVisibility(View.VISIBLE);
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), R.string.pick_video_error, Toast.LENGTH_SHORT).show();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        playButton.setEnabled(surfaceReady);

        // The first available surface starts playback automatically. Later ones, after the surface
        // was destroyed and recreated, seek to the saved position and leave the play button
        // showing.
        if (shouldStartPlayback) {
            shouldStartPlayback = false;
            mediaPlayer.start();
            playButton.setVisibility(View.GONE);
        } else {
            mediaPlayer.seekTo((pausedPosition != -1) ? pausedPosition : 0);
            playbackPaused = true;
            playButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceReady = false;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
