/*
 * Base for loaders that accumulate a list of results and tell registered listeners when a load
 * starts, when it finishes and when the data changes. A subclass implements doLoad and later calls
 * deliverResult, which appends to the list, or replaces it when a refresh asked for clearing. The
 * enabled flag gates tryLoad: a subclass can disable itself when nothing more is to load, and
 * refresh or reset enables it again.
 */
package com.prirovik.videos.base.loader;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract data loader that notifies listeners when loading starts, finishes and when the data changes.
 *
 * @param <D> 数据域的来源于谁
 */
public abstract class AbstractLoader<D> {

    protected boolean enabled = true;
    private boolean loading;
    /**
     * Set by refresh so that the next delivered result replaces the existing data instead of being
     * appended.
     */
    protected boolean clearOnLoad;
    private ArrayList<LoaderListener> listeners = new ArrayList<LoaderListener>();
    private ArrayList<D> data = new ArrayList<D>();

    protected AbstractLoader() {

    }

    public void addListener(LoaderListener listener) {
        listeners.add(listener);
    }

    public boolean tryLoad() {
        if (!isEnabled()) {
            // A refresh that cannot load drops its pending clear, so a later delivery will not
            // wipe the data.
            clearOnLoad = false;
            return false;
        }

        loading = true;
        notifyStart();
        // doLoad may return before results arrive, and loading stays true until deliverResult.
        doLoad();

        return true;
    }

    public void reset() {
        enabled = true;
        onPrepare();
        // Clears and notifies at once without loading; onPrepare first lets a subclass cancel work
        // in flight.
        clearData();
        notifyChanged();
    }

    public void refresh() {
        enabled = true;
        clearOnLoad = true;
        onPrepare();
        onRefreshStart();
        tryLoad();
    }

    public void onPrepare() {

    }

    public List<D> getData() {
        // Returns a copy, so callers can keep or modify it without touching the loader's list.
        return new ArrayList<D>(this.data);
    }

    public void destroy() {
        onPrepare();
        listeners.clear();
        // Listeners are cleared before reset, so its change notification reaches no one.
        reset();
    }

    protected void disable() {
        enabled = false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    protected void onRefreshStart() {

    }

    protected void notifyStart() {
        loading = true;

        for (LoaderListener listener : listeners) {
            listener.onLoadStart(this);
        }
    }

    /**
     * @param ret 数据成功获取.
     */
    protected void deliverResult(List<D> ret) {
        loading = false;
        // Clearing here rather than in refresh keeps the old data available to listeners until the
        // new result arrives.
        if (clearOnLoad) {
            clearOnLoad = false;
            clearData();
        }

        // A null result still ends the load and notifies listeners; after a clearing refresh the
        // data is then empty.
        if (ret != null) {
            this.data.addAll(ret);
        }

        for (LoaderListener listener : listeners) {
            listener.onLoadFinished(this);
        }

        notifyChanged();
    }

    protected void clearData() {
        this.data.clear();
    }

    protected abstract void doLoad();

    /**
     * 数据线程改变之后的反应
     */
    protected void notifyChanged() {
        for (LoaderListener listener : listeners) {
            listener.onChanged(this);
        }
    }

    /**
     * Listener for loader events.
     */
    public interface LoaderListener {
        void onLoadStart(AbstractLoader loader);
        void onLoadFinished(AbstractLoader loader);
        void onChanged(AbstractLoader loader);
    }
}
