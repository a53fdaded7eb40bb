/*
 * Adapts a list of designs to a grid, showing each as its name and cover. The list is kept by
 * reference, so the caller changes it and then calls notifyDataSetChanged. getView reuses recycled
 * cells and rebinds both the text and the image every time.
 */
package com.evvevio.qinnza.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evvevio.qinnza.R;
import com.evvevio.qinnza.bean.DesignBean;

import java.util.List;

/**
 * Grid of designs, each shown as its cover and name.
 */
public class GridAdapter extends BaseAdapter {
    private Context context;
    private List<DesignBean> list;

    public GridAdapter(Context context, List<DesignBean> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the design id, so ids shift whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is inflated only once; everything after this point overwrites whatever
        // it showed for an earlier position.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
        }
        DesignBean item = list.get(position);
        ((TextView) convertView.findViewById(R.id.grid_text)).setText(item.getName());
        // Loading into a recycled ImageView replaces any load still pending for it; a failed load
        // shows the launcher icon, and both original and resized images are cached on disk.
        Glide.with(context).load(item.getCover_url())
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.ic_launcher).into((ImageView) convertView.findViewById(R.id.grid_img));
        return convertView;
    }
}
