package util.video.picker;

import android.content.Context;

import java.util.List;

import com.prirovik.videos.base.loader.AbstractLoader;

/**
 * Turns VideoLoader's loader callbacks into a single callback carrying the loaded list.
 */
public class VideoPickerPresenter implements AbstractLoader.LoaderListener {

    private VideoListCallback callback;
    private VideoLoader loader;

    public interface VideoListCallback {

        void onVideosLoaded(List<Video> videos);

    }

    public VideoPickerPresenter(Context context, VideoListCallback callback) {
        this.callback = callback;
        loader = new VideoLoader(context);
        loader.addListener(this);
    }

    public void loadVideos() {
        loader.refresh();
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
        callback.onVideosLoaded(dataSource.getData());
    }

}
