/*
 * Shows a list of users, each row a horizontal scroll view whose content is stretched to the
 * screen width so that an action button waits just past the right edge. getView binds the name and
 * the avatar, built from Config.URL_DOMAIN_PHOTO plus the entity's avatar path. It clears any
 * scroll left on a reused row and adds a touch listener that snaps the row open or shut on
 * release. One click handler serves every row's button and broadcasts that row's position. The
 * adapter itself drops users only through upDada, which matches by id.
 */
package com.velrilia.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.entity.UserTinyEntity;
import com.velrilia.util.ImageUitl;

import java.util.ArrayList;
import java.util.List;

/**
 * Black list rows: avatar and name, swiped left to show button1, which asks BlackActivity to
 * remove the user ("com.velrilia.remove.black.list" with the row's "index").
 */
public class BlackListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Used for the inflater and for sending the broadcast in onClick.
     */
    private Context context;
    private List<UserTinyEntity> entities;

    private LayoutInflater inflater;
    /**
     * Pixel width given by the caller and applied to each row's content in getView.
     */
    private int mScreentWidth;

    public BlackListAdapter(Context context, List<UserTinyEntity> users, int screenWidth) {
        this.context = context;
        this.mScreentWidth = screenWidth;
        setEntities(users);
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null list becomes an empty one, so getCount and add never meet null. A non-null list is
     * kept by reference, so removals here also change the caller's list. No redraw is requested
     * here.
     */
    public void setEntities(List<UserTinyEntity> entities) {
        if (entities != null)
            this.entities = entities;
        else
            this.entities = new ArrayList<UserTinyEntity>();
    }

    /**
     * Appends to the current list, which may be the caller's own list, then redraws.
     */
    public void add(ArrayList<UserTinyEntity> users) {
        entities.addAll(users);
        notifyDataSetChanged();
    }

    /**
     * 移除指定用户
     */
    public void upDada(String id) {
        // Walks backwards so that removing index i does not shift entries not yet checked. Every
        // entry with that id is removed, so duplicates all go.
        for (int i = entities.size() - 1; i >= 0; i--) {
            if (entities.get(i).getId().equals(id)) {
                entities.remove(i);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public UserTinyEntity getItem(int index) {
        return entities.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The id is just the position, so it changes when rows above are removed.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_black, null);
            holder.action = convertView.findViewById(R.id.ll_action);
            holder.hSView = (HorizontalScrollView) convertView.findViewById(R.id.hsv);
            holder.btOne = (Button) convertView.findViewById(R.id.button1);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_myfloow_name);
            holder.ivHead = (ImageView) convertView.findViewById(R.id.iv_myfloow_head);
            holder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Stores the position at bind time so that the shared onClick can tell which row's button
        // was pressed.
        holder.btOne.setTag(position);
        holder.btOne.setText("移出黑名单");

        // Content as wide as the screen keeps the button off-screen until the row is swiped.
        ViewGroup.LayoutParams lp = holder.llContent.getLayoutParams();
        // The content's existing layout params are changed in place on every bind, including for
        // reused rows.
        lp.width = mScreentWidth;

        UserTinyEntity entity = entities.get(position);
        holder.tvName.setText(entity.getName());
        ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + entity.getAvatarUrl(),
                holder.ivHead, ImageUitl.myOptions);

        // The listener sits on convertView, whose tag is the holder, so the holder is read back
        // from v rather than captured.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        // Example: with an action width of 200, a release at scrollX 90 (below
                        // 100) scrolls back to 0. A release at 120 scrolls to 200 and shows the
                        // whole button.
                        int nScrollX = viewHolder.hSView.getScrollX();
                        int nActionW = viewHolder.action.getWidth();
                        // On release the row snaps fully open or closed.
                        if (nScrollX < nActionW / 2) {
                            viewHolder.hSView.smoothScrollTo(0, 0);
                        } else {
                            viewHolder.hSView.smoothScrollTo(nActionW, 0);
                        }
                        // Only the release is consumed; every other action returns false and goes
                        // on to the view's normal handling.
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        // A recycled row may still be swiped open from its previous item.
        if (holder.hSView.getScrollX() != 0) {
            holder.hSView.scrollTo(0, 0);
        }
        holder.btOne.setOnClickListener(this);
        return convertView;
    }

    /**
     * Caches the row's child views in convertView's tag so a reused row skips findViewById.
     */
    class ViewHolder {
        private TextView tvName;
        private ImageView ivHead;
        private LinearLayout llContent;
        public Button btOne;
        public View action;
        public HorizontalScrollView hSView;
    }

    @Override
    public void onClick(View v) {
        // Sends the index rather than the user id, so the receiver has to look the index up in its
        // own copy of the list.
        int postion = (Integer) v.getTag();
        Intent intent = new Intent("com.velrilia.remove.black.list");
        intent.putExtra("index", postion);
        context.sendBroadcast(intent);
    }

}
