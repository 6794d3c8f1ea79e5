/*
 * Serves the sticker grid of one category. For an asset category, the constructor counts the files
 * once, and getItem turns a position into an asset path, which getView opens and decodes into a
 * reused or new ImageView. The recent category reads the shared list again on every call, so its
 * count follows changes to that list.
 */
package com.prirovik.common.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.prirovik.video.square.EditorActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * The sticker grid of one category. Type 0 is the recent list, EditorActivity.recentStickers
 * (asset paths, newest first); type N is assets/images/sticker/sN/sN_1.png, sN_2.png and on.
 */
public class StickerAdapter extends BaseAdapter {
    private final Context context;
    private final int stickerType;
    /** Number of stickers of an asset category; the recent list is counted live. */
    private int categorySize = 0;

    public StickerAdapter(Context context, int stickerType) {
        this.context = context;
        this.stickerType = stickerType;
        if (stickerType != 0) {
            try {
                List<String> names = Arrays.asList(context.getAssets().list(folder()));
                // Counts only the unbroken run from 1: with s3_1, s3_2 and s3_4 present,
                // categorySize stops at 2, and any file after a gap is never shown.
                while (names.contains(fileName(categorySize + 1))) {
                    categorySize++;
                }
            } catch (IOException e) {
                Log.e("StickerAdapter", "no stickers in " + folder());
            }
        }
    }

    private String folder() {
        return "images/sticker/s" + stickerType;
    }

    private String fileName(int number) {
        return "s" + stickerType + "_" + number + ".png";
    }

    @Override
    public int getCount() {
        return stickerType == 0 ? EditorActivity.recentStickers.size() : categorySize;
    }

    /** The sticker's asset path. */
    @Override
    public Object getItem(int position) {
        if (stickerType == 0) {
            return EditorActivity.recentStickers.get(position);
        }
        // Positions are 0-based and file numbers are 1-based: position 0 of type 3 gives
        // images/sticker/s3/s3_1.png.
        return folder() + "/" + fileName(position + 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView = (ImageView) convertView;
        // Only a new view gets the 56dp row height and the scaling; a recycled view keeps them.
        if (imageView == null) {
            int size = (int) (56 * context.getResources().getDisplayMetrics().density);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, size));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // An unreadable asset clears the image, so a recycled view shows no old sticker.
        try {
            InputStream in = context.getAssets().open((String) getItem(position));
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
            in.close();
        } catch (IOException e) {
            imageView.setImageBitmap(null);
        }
        return imageView;
    }
}
