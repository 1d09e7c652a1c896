/*
 * Displays the user's workout summary card and shares a snapshot of it through WXManager. The card
 * shows the avatar, name, calorie-level picture and name, calories, play count, minutes and level
 * percentage. The constructor fills the card through initData from the given entity and the shared
 * user record. Each share button shows a wait dialog, hides the close button and runs a
 * DownloadTask with a share type. The task captures llShair as a bitmap on the main thread,
 * converts it in the background, then shares the bytes and shows the close button again. Closing
 * runs the optional cancel listener after dismissal.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.entity.UserStatusBriefEntity;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.WXManager;

public class ShairMeDialog {

	private Activity mActivity;
	private Dialog mDialog;
	private Button weixin;
	private Button pengyouquan;
	private ImageButton cancelButton;
	private OnCancelListener mCancelListener;
	private LinearLayout	llShair;
	private BufferDialog mBufferDialog;
	private UserStatusBriefEntity userStatusBriefEntity;
	private String name;
	private ImageView ivCalorie;
	private ImageView ivHead;
	private TextView tvCalorie;
	private TextView tvPlays;
	private TextView tvCounts;
	private TextView tvContent;
	private TextView tvName;
	private ProgressBar progressView; 

	public ShairMeDialog(Activity acitivity,UserStatusBriefEntity userStatusBriefEntity,String name) {
		this.userStatusBriefEntity=userStatusBriefEntity;
		this.name=name;
		mActivity = acitivity;
		mBufferDialog = new BufferDialog(mActivity);
		mDialog = new Dialog(acitivity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_shair_me);
		// Back key and outside touch are off, so the close button is the only exit, and hiding it
		// during a share keeps the dialog open until the task finishes.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		// Width is the display width minus 100 pixels, and height wraps the content.
		lp.width = Config.getDisplayWidth(acitivity) - 100;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		cancelButton = (ImageButton) mDialog.findViewById(R.id.dialog_rl_imagebutton_cancel);
		weixin = (Button) mDialog.findViewById(R.id.dialog_weixin);
		llShair= (LinearLayout) mDialog.findViewById(R.id.ll_top);
		pengyouquan= (Button) mDialog.findViewById(R.id.dialog_pengyouquan);
		
		ivCalorie = (ImageView) mDialog.findViewById(R.id.iv_calorie_head);
		ivHead = (ImageView) mDialog.findViewById(R.id.fm_st_image_avatar);
		tvCalorie = (TextView) mDialog.findViewById(R.id.tv_calorie);
		tvPlays = (TextView) mDialog.findViewById(R.id.tv_play_times);
		tvCounts = (TextView) mDialog.findViewById(R.id.tv_finish_counts);
		tvContent = (TextView) mDialog.findViewById(R.id.tv_content);
		tvName = (TextView) mDialog.findViewById(R.id.tv_shair_name);
		progressView= (ProgressBar) mDialog.findViewById(R.id.shair_progress);
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialog.dismiss();
				if (mCancelListener != null) {
					mCancelListener.onCancel();
				}
			}
		});

		weixin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mBufferDialog.setTitle("请稍候...");
				mBufferDialog.show();
				cancelButton.setVisibility(View.GONE);
				DownloadTask downloadTask= new DownloadTask();
				// The strings "haoyou" and "quan" reach shareImage unchanged as its type argument.
				downloadTask.execute("haoyou");
			}
		});
		
		pengyouquan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mBufferDialog.setTitle("请稍候...");
				mBufferDialog.show();
				cancelButton.setVisibility(View.GONE);
				DownloadTask downloadTask= new DownloadTask();
				downloadTask.execute("quan");
			}
		});
		initData();
	}
	public void  initData(){
		// The avatar is loaded only when its URL is non-null and non-empty; otherwise ivHead keeps
		// whatever the layout gave it.
		if (Config.mUserBrief.getAvatarUrl() != null && !Config.mUserBrief.getAvatarUrl().isEmpty()) {
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + Config.mUserBrief.getAvatarUrl(), ivHead, ImageUitl.options);
		}
		tvName.setText(name);
		ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + userStatusBriefEntity.getCalorieLv().getPic(), ivCalorie, ImageUitl.options);
		tvCalorie.setText(userStatusBriefEntity.getPlayCalorie());
		tvCounts.setText(userStatusBriefEntity.getPlayTimes());
		// The duration is parsed as an int and divided by 60 with integer division, so "150" shows
		// "2". A non-numeric value throws and aborts the constructor.
		tvPlays.setText(Integer.parseInt(userStatusBriefEntity.getPlayDuration())/60+"");
		tvContent.setText(userStatusBriefEntity.getCalorieLv().getName());
		progressView.setMax(100);
		// The percent must parse as an int; with the maximum of 100 set just above, "35" fills 35
		// percent of the bar.
		progressView.setProgress(Integer.parseInt(userStatusBriefEntity.getCalorieLv().getPercent()));
	
	}

	/**
	 * params[0] is the share type. The picture is captured on the main thread and encoded in the
	 * background; the share, which may
	 * toast, runs on the main thread, and then the close button is restored.
	 */
	class DownloadTask extends AsyncTask<String, Integer, String> {

		String type;
		/**
		 * These fields are set in one task phase and read in the next. AsyncTask runs onPreExecute
		 * before doInBackground and onPostExecute after it, which orders these accesses.
		 */
		byte[] thumbData;
		Bitmap bmp;

		@Override
		protected void onPreExecute() {
			// The capture draws the view, so it runs here on the main thread rather than in
			// doInBackground.
			bmp = getViewBitmap(llShair);
		}

		@Override
		protected String doInBackground(String... params) {
			type = params[0];
	           thumbData = ImageUitl.BitmapToBytes60(bmp);
			return null;
		}
		@Override
		protected void onPostExecute(String loadInfo) {
	           WXManager wxManager = new WXManager();
				wxManager.shareImage(mActivity, thumbData, type);
			mBufferDialog.dismiss();
			cancelButton.setVisibility(View.VISIBLE);
		}
	}
    /**
     * Snapshots a view by turning on its drawing cache with a zero background colour and copying
     * the cache into a new bitmap. It then restores the cache flag and colour it found. It returns
     * null when no cache could be built.
     */
    private Bitmap getViewBitmap(View view){  
        view.clearFocus();  
        view.setPressed(false);  
        boolean willNotCache = view.willNotCacheDrawing();  
        view.setWillNotCacheDrawing(false);  
        int color = view.getDrawingCacheBackgroundColor();  
        view.setDrawingCacheBackgroundColor(0);  
        // A cache built with a non-zero background colour is thrown away so the rebuild uses the
        // zero colour set just above.
        if (color != 0){  
            view.destroyDrawingCache();  
        }  
        view.buildDrawingCache();  
        Bitmap cacheBitmap = view.getDrawingCache();  
         if (cacheBitmap == null){  
            return null;  
         }  
        // The copy is needed because destroyDrawingCache below releases the cache bitmap.
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);  
        // Restore the view  
        view.destroyDrawingCache();  
        view.setWillNotCacheDrawing(willNotCache);  
        view.setDrawingCacheBackgroundColor(color);  
        return bitmap;  
    }  

	public void setOnCancelListener(OnCancelListener cancelListener) {
		this.mCancelListener = cancelListener;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public interface OnCancelListener {

		void onCancel();
	}

	public interface OnLoginListener {
		void onLogin();
	}

	public interface OnRegisterListener {
		void onRegister();
	}

	public void show() {
		mDialog.show();
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}
}
