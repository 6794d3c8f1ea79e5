/*
 * Supplies a two-column grid of video thumbnails grouped under sticky folder headers. Items given
 * to setItems are read by position, and getHeaderId returns each item's folder index, so
 * neighbouring items with the same index share one header. The header row shows that item's icon
 * and folder name. Cells are square, sized from the screen width in the constructor, and recycled
 * views keep their holder in the view tag.
 */
package com.prirovik.videos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.prirovik.videos.R;
import com.prirovik.videos.model.VideoItem;
import com.prirovik.common.util.ScreenUtils;

import java.util.List;

public class FolderVideoAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {

    @Override
    public Object getItem(int position) {
        return getVideo(position);
    }

    class ItemHolder {
        public ImageView thumb;

        public ItemHolder(View view) {
            thumb = (ImageView) view.findViewById(R.id.image);
        }
    }

    class HeaderHolder {
        public ImageView icon;
        public TextView title;

        public HeaderHolder(View view) {
            icon = (ImageView) view.findViewById(R.id.icon);
            title = (TextView) view.findViewById(R.id.name);
        }
    }

    private Context context;
    private LayoutInflater inflater;

    private List<VideoItem> items;

    private int itemWidth;

    private int gridMargin;

    /**
     * Background drawables cycled by position, so each cell shows a coloured placeholder behind
     * its thumbnail.
     */
    private int[] backgroundColors = new int[] {
            R.drawable.main_video_item_bg_color_one,
            R.drawable.main_video_item_bg_color_two,
            R.drawable.main_video_item_bg_color_three,
            R.drawable.main_video_item_bg_color_four,
            R.drawable.main_video_item_bg_color_five,
            R.drawable.main_video_item_bg_color_six,
            R.drawable.main_video_item_bg_color_seven,
            R.drawable.main_video_item_bg_color_eight
    };

    public FolderVideoAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        int screenWidth = ScreenUtils.getScreenWidth(context);
        gridMargin = context.getResources().getDimensionPixelOffset(R.dimen.my_video_grid_margin);
        // Two columns and three margins (left, middle, right): on a 1080-pixel screen with a
        // 16-pixel margin, (1080 - 48) / 2 = 516 pixels per cell.
        itemWidth = (screenWidth - gridMargin * 3) / 2;
    }

    /**
     * Keeps the caller's list reference as given, then asks the grid to redraw.
     */
    public void setItems(List<VideoItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public long getHeaderId(int position) {
        // The grid starts a new header whenever this id changes between neighbouring positions, so
        // each folder's items must be contiguous in the list.
        return getVideo(position).getFolderIndex();
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.local_videos_header, parent, false);
            holder = new HeaderHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (HeaderHolder)convertView.getTag();
        }

        VideoItem videoItem = getVideo(position);

        holder.icon.setImageResource(videoItem.getHeaderIcon());
        holder.title.setText(videoItem.getFolderName());

        return convertView;
    }

    @Override
    public int getCount() {
        // The list is null until setItems is first called, and the grid then has zero cells.
        return items == null ? 0 : items.size();
    }

    public VideoItem getVideo(int position) {
        // There is no null or bounds check, so position must be below getCount().
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.my_videos_grid_item, parent, false);

            ViewGroup.LayoutParams params = convertView.getLayoutParams();
            // Setting the height to the computed width makes each cell square. This is only done
            // on inflation because recycled views keep their params.
            params.height = itemWidth;
            convertView.setLayoutParams(params);

            holder = new ItemHolder(convertView);
            convertView.setTag(holder);
        }
        else {
            holder = (ItemHolder)convertView.getTag();
        }

        VideoItem videoItem = getVideo(position);

        // With eight colours, position 10 uses index 2.
        int index = position % backgroundColors.length;

        holder.thumb.setBackgroundResource(backgroundColors[index]);

        // Clears a recycled cell's old thumbnail so it does not show while Glide loads the new
        // one.
        holder.thumb.setImageResource(android.R.color.transparent);

        // The thumbnail path is a plain file path, so the file scheme is prefixed to load it as a
        // URI.
        Glide.with(context).
                load("file://" + videoItem.getThumbPath()).
                centerCrop().
                into(holder.thumb);

        return convertView;
    }
}
