/*
 * Connects a VideoLoader to a VideoView. start shows the loading state and refreshes the loader,
 * and each change notification pushes a copy of the loader's data to the view. stop destroys the
 * loader, which cancels any pending scan and drops this listener.
 */
package com.prirovik.videos.presenter;

import android.content.Context;

import com.prirovik.videos.base.loader.AbstractLoader;
import com.prirovik.videos.data.EmptyLoaderListener;
import com.prirovik.videos.data.VideoLoader;
import com.prirovik.videos.view.VideoView;

public class VideoPresenterImpl extends EmptyLoaderListener implements VideoPresenter {

    private VideoLoader loader;
    private VideoView view;

    public VideoPresenterImpl(Context context, VideoView view) {
        this.view = view;
        this.loader = new VideoLoader(context);
        this.loader.addListener(this);
    }

    @Override
    public void start() {
        view.showLoading();
        loader.refresh();
    }

    @Override
    public void stop() {
        loader.destroy();
    }

    @Override
    public void onChanged(AbstractLoader loader) {
        // The callback's parameter is ignored; data is always read from this presenter's own
        // loader.
        view.showVideos(this.loader.getData());
    }
}
