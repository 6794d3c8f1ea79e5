/*
 * Listener with empty callbacks, so subclasses override only the events they need.
 */
package com.prirovik.videos.data;

import com.prirovik.videos.base.loader.AbstractLoader;

public class EmptyLoaderListener implements AbstractLoader.LoaderListener {
    @Override
    public void onLoadStart(AbstractLoader loader) {

    }

    @Override
    public void onLoadFinished(AbstractLoader loader) {

    }

    @Override
    public void onChanged(AbstractLoader loader) {

    }
}
