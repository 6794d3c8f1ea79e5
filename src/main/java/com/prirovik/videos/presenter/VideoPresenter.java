/*
 * Lifecycle contract for the video screen's presenter: start begins loading, and stop releases the
 * loader.
 */
package com.prirovik.videos.presenter;

public interface VideoPresenter {
    void start();
    void stop();
}
