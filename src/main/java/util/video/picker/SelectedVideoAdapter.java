/*
 * Shows a list of Video items, one row per video, with a Glide-loaded thumbnail over a cycling
 * background drawable, delete and edit buttons, and a connector icon. setVideos supplies the list
 * and redraws every row. Until it is called, getItemCount reports zero. bindItem reloads a
 * thumbnail only when the holder's path changes. It sends button taps, with the video at that
 * position, to whichever of the two optional listeners is set.
 */
package util.video.picker;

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

public class SelectedVideoAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;

    private OnVideoClickListener deleteListener;
    private OnVideoClickListener editListener;

    private List<Video> videos;

    /**
     * Row backgrounds cycle through these eight drawables by position, so neighbouring rows get
     * different colours.
     */
    private int[] backgroundColors = {
            R.drawable.main_video_item_bg_color_one,
            R.drawable.main_video_item_bg_color_two,
            R.drawable.main_video_item_bg_color_three,
            R.drawable.main_video_item_bg_color_four,
            R.drawable.main_video_item_bg_color_five,
            R.drawable.main_video_item_bg_color_six,
            R.drawable.main_video_item_bg_color_seven,
            R.drawable.main_video_item_bg_color_eight};

    private Context context;

    /**
     * Keeps the path currently loaded into the thumbnail so bindItem can skip reloading a recycled
     * holder that already shows that video.
     */
    public static class SelectedViewHolder extends RecyclerView.ViewHolder {
        String videoPath;
        ImageView thumbnail;
        ImageView deleteButton;
        ImageView editButton;
        ImageView connectIcon;

        public SelectedViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(com.prirovik.http.R.id.image);
            deleteButton = (ImageView) view.findViewById(R.id.delete_photo);
            editButton = (ImageView) view.findViewById(R.id.edit_photo);
            connectIcon = (ImageView) view.findViewById(R.id.connect_icon);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SelectedViewHolder) holder, position);
    }

    public SelectedVideoAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public SelectedViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new SelectedViewHolder(inflater.inflate(R.layout.selected_list_item, parent, false));
    }

    public void bindItem(final SelectedViewHolder holder, final int position) {

        // The position wraps around the eight backgrounds: for example, position 10 gives 10 % 8 =
        // 2, the third drawable.
        int index = position % backgroundColors.length;

        final Video video = videos.get(position);

        // Reloads only when the holder shows a different path, so rebinding the same video does
        // not flicker. A new holder has a null videoPath, which never equals a path.
        if (!TextUtils.equals(holder.videoPath, video.getPath())) {

            // Clears any earlier image from a recycled holder so the background colour shows while
            // Glide loads the new thumbnail.
            holder.thumbnail.setImageResource(0);
            holder.thumbnail.setBackgroundResource(backgroundColors[index]);
            holder.videoPath = video.getPath();

            Glide.with(context).load(holder.videoPath).centerCrop().into(holder.thumbnail);
        }

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size check stops a tap on a row whose list has since shrunk from reading
                // past the end of the list.
                if (deleteListener != null && position < videos.size()) {
                    deleteListener.onClick(holder.itemView, videos.get(position));
                }
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editListener != null && position < videos.size()) {
                    editListener.onClick(holder.itemView, videos.get(position));
                }
            }
        });

        // The connector appears after every row except the last: with three videos, positions 0
        // and 1 show it and position 2 hides it.
        if (position == videos.size() - 1) {
            holder.connectIcon.setVisibility(View.GONE);
        } else {
            holder.connectIcon.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // The list is null until setVideos is first called, so the view shows no rows before then.
        return videos != null ? videos.size() : 0;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list appear at
     * the next rebind.
     */
    public void setVideos(List<Video> videos) {
        this.videos = videos;
        notifyDataSetChanged();
    }

    public void setDeleteListener(OnVideoClickListener listener) {
        this.deleteListener = listener;
    }

    public void setEditListener(OnVideoClickListener listener) {
        this.editListener = listener;
    }

    public interface OnVideoClickListener {

        void onClick(View view, Video data);

    }

}
