package util.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;

import com.prirovik.common.util.ScreenUtils;
import net.prirovik.videoeditor.R;

/**
 * An untitled dialog that shows one image, loaded by path with Glide, in a square as wide as the
 * screen's shorter edge. Tapping the image's parent layout or pressing back closes it.
 */
public class PhotoPreviewDialog extends Dialog implements View.OnClickListener {

    private ImageView imageView;

    public PhotoPreviewDialog(Context context) {
        super(context, R.style.PhotoPreviewDialogStyle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.setContentView(R.layout.widget_photo_preview_dialog);
        imageView = (ImageView) findViewById(R.id.content);

        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // On a 1080 by 1920 screen the image becomes 1080 by 1080, so it fits in either
        // orientation.
        int shortEdge = Math.min(ScreenUtils.getScreenWidth(getContext()), ScreenUtils.getScreenHeight(getContext()));
        layoutParams.width = shortEdge;
        layoutParams.height = shortEdge;
        // Lays the image out again so the changed width and height take effect.
        imageView.requestLayout();

        // The cast requires the image's parent in the layout to be a LinearLayout, otherwise
        // construction throws ClassCastException.
        LinearLayout parent = (LinearLayout) imageView.getParent();
        parent.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (isShowing()) {
            dismiss();
        }
    }

    public void loadImage(String path) {
        Glide.with(getContext()).load(path).into(imageView);
    }

    @Override
    public void onBackPressed() {
        if (isShowing()) {
            dismiss();
        }
    }

}
