package com.velrilia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velrilia.R;
import com.velrilia.util.Bimp;
import com.velrilia.util.ImageUitl;

import java.util.ArrayList;
import java.util.List;

/**
 * Photo grid of a post being written; the cell after the last photo is "add" (hidden once
 * MAX photos are in). The photos are the adapter's own paths once it has been given any
 * (addBmp, upDate); until then they are the Bimp photos, whose bitmaps update() decodes.
 */
public class ImageGridAdapter extends BaseAdapter {
	/** The most photos a post takes: the time-line and comment views show five. */
	public static final int MAX = 5;

	private LayoutInflater inflater;
	private List<String> paths;

	public ImageGridAdapter(Context context, List<String> paths) {
		inflater = LayoutInflater.from(context);
		if (paths != null) {
			this.paths = new ArrayList<String>(paths);
		}
	}

	/**
	 * Decodes the Bimp paths not yet decoded, then redraws.
	 */
	public void update() {
		if (paths == null) {
			while (Bimp.bmp.size() < Bimp.drr.size()) {
				Bimp.bmp.add(Bimp.decodeBitmap(Bimp.drr.get(Bimp.bmp.size())));
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Shows these photos; the list is copied.
	 */
	public void upDate(List<String> paths) {
		this.paths = new ArrayList<String>(paths);
		notifyDataSetChanged();
	}

	public void addBmp(String path) {
		if (paths == null) {
			paths = new ArrayList<String>();
		}
		paths.add(path);
		notifyDataSetChanged();
	}

	private int getPhotoCount() {
		return paths != null ? paths.size() : Bimp.bmp.size();
	}

	@Override
	public int getCount() {
		int count = getPhotoCount();
		return count < MAX ? count + 1 : count;
	}

	@Override
	public Object getItem(int position) {
		return position < getPhotoCount() ? (paths != null ? paths.get(position) : Bimp.drr.get(position)) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_published_post, parent, false);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.item_grida_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (position == getPhotoCount()) {
			// 添加图片
			ImageUitl.getImageLoader().cancelDisplayTask(holder.image);
			holder.image.setImageResource(R.drawable.pic_add);
		} else if (paths != null) {
			ImageUitl.getImageLoader().displayImage("file://" + paths.get(position),
					holder.image, ImageUitl.photoOptions);
		} else {
			Bitmap bitmap = Bimp.bmp.get(position);
			holder.image.setImageBitmap(bitmap);
		}
		return convertView;
	}

	class ViewHolder {
		private ImageView image;
	}
}
