/*
 * Binds CommentEntity items to rows with the author's avatar, name, comment text and post date.
 * Tapping the avatar opens UserTimeLineActivity for that author. setEntities substitutes an empty
 * list for null, and upDada swaps the list and calls notifyDataSetChanged so the view redraws.
 */
package com.velrilia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.UserTimeLineActivity;
import com.velrilia.config.Config;
import com.velrilia.entity.CommentEntity;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeCommentAdapter extends BaseAdapter{
	private List<CommentEntity> entities;
	private LayoutInflater inflater;
	private Context context;
	
	public HomeCommentAdapter(Context context,List<CommentEntity> entities) {
		
		setEntities(entities);
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	/**
	 * Keeping a non-null list here lets getCount and getView run without null checks.
	 */
	public void setEntities(List<CommentEntity> entities) {
		if(entities != null){
			this.entities = entities;
		}else{
			this.entities = new ArrayList<CommentEntity>();
		}
	}
	public void upDada(List<CommentEntity> entities){
		setEntities(entities);
		notifyDataSetChanged();
		
	}
	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public CommentEntity getItem(int index) {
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
		// New rows are inflated and their views looked up once, while recycled rows reuse the
		// holder stored in their tag.
		if(view == null){
			view = inflater.inflate(R.layout.item_home_comment, null);
			holder = new ViewHolder();
			holder.tvTime = (TextView)view.findViewById(R.id.tv_comment_time);
			holder.tvConten = (TextView)view.findViewById(R.id.tv_comment_content);
			holder.tvName = (TextView)view.findViewById(R.id.tv_comment_name);
			holder.ivHead = (ImageView)view.findViewById(R.id.iv_comment_head);
			
			view.setTag(holder);
		}else{
			holder = (ViewHolder) view.getTag();
		}
		final CommentEntity comment = entities.get(position);
		String avatarUrl = comment.getUserBrief().getAvatarUrl();
		// An empty avatar URL gets a placeholder. The drawable is cleared so a recycled row does
		// not keep the previous user's image, and a circle background is set. A null URL throws
		// here, because equals is called on it.
		if(!avatarUrl.equals("")){
			
			LogUtil.d("headimg", avatarUrl);
			// The full address is the photo domain prefix followed by the relative avatar path.
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + avatarUrl, holder.ivHead, ImageUitl.options);
		}else{
			holder.ivHead.setImageDrawable(null);
			holder.ivHead.setBackgroundResource(R.drawable.head_circle);
		}
		holder.tvName.setText(comment.getUserBrief().getName());
		holder.tvConten.setText(comment.getContent());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		
		// The post time is in seconds and is scaled to milliseconds: 86400 prints as 1970-01-02
		// when the default time zone is UTC. A non-numeric value makes parseLong throw.
		String sd = sdf.format(new Date(Long.parseLong(comment.getPostTime())*1000));
		holder.tvTime.setText(sd);
		// The listener captures this bind's comment and is replaced on every getView, so a
		// recycled row always opens its current author's timeline.
		holder.ivHead.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(context,UserTimeLineActivity.class);
				intent.putExtra("id", comment.getUserBrief().getId());
				context.startActivity(intent);
			}
		});
		return view;
	}
	
	
	class ViewHolder{
		private TextView tvTime,tvName,tvConten;
		private ImageView ivHead;
	}
}
