/*
 * Keeps the ordered list of selected videos and shows it in a horizontal RecyclerView through
 * SelectedVideoAdapter. Changes arrive as bus events. A select event appends a video, a deselect
 * event removes it, and a VideoEvent copies an edited path onto entries with the same path. The
 * row delete button also removes a video. Each add or removal renumbers the selected videos, posts
 * a VideosLoadedEvent and hands the list to the adapter again. The fragment subscribes once its
 * adapter exists and unsubscribes when its view is destroyed.
 */
package util.video.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirovik.video.square.TrimActivity;

import java.util.ArrayList;

import net.prirovik.videoeditor.R;

import util.event.Bus;

public class SelectedVideoFragment extends Fragment {

    protected RecyclerView recyclerView;
    private SelectedVideoAdapter videoAdapter;
    private ArrayList<Video> videos;
    private String nextText;

    /**
     * Returns null until onCreateView has run, because setupAdapter creates the list.
     */
    public ArrayList<Video> getVideos() {
        return videos;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_selected_container, null);
        recyclerView = (RecyclerView) view.findViewById(com.prirovik.music.R.id.selected);
        initViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bus.unsubscribe(SelectedVideoFragment.this);
    }

    protected void initViews() {
        setupLayoutManager();
        setupAdapter();
    }

    private void setupLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
    }

    private void setupAdapter() {
        // The adapter receives this same list object, so edits here show up in the rows at the
        // next setVideos.
        videos = new ArrayList<>();
        videoAdapter = new SelectedVideoAdapter(getActivity());
        videoAdapter.setDeleteListener(new SelectedVideoAdapter.OnVideoClickListener() {
            @Override
            public void onClick(View view, Video data) {
                data.setSelected(false);
                // Removes the first entry that equals data, then renumbers and refreshes the rows.
                videos.remove(data);
                updateSelection();
                onVideosChanged();
            }
        });
        videoAdapter.setEditListener(new SelectedVideoAdapter.OnVideoClickListener() {
            @Override
            public void onClick(View view, Video data) {
                TrimActivity.startForVideo(getActivity(), data);
            }
        });
        recyclerView.setAdapter(videoAdapter);
        nextText = getResources().getString(R.string.photo_pick_photo_next);
        // Subscribes last, so the event handlers, which use videos and videoAdapter, only run once
        // both exist.
        Bus.subscribe(this);
    }

    /**
     * Gives the selected entries consecutive indexes starting at 1, in list order. For example,
     * three selected videos get 1, 2 and 3, and after the middle one is removed the remaining two
     * get 1 and 2.
     */
    private void updateSelection() {
        int i = 1;
        for (int j = 0; j < videos.size(); j++) {
            Video video = videos.get(j);
            if (video.isSelected()) {
                video.setIndex(i);
                i++;
            }
        }
        new VideosLoadedEvent(videos).post();
        videoAdapter.setVideos(videos); //Update selected view
    }

    private void onVideosChanged() {

    }

    private void addVideo(Video video) {
        video.setSelected(true);
        videos.add(video);
        updateSelection();
        onVideosChanged();
        // Scrolls to the newly appended video at the end of the list.
        recyclerView.scrollToPosition(videos.size() - 1);
    }

    private void updateVideo(Video video) {
        for (Video otherVideo : videos) {
            // Updates every entry with a matching path, not just the first. The adapter is not
            // told, so the rows are unchanged until the next refresh.
            if (otherVideo.getPath().equals(video.getPath())) {
                otherVideo.setEditedPath(video.getEditedPath());
            }
        }
    }

    private void removeVideo(Video video) {
        video.setSelected(false);
        videos.remove(video);
        updateSelection();
        onVideosChanged();
    }

    public static SelectedVideoFragment newInstance() {
        return new SelectedVideoFragment();
    }

    public void onEvent(VideoSelectEvent event) {
        addVideo(event.getVideo());
    }

    public void onEvent(VideoEvent event) {
        updateVideo(event.getVideo());
    }

    public void onEvent(VideoDeselectEvent event) {
        removeVideo(event.getVideo());
    }

}
