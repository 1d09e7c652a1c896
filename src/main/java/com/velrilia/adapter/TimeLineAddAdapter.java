/*
 * Shows a list of String arrays as alternating timeline rows. Element 0 of each array is a key
 * looked up in Constants.MotionMap to get the action name, the unit and the highlighted icon.
 * Element 1 is the value text. When a lookup fails, the row falls back to an empty name, the bare
 * value and no icon.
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
import com.velrilia.config.Constants;
import com.velrilia.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class TimeLineAddAdapter extends BaseAdapter {
	private Context context;
	private List<String []> targets;
	private LayoutInflater inflater;
	public TimeLineAddAdapter(Context context, List<String []> targets) {
		this.context = context;
		setEntities(targets);
		LogUtil.d("size", this.targets.size()+"");
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A null argument becomes an empty list, so the size log in the constructor and getCount never
	 * dereference null.
	 */
	public void setEntities(List<String []> targets) {
		if (targets != null) {
			this.targets = targets;
		} else {
			this.targets = new ArrayList<String[]>();
		}
	}

	@Override
	public int getCount() {
		return targets.size();
	}

	@Override
	public String[] getItem(int index) {
		return targets.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.addview_time_line_intentend_add, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_addview_action);
			holder.tvValue = (TextView) convertView.findViewById(R.id.tv_addview_value);
			holder.ivPic = (ImageView) convertView.findViewById(R.id.iv_addview_action);
			holder.llAdd = (LinearLayout) convertView.findViewById(R.id.ll_addview_add);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// For non-negative positions, (position+2)%2 equals position%2. Position 0 gets
		// timeline_dan, position 1 gets timeline_shuang, and so on.
		if((position+2)%2 == 0){
			holder.llAdd.setBackgroundResource(R.drawable.timeline_dan);
		}else{
			holder.llAdd.setBackgroundResource(R.drawable.timeline_shuang);
		}
		// If the key has no entry or the array is empty, the exception is caught and the name is
		// cleared. The clearing matters because a recycled row would otherwise keep the old name.
		try{
			String act = Constants.MotionMap.get(targets.get(position)[0]).getName();
			holder.tvName.setText(act);
		}catch(Exception e){
			holder.tvName.setText("");
		}
		try{
			// For an entry whose unit is "x", the value "30" shows as "30x". The fallback still
			// reads element 1, so each array needs at least two elements.
			String uinte = Constants.MotionMap.get(targets.get(position)[0]).getUnit();
			holder.tvValue.setText(targets.get(position)[1]+uinte);
		}catch(Exception e){
			holder.tvValue.setText(targets.get(position)[1]);
		}
		
		try{
			holder.ivPic.setBackgroundResource(Constants.MotionMap.get(targets.get(position)[0]).getResIdHl());
		}catch(Exception e){
			// Resource id 0 removes the background, so a recycled row drops the previous icon.
			holder.ivPic.setBackgroundResource(0);
		}
		return convertView;
	}
	
	class ViewHolder {
		private TextView tvName;
		private TextView tvValue;
		private ImageView ivPic;
		private LinearLayout llAdd;
	}
}
