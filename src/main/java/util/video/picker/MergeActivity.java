/*
 * Lets the user pick clips and merges them into one square MP4 saved under saveDir. The activity
 * hosts the selected-clips fragment and the picker grid; onSave starts SaveVideoTask on a
 * background thread. The task decodes each clip frame by frame through a FrameCallback, draws
 * every frame onto a 480 by 480 canvas and feeds it to one shared encoder. It then glues the
 * clips' audio, muxes audio and video into a timestamped file and registers it with MediaStore.
 * The donut view shows progress, and on success a fading tick leads to the share screen.
 */
package util.video.picker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.brilano.video.medialib.AudioGluer;
import com.brilano.video.medialib.FrameExtractor;
import com.brilano.video.medialib.MediaApi;
import com.brilano.video.medialib.MediaInfo;
import com.prirovik.common.util.BitmapUtils;
import com.prirovik.common.util.VideoEncoder;

import java.io.File;
import java.util.ArrayList;

import net.prirovik.support.AssetCopier;
import net.prirovik.videoeditor.R;

import util.event.Bus;
import util.event.SimpleEvent;
import util.video.VideoShareActivity;

public class MergeActivity extends FragmentActivity {

    /**
     * Built once when the class loads, from the external storage root. The output file and all
     * temp files are written here.
     */
    public static final String saveDir = Environment.getExternalStorageDirectory().toString() + File.separator + "VideoEditor";
    private SelectedVideoFragment selectedFragment;
    private Uri savedUri;
    private View saveMaskView;
    private DonutProgress saveProgress;
    private ImageView saveDoneImage;
    /**
     * Set to true in onPreExecute and back to false on cancel or when the save finishes.
     */
    private boolean saving = false;
    /**
     * Timestamp of the current save; it names the output file and fills DATE_TAKEN in the
     * MediaStore row.
     */
    long saveTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setUp();
    }

    private void setUp() {
        initViews();

        // Paired with the unsubscribe in onDestroy, so the activity stops receiving bus events
        // once it is gone.
        Bus.subscribe(this);
    }

    private void initViews() {
        setContentView(R.layout.activity_video);

        saveMaskView = findViewById(R.id.editor_save_mask_view);
        saveProgress = (DonutProgress) findViewById(R.id.editor_save_progress);
        saveDoneImage = (ImageView) findViewById(R.id.editor_save_done_image_view);

        selectedFragment = SelectedVideoFragment.newInstance();

        // commitAllowingStateLoss lets this transaction commit without throwing even if the
        // activity state was already saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.selected_container, selectedFragment)
                .replace(R.id.list_container, VideoPickerFragment.newInstance())
                .commitAllowingStateLoss();
    }

    /**
     * Handler for SimpleEvent from the bus subscription made in setUp; any such event closes the
     * activity, whatever it carries.
     */
    public void onEventMainThread(SimpleEvent event) {
        finish();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Bus.unsubscribe(this);
    }

    public void onBack(View view) {
        finish();
    }

    /**
     * An empty selection only shows a toast. Otherwise the task runs on the thread-pool executor,
     * not AsyncTask's default serial one. The catch covers only building and starting the task;
     * errors during the save are caught inside saveVideo.
     */
    public void onSave(View view) {
        ArrayList<Video> videos = selectedFragment.getVideos();
        if (videos.size() < 1) {
            Toast.makeText(this, "please select more than one video", Toast.LENGTH_LONG).show();
        } else {
            try {
                SaveVideoTask saveVideoTask = new SaveVideoTask(videos);
                saveVideoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }catch (Exception e ){
                e.printStackTrace();
                Toast.makeText(this, "Some video format are not supported now, we will fix in later version", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Runs the whole merge and returns the new MediaStore Uri, or null on any failure.
     * frameBitmap, frameMatrix, lastProgress and extractError are shared with every FrameCallback
     * it creates. That sharing works because clips are extracted one after another in saveVideo.
     */
    private class SaveVideoTask extends AsyncTask<Void, Integer, Uri> {

        Uri resultUri = null;
        private final ArrayList<Video> videos;
        private String outputPath;
        /**
         * Last percentage published; FrameCallback publishes only when the computed total differs
         * from it.
         */
        int lastProgress = 0;
        MediaApi mediaApi = new MediaApi();
        /**
         * Placement of the scaled frame on the 480 canvas. Each new FrameCallback resets it to
         * null, and the clip's first drawn frame sets it.
         */
        Matrix frameMatrix = null;
        /** The first clip's extraction error; it ends the save as failed. */
        Exception extractError;
        /**
         * Backdrop buffer: the blurred frame is copied here and drawn first on every canvas of an
         * unedited clip. The output Allocation is created from it, so both keep the same 480 by
         * 480 size.
         */
        Bitmap frameBitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        @Override
        protected Uri doInBackground(Void... param) {
            return saveVideo(param);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            saving = true;

            // The fade animation of a previous save leaves the done image at alpha 0, so it is
            // reset to 1 here before being hidden.
            saveProgress.setProgress(1);
            saveProgress.setVisibility(View.VISIBLE);
            saveDoneImage.setAlpha(1.0f);
            saveDoneImage.setVisibility(View.INVISIBLE);
            saveMaskView.setVisibility(View.VISIBLE);
        }

        public SaveVideoTask(ArrayList<Video> videos) {
            this.videos = videos;
        }
        /**
         * Every exception in the try block is logged and sent to the crash reporter. resultUri
         * then stays null, and onSaveFinished treats null as a failed save.
         */
        protected Uri saveVideo(Void... param) {
            try {
                File dir = new File(saveDir);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // With the "yyyy-MM-dd_kk.mm.ss" pattern, two saves in the same second get the
                // same name; the older file is deleted a few lines below.
                saveTime = System.currentTimeMillis();
                CharSequence format = DateFormat.format("yyyy-MM-dd_kk.mm.ss", saveTime);
                String title = format.toString() + ".mp4";
                String fileName = saveDir + File.separator + title;

                outputPath = fileName;
                final File file = new File(saveDir, title);
                if (file.exists()) {
                    file.delete();
                }

                // The temp video is deleted first so the encoder starts from an empty file.
                final File videoTemp = new File(saveDir, "video_editor_temp.mp4");
                if (videoTemp.exists()) {
                    videoTemp.delete();
                }
                // One RenderScript context and one blur script serve all clips. U8_4 matches the
                // four 8-bit channels of the ARGB_8888 bitmaps, and a radius of 20 is within the
                // script's limit of 25.
                RenderScript rs = RenderScript.create(MergeActivity.this);
                ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
                blur.setRadius(20f);
                Paint paint = new Paint();

                // Output allocation for the blur, shared by every clip's callback and copied back
                // into frameBitmap after each blur.
                Allocation allocation = Allocation.createFromBitmap(rs, frameBitmap);
                // Every clip draws into this single encoder, so their frames follow each other in
                // one temp video track.
                VideoEncoder encoder = new VideoEncoder(videoTemp, 480, 480, 480 * 480*4, 2);
                // There is one slot more than there are clips. Slot 0 holds the bundled
                // oneFrame.mp4 and clip i goes into slot i+1, so three clips give four audio
                // paths.
                String[] audioPaths = new String[videos.size()+1];
                File filesDir =  MergeActivity.this.getBaseContext().getFilesDir();
                File oneFrame = new File(filesDir, "oneFrame.mp4");
                // The asset is copied into internal storage only when no copy exists yet; later
                // saves reuse it.
                if(!oneFrame.exists()){
                    AssetCopier.copyAsset("oneFrame.mp4",oneFrame,MergeActivity.this.getBaseContext().getAssets());
                }
                audioPaths[0] = oneFrame.getAbsolutePath();
                for (int i = 0; i < videos.size(); i++) {
                    Video video = videos.get(i);
                    String path = video.getPath();
                    // A non-empty edited path wins over the original. FrameCallback makes the same
                    // choice, so the fps it reads and the file extracted here match.
                    if (!TextUtils.isEmpty(video.getEditedPath())) {
                        path = video.getEditedPath();
                    }
                    audioPaths[i+1] = path;
                    FrameExtractor frameExtractor = new FrameExtractor(path);
                    Log.d("test", "extract:" + path);
                    frameExtractor.setCallback(new FrameCallback(encoder, i, paint, video, allocation, rs, blur));

                    // The sampling step is used only for sources above 20 fps, and it equals
                    // ceil(fps / 20). For example, 30 fps gives ceil(1.5) = 2 and 60 fps gives 3.
                    // At 20 fps or below, or without media info, it stays 0 and extract() runs
                    // with no step.
                    int interval = 0;
                    MediaInfo mediaInfo = mediaApi.getMediaInfo(path);
                    if (mediaInfo != null) {
                        int fps = mediaInfo.getFps();
                        if (fps > 20) {
                            interval = (int) Math.ceil(fps / 20f);
                        }
                    }
                    if (interval == 0) {
                        frameExtractor.extract();
                    } else {
                        frameExtractor.extract(interval);
                    }
                    // The error recorded by onFrameExtractingError is checked after each clip's
                    // extract call. Rethrowing it sends control to the outer catch, so later clips
                    // are skipped and the save returns null.
                    if (extractError != null) {
                        throw extractError;
                    }
                }

                File audioTemp = new File(saveDir, "audio_temp.mp4");
                if (audioTemp.exists()) {
                    audioTemp.delete();
                }
                AudioGluer gluer = new AudioGluer();
                // Glues the audio of every entry in audioPaths, in array order, into the temp
                // audio file.
                gluer.convertAndGlue(audioTemp.getAbsolutePath(), audioPaths);
                // The -1 frame call comes after every clip's frames and before release; the
                // encoder is not used after release.
                encoder.encodeFrame(-1);
                encoder.release();
                // Muxes the temp video and temp audio into the final file; both temps are deleted
                // afterwards.
                mediaApi.mergeVideoEx(videoTemp.getAbsolutePath(), audioTemp.getAbsolutePath(), fileName, 0);

                if (videoTemp.exists()) {
                    videoTemp.delete();
                }
                if (audioTemp.exists()) {
                    audioTemp.delete();
                }

                rs.destroy();

                // The Images.Media constants resolve to the same column names as the Video
                // columns. DATA points the new row at the saved file.
                ContentValues values = new ContentValues(7);
                values.put(MediaStore.Video.Media.TITLE, title);
                values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
                values.put(MediaStore.Images.Media.DATE_TAKEN, saveTime);
                values.put(MediaStore.Images.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.Images.Media.DATA, fileName);
                // The Uri returned by insert becomes the task result; a null here means the save
                // is reported as failed.
                resultUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

                MediaScannerConnection.scanFile(MergeActivity.this, new String[]{fileName}, null, null);

                // Progress is forced to 100 at the end. The 100 ms pause delays onPostExecute,
                // which hides the ring, so the full ring is visible for a moment.
                publishProgress(100);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                Log.e("test", "save file:" + fileName);

            } catch (Exception e) {
                Log.e("save file error", ""+ e.getMessage());
                com.app.crash.report.CrashReporter.getInstance().log("save file error : "+ e.getMessage() );
                e.printStackTrace();
            }

            return resultUri;
        }

        /**
         * Returns a new bitmap turned by rotation degrees, with width and height swapped for 90
         * and 270. Rotating about the origin moves the image out of the canvas, and the
         * translation brings it back. For a 640 by 360 frame at 90 degrees, x lands in -360 to 0
         * and shifting by h = 360 fits it into the 360 by 640 result. Angles other than 90, 180
         * and 270 get no translation.
         */
        private Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setFilterBitmap(true);
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int newW = w, newH = h;

            if (rotation % 180 != 0) {
                int temp = newW;
                newW = newH;
                newH = temp;
            }
            Bitmap rotated = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rotated);
            canvas.drawARGB(255, 255, 255, 255);

            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);

            if (rotation == 90) {
                matrix.postTranslate(h, 0);
            } else if (rotation == 180) {
                matrix.postTranslate(w, h);
            } else if (rotation == 270) {
                matrix.postTranslate(0, w);
            }

            canvas.drawBitmap(bitmap, matrix, paint);
            return rotated;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            updateProgress(values);
        }
        /**
         * Sets the donut to the first published value; values run from 1 at start to 100 at the
         * end.
         */
        protected void updateProgress(Integer... values ) {
            saveProgress.setProgress(values[0]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // AsyncTask skips onPostExecute after a cancel, so this is the only place a cancelled
            // save clears the flag.
            saving = false;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            onSaveFinished(uri);
        }

        /**
         * A non-null Uri counts as success. The tick fades out over 500 ms, and then the mask is
         * hidden and the share screen opens with outputPath. A toast appears first if that file is
         * missing. A null Uri, or any exception while updating the UI, hides the mask and shows
         * the save error.
         */
        protected void onSaveFinished(Uri result) {
            try {
                if(result != null&&result.getPathSegments()!=null){
                    savedUri = result;
                    saveProgress.setVisibility(View.INVISIBLE);
                    saveDoneImage.setAlpha(1.0f);
                    saveDoneImage.setVisibility(View.VISIBLE);
                    saveDoneImage.animate().alpha(.0f).setDuration(500).setInterpolator(new DecelerateInterpolator())
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    saveMaskView.setVisibility(View.GONE);
                                    savedUri = result;

                                    if(!new File(outputPath).exists()){
                                        Toast.makeText(getApplicationContext(),R.string.merge_error,Toast.LENGTH_SHORT).show();
                                    }
                                    VideoShareActivity.start(MergeActivity.this,outputPath);
                                }
                            })
                            .start();
                    // Logged when the fade starts, before the share screen opens.
                    FlurryAgent.logEvent("Saved.");
                }else{
                    savedUri = null;
                    saveMaskView.setVisibility(View.GONE);
                    Toast.makeText(getApplicationContext(), R.string.save_error, Toast.LENGTH_SHORT).show();
                    FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);
                }
            }catch (Exception e){
                saveMaskView.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(),R.string.save_error,Toast.LENGTH_SHORT).show();
                FlurryAgent.logEvent("Error No Saved Uri " + Build.VERSION.SDK_INT);
            }
            // Reached on every branch, including the exception branch.
            saving = false;
        }

        /**
         * One callback per clip. It draws each decoded frame onto the encoder canvas and publishes
         * overall progress, using index to place the clip's share of 100.
         */
        private class FrameCallback implements FrameExtractor.OnFrameExtractingCallback {
            private final VideoEncoder encoder;
            private final int index;
            Bitmap lastFrame ;
            private final Paint paint;
            private final Video video;
            private final Allocation allocation;
            private final RenderScript renderScript;
            private final ScriptIntrinsicBlur blur;
            /**
             * Same sampling step as in saveVideo, ceil(fps / 20) above 20 fps and otherwise 0;
             * here it limits how often the blurred backdrop is refreshed.
             */
            int frameInterval = 0;

            public FrameCallback(VideoEncoder encoder, int index, Paint paint, Video video, Allocation allocation, RenderScript rs, ScriptIntrinsicBlur blur) {
                // Clears the shared placement so this clip computes it from its own first frame
                // instead of reusing the previous clip's.
                frameMatrix = null;
                this.encoder = encoder;
                this.index = index;
                this.paint = paint;
                this.video = video;
                this.allocation = allocation;
                this.renderScript = rs;
                this.blur = blur;
                MediaInfo mediaInfo;
                if(!TextUtils.isEmpty(video.getEditedPath())){
                    mediaInfo = mediaApi.getMediaInfo(video.getEditedPath());
                }else{
                    mediaInfo = mediaApi.getMediaInfo(video.getPath());
                }
                if (mediaInfo != null) {
                    int fps = mediaInfo.getFps();

                    if (fps > 20) {
                        frameInterval = (int) Math.ceil(fps / 20f);
                    }
                }
            }

            @Override
            public void onFrameExtracting(long frameNumber, Bitmap bitmap, long currentTime, long actualTime, int rotation, long totalTime) {
                Bitmap frame ;
                // Rotated streams get an upright copy from rotateBitmap, so width and height below
                // describe the displayed orientation.
                if(rotation!=0){
                    frame = rotateBitmap(bitmap,rotation);
                }else{
                    frame = Bitmap.createBitmap(bitmap);
                }

                // Only unedited clips get a blurred backdrop with the frame placed on top. Edited
                // clips are drawn centered on black, without scaling.
                if (TextUtils.isEmpty(video.getEditedPath())) {

                    // The blurred background is only refreshed on sampled frames
                    if (frameInterval == 0 || lastFrame == null || frameNumber < frameInterval || (frameNumber >= frameInterval && frameNumber % frameInterval == 0)) {
                        // With frameInterval 2, frames 0, 1, 2, 4, 6 and so on refresh the
                        // backdrop, while 3, 5 and later odd frames reuse the last blurred
                        // frameBitmap. The frame is resized to 480 by 480 to match the output
                        // allocation.
                        lastFrame = BitmapUtils.getInstance().resize(frame, 480, 480);

                        // The input allocation is made per refresh and destroyed right after the
                        // blur. The result lands in the shared output allocation and is copied
                        // into frameBitmap.
                        Allocation input = Allocation.createFromBitmap(renderScript, lastFrame, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);
                        blur.setInput(input);
                        blur.forEach(allocation);
                        input.destroy();
                        allocation.copyTo(frameBitmap);
                        frameBitmap = BitmapUtils.rotate(frameBitmap, 0);
                    }
                    Bitmap frameItem = BitmapUtils.scale(frame, 480.0F);
                    Bitmap frameItemReflect = BitmapUtils.rotate(frameItem, 0);
                    // Computed once per clip. Landscape frames are centered vertically, and
                    // portrait or square frames horizontally; a frame scaled to 480 by 270 is
                    // shifted down by (480 - 270) / 2 = 105.
                    if (frameMatrix == null) {
                        frameMatrix = new Matrix();
                        if (frameItemReflect.getWidth() > frameItemReflect.getHeight()) {
                            frameMatrix.postTranslate(0, (480 - frameItemReflect.getHeight()) / 2f);
                        } else {
                            frameMatrix.postTranslate((480 - frameItemReflect.getWidth()) / 2f, 0);
                        }
                    }
                    // The backdrop is drawn before the frame so the frame stays on top. The canvas
                    // is then submitted and encoded with actualTime cast to int.
                    Canvas canvas = encoder.lockCanvas();
                    canvas.drawBitmap(frameBitmap, 0, 0, paint);

                    canvas.drawBitmap(frameItemReflect, frameMatrix, paint);
                    encoder.submitCanvas(canvas);
                    encoder.encodeFrame((int) actualTime);
                } else {
                    Canvas canvas = encoder.lockCanvas();
                    canvas.drawRGB(0, 0, 0);
                    // Offsets use integer division; a frame larger than 480 gets a negative offset
                    // and its edges fall outside the canvas.
                    canvas.drawBitmap(frame, (480 - frame.getWidth()) / 2, (480 - frame.getHeight()) / 2, paint);

                    encoder.submitCanvas(canvas);
                    encoder.encodeFrame((int) actualTime);
                }

                // Each clip owns an equal slice of 0 to 100. With three clips and clip 1 half
                // done, progress is 50, the clip start is 100/3 = 33 and the slice part is 50/3 =
                // 16, so 49 is published.
                int progress = (int) ((currentTime / (float) totalTime) * 100);
                int clipStartProgress = (index * 100) / videos.size();
                int progressPerVideo = progress / videos.size();
                int totalProgress = clipStartProgress + progressPerVideo;
                if (totalProgress != lastProgress) {
                    lastProgress = totalProgress;
                    SaveVideoTask.this.publishProgress(lastProgress);
                }
            }

            @Override
            public void onFrameExtractingCompleted() {

            }

            @Override
            public void onFrameExtractingError(Exception e) {
                Log.e("extracting error", ""+ e.getMessage());
                com.app.crash.report.CrashReporter.getInstance().log("extracting error : "+ e.getMessage() );
                // Only recorded here; saveVideo checks it after extract returns and rethrows it to
                // end the save.
                extractError = e;
            }
        }
    }
}
