/*
 * MainActivity is the VideoView that VideoPresenterImpl reports to. onCreate wires the grid,
 * adapter and buttons and builds the presenter, onStart asks it for a fresh scan, and the
 * presenter answers through showLoading and then showVideos. showVideos fills FolderVideoAdapter,
 * and taps later read paths back from it by grid position, so the adapter must hold the list the
 * grid is drawing. onDestroy stops the presenter.
 */
package com.prirovik.videos;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.prirovik.video.square.EditorActivity;
import com.prirovik.video.square.TrimActivity;
import com.prirovik.videos.adapter.FolderVideoAdapter;
import com.prirovik.videos.model.VideoItem;
import com.prirovik.videos.presenter.VideoPresenter;
import com.prirovik.videos.presenter.VideoPresenterImpl;
import com.prirovik.videos.view.VideoView;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.util.List;

import util.pickvideo.PhotoActivity;
import util.video.picker.MergeActivity;

/**
 * The launcher: the device's videos in a two-column grid with one header per folder. A tap opens
 * the video in EditorActivity, a long press in the standalone TrimActivity; the two buttons open
 * the merger and the photo picker.
 */
public class MainActivity extends Activity implements VideoView, View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Gets this activity as both its context and its view; it is started in onStart and stopped in
     * onDestroy.
     */
    private VideoPresenter presenter;
    /**
     * Holds the scanned list; the grid's click positions index straight into it through getVideo.
     */
    private FolderVideoAdapter adapter;
    private View loadingView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only showVideos hides this view, and showLoading shows it again on each rescan.
        loadingView = findViewById(R.id.main_loading);
        findViewById(R.id.main_merge_button).setOnClickListener(this);
        findViewById(R.id.main_photo_button).setOnClickListener(this);

        adapter = new FolderVideoAdapter(this);
        StickyGridHeadersGridView gridView = (StickyGridHeadersGridView) findViewById(R.id.main_video_grid);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);

        // Built after the views and adapter exist, so showLoading and showVideos never meet unset
        // fields.
        presenter = new VideoPresenterImpl(this, this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Scans again each time the screen is shown, so videos saved meanwhile appear.
        presenter.start();
    }

    @Override
    protected void onDestroy() {
        // Stopped before super.onDestroy, so the presenter is told before the activity finishes
        // going away.
        presenter.stop();
        super.onDestroy();
    }

    @Override
    public void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
    }

    @Override
    public void showVideos(List<VideoItem> videos) {
        loadingView.setVisibility(View.GONE);
        adapter.setItems(videos);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, EditorActivity.class);
        // The path goes under the "videoPath" key, which the editor screens read.
        intent.putExtra("videoPath", adapter.getVideo(position).getPath());
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        TrimActivity.startForPath(this, adapter.getVideo(position).getPath());
        // Returning true consumes the long press, so onItemClick does not also open the editor for
        // the same touch.
        return true;
    }

    @Override
    public void onClick(View view) {
        // Any other id falls through and does nothing.
        switch (view.getId()) {
            case R.id.main_merge_button: {
                startActivity(new Intent(this, MergeActivity.class));
                break;
            }
            case R.id.main_photo_button: {
                startActivity(new Intent(this, PhotoActivity.class));
                break;
            }
        }
    }
}
