/*
 * Grid adapter that shows each video as a Glide thumbnail over a placeholder color that cycles
 * with position, plus a selection overlay. The list is held by reference from setVideos, and a
 * null list shows an empty grid. ViewHolder caches the child views and the path last loaded, so
 * rebinding a recycled cell to the same video skips a new thumbnail load.
 */
package util.video.picker;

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

public class VideoGridAdapter extends BaseAdapter {
    private List<Video> videos;
    private Context context;
    private LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    /**
     * Eight placeholder backgrounds chosen by position modulo 8; for example, position 10 uses
     * index 2, the third color.
     */
    private int[] backgroundColors = new int[]{
            R.drawable.main_video_item_bg_color_one,
            R.drawable.main_video_item_bg_color_two,
            R.drawable.main_video_item_bg_color_three,
            R.drawable.main_video_item_bg_color_four,
            R.drawable.main_video_item_bg_color_five,
            R.drawable.main_video_item_bg_color_six,
            R.drawable.main_video_item_bg_color_seven,
            R.drawable.main_video_item_bg_color_eight
    };

    public VideoGridAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return videos != null ? videos.size() : 0;
    }

    public Video getVideo(int position) {
        // Returns null when no list is set; with a list, an out-of-range position throws from
        // List.get.
        return videos != null ? videos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell is inflated only when no recycled view is offered; otherwise the holder
        // stored in its tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.grid_item, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int colorIndex = position % backgroundColors.length;
        final Video video = getVideo(position);
        // The thumbnail is reloaded only when the cell last showed another path. A new holder's
        // path is null, which TextUtils.equals treats as different. Clearing the image and setting
        // the color first keeps the recycled cell's old thumbnail from showing while Glide loads.
        if (!TextUtils.equals(holder.videoPath, video.getPath())) {
            holder.thumbnail.setImageResource(0);
            holder.thumbnail.setBackgroundResource(backgroundColors[colorIndex]);
            holder.videoPath = video.getPath();
            Glide.with(context).load(holder.videoPath).into(holder.thumbnail);
        }


        // Visibility is set on both branches every time, because a recycled cell keeps whatever
        // the previous video left.
        if (video.isSelected()) {

            holder.imageBg.setVisibility(View.VISIBLE);
            holder.imageBorder.setVisibility(View.VISIBLE);
        } else {
            holder.imageBg.setVisibility(View.GONE);
            holder.imageBorder.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Stores the caller's list itself, so selection changes made on those Video objects appear
     * after the next notifyDataSetChanged.
     */
    public void setVideos(List<Video> videos) {
        this.videos = videos;

        notifyDataSetChanged();
    }

    class ViewHolder {
        private String videoPath;
        private ImageView thumbnail;
        private TextView selectIndex;
        private View imageBg;
        private View imageBorder;

        public ViewHolder(View view) {
            // The thumbnail id comes from the com.prirovik.http R class, while the other ids come
            // from the app's own R.
            thumbnail = (ImageView) view.findViewById(com.prirovik.http.R.id.image);
            selectIndex = (TextView) view.findViewById(R.id.select_index);
            imageBg = view.findViewById(R.id.image_bg);
            imageBorder = view.findViewById(R.id.image_border);
        }
    }

}
