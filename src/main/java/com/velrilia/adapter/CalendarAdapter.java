/*
 * Binds playingEntity items to calendar rows that show a course title and a start-to-end time
 * range. Titles are cut to at most 12 characters, and both times are formatted as HH:mm from
 * second-based timestamps. upDada swaps in a new list and calls notifyDataSetChanged so the list
 * redraws, whereas setEntities alone only replaces the list.
 */
package com.velrilia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.entity.playingEntity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter{
	
	private List<playingEntity> entities;
	private LayoutInflater inflater;
	private Context context;
	
	public CalendarAdapter(Context context,List<playingEntity> entities) {
		
		setEntities(entities);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	public void setEntities(List<playingEntity> entities) {
		if(entities != null){
			this.entities = entities;
		}else{
			this.entities = new ArrayList<playingEntity>();
		}
	}
	/**
	 * Passing null here leaves the adapter with an empty list, so the list view shows no rows
	 * instead of failing.
	 */
	public void upDada(List<playingEntity> entities){
		setEntities(entities);
		notifyDataSetChanged();
		
	}
	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public playingEntity getItem(int index) {
		return entities.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@SuppressLint("NewApi") 
	@Override
	public View getView(int position, View view, ViewGroup arg2) {
		ViewHolder holder;
		// Inflation and view lookups happen only for new rows, and recycled rows reuse the holder
		// stored in their tag.
		if(view == null){
			view = inflater.inflate(R.layout.item_calendar, null);
			holder = new ViewHolder();
			holder.tvTime = (TextView)view.findViewById(R.id.tv_calendar_time);
			holder.tvName = (TextView)view.findViewById(R.id.tv_calendar_name);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		playingEntity entity = entities.get(position);
		// A 15-character title keeps characters 0 to 11, and a title of 12 or fewer characters
		// shows whole.
		if(entity.getCourseDetail().getTitle().length()>12){
			holder.tvName.setText(entity.getCourseDetail().getTitle().substring(0, 12));
		}else{
			holder.tvName.setText(entity.getCourseDetail().getTitle());
		}
		
		
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		// Start and end are seconds since the epoch scaled to milliseconds: 3600 and 7200 print
		// one hour apart, joined by a hyphen, in the default time zone.
		String sd = sdf.format(new Date(Long.parseLong(entity.getStartTime())*1000));
		String end = sdf.format(new Date(Long.parseLong(entity.getEndTime())*1000));
		holder.tvTime.setText(sd + "-" +end);
		return view;
	}
	
	
	class ViewHolder{
		private TextView tvTime,tvName;
	}
}
