/*
 * Runs one scan of the device's videos on an AsyncTask and delivers the result on the main thread.
 * doLoad starts a task only when none is held, and onPrepare, called by refresh, reset and
 * destroy, cancels it. After delivering, the loader disables itself, so tryLoad does nothing until
 * the next refresh.
 */
package com.prirovik.videos.data;

import android.content.Context;
import android.os.AsyncTask;

import com.prirovik.videos.base.loader.AbstractLoader;
import com.prirovik.videos.model.VideoItem;

import java.util.List;

/**
 * Loads the local video list on a background AsyncTask, once per refresh.
 */
public class VideoLoader extends AbstractLoader<VideoItem> {

    private Context context;
    private ScanTask scanTask;

    public VideoLoader(Context context) {
        this.context = context;
    }

    @Override
    protected void doLoad() {
        // Repeated tryLoad calls while a scan is pending do not start a second one.
        if (scanTask == null) {
            scanTask = new ScanTask();
            scanTask.execute(0);
        }
    }

    @Override
    public void onPrepare() {
        super.onPrepare();

        if (scanTask != null) {
            // A cancelled AsyncTask does not run onPostExecute, so a stale scan cannot deliver
            // after refresh or destroy.
            scanTask.cancel(true);
            scanTask = null;
        }
    }

    class ScanTask extends AsyncTask<Integer, Integer, List<VideoItem>> {

        @Override
        protected List<VideoItem> doInBackground(Integer... params) {
            return scanVideos(params);
        }

        @Override
        protected void onPostExecute(List<VideoItem> videoItems) {
            finishScan(videoItems);
        }

        protected List<VideoItem> scanVideos(Integer... params) {
            return new VideoScanner().scan(context);
        }

        protected void finishScan(List<VideoItem> ret) {
            // One scan returns the whole list, so there is nothing more to load.
            disable();

            deliverResult(ret);
        }
    }
}
