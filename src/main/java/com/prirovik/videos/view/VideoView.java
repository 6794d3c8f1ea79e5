package com.prirovik.videos.view;

import com.prirovik.videos.model.VideoItem;

import java.util.List;

/**
 * The screen VideoPresenterImpl drives: a loading state while the scan runs, then the videos,
 * grouped by folder as VideoScanner returns them.
 */
public interface VideoView {
    void showLoading();
    void showVideos(List<VideoItem> videos);
}
