/*
 * Grid of the device's videos, where tapping a cell toggles its selection. The presenter loads the
 * list on every resume and answers through onVideosLoaded, which hands the same list to the
 * adapter and to the click handler. Each toggle posts a VideoSelectEvent or VideoDeselectEvent on
 * the bus. The fragment subscribes when its view is built and unsubscribes when the view is
 * destroyed.
 */
package util.video.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.List;

import net.prirovik.videoeditor.R;

import util.event.Bus;
import util.pickvideo.CategoryPhotosEvent;

public class VideoPickerFragment extends Fragment implements VideoPickerPresenter.VideoListCallback {
    private VideoPickerPresenter presenter;
    private VideoGridAdapter adapter;
    private List<Video> videos;
    protected GridView gridView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.list_fragment, null);

        gridView = (GridView) root.findViewById(R.id.grid);
        setupViews();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bus.unsubscribe(this);
    }

    protected void setupViews() {
        setupListeners();

        initAdapter();
    }

    private void setupListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // videos is the same list the adapter draws, so toggling the flag here changes
                // what the grid shows after notifyDataSetChanged. No click arrives before the
                // first load, because a null list gives the adapter zero items.
                Video video = videos.get(position);
                if (video.isSelected()) {
                    video.setSelected(false);

                    new VideoDeselectEvent(video).post();
                } else {
                    video.setSelected(true);

                    new VideoSelectEvent(video).post();
                }

                adapter.notifyDataSetChanged();
            }
        });
    }

    private void initAdapter() {
        adapter = new VideoGridAdapter(getActivity());
        gridView.setAdapter(adapter);
        // The presenter gets the application context and reports back to this fragment through
        // VideoListCallback.
        presenter = new VideoPickerPresenter(getActivity().getApplicationContext(), this);
        // Subscribed from onCreateView and unsubscribed in onDestroyView, so each created view has
        // one subscription.
        Bus.subscribe(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading is requested on every resume; results arrive through onVideosLoaded.
        presenter.loadVideos();
    }

    @Override
    public void onVideosLoaded(List<Video> videos) {
        // Kept for item lookups in the click listener; setVideos also refreshes the grid.
        this.videos = videos;
        adapter.setVideos(videos);
    }

    public static VideoPickerFragment newInstance() {
        return new VideoPickerFragment();
    }
    public void onEvent(VideosLoadedEvent event) {
        // Redraws the cells so selection overlays match the Video objects' current flags.
        adapter.notifyDataSetChanged();
    }

    public void onEvent(CategoryPhotosEvent event) {
        // Only logs; the category event has no other effect here.
        Log.d("picker_dev", "onEvent selectPhotoCategoryEvent");

    }

}
