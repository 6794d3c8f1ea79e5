/*
 * Groups the loaded photos by folder and decides which folder the grid shows. CategoryPresenter
 * hands the scanned photos to onPhotosLoaded, which buckets them by folder name into
 * photosByCategory, builds one PhotoCategory per folder and selects the first. Selecting a
 * category posts a CategoryPhotosEvent carrying that folder's list, which the grid fragment
 * displays. Bus events from the selection side update flags on the same Photo objects and repost
 * the current folder so the grid redraws.
 */
package util.pickvideo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.prirovik.videoeditor.R;

import util.event.Bus;

public class CategoryPhotoFragment extends Fragment implements PhotoListCallback {
    private List<PhotoCategory> categories;
    private CategoryAdapter categoryAdapter;
    /**
     * Keyed by folder name, which is also each PhotoCategory's name, so a category's name looks up
     * its photos.
     */
    private HashMap<String, ArrayList<Photo>> photosByCategory;
    protected ListView categoryList;
    /**
     * Position in categories of the highlighted folder, or -1 before any selection.
     */
    private int selectedIndex = -1;
    private CategoryPresenter presenter;

    @Nullable @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_category_photo_container, null);
        categoryList = (ListView) v.findViewById(R.id.category_photo_list);
        initViews();
        return v;
    }

    @Override public void onResume() {
        super.onResume();
        presenter.start();
    }

    /**
     * The first photo seen for a folder becomes its cover. Because the scanner returns images
     * newest first, that is the folder's most recently added image.
     */
    @Override public void onPhotosLoaded(List<Photo> photos) {
        for (Photo photo : photos) {
            String folder = photo.getFolder();
            ArrayList<Photo> categoryPhotos = photosByCategory.get(folder);
            if (categoryPhotos == null) {
                categoryPhotos = new ArrayList<>();
                photosByCategory.put(folder, categoryPhotos);

                categories.add(new PhotoCategory(folder, photo.getPath()));
            }

            categoryPhotos.add(photo);
        }

        // Moves a category named Camera to the front while all others compare equal. Since
        // Collections.sort is stable, the others keep the order in which their folders first
        // appeared.
        Collections.sort(categories, new Comparator<PhotoCategory>() {
            public int compare(PhotoCategory category1, PhotoCategory category2) {
                if (category1.getName().equals("Camera")) {
                    return -1;
                } else if (category2.getName().equals("Camera")) {
                    return 1;
                }

                return 0;
            }
        });

        categoryAdapter.setCategories(categories);
        // An empty result leaves nothing to select, so only a toast is shown.
        if( categories.size() <= 0 ){
            Toast.makeText(getActivity(), "no video", Toast.LENGTH_LONG ).show();
        }else{
            selectCategory(0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Bus.unsubscribe(this);
        presenter.stop();
    }

    public static CategoryPhotoFragment newInstance() {
        return new CategoryPhotoFragment();
    }

    protected void initViews() {
        initListeners();
        initData();
    }

    private void initData() {
        photosByCategory = new HashMap<>();
        categories = new ArrayList<>();

        presenter = new CategoryPresenter(getActivity().getApplicationContext(), this);
        presenter.start();

        categoryAdapter = new CategoryAdapter(getActivity());
        categoryList.setAdapter(categoryAdapter);
        Bus.subscribe(this);
    }

    private void initListeners() {
        categoryList.setDivider(null);
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectCategory(i);
            }
        });
    }

    /**
     * Clicking the row that is already highlighted does nothing, so no duplicate event is posted.
     */
    private void selectCategory(int index) {
        if (selectedIndex != index) {
            if (selectedIndex >= 0) {
                categories.get(selectedIndex).setSelected(false);
            }
            categories.get(index).setSelected(true);
            selectedIndex = index;
            // The same list is passed back so the adapter redraws with the changed flags.
            categoryAdapter.setCategories(categories);
            postCategoryEvent(categories.get(index).getName());
        }
    }

    private void postCategoryEvent(String categoryName) {
        // Posts the folder's list itself, not a copy, so the grid shares the Photo objects held
        // here.
        new CategoryPhotosEvent(photosByCategory.get(categoryName)).post();
        Log.d("zwt", "send event:SelectPhotoCategoryEvent");
    }

    /**
     * Finds the event's photo in its folder by path and clears the selected flag on that entry.
     */
    public void onEvent(PhotoSelectEvent event) {
        String folder = event.getFolder();
        List<Photo> photos = photosByCategory.get(folder);
        if (photos != null) {
            for (Photo photo : photos) {
                if (TextUtils.equals(photo.getPath(), event.getPhoto().getPath())) {
                    photo.setSelected(false);
                    break;
                }
            }
        }
    }

    public void onEvent(SelectedPhotosChangedEvent event) {
        for (Photo photo : event.getPhotos()) {
            List<Photo> photos = photosByCategory.get(photo.getFolder());
            // indexOf relies on equals, which Photo does not override, so only the very same
            // instances from the shared lists are matched.
            int index = photos.indexOf(photo);
            if (index >= 0) {
                photos.get(index).setSelected(photo.isSelected());
                photos.get(index).setSelectedIndex(photo.getSelectedIndex());
            }
        }

        //刷新照片列表
        postCategoryEvent(categories.get(selectedIndex).getName());
    }
}
