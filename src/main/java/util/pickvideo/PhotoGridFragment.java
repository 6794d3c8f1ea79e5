/*
 * Shows the current folder's photos in a grid and turns taps into selection events. Each folder's
 * list arrives through a CategoryPhotosEvent from Bus and is handed to PhotoGridAdapter. A tap
 * posts a select or unselect event based on the photo's current flag, and a long press opens a
 * preview dialog. This fragment does not change selection itself; other subscribers react to the
 * events.
 */
package util.pickvideo;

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
import util.widgets.PhotoPreviewDialog;

public class PhotoGridFragment extends Fragment {
    /**
     * The list from the last CategoryPhotosEvent, shared with the category fragment; it is null
     * until the first event arrives.
     */
    private List<Photo> photos;
    private PhotoGridAdapter adapter;
    protected GridView gridView;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_photo_grid_container, null);
        gridView = (GridView) v.findViewById(R.id.photo_list);
        init();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bus.unsubscribe(this);
    }

    protected void init() {
        setListeners();
        setupAdapter();
    }

    private void setListeners() {
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Photo photo = photos.get(position);
                if (photo.isSelected()) {
                    new PhotoUnselectEvent(photo, photo.getFolder()).post();
                } else {
                    new PhotoSelectEvent(photo, photo.getFolder()).post();
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Photo photo = photos.get(i);

                PhotoPreviewDialog dialog = new PhotoPreviewDialog(PhotoGridFragment.this.getContext());
                dialog.loadImage(photo.getPath());
                dialog.show();
                // Returning true consumes the long press, so the ordinary click handler does not
                // also fire.
                return true;
            }
        });
    }

    private void setupAdapter() {
        adapter = new PhotoGridAdapter(getActivity());
        gridView.setAdapter(adapter);
        Bus.subscribe(this);
    }

    public static PhotoGridFragment newInstance() {
        return new PhotoGridFragment();
    }

    public void onEvent(CategoryPhotosEvent event) {
        Log.d("zwt", "onEvent selectPhotoCategoryEvent");
        photos = event.getPhotos();
        adapter.setPhotos(photos);
        // Scrolls back to the top when the folder changes; an empty folder leaves the grid
        // position as is.
        if( photos.size() > 0 ){
            gridView.setSelection(0);
        }
    }
}
