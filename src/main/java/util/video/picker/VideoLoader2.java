package util.video.picker;

import android.content.Context;

import java.util.List;

import util.DataSource;

/**
 * Turns VideoLoader's DataSource callbacks into a single callback carrying the loaded list.
 */
public class VideoLoader2 implements DataSource.Listener {

    private VideoListCallback listener;
    private VideoLoader scanner;

    public interface VideoListCallback {

        void onVideosLoaded(List<Video> videos);

    }

    public VideoLoader2(Context context, VideoListCallback listener) {
        this.listener = listener;
        scanner = new VideoLoader(context);
        scanner.addListener(this);
    }

    public void loadVideos() {
        scanner.refresh();
    }

    @Override
    public void onLoadStart(DataSource dataSource) {
    }

    @Override
    public void onLoadSuccess(DataSource dataSource) {

    }

    @Override
    public void onLoadFinished(DataSource dataSource) {
        // Only the finish callback forwards the items. The start and success callbacks do nothing.
        listener.onVideosLoaded(dataSource.getItems());
    }

}
