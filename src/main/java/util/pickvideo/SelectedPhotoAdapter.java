/*
 * Shows a list of photos in a RecyclerView, each loaded with Glide into a cell whose placeholder
 * background cycles through eight drawables, with a delete icon that reports the tapped photo to a
 * listener. setPhotos swaps the backing list and refreshes everything. onCreateViewHolder and
 * onBindViewHolder forward to createSelectedViewHolder and bindPhoto. Each holder remembers the
 * path it last loaded, so rebinding the same photo skips a reload.
 */
package util.pickvideo;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.prirovik.videoeditor.R;

/**
 * Adapter for the list of selected local photos, each with a delete button.
 */
public class SelectedPhotoAdapter extends RecyclerView.Adapter {

    /**
     * Held by reference from setPhotos and null until then; getItemCount reports 0 while it is
     * null.
     */
    private List<Photo> photos;
    private OnPhotoClickListener clickListener;

    public interface OnPhotoClickListener {
        void onPhotoClick(View v, Photo photo);
    }

    public static class SelectedPhotoViewHolder extends RecyclerView.ViewHolder {

        /**
         * Path last loaded into this holder's image; bindPhoto compares against it to decide
         * whether to reload.
         */
        String path;

        ImageView photoView;
        ImageView deleteView;


        public SelectedPhotoViewHolder(View itemView) {
            super(itemView);

            photoView = (ImageView) itemView.findViewById(com.prirovik.http.R.id.image);
            deleteView = (ImageView) itemView.findViewById(R.id.delete_photo);
        }
    }

    /**
     * Placeholder backgrounds chosen by position modulo the array length, so position 10 gets
     * index 10 % 8 = 2, the third drawable.
     */
    private int backgroundColors[] = {
            R.drawable.main_video_item_bg_color_one,
            R.drawable.main_video_item_bg_color_two,
            R.drawable.main_video_item_bg_color_three,
            R.drawable.main_video_item_bg_color_four,
            R.drawable.main_video_item_bg_color_five,
            R.drawable.main_video_item_bg_color_six,
            R.drawable.main_video_item_bg_color_seven,
            R.drawable.main_video_item_bg_color_eight,
    };

    private LayoutInflater inflater;

    private Context context;

    public SelectedPhotoAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public SelectedPhotoViewHolder createSelectedViewHolder(ViewGroup parent, int viewType) {
        SelectedPhotoViewHolder holder = new SelectedPhotoViewHolder(inflater.inflate(R.layout.local_photos_selected_list_item, parent, false));
        return holder;
    }

    public void bindPhoto(final SelectedPhotoViewHolder holder, final int position) {
        int colorIndex = position % backgroundColors.length;
        Photo p = photos.get(position);

        // Only when the recycled holder shows a different path: clear the old image so the
        // previous photo doesn't linger, set the placeholder, record the new path and start the
        // asynchronous load.
        if (!TextUtils.equals(holder.path, p.getPath())) {
            holder.photoView.setImageResource(0);
            holder.photoView.setBackgroundResource(backgroundColors[colorIndex]);
            holder.path = p.getPath();
            Glide.with(context).load(holder.path).centerCrop().into(holder.photoView);
        }

        // Reattached on every bind because holders are recycled. The size check skips the callback
        // if the list has been replaced with a shorter one since this bind.
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null && position < photos.size()) {
                    Photo p = photos.get(position);
                    clickListener.onPhotoClick(holder.itemView, p);
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSelectedViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto((SelectedPhotoViewHolder) holder, position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return (photos != null) ? photos.size() : 0;
    }

    public void setPhotos(List<Photo> data) {
        photos = data;
        notifyDataSetChanged();
    }

    public void setOnPhotoClickListener(OnPhotoClickListener listener) {
        clickListener = listener;
    }

}
