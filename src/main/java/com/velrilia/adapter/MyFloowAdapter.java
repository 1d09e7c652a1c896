/*
 * Shows a list of users, one row each with a name and an avatar loaded from
 * Config.URL_DOMAIN_PHOTO plus the user's avatar path. Each adapter builds its own image options,
 * which use one head-circle drawable while loading, for an empty address and on failure. upDada
 * replaces the list and add appends to it, and both trigger a redraw.
 */
package com.velrilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.entity.UserBriefEntity;
import com.velrilia.util.ImageUitl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class MyFloowAdapter extends BaseAdapter {
    private Context context;
    private List<UserBriefEntity> entities;

    private LayoutInflater inflater;
    DisplayImageOptions options;

    public MyFloowAdapter(Context context, List<UserBriefEntity> refCourse) {
        setEntities(refCourse);
        this.context = context;
        // Images are cached in memory and on disk and rotated according to EXIF data. RGB_565 uses
        // 2 bytes per pixel instead of 4, at the cost of transparency.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.head_circle)
                .showImageForEmptyUri(R.drawable.head_circle)
                .showImageOnFail(R.drawable.head_circle)
                .cacheInMemory(true).cacheOnDisc(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        inflater = LayoutInflater.from(context);
    }

    public void setEntities(List<UserBriefEntity> entities) {
        if (entities != null)
            this.entities = entities;
        else
            this.entities = new ArrayList<UserBriefEntity>();
    }

    /**
     * Goes through setEntities, so a null list becomes an empty one.
     */
    public void upDada(List<UserBriefEntity> refCourse) {
        setEntities(refCourse);
        notifyDataSetChanged();
    }

    /**
     * Appends to the held list in place, which may be the caller's list, and then triggers a
     * redraw.
     */
    public void add(List<UserBriefEntity> refCourse) {
        entities.addAll(refCourse);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public UserBriefEntity getItem(int index) {
        return entities.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_myfloow, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_myfloow_name);
            // Despite its name, ivNew holds the avatar image view of the row.
            holder.ivNew = (ImageView) convertView.findViewById(R.id.iv_myfloow_head);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        UserBriefEntity entity = entities.get(position);
        holder.tvName.setText(entity.getName());
        ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + entity.getAvatarUrl(),
                holder.ivNew, options);
        return convertView;
    }

    class ViewHolder {
        private ImageView ivNew;
        private TextView tvName;
    }

}
