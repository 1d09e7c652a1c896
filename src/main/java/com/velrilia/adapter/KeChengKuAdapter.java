/*
 * Binds a list of Course records to list rows. Each row shows the title, a level name, the
 * duration in whole minutes, a goal name tinted by goal code, the visitor count, a cover image, a
 * finish button when the course is downloaded, and a "new" badge. Badge data comes from a second
 * list of csEntity read at the same position, so the two lists must line up index by index, and
 * the second must be at least as long as the first. Rows are recycled through a ViewHolder kept in
 * each row view's tag. Callers swap data with upDada, which triggers a redraw.
 */
package com.velrilia.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.data.Course;
import com.velrilia.entity.csEntity;
import com.velrilia.util.ImageUitl;

import java.util.ArrayList;
import java.util.List;

public class KeChengKuAdapter extends BaseAdapter {
    private Context context;
    private List<Course> entities;
    private List<csEntity> csEntities;

    private LayoutInflater inflater;

    /**
     * setEntities runs before context is stored; it only turns a null course list into an empty
     * one, so getCount returns 0 instead of failing. The csEntity list is kept exactly as given.
     */
    public KeChengKuAdapter(Context context, List<Course> refCourse, List<csEntity> ceEntities) {
        setEntities(refCourse);
        this.context = context;
        this.csEntities = ceEntities;
        inflater = LayoutInflater.from(context);
    }

    public void setEntities(List<Course> entities) {
        if (entities != null)
            this.entities = entities;
        else
            this.entities = new ArrayList<Course>();
    }


    /**
     * Assigns both lists by reference, with no null check, and then asks attached views to redraw.
     */
    public void upDada(List<Course> refCourse, List<csEntity> ceEntities) {
        this.entities = refCourse;
        this.csEntities = ceEntities;
        notifyDataSetChanged();
    }

    /**
     * Replaces only the courses, so the existing csEntity list must still match the new courses
     * position by position.
     */
    public void upDada(List<Course> refCourse) {
        this.entities = refCourse;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count comes only from the course list, but getView also indexes csEntities with
        // the same position.
        return entities.size();
    }

    @Override
    public Course getItem(int index) {
        return entities.get(index);
    }

    @Override
    public long getItemId(int index) {
        // The position doubles as the id, so an id names a slot, not a particular course, once the
        // data changes.
        return index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A view is inflated only when there is none to recycle; the holder saved with setTag lets
        // later binds skip the findViewById lookups.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_kechengku, null);
            holder.tvName = (TextView) convertView.findViewById(R.id.tv_xljh_item_name);
            holder.tvQiangdu = (TextView) convertView.findViewById(R.id.tv_xljh_item_qiangdu);
            holder.tvTime = (TextView) convertView.findViewById(R.id.tv_xljh_item_time);
            holder.tvTime1 = (TextView) convertView.findViewById(R.id.tv_xljh_item_time_1);
            holder.tvType = (TextView) convertView.findViewById(R.id.tv_xljh_item_type);
            // Saves the layout's original text colors once, at inflation, so the fallback branch
            // below can undo a tint left on a recycled row.
            holder.typeColors = holder.tvType.getTextColors();
            holder.tvJoin = (TextView) convertView.findViewById(R.id.tv_join);
            holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_xljh_item_img);
            holder.ivNew = (ImageView) convertView.findViewById(R.id.iv_xljh_item_new);
            holder.btnFinish = (Button) convertView.findViewById(R.id.btn_finish);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Course entity = entities.get(position);
        // The download flag is a string compared with "true"; any other value hides the button
        // with GONE, so it takes no space. The value must not be null.
        if (entity.getIsDownLoad().equals("true")) {
            holder.btnFinish.setVisibility(View.VISIBLE);
        } else {
            holder.btnFinish.setVisibility(View.GONE);
        }

        // The cover address is Config.URL_DOMAIN_PHOTO followed by the course's cover path.
        ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + entity.getCoverSmallUrl(),
                holder.ivPic, ImageUitl.options);
        // Matches when the goal code equals "fkfj". If no branch matches, the layout's original
        // color is restored.
        if ("fkfj".equals(entity.getBigGoal())) {
            holder.tvType.setTextColor(context.getResources().getColor(R.color.fkfj));
        } else if ("rzjf".equals(entity.getBigGoal())) {
            holder.tvType.setTextColor(context.getResources().getColor(R.color.rzjf));
        } else if ("mnsx".equals(entity.getBigGoal())) {
            holder.tvType.setTextColor(context.getResources().getColor(R.color.mnsx));
        } else if ("qsyj".equals(entity.getBigGoal())) {
            holder.tvType.setTextColor(context.getResources().getColor(R.color.qsyj));
        } else {
            holder.tvType.setTextColor(holder.typeColors);
        }
        holder.tvName.setText(entity.getTitle());
        // The level must be a key in Constants.NaduMap, because the looked-up value is
        // dereferenced directly.
        holder.tvQiangdu.setText(Constants.NaduMap.get(entity.getLevel()).getName());
        // Duration is a numeric string in seconds, and integer division drops the remainder:
        // "1500" gives 25 and "59" gives 0. A non-numeric value throws NumberFormatException.
        int minute = Integer.valueOf(entity.getDuration()) / 60;
        holder.tvTime.setText(minute + "");
        holder.tvTime1.setText("min");
        holder.tvType.setText(entity.getBigGoalName());
        // The visitor count is shown followed by a fixed suffix.
        holder.tvJoin.setText(entity.getVisitorNum() + "人参加");

        // The badge shows if any tag equals "new" and hides when there are no tags. A non-empty
        // list without "new" hides it as well.
        if (csEntities.get(position).getTags() != null && csEntities.get(position).getTags().size() != 0) {
            // The badge is reset to hidden before the scan, because a recycled row may still show
            // it from its previous item. The loop only ever turns it on, so a repeated "new" tag
            // leaves it visible.
            holder.ivNew.setVisibility(View.GONE);
            for (int i = 0; i < csEntities.get(position).getTags().size(); i++) {
                String s = csEntities.get(position).getTags().get(i);
                if (s.equals("new") && holder.ivNew.getVisibility() == View.GONE) {
                    holder.ivNew.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (holder.ivNew.getVisibility() == View.VISIBLE) {
                holder.ivNew.setVisibility(View.GONE);
            }
        }
        return convertView;
    }

    class ViewHolder {
        private TextView tvName;
        private TextView tvType;
        private TextView tvQiangdu;
        private TextView tvTime;
        private TextView tvTime1;
        private TextView tvJoin;
        private ImageView ivPic;
        private ImageView ivNew;
        private ColorStateList typeColors;
        private Button btnFinish;
    }

}
