/*
 * Binds a list of Course to rows of R.layout.item_xljh. Each row shows a cover, the title, the
 * level name split across two text views, the duration in whole minutes, and the goal name. The
 * goal name is tinted by one of four bigGoal codes. The default text color of tvType is captured
 * once, when the row is inflated, and kept in the holder so that recycled rows can restore it for
 * other codes.
 */
package com.velrilia.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.data.Course;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class XljhAdapter extends BaseAdapter {
	private Context context;
	private List<Course> entities;
	private LayoutInflater inflater;

	public XljhAdapter(Context context, List<Course> showCourses) {
		this.context = context;
		setEntities(showCourses);
		// Runs after setEntities, so entities is never null here, even when showCourses is.
		LogUtil.d("size", entities.size()+"");
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A null argument becomes an empty list, so getCount never dereferences null.
	 */
	public void setEntities(List<Course> entities) {
		if (entities != null) {
			this.entities = entities;
		} else {
			this.entities = new ArrayList<Course>();
		}
	}

	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public Course getItem(int index) {
		return entities.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_xljh, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_xljh_item_name);
			holder.tvQiangdu = (TextView) convertView.findViewById(R.id.tv_xljh_item_qiangdu);
			holder.tvQiangdu1 = (TextView) convertView.findViewById(R.id.tv_xljh_item_qiangdu_1);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_xljh_item_time);
			holder.tvTime1 = (TextView) convertView.findViewById(R.id.tv_xljh_item_time_1);
			holder.tvType = (TextView) convertView.findViewById(R.id.tv_xljh_item_type);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_xljh_item_img);
			// Read before any setTextColor call, so it holds the layout's own colors. Reading it
			// on a recycled row would capture a previous course's tint instead.
			holder.typeColors = holder.tvType.getTextColors();
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final Course course = entities.get(position);
		// Unlike SelectAdapter, this requests the cover on every bind without checking an ACache
		// first.
		ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO+course.getCoverSmallUrl(), holder.ivPic, ImageUitl.options);
		// The literal code is the receiver of equals, so it is compared exactly with the
		// course's bigGoal value. With no match the layout's original color is restored.
		if("fkfj".equals(course.getBigGoal())){
			holder.tvType.setTextColor(context.getResources().getColor(R.color.fkfj));
		}else if("rzjf".equals(course.getBigGoal())){
			holder.tvType.setTextColor(context.getResources().getColor(R.color.rzjf));
		}else if("mnsx".equals(course.getBigGoal())){
			holder.tvType.setTextColor(context.getResources().getColor(R.color.mnsx));
		}else if("qsyj".equals(course.getBigGoal())){
			holder.tvType.setTextColor(context.getResources().getColor(R.color.qsyj));
		}else{
			holder.tvType.setTextColor(holder.typeColors);
		}
		holder.tvName.setText(course.getTitle());
		// The first character of the level name goes into tvQiangdu and the rest into tvQiangdu1.
		// For example, "Hard" splits into "H" and "ard". A level missing from NaduMap, or an empty
		// name, throws here.
		holder.tvQiangdu.setText(Constants.NaduMap.get(course.getLevel()).getName().substring(0, 1));
		holder.tvQiangdu1.setText(Constants.NaduMap.get(course.getLevel()).getName().substring(1));
		// Duration is in seconds; show whole minutes
		int time = Integer.valueOf(course.getDuration())/60;
		// Integer division drops the remainder: a duration of "150" gives 2, and anything under
		// "60" gives 0. A non-numeric duration throws NumberFormatException from Integer.valueOf.
		holder.tvTime.setText(time+"");
		holder.tvTime1.setText("min");
		holder.tvType.setText(course.getBigGoalName());
		
		return convertView;
	}
	
	class ViewHolder {
		private TextView tvName;
		private TextView tvQiangdu;
		private TextView tvQiangdu1;
		private TextView tvTime;
		private TextView tvTime1,tvType;
		private ImageView ivPic;
		private ColorStateList typeColors;
	}
}
