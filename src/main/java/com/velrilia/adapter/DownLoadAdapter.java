/*
 * Lists download entries, each with a thumbnail, a status label, progress bars and a
 * swipe-to-reveal delete button, and turns taps into download control. For each row, the file size
 * and the status string choose which of three progress bars and which of five status buttons are
 * visible. Row taps and the delete button both go to this adapter's onClick, which tells them
 * apart by view id and reads the row position from the view's tag. Active downloads live in the
 * shared StaticData.downloaders list and are matched to entries by id. onClick pauses, resumes,
 * creates or removes Downloader objects there and writes the new status through Dao.
 */
package com.velrilia.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.CourseActivity;
import com.velrilia.config.Config;
import com.velrilia.data.Dao;
import com.velrilia.data.StaticData;
import com.velrilia.entity.DownLoadEntity;
import com.velrilia.service.Downloader;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;

import java.io.File;
import java.util.List;

public class DownLoadAdapter extends BaseAdapter implements View.OnClickListener{

	/**
	 * Base folder on external storage for downloaded files, whose names are built from each
	 * entry's id.
	 */
	private static final String SD_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath()
			+ "/fit/";
	private Context context;
	private LayoutInflater mInflater;
	/**
	 * Given to each row's content area so it spans the screen width, which leaves the action area
	 * beyond it inside the HorizontalScrollView.
	 */
	private int windth;
	private List<DownLoadEntity> data;
	
	private Dao dao;
	/**
	 * The list is kept as given, with no null check. The delete branch of onClick removes entries
	 * from this same list.
	 */
	public DownLoadAdapter(Context context,List<DownLoadEntity> data,int screenWidth){
		this.context = context;
		dao = new Dao(context);
		windth = screenWidth;
		mInflater = LayoutInflater.from(context);
		this.data = data;

	}
	
	/**
	 * Sets the status of every entry whose id matches but leaves the view untouched, so the caller
	 * has to call notifyDataSetChanged for the change to show.
	 */
	public void updata(String id,String status){
		for(int i = 0;i<data.size();i++){
			if(data.get(i).getId().equals(id)){
				data.get(i).setStatus(status);
			}
		}
	}
	
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public DownLoadEntity getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = mInflater.inflate(R.layout.list_item, null);
			holder = new ViewHolder();
			holder.action = convertView.findViewById(R.id.ll_action);
			holder.hSView = (HorizontalScrollView)convertView.findViewById(R.id.hsv);
			holder.btOne = (Button)convertView.findViewById(R.id.button1);
			
			holder.resouceName = (TextView) convertView.findViewById(R.id.tv_resouce_name);
			holder.tvStatus = (TextView)convertView.findViewById(R.id.tv_status);
			holder.btnStart = (Button)convertView.findViewById(R.id.btn_start);
			holder.btnPaus = (Button)convertView.findViewById(R.id.btn_pause);
			holder.btnFinish = (Button)convertView.findViewById(R.id.btn_finish);
			holder.btnWait = (Button)convertView.findViewById(R.id.btn_wait);
			holder.btnError = (Button)convertView.findViewById(R.id.btn_error);
			holder.bar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
			holder.bar_error = (ProgressBar)convertView.findViewById(R.id.progressBar_error);
			holder.bar_paus = (ProgressBar)convertView.findViewById(R.id.progressBar_paus);
			holder.ivHead = (ImageView)convertView.findViewById(R.id.iv_download_head);
			holder.llContent = (LinearLayout)convertView.findViewById(R.id.ll_content);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}

		final DownLoadEntity e = data.get(position);
		// Both clickable views carry the position so the shared onClick knows which entry was
		// tapped. The tags are reset on each bind because recycled views still hold their previous
		// position.
		holder.btOne.setTag(position);
		holder.llContent.setTag(position);
		
		// The existing LayoutParams object is changed in place, and no setLayoutParams call
		// follows.
		ViewGroup.LayoutParams lp = holder.llContent.getLayoutParams();
		lp.width = windth;
		
		ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + e.getImageUrl(), holder.ivHead, ImageUitl.photoOptions);
		

		// A name longer than 8 characters shows only its first 7: a 10-character name shows 7
		// characters, while a name of exactly 8 shows in full.
		if(e.getName().length()>8){
			holder.resouceName.setText(e.getName().substring(0, 7));
		}else{
			holder.resouceName.setText(e.getName());
		}
		
		// A size of zero or less means the total is not known yet. In that case only "error" gets
		// the failed layout, and every other status is shown as waiting.
		if (e.getFileSize() <= 0) {
			if (e.getStatus().equals("error")) {
				holder.tvStatus.setText("下载失败");
				holder.bar.setVisibility(View.GONE);
				holder.bar_error.setVisibility(View.VISIBLE);
				holder.bar_paus.setVisibility(View.GONE);
				holder.btnFinish.setVisibility(View.GONE);
				holder.btnPaus.setVisibility(View.GONE);
				holder.btnStart.setVisibility(View.GONE);
				holder.btnError.setVisibility(View.VISIBLE);
				holder.btnWait.setVisibility(View.GONE);
			} else {
				holder.tvStatus.setText("等待中");
				holder.bar.setVisibility(View.VISIBLE);
				holder.bar_error.setVisibility(View.GONE);
				holder.bar_paus.setVisibility(View.GONE);
				holder.btnFinish.setVisibility(View.GONE);
				holder.btnPaus.setVisibility(View.GONE);
				holder.btnStart.setVisibility(View.GONE);
				holder.btnError.setVisibility(View.GONE);
				holder.btnWait.setVisibility(View.VISIBLE);
			}

		} else {
			// With a known size, each of the five status strings gets its own label, bar and
			// button. Any other status leaves the views as the recycled row last had them.
			if (e.getStatus().equals("paus")) {
				holder.tvStatus.setText("暂停中");
				holder.bar.setVisibility(View.GONE);
				holder.bar_error.setVisibility(View.GONE);
				holder.bar_paus.setVisibility(View.VISIBLE);
				holder.btnFinish.setVisibility(View.GONE);
				holder.btnPaus.setVisibility(View.VISIBLE);
				holder.btnStart.setVisibility(View.GONE);
				holder.btnError.setVisibility(View.GONE);
				holder.btnWait.setVisibility(View.GONE);
			} else if (e.getStatus().equals("start")) {
				holder.tvStatus.setText("下载中");
				holder.bar.setVisibility(View.VISIBLE);
				holder.bar_error.setVisibility(View.GONE);
				holder.bar_paus.setVisibility(View.GONE);
				holder.btnFinish.setVisibility(View.GONE);
				holder.btnPaus.setVisibility(View.GONE);
				holder.btnStart.setVisibility(View.VISIBLE);
				holder.btnError.setVisibility(View.GONE);
				holder.btnWait.setVisibility(View.GONE);
			} else if (e.getStatus().equals("wait")) {
				holder.tvStatus.setText("等待中");
				holder.bar.setVisibility(View.VISIBLE);
				holder.bar_error.setVisibility(View.GONE);
				holder.bar_paus.setVisibility(View.GONE);
				holder.btnFinish.setVisibility(View.GONE);
				holder.btnPaus.setVisibility(View.GONE);
				holder.btnStart.setVisibility(View.GONE);
				holder.btnError.setVisibility(View.GONE);
				holder.btnWait.setVisibility(View.VISIBLE);
			} else if (e.getStatus().equals("finish")) {
				holder.tvStatus.setText("已下载");
				holder.bar.setVisibility(View.VISIBLE);
				holder.bar_error.setVisibility(View.GONE);
				holder.bar_paus.setVisibility(View.GONE);
				holder.btnFinish.setVisibility(View.VISIBLE);
				holder.btnPaus.setVisibility(View.GONE);
				holder.btnStart.setVisibility(View.GONE);
				holder.btnError.setVisibility(View.GONE);
				holder.btnWait.setVisibility(View.GONE);
			} else if (e.getStatus().equals("error")) {
				holder.tvStatus.setText("下载失败");
				holder.bar.setVisibility(View.GONE);
				holder.bar_error.setVisibility(View.VISIBLE);
				holder.bar_paus.setVisibility(View.GONE);
				holder.btnFinish.setVisibility(View.GONE);
				holder.btnPaus.setVisibility(View.GONE);
				holder.btnStart.setVisibility(View.GONE);
				holder.btnError.setVisibility(View.VISIBLE);
				holder.btnWait.setVisibility(View.GONE);
			}
		}
		


		
		// All three bars get the same max and progress so whichever one is visible shows
		// completion: a file size of 200 with 50 completed fills a quarter. When the size is
		// unknown, the max is 0 or less.
		holder.bar.setMax(e.getFileSize());
		holder.bar.setProgress(e.getCompeleteSize());
		holder.bar_error.setMax(e.getFileSize());
		holder.bar_error.setProgress(e.getCompeleteSize());
		holder.bar_paus.setMax(e.getFileSize());
		holder.bar_paus.setProgress(e.getCompeleteSize());

		// On release, snap the swipe row either closed or fully open to reveal the action area
		convertView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_UP is consumed, and every other action returns false so this
				// listener does not take it.
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP :
						ViewHolder holder = (ViewHolder) v.getTag();
						int scrollX = holder.hSView.getScrollX();
						int actionW = holder.action.getWidth();
						// With a 200 px action area, a release at scrollX 99 snaps the row shut,
						// and a release at 100 or more snaps it fully open to 200.
						if (scrollX < actionW / 2) {
							holder.hSView.smoothScrollTo(0, 0);
						} else {
							holder.hSView.smoothScrollTo(actionW, 0);
						}
		
						return true;
				}
				return false;
			}
		});
		// A recycled row may still be scrolled open from its previous item, so it is closed again
		// without animation.
		if (holder.hSView.getScrollX() != 0) {
			holder.hSView.scrollTo(0, 0);
		}
		// The adapter itself handles both clicks and depends on the position tags set above.
		holder.btOne.setOnClickListener(this);
		holder.llContent.setOnClickListener(this);
		

		
		return convertView;
	}

	private class ViewHolder {
		public TextView resouceName;
		public TextView tvStatus;
		public Button btnStart, btnPaus, btnFinish, btnWait,btnError;
		public ProgressBar bar,bar_error,bar_paus;
		public LinearLayout llContent;
		public HorizontalScrollView hSView;
		public View action;
		public Button btOne;
		public ImageView ivHead;
	}

	@Override
	public void onClick(View arg0) {
		// The tag has to be an Integer, and getView sets one on both views that use this listener.
		int position = (Integer) arg0.getTag();
		switch(arg0.getId()){
			case R.id.button1:
				LogUtil.d("delete", position+"");
				// Delete first pauses and drops any Downloader for this entry's id from the shared
				// list, then removes its file and database records.
				for(int i = 0;i<StaticData.downloaders.size();i++){
					if(StaticData.downloaders.get(i).getId().equals(data.get(position).getId())){
						StaticData.downloaders.get(i).pause();
						StaticData.downloaders.remove(i);
					}
				}
				File toFile = new File(SD_PATH + data.get(position).getId() + "_1.mp4");  
	            if(toFile.exists()){
	            	toFile.delete();     
	            }
	            // The three Dao removals are all keyed by the entry id, which is read from data,
	            // so they run before the entry is removed from the list.
	            dao.delete(data.get(position).getId());
	            dao.deleteId(data.get(position).getId());
	            dao.deleteIds(data.get(position).getId());
	            // The broadcast carries the type "delete" and the id so other parts of the app can
	            // react. It is built before removal because the id comes from data.
	            Intent intent = new Intent("com.velrilia.download.updata");
				intent.putExtra("type", "delete");
				intent.putExtra("id", data.get(position).getId());
				context.sendBroadcast(intent);
	            // Removing the entry shifts later positions down, and notifyDataSetChanged rebinds
	            // the rows so their tags match the new positions.
	            data.remove(position);
	            
	            notifyDataSetChanged();
				break;
			case R.id.ll_content:
				// Tapping the row acts by status: "start" pauses, "finish" opens the course, and
				// "wait" or "paus" starts or resumes the download. "error" and any other status do
				// nothing.
				String status = data.get(position).getStatus();
				LogUtil.d("position", status+"");
				if(status.equals("start")){
					// The paused status is stored before a Downloader is looked up. If no
					// Downloader is in memory, only the stored status changes, and the in-memory
					// entry keeps "start".
					dao.updataStatus("paus", data.get(position).getId());
					if(StaticData.downloaders == null || StaticData.downloaders.size() == 0){
						
					}else{
						Downloader downloader = null;
						// When several downloaders share the id, the scan keeps the last match.
						for(int i = 0;i<StaticData.downloaders.size();i++){
							if(StaticData.downloaders.get(i).getId().equals(data.get(position).getId())){
								downloader = StaticData.downloaders.get(i);
							}
						}
						if(downloader != null){
							downloader.pause();
						}
					}
				}else{
					if(status.equals("finish")){
						// The intent variable declared in the delete case is in scope for the
						// whole switch, so it is assigned here instead of being declared again.
						intent = new Intent(context,CourseActivity.class);
						intent.putExtra("id", data.get(position).getId());
						context.startActivity(intent);
						
					}else{
						if(status.equals("wait")){
							LogUtil.d("StaticData", StaticData.downloaders.size()+"");
							// The status is stored as "start" before any Downloader exists, so the
							// stored state moves ahead even when a new Downloader has to be
							// created.
							dao.updataStatus("start", data.get(position).getId());
							// When the shared list is empty, a new Downloader for "<id>.mp4" is
							// created and registered so later taps can find it by id.
							if(StaticData.downloaders == null || StaticData.downloaders.size() == 0){
								Downloader d = new Downloader(SD_PATH+data.get(position).getId()+".mp4", 1, context, data.get(position).getId());
								StaticData.downloaders.add(d);
							}else{
								//找到对应的 DOWNLOADER
								Downloader downloader = null;
								for(int i = 0;i<StaticData.downloaders.size();i++){
									if(StaticData.downloaders.get(i).getId().equals(data.get(position).getId())){
										downloader = StaticData.downloaders.get(i);
									}
								}
								// No in-memory match means a new Downloader is created. Otherwise
								// the existing one is reset and restarted through startDownload1.
								if(downloader == null){
									Downloader d = new Downloader(SD_PATH+data.get(position).getId()+".mp4", 1, context, data.get(position).getId());
									StaticData.downloaders.add(d);
								}else{
									dao.updataStatus("start", downloader.getId());
									downloader.reset();
									downloader.startDownload1();
								}
							}
						}else{
							if(status.equals("paus")){
								// Follows the "wait" path: the status is stored as "start", then a
								// Downloader for this id is created or reused.
								dao.updataStatus("start", data.get(position).getId());
								
								if(StaticData.downloaders == null || StaticData.downloaders.size() == 0){
									Downloader d = new Downloader(SD_PATH+data.get(position).getId()+".mp4", 1, context, data.get(position).getId());
									StaticData.downloaders.add(d);
								}else{
									//找到对应的 DOWNLOADER
									Downloader downloader = null;
									for(int i = 0;i<StaticData.downloaders.size();i++){
										if(StaticData.downloaders.get(i).getId().equals(data.get(position).getId())){
											downloader = StaticData.downloaders.get(i);
										}
									}
									if(downloader == null){
										Downloader d = new Downloader(SD_PATH+data.get(position).getId()+".mp4", 1, context, data.get(position).getId());
										StaticData.downloaders.add(d);
									}else{
										dao.updataStatus("start", downloader.getId());
										downloader.reset();
										downloader.startDownload();
									}
								}
								
							}
						}
					}
					
				}
				break;
		}
		
	}
	
	

}
