/*
 * Binds a list of UserTinyEntity to cells of R.layout.item_live_user. Every entry except the last
 * shows a name cut to four characters and an avatar loaded from its URL. The last entry is a
 * summary cell: its label is ". . .", its name field supplies the count text, and a count icon
 * replaces the avatar.
 */
package com.velrilia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.entity.UserTinyEntity;
import com.velrilia.util.ImageUitl;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.List;

public class UserAdapter extends BaseAdapter {
	private Context context;
	private List<UserTinyEntity> entities;
	/**
	 * Shared by all instances. It shows live_head when an avatar URL is empty or fails to load.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.live_head).showImageOnFail(
			R.drawable.live_head).build();
	private LayoutInflater inflater;
	public UserAdapter(Context context, List<UserTinyEntity> refCourse) {
		setEntities(refCourse);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public void setEntities(List<UserTinyEntity> entities) {
		if (entities != null) {
			this.entities = entities;
		} else {
			this.entities = new ArrayList<UserTinyEntity>();
		}
	}
	/**
	 * Goes through setEntities, so a null list becomes empty before the attached list is asked to
	 * rebind.
	 */
	public void upDada(List<UserTinyEntity> refCourse){
		setEntities(refCourse);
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
		return index;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_live_user, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_user_name);
			holder.tvCount = (TextView) convertView.findViewById(R.id.tv_user_count);
			holder.ivNew = (ImageView) convertView.findViewById(R.id.iv_user_head);
			holder.ivCount = (ImageView) convertView.findViewById(R.id.iv_user_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The last entry is a summary item whose name holds the count text
		if(position+1 == entities.size()){
			// With one entry, position 0 is the last, so only the summary cell appears. An empty
			// list binds no cells.
			holder.tvName.setText(". . .");
			holder.tvCount.setText(entities.get(position).getName());
			holder.ivNew.setVisibility(View.GONE);
			holder.ivCount.setVisibility(View.VISIBLE);
		}else{
			// Both branches set both visibilities and the count text, because a recycled cell may
			// come from the other kind of cell.
			holder.ivNew.setVisibility(View.VISIBLE);
			holder.ivCount.setVisibility(View.GONE);
			holder.tvCount.setText("");
			final UserTinyEntity tiny = entities.get(position);
			// Names longer than four characters are cut and marked. For example, "abcde" shows as
			// "abcd...", while "abcd" is shown whole. The name must be non-null.
			if(tiny.getName().length()>4){
				holder.tvName.setText(tiny.getName().substring(0, 4)+"...");
			}else{
				holder.tvName.setText(tiny.getName());
			}
			
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO+tiny.getAvatarUrl(), holder.ivNew, options);
		}
		
		return convertView;
	}
	
	class ViewHolder {
		private TextView tvName;
		private TextView tvCount;
		private ImageView ivNew;
		private ImageView ivCount;
	}
}
