package util.pickvideo;

import android.content.Context;

import util.DataSource;

/**
 * Starts and stops the loader and passes its items to the view once a load finishes.
 */
public class CategoryPresenter implements DataSource.Listener {
    private PhotoListCallback view;
    private PhotoLoader loader;

    public CategoryPresenter(Context ctx, PhotoListCallback callback) {
        this.view = callback;
        loader = new PhotoLoader(ctx);
        loader.addListener(this);
    }

    public void start() {
        loader.refresh();
    }

    public void stop() {
        loader.destroy();
    }

    @Override public void onLoadStart(DataSource source) {
    }

    @Override public void onLoadSuccess(DataSource source) {
    }

    /**
     * Only onLoadFinished forwards results; start and success are ignored.
     */
    @Override public void onLoadFinished(DataSource source) {
        view.onPhotosLoaded(loader.getItems());
    }
}
