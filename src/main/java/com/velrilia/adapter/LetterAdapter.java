/*
 * Lists private-message conversations, one per row. Each row is a HorizontalScrollView whose
 * content area is stretched to the screen width, with an action panel holding a blacklist button
 * beside it. Releasing a touch snaps the row either shut or fully open, depending on how far it
 * was dragged. Taps on the content area or the button are not handled here; they are sent out as
 * broadcasts carrying the row position in the "index" extra. The list is changed in place by add,
 * update and clear, and each call triggers a redraw.
 */
package com.velrilia.adapter;

import android.annotation.SuppressLint;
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
import com.velrilia.entity.LetterListEntity;
import com.velrilia.util.ImageUitl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class LetterAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<LetterListEntity> entities;

    private LayoutInflater inflater;
    private int mScreentWidth;

    /**
     * screenWidth becomes the content-area width of every row, so the action panel starts just
     * past one screen width.
     */
    public LetterAdapter(Context context, List<LetterListEntity> showCourses, int screenWidth) {
        this.context = context;
        this.mScreentWidth = screenWidth;
        setEntities(showCourses);
        inflater = LayoutInflater.from(context);
    }

    public void setEntities(List<LetterListEntity> entities) {
        if (entities != null)
            this.entities = entities;
        else
            this.entities = new ArrayList<LetterListEntity>();
    }

    /**
     * Appends to the held list itself, which is the caller's list whenever a non-null list was
     * passed to setEntities.
     */
    public void add(ArrayList<LetterListEntity> refCourse) {
        entities.addAll(refCourse);
        notifyDataSetChanged();
    }

    /**
     * Setting the unread count to "0" is what makes getView hide that row's count badge. The index
     * must be in range.
     */
    public void update(int index) {
        entities.get(index).setUnread("0");
        notifyDataSetChanged();
    }

    public void clear() {
        entities.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entities.size();
    }

    @Override
    public LetterListEntity getItem(int index) {
        return entities.get(index);
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.sixinlist_item, null);
            holder.action = convertView.findViewById(R.id.ll_action);
            holder.hSView = (HorizontalScrollView) convertView.findViewById(R.id.hsv);
            holder.btOne = (Button) convertView.findViewById(R.id.button1);
            holder.tvName = (TextView) convertView.findViewById(R.id.feedlist_item_text_from);
            holder.tvTime = (TextView) convertView.findViewById(R.id.feedlist_item_text_time);
            holder.tvContent = (TextView) convertView.findViewById(R.id.feedlist_item_text_title);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_user_head);
            holder.btnCount = (Button) convertView.findViewById(R.id.btn_sixin_contex);
            holder.llContent = (LinearLayout) convertView.findViewById(R.id.ll_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The position is stored on both clickable views because one adapter-wide listener handles
        // every row and reads the position back from the tag.
        holder.btOne.setTag(position);
        holder.llContent.setTag(position);

        // Changes the existing layout params in place so the content fills exactly one screen
        // width.
        ViewGroup.LayoutParams lp = holder.llContent.getLayoutParams();
        lp.width = mScreentWidth;

        LetterListEntity entity = entities.get(position);
        holder.tvContent.setText(entity.getLastEntry().getMsg());
        // The blacklist flag is a string; "true" selects the first of the two fixed labels, and
        // anything else selects the second.
        if (entity.getInBlacklist().equals("true")) {
            holder.btOne.setText("移出黑名单");
        } else {
            holder.btOne.setText("加入黑名单");
        }
        // The unread count is a string: "0" hides the badge, and any other value is shown as is.
        if (entity.getUnread().equals("0")) {
            holder.btnCount.setVisibility(View.GONE);
        } else {
            holder.btnCount.setVisibility(View.VISIBLE);
            holder.btnCount.setText(entity.getUnread());
        }
        // A new formatter is built for each bind and uses the default locale and time zone. The
        // timestamp is in seconds and is multiplied by 1000 for Date's milliseconds, e.g.
        // "1700000000" becomes 1700000000000 ms. It must parse as a long.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日  HH:mm");
        String sd = sdf.format(new Date(Long.parseLong(entity.getLastEntry().getTimestamp()) * 1000));
        holder.tvTime.setText(sd);
        holder.tvName.setText(entity.getToUserTiny().getName());
        ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + entity.getToUserTiny().getAvatarUrl(),
                holder.ivPic, ImageUitl.myOptions);

        // Only ACTION_UP is handled, and it snaps to whichever end is nearer. With an action width
        // of 200, a scrollX of 90 (below 100) closes the row, and 120 opens it to 200. Other
        // actions return false so normal touch handling continues. The listener reads the holder
        // from the touched view's tag.
        convertView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        ViewHolder viewHolder = (ViewHolder) v.getTag();
                        int nScrollX = viewHolder.hSView.getScrollX();
                        int nActionW = viewHolder.action.getWidth();
                        if (nScrollX < nActionW / 2) {
                            viewHolder.hSView.smoothScrollTo(0, 0);
                        } else {
                            viewHolder.hSView.smoothScrollTo(nActionW, 0);
                        }
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });
        // A recycled row may still be scrolled open from its previous item, so it is closed
        // instantly here, without animation.
        if (holder.hSView.getScrollX() != 0) {
            holder.hSView.scrollTo(0, 0);
        }
        holder.btOne.setOnClickListener(this);
        holder.llContent.setOnClickListener(this);
        return convertView;
    }

    class ViewHolder {
        private TextView tvName;
        private TextView tvTime;
        private TextView tvContent;
        private ImageView ivPic;
        private Button btnCount;
        private LinearLayout llContent;
        public Button btOne;
        public View action;
        public HorizontalScrollView hSView;
    }

    @Override
    public void onClick(View v) {
        // The tag set in getView is the row's Integer position. Both cases send the same "index"
        // extra and differ only in the broadcast action.
        int postion = (Integer) v.getTag();
        Intent intent;
        switch (v.getId()) {
            case R.id.ll_content:
                intent = new Intent("com.velrilia.letter.click");
                intent.putExtra("index", postion);
                context.sendBroadcast(intent);
                break;
            case R.id.button1:
                intent = new Intent("com.velrilia.black.add");
                intent.putExtra("index", postion);
                context.sendBroadcast(intent);
                break;
        }
        // Redrawing after a click rebinds the visible rows, and the scrollTo(0, 0) reset in
        // getView closes any row left open.
        notifyDataSetChanged();
    }

}
