/*
 * Feeds a GridView with Photo thumbnails loaded by Glide from the list given to setPhotos. Cells
 * are recycled through a holder that remembers the path it last bound, so an image is reloaded
 * only when a recycled cell shows a different photo. Each photo's selected flag switches the cell
 * between a plain background overlay and a border.
 */
package util.pickvideo;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.prirovik.videoeditor.R;

public class PhotoGridAdapter extends BaseAdapter {
    private Context context;
    private List<Photo> photos;
    private LayoutInflater inflater;
    /**
     * Placeholder backgrounds, cycled by position while thumbnails load.
     */
    private int[] backgroundColors = {
        R.drawable.main_video_item_bg_color_one,
        R.drawable.main_video_item_bg_color_two,
        R.drawable.main_video_item_bg_color_three,
        R.drawable.main_video_item_bg_color_four,
        R.drawable.main_video_item_bg_color_five,
        R.drawable.main_video_item_bg_color_six,
        R.drawable.main_video_item_bg_color_seven,
        R.drawable.main_video_item_bg_color_eight
    };

    @Override public Object getItem(int i) {
        return getPhoto(i);
    }

    public PhotoGridAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override public int getCount() {
        return photos != null ? photos.size() : 0;
    }

    public Photo getPhoto(int i) {
        return photos != null ? photos.get(i) : null;
    }

    @Override public long getItemId(int i) {
        return i;
    }

    @Override public View getView(int i, View convertView, final ViewGroup parent) {
        PhotoViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.local_photos_grid_item, parent, false);
            holder = new PhotoViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }

        // Picks the placeholder by position; for example, position 10 with eight drawables gives
        // 10 % 8 = 2, the third entry.
        int colorIndex = i % backgroundColors.length;

        Photo photo = getPhoto(i);

        // Skipping the load when the path matches avoids flicker when the same cell is redrawn,
        // such as after a selection change.
        if (!TextUtils.equals(holder.boundPath, photo.getPath())) {
            // Clears the old image first so the previous photo does not show in a recycled cell
            // while the new one loads.
            holder.thumb.setImageResource(0);
            holder.thumb.setBackgroundResource(backgroundColors[colorIndex]);
            holder.boundPath = photo.getPath();
            Glide.with(context)
                .load(holder.boundPath)
                .into(holder.thumb);
        }

        if (photo.isSelected()) {
            holder.background.setVisibility(View.GONE);
            holder.border.setVisibility(View.VISIBLE);
        } else {
            holder.background.setVisibility(View.VISIBLE);
            holder.border.setVisibility(View.GONE);
        }

        return convertView;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
        this.notifyDataSetChanged();
    }

    class PhotoViewHolder {
        private ImageView thumb;
        private TextView selectIndex;
        private View background;
        private View border;
        /**
         * Path of the photo last loaded into this cell; null for a fresh cell, so the first bind
         * always loads.
         */
        private String boundPath;

        public PhotoViewHolder(View itemView) {
            this.thumb = (ImageView) itemView.findViewById(com.prirovik.http.R.id.image);
            this.selectIndex = (TextView) itemView.findViewById(R.id.select_index);
            this.background = itemView.findViewById(R.id.image_bg);
            this.border = itemView.findViewById(R.id.image_border);
        }
    }
}
