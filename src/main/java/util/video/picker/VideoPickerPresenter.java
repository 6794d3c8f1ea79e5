package util.video.picker;

import android.content.Context;

import java.util.List;

import com.prirovik.videos.base.loader.AbstractLoader;

/**
 * Turns VideoLoader's loader callbacks into a single callback carrying the loaded list.
 */
public class VideoLoader2 implements AbstractLoader.LoaderListener {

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
    public void onLoadStart(AbstractLoader dataSource) {
    }

    @Override
    public void onChanged(AbstractLoader dataSource) {

    }

    @Override
    public void onLoadFinished(AbstractLoader dataSource) {
        // Only the finish callback forwards the items. The start and change callbacks do nothing.
        listener.onVideosLoaded(dataSource.getData());
    }

}
