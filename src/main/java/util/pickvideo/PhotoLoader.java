/*
 * Loads photos for AbstractLoader by running PhotoScanner on an AsyncTask and passing the
 * resulting list back through deliverResult.
 */
package util.pickvideo;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import com.prirovik.videos.base.loader.AbstractLoader;

public class PhotoLoader extends AbstractLoader<Photo> {
    private Context context;

    public PhotoLoader(Context ctx) {
        this.context = ctx;
    }

    @Override protected void doLoad() {
        // task is assigned only here, so once a scan has started, later doLoad calls start nothing
        // further.
        if (task == null) {
            task = new LoadTask();
            // The integer argument is not read by the scan.
            task.execute(0);
        }
    }

    private LoadTask task;

    class LoadTask extends AsyncTask<Integer, Integer, List<Photo>> {
        @Override protected List<Photo> doInBackground(Integer... params) {
            return queryPhotos(params);
        }

        protected List<Photo> queryPhotos(Integer... integers) {
            PhotoScanner scanner = new PhotoScanner();
            return scanner.scanPhotos(context);
        }

        /**
         * AsyncTask runs onPostExecute on the main thread, so results reach the listeners there.
         */
        @Override protected void onPostExecute(List<Photo> photos) {
            deliverPhotos(photos);
        }

        protected void deliverPhotos(List<Photo> photos) {
            disable();
            deliverResult(photos);
        }
    }
}
