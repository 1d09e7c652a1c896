/*
 * Binds a list of IntentsEntity records to rows of R.layout.home_addview. Each row shows two cover
 * images, a days label, a marker on the entry whose id equals the one given at construction, and a
 * tap area that opens SimplePlayActivity with the entry's preview URL. Cover bitmaps are first
 * looked up in an ACache keyed by the full image URL. On a miss, the shared image loader fetches
 * the image and cacheListener stores it under that same URL, so later binds of the row read from
 * the cache.
 */
package com.velrilia.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.velrilia.R;
import com.velrilia.activity.SimplePlayActivity;
import com.velrilia.config.Config;
import com.velrilia.entity.IntentsEntity;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.afinal.simplecache.ACache;

public class SelectAdapter extends BaseAdapter {
	private Context context;
	private List<IntentsEntity> entities;
	private LayoutInflater inflater;
	/**
	 * Id of the entry whose row shows the ivDoing marker. The literal string "null" hides the
	 * marker on every row. It must not be a null reference, because getView calls equals on it.
	 */
	private String id;
	private ACache mCache;
	/** Puts each cover, once loaded off the UI thread, in the cache under its URL. */
	private final ImageLoadingListener cacheListener = new SimpleImageLoadingListener() {
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			mCache.put(imageUri, loadedImage);
		}
	};

	public SelectAdapter(Context context, List<IntentsEntity> refCourse, String id) {
		setEntities(refCourse);
		mCache = ACache.get(context);
		this.id = id;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * A null argument becomes an empty list, so getCount and getItem never dereference null. A
	 * non-null list is kept as the same object, so outside changes to it show on the next rebind.
	 */
	public void setEntities(List<IntentsEntity> entities) {
		if (entities != null) {
			this.entities = entities;
		} else {
			this.entities = new ArrayList<IntentsEntity>();
		}
	}
	/**
	 * Assigns refCourse as is, without the null check of setEntities, then asks the attached list
	 * to rebind. refCourse must therefore be non-null, since getCount calls size on it directly.
	 */
	public void upDada(List<IntentsEntity> refCourse){
		entities = refCourse;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return entities.size();
	}

	@Override
	public IntentsEntity getItem(int index) {
		return entities.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder holder;
		// Rows are recycled. A reused row keeps its holder and whatever the previous position
		// drew, so every view below must be set again on each bind.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.home_addview, null);
			holder = new ViewHolder();
			holder.llLayout = (LinearLayout) convertView.findViewById(R.id.ll_xunlian_play);
			holder.tvTime = (TextView) convertView.findViewById(R.id.home_addview_day);
			holder.iView = (ImageView) convertView.findViewById(R.id.iv_select);
			holder.ivText = (ImageView) convertView.findViewById(R.id.iv_select_text);
			holder.ivDoing =(ImageView) convertView.findViewById(R.id.home_addview_doing);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final IntentsEntity course = entities.get(position);
		// Use the cached cover if present, otherwise load it, cache it and display it
		Bitmap bitmap = mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO+course.getCoverSmallUrl());
		// The lookup key and the request URI are the same string. After cacheListener puts the
		// loaded bitmap, the next bind of this cover takes the cache branch.
		if(bitmap == null){
			LogUtil.d("tag", "tag1111");
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO+course.getCoverSmallUrl(), holder.iView, ImageUitl.options, cacheListener);
		}else{
			LogUtil.d("tag", "tag");
			holder.iView.setImageBitmap(bitmap);
		}
		// Same cache-then-load path for the second cover, which goes into ivText.
		Bitmap bitmapText = mCache.getAsBitmap(Config.URL_DOMAIN_PHOTO+course.getCoverSmall2Url());
		if(bitmapText == null){
			LogUtil.d("tag", "tag222");
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO+course.getCoverSmall2Url(), holder.ivText, ImageUitl.options, cacheListener);
		}else{
			LogUtil.d("tag", "tag2");
			holder.ivText.setImageBitmap(bitmapText);
		}
		holder.tvTime.setText(course.getDays());
		// Both outcomes set the marker explicitly, because a recycled row may still carry the
		// previous row's visibility. For example, with id "7", only the row whose course id is "7"
		// ends up VISIBLE.
		if(id.equals("null")){
			holder.ivDoing.setVisibility(View.GONE);
		}else{
			if(id.equals(course.getId())){
				if(holder.ivDoing.getVisibility() == View.GONE){
					holder.ivDoing.setVisibility(View.VISIBLE);
				}
			}else{
				if(holder.ivDoing.getVisibility() == View.VISIBLE){
					holder.ivDoing.setVisibility(View.GONE);
				}
			}
		}
		
		// A new listener replaces the one from the recycled row. It captures the final course of
		// this position, so a tap plays this row's preview and not an earlier one.
		holder.llLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent videoIntent = new Intent(context,SimplePlayActivity.class);
				videoIntent.putExtra("videoUrl", course.getPreview());
				context.startActivity(videoIntent);
			}
		});
		
		return convertView;
	}

	class ViewHolder {
		private TextView tvTime;
		private ImageView iView,ivText,ivDoing;
		private LinearLayout llLayout;
		private Button btnPlay;
	}
	
}
