/*
 * Renders the picker's folder list as a ListView adapter over the PhotoCategory items passed to
 * setCategories. Each row shows the category name and a cover image that Glide loads from a local
 * file. The category's selected flag switches the row between a highlighted look and a dimmed one.
 * Rows are recycled through a view holder kept in the row's tag.
 */
package util.pickvideo;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.List;

import net.prirovik.videoeditor.R;

public class CategoryAdapter extends BaseAdapter {
    /**
     * Null until setCategories is first called; getCount then reports zero, so no rows are drawn.
     */
    private List<PhotoCategory> categories;
    private Context context;
    private LayoutInflater inflater;

    @Override public Object getItem(int i) {
        return getCategory(i);
    }

    public CategoryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override public int getCount() {
        return categories != null ? categories.size() : 0;
    }

    public PhotoCategory getCategory(int i) {
        return categories != null ? categories.get(i) : null;
    }

    @Override public long getItemId(int i) {
        return i;
    }

    /**
     * A recycled row keeps whatever was last set on it, so every visual property below is written
     * in both branches of the selected check; setting one in only one branch would leak the
     * previous category's look.
     */
    @Override public View getView(int i, View view, ViewGroup viewGroup) {
        CategoryViewHolder holder;

        if (view == null) {
            view = inflater.inflate(R.layout.local_photos_category_list_item, viewGroup, false);
            holder = new CategoryViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (CategoryViewHolder) view.getTag();
        }

        PhotoCategory category = getCategory(i);
        if (category.isSelected()) {
            holder.cover.setImageAlpha(255);
            holder.nameText.setTextColor(Color.parseColor("#FF000000"));
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.frame.setBackgroundResource(R.drawable.photo_category_border);
        } else {
            // Alpha 127 out of 255 draws the cover at about half opacity for unselected
            // categories.
            holder.cover.setImageAlpha(127);
            holder.nameText.setTextColor(Color.parseColor("#FFBBBBBB"));
            holder.arrowIcon.setVisibility(View.INVISIBLE);
            holder.frame.setBackgroundResource(android.R.color.transparent);
        }

        holder.nameText.setText(category.getName());
        // The cover path is a plain filesystem path, so the file scheme is prepended before it is
        // handed to Glide.
        Glide.with(context)
            .load("file://" + category.getCoverPath())
            .centerCrop()
            .into(holder.cover);

        return view;
    }

    /**
     * Replaces the list reference and asks the list to redraw; callers may pass the same list
     * again after changing selection flags on its items.
     */
    public void setCategories(List<PhotoCategory> categories) {
        this.categories = categories;
        this.notifyDataSetChanged();
    }

    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    class CategoryViewHolder {
        public ImageView cover;
        public TextView nameText;
        public ImageView arrowIcon;
        public View frame;

        public CategoryViewHolder(View view) {
            this.cover = (ImageView) view.findViewById(com.prirovik.http.R.id.image);
            this.frame = view.findViewById(R.id.image_frame);
            this.nameText = (TextView) view.findViewById(R.id.name);
            this.arrowIcon = (ImageView) view.findViewById(com.prirovik.music.R.id.arrow);
        }
    }
}
