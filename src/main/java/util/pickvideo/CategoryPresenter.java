/*
 * Connects PhotoLoader to the category fragment. It registers itself as the loader's listener,
 * start triggers a refresh and stop destroys the loader. A finished load hands the loader's data
 * to the PhotoListCallback.
 */
package util.pickvideo;

import android.content.Context;

import com.prirovik.videos.base.loader.AbstractLoader;

public class CategoryPresenter implements AbstractLoader.LoaderListener {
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

    @Override public void onLoadStart(AbstractLoader source) {
    }

    @Override public void onChanged(AbstractLoader source) {
    }

    /**
     * Only onLoadFinished forwards results; start and change are ignored.
     */
    @Override public void onLoadFinished(AbstractLoader source) {
        view.onPhotosLoaded(loader.getData());
    }
}
