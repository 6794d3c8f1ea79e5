/*
 * Hosts the picker screen. It sets the layout, wires the title bar's back and next actions, and
 * places the category, selected and grid fragments into their containers. The content view is set
 * before the fragments are added, and SelectedPhotosFragment depends on that when it looks up the
 * title bar text. The activity also subscribes to Bus and finishes itself when a SimpleEvent
 * arrives.
 */
package util.pickvideo;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import net.prirovik.videoeditor.R;

import util.event.Bus;
import util.event.SimpleEvent;
import util.widgets.BackTitleTextTitleBar;

public class PhotoActivity extends FragmentActivity {
    private BackTitleTextTitleBar titleBar;

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    private void initialize() {
        setupViews();
        Bus.subscribe(this);
    }

    private void setupViews() {
        setContentView(R.layout.activity_photo);
        titleBar = (BackTitleTextTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(R.string.main_pick_photo_title);
        titleBar.setText(R.string.photo_pick_photo_next);
        titleBar.setBackClickListener(new BackTitleTextTitleBar.OnBackClickListener() {
            @Override public void onClick(View view) {
                finish();
            }
        });
        titleBar.setTextClickListener(new BackTitleTextTitleBar.OnTextClickListener() {
            @Override public void onClick(View view) {
                onNextClick();
            }
        });

        categoryFragment = CategoryPhotoFragment.newInstance();
        selectedFragment = SelectedPhotosFragment.newInstance();
        gridFragment = PhotoGridFragment.newInstance();

        // commitAllowingStateLoss does not throw if the activity state has already been saved.
        this.getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.category_photo_container, categoryFragment)
            .replace(R.id.selected_photos_container, selectedFragment)
            .replace(R.id.photo_list_container, gridFragment)
            .commitAllowingStateLoss();
    }

    private CategoryPhotoFragment categoryFragment;
    private SelectedPhotosFragment selectedFragment;
    private PhotoGridFragment gridFragment;

    public void onEventMainThread(SimpleEvent event){
        finish();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        Bus.unsubscribe(this);
    }

    /**
     * Only warns when fewer than two photos are selected; with two or more, this method does
     * nothing.
     */
    private void onNextClick() {

        if( selectedFragment.getSelectedPhotos().size() < 2 ){
            Toast.makeText(this, "please select more than one video", Toast.LENGTH_LONG ).show();
        }
    }
}
