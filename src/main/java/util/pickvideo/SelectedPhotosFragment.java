/*
 * Keeps the ordered list of chosen photos and shows it in a horizontal RecyclerView.
 * PhotoSelectEvent and PhotoUnselectEvent from Bus add or remove a photo. Each change renumbers
 * the selection and posts SelectedPhotosChangedEvent, so the category fragment can copy the flags
 * and refresh the grid. Each change also updates the title bar's next button with the count.
 */
package util.pickvideo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.prirovik.videoeditor.R;

import util.event.Bus;

public class SelectedPhotosFragment extends Fragment {
    private ArrayList<Photo> selectedPhotos;
    private SelectedPhotoAdapter adapter;
    private TextView titleText;
    private String nextText;
    protected RecyclerView recyclerView;

    public ArrayList<Photo> getSelectedPhotos() {
        return selectedPhotos;
    }

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selected_photos_container, null);
        recyclerView = (RecyclerView) v.findViewById(R.id.selected_photos);
        init();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bus.unsubscribe(this);
    }

    protected void init() {
        setupLayoutManager();
        setupViews();
    }

    private void setupLayoutManager() {
        LinearLayoutManager lm = new LinearLayoutManager(getActivity());
        lm.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(lm);
    }

    private void setupViews() {
        // Reaches into the activity's title bar, so the activity's content view must already be
        // set when this runs.
        titleText = (TextView) getActivity().findViewById(R.id.title_bar).findViewById(com.prirovik.http.R.id.text);
        selectedPhotos = new ArrayList<>();
        adapter = new SelectedPhotoAdapter(getActivity());
        adapter.setOnPhotoClickListener(new SelectedPhotoAdapter.OnPhotoClickListener() {
            // Follows the same steps, in the same order, as removePhoto.
            @Override public void onPhotoClick(View view, Photo photo) {
                photo.setSelected(false);
                updateSelectedIndexes();
                selectedPhotos.remove(photo);
                updateTitle();
            }
        });
        recyclerView.setAdapter(adapter);

        nextText = getResources().getString(R.string.photo_pick_photo_next);
        Bus.subscribe(this);
    }

    /**
     * Numbers the selected photos from 1 in list order; for example, after choosing A, B and C
     * they hold 1, 2 and 3.
     */
    private void updateSelectedIndexes() {
        int index = 1;
        for (int i = 0; i < selectedPhotos.size(); i++) {
            Photo photo = selectedPhotos.get(i);
            if (photo.isSelected()) {
                photo.setSelectedIndex(index++);
            }
        }
        // The event carries the list itself, not a copy.
        new SelectedPhotosChangedEvent(selectedPhotos).post();
        adapter.setPhotos(selectedPhotos);
    }

    private void updateTitle() {
        // With no photos selected, the next text is disabled and shows no count; with three
        // selected it reads the next text followed by (3).
        if( selectedPhotos.size() == 0 ){
            titleText.setEnabled(false);
            titleText.setText(nextText);
        }else {
            titleText.setEnabled(true);
            titleText.setText(nextText + "(" + String.valueOf(selectedPhotos.size()) + ")");
        }
    }

    private void addPhoto(Photo photo) {
        photo.setSelected(true);
        selectedPhotos.add(photo);
        updateSelectedIndexes();
        updateTitle();
        // Keeps the newly added photo, which is at the end of the list, in view.
        recyclerView.scrollToPosition(selectedPhotos.size() - 1);
    }

    private void removePhoto(Photo photo) {
        // The flag is cleared before renumbering and before removal. The pass therefore skips this
        // photo, so A and C become 1 and 2 after B is removed. The posted list still includes it,
        // which lets the category fragment copy its cleared flag.
        photo.setSelected(false);
        updateSelectedIndexes();
        selectedPhotos.remove(photo);
        updateTitle();
    }

    public static SelectedPhotosFragment newInstance() {
        return new SelectedPhotosFragment();
    }

    public void onEvent(PhotoSelectEvent event) {
        addPhoto(event.getPhoto());
    }

    public void onEvent(PhotoUnselectEvent event) {
        removePhoto(event.getPhoto());
    }
}
