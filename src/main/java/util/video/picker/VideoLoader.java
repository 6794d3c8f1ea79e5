/*
 * Queries the DATA path column on a background AsyncTask, keeps each path whose file and parent
 * directory exist, and passes the list to AbstractLoader through deliverResult. loadVideos is
 * static and can also be called without a loader.
 */
package util.video.picker;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.prirovik.videos.base.loader.AbstractLoader;

/**
 * Loader of the device's MediaStore videos, newest first.
 */
public class VideoLoader extends AbstractLoader<Video> {
    private Context context;
    private LoadVideosTask loadTask;
    public VideoLoader(Context context) {

        this.context = context;
    }

    @Override
    protected void doLoad() {
        // loadTask is never cleared, so each loader instance runs the query at most once and later
        // doLoad calls do nothing.
        if (loadTask == null) {
            loadTask = new LoadVideosTask();
            // The 0 argument only reaches loadInBackground, which ignores it.
            loadTask.execute(0);
        }
    }

    public static ArrayList<Video> loadVideos(Context context) {
        ArrayList<Video> videos = new ArrayList<Video>();
        String[] projection = new String[]{MediaStore.Video.VideoColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
            // A null cursor, for example when the provider is unavailable, yields an empty list.
            if (cursor == null) {
                return videos;
            }
            if (cursor.moveToFirst()) {
                do {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
                    String path = cursor.getString(columnIndex);
                    // Rows with an empty path, a missing file or a missing parent directory are
                    // skipped; the remaining rows keep the DATE_ADDED descending order.
                    if(!TextUtils.isEmpty(path)) {
                        File file = new File(path);
                        if (file.exists()) {
                            File parentFile = file.getParentFile();
                            if(parentFile!=null && parentFile.exists()) {
                                Video video = new Video().setPath(path);
                                videos.add(video);
                            }
                        }

                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // On an exception the rows collected so far are still returned; finally closes the
            // cursor on every path.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videos;
    }

    class LoadVideosTask extends AsyncTask<Integer, Void, List<Video>> {

        @Override
        protected List<Video> doInBackground(Integer... params) {
            return loadInBackground(params);
        }
        protected List<Video> loadInBackground(Integer... params ) {
            return loadVideos(context);
        }

        @Override
        protected void onPostExecute(List<Video> videos) {
            onVideosLoaded(videos);
        }

        protected void onVideosLoaded(List<Video> videos) {
            // disable() is called before deliverResult hands the list to the loader's consumers.
            disable();

            deliverResult(videos);
        }

    }
}
