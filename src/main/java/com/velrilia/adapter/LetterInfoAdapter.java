/*
 * Renders one conversation's message thread. Each row layout holds two bubble groups, and exactly
 * one is shown per message. The id given to the constructor is compared with each message sender's
 * id: a match fills the ll_letter_user group, and any other sender fills the ll_letter_my group.
 * Both groups show the sender's avatar, a formatted time and the message text. add with a list
 * replaces the whole thread in reverse order, while add with one entity appends without a redraw.
 */
package com.velrilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.entity.LetterInfoEntity;
import com.velrilia.util.ImageUitl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LetterInfoAdapter extends BaseAdapter {
    private Context context;
    private String id;
    private List<LetterInfoEntity> entities;
    private LayoutInflater inflater;

    public LetterInfoAdapter(Context context, List<LetterInfoEntity> showCourses, String id) {
        this.context = context;
        this.id = id;
        setEntities(showCourses);
        inflater = LayoutInflater.from(context);
    }

    public void setEntities(List<LetterInfoEntity> entities) {
        if (entities != null)
            this.entities = entities;
        else
            this.entities = new ArrayList<LetterInfoEntity>();
    }

    /**
     * Replaces the contents with the batch in reverse order, so [a, b, c] is stored as [c, b, a].
     * The old list is cleared first, which also empties the caller's list if it was passed in. A
     * fresh list then holds the result, so later appends do not touch any caller's list. refCourse
     * must not be the adapter's own list, or it is emptied before it is copied.
     */
    public void add(ArrayList<LetterInfoEntity> refCourse) {
        entities.clear();
        entities = new ArrayList<LetterInfoEntity>();
        for (int i = 0; i < refCourse.size(); i++) {
            entities.add(refCourse.get(refCourse.size() - 1 - i));
        }
        notifyDataSetChanged();
    }

    /**
     * No redraw is triggered here, so the caller must call notifyDataSetChanged for the new
     * message to appear.
     */
    public void add(LetterInfoEntity entity) {
        entities.add(entity);
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public LetterInfoEntity getItem(int index) {
        return entities.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_letter, null);
            holder.ivMy = (ImageView) convertView.findViewById(R.id.iv_letter_my);
            holder.ivUser = (ImageView) convertView.findViewById(R.id.iv_letter_user);
            holder.tvMyContent = (TextView) convertView.findViewById(R.id.tv_letter_content_my);
            holder.tvUserContent = (TextView) convertView.findViewById(R.id.tv_letter_content_user);
            holder.tvMyTime = (TextView) convertView.findViewById(R.id.tv_letter_time_my);
            holder.tvUserTime = (TextView) convertView.findViewById(R.id.tv_letter_time_user);
            holder.llMy = (LinearLayout) convertView.findViewById(R.id.ll_letter_my);
            holder.llUser = (LinearLayout) convertView.findViewById(R.id.ll_letter_user);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        LetterInfoEntity entity = entities.get(position);
        // The sender id must be non-null because equals is called on it.
        if (entity.getUserTiny().getId().equals(id)) {
            holder.llMy.setVisibility(View.GONE);
            holder.llUser.setVisibility(View.VISIBLE);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
            // The timestamp is seconds since the epoch, multiplied by 1000 for Date, in the
            // default time zone.
            String sd = sdf.format(new Date(Long.parseLong(entity.getTimestamp()) * 1000));
            holder.tvUserTime.setText(sd);
            holder.tvUserContent.setText(entity.getMsg());
            ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + entity.getUserTiny().getAvatarUrl(),
                    holder.ivUser, ImageUitl.myOptions);

        } else {
            // Any sender other than id takes this branch, which shows ll_letter_my and hides the
            // other group.
            holder.llMy.setVisibility(View.VISIBLE);
            holder.llUser.setVisibility(View.GONE);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
            String sd = sdf.format(new Date(Long.parseLong(entity.getTimestamp()) * 1000));
            holder.tvMyTime.setText(sd);
            holder.tvMyContent.setText(entity.getMsg());
            // Each branch loads the sender's avatar, so the image shown belongs to whoever wrote
            // the message.
            ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + entity.getUserTiny().getAvatarUrl(),
                    holder.ivMy, ImageUitl.myOptions);
        }

        return convertView;
    }

    class ViewHolder {
        private ImageView ivMy, ivUser;
        private TextView tvUserContent, tvMyContent, tvUserTime, tvMyTime;
        private LinearLayout llMy, llUser;
    }

}
