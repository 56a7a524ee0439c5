/*
 * Backs the image grid with compacted arrays: the constructor copies only the non-null thumbnails
 * and their paths. getView draws each one as a square cell as wide as a grid column. getPath maps
 * a grid position back to its file path.
 */
package com.lantarex.android.scc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Square thumbnail cells for the images grid, each with its file path.
 */
public class BitmapListAdapter extends BaseAdapter {
    private final Context context;
    private final Bitmap[] thumbnails;
    private final String[] paths;

    public BitmapListAdapter(Context context, Bitmap[] thumbnails, String[] paths, int count) {
        this.context = context;
        // Both arrays are sized to count, so getCount is count.
        this.thumbnails = new Bitmap[count];
        this.paths = new String[count];
        // The loader leaves a slot empty for every image without a thumbnail; count is the filled ones.
        for (int i = 0, j = 0; j < count; i++) {
            // Example: thumbnails [a, null, b] with count 2 gives [a, b] and paths [p0, p2]. If
            // count exceeds the non-null entries, i runs past the input arrays.
            if (thumbnails[i] != null) {
                this.thumbnails[j] = thumbnails[i];
                this.paths[j++] = paths[i];
            }
        }
    }

    @Override
    public int getCount() {
        return thumbnails.length;
    }

    @Override
    public Object getItem(int position) {
        return thumbnails[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getPath(int position) {
        return paths[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused and fully reset below, so no state carries over from its
        // previous position.
        ImageView view = convertView != null ? (ImageView) convertView : new ImageView(context);
        // The cell takes its size from the parent, which must be a GridView.
        int size = ((GridView) parent).getColumnWidth();
        view.setLayoutParams(new GridView.LayoutParams(size, size));
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(thumbnails[position]);
        return view;
    }
}
