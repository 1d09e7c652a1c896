/*
 * Feeds a list view with one row per BuildFromListEntity, showing a fixed label and the record's
 * date as formatted by getData. setEntities keeps the caller's list or substitutes an empty one,
 * so getCount and getView never dereference null. The delete icon removes nothing itself: it
 * broadcasts the row position for a receiver elsewhere to act on. The edit icon opens
 * BuildFromEditActivity in update mode with the record's id.
 */
package com.velrilia.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.BuildFromEditActivity;
import com.velrilia.connect.RequestManager;
import com.velrilia.entity.BuildFromListEntity;
import com.velrilia.util.LogUtil;
import com.velrilia.view.BufferDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BuildFromAdapter extends BaseAdapter{
	
	private ArrayList<BuildFromListEntity> entities;
	private LayoutInflater inflater;
	private Context context;
	private Handler cHandler;
	private RequestManager cRequestManager;
	private BufferDialog mBufferDialog;
	
	public BuildFromAdapter(Context context,ArrayList<BuildFromListEntity> entities) {
		this.context = context;
		// setEntities runs before the log, so size() is read from a non-null list even when the
		// caller passed null.
		setEntities(entities);
		LogUtil.d("size", this.entities.size()+"");
		inflater = LayoutInflater.from(context);
	}
	public void setEntities(ArrayList<BuildFromListEntity> entities) {
		if(entities != null){
			this.entities = entities;
		}else{
			this.entities = new ArrayList<BuildFromListEntity>();
		}
	}
	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public BuildFromListEntity getItem(int index) {
		return entities.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(final int position, View view, ViewGroup arg2) {
		ViewHolder holder;
		// A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
		// a row is first inflated.
		if(view == null){
			view = inflater.inflate(R.layout.item_buildfrom, null);
			holder = new ViewHolder();
			holder.tvContent = (TextView)view.findViewById(R.id.tv_buildfrom_content);
			holder.tvData = (TextView)view.findViewById(R.id.tv_buildfrom_date);
			holder.ivDel = (ImageView)view.findViewById(R.id.iv_buildfrom_del);
			holder.ivEdit = (ImageView)view.findViewById(R.id.iv_buildfrom_edit);
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		final BuildFromListEntity entity = entities.get(position);
		holder.tvContent.setText("体形数据");
		holder.tvData.setText(getData(entity.getDate()));
		// Listeners are reassigned on every bind because a recycled row would otherwise keep the
		// listener, and the captured position, of the item it showed before.
		holder.ivDel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent("com.velrilia.updata.buildfrom.del");
				// The position goes out as a String, so the receiver has to parse it back, and it
				// is the adapter index rather than the record id.
				intent.putExtra("index", position+"");
				context.sendBroadcast(intent);
			}
		});
		holder.ivEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,BuildFromEditActivity.class);
				intent.putExtra("type", "update");
				// The edit screen gets the record id, not the position, so it can find the record
				// on its own.
				intent.putExtra("id", entities.get(position).getRecordId());
				context.startActivity(intent);
			}
		});
		
		return view;
	}

	class ViewHolder{
		private TextView tvContent,tvData;
		private ImageView ivDel,ivEdit;
	}
	
	// Formats a Unix timestamp in seconds as a date string
	public String getData(String beginDate){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
		
		// The input counts seconds, so it is multiplied by 1000 for Date's milliseconds: "86400"
		// becomes 86400000 ms, one day after the epoch, rendered in the device's default time
		// zone. A non-numeric string makes parseLong throw NumberFormatException.
		String sd = sdf.format(new Date(Long.parseLong(beginDate)*1000));
		return sd;
	}
}
