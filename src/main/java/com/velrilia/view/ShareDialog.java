/*
 * Shows a course-completion summary with a list of target rows and shares a web page about the
 * session. The constructor sets the title and calorie line, then fills the list, adding a duration
 * row and an intensity row ahead of the targets from ShareData. The share button dismisses the
 * dialog and loads the course cover bytes through ImageUitl with a handler. That handler builds
 * the share URL and title and calls WXManager.shareWebPage. getShareTitle turns duration,
 * intensity, calories and each recognised target into one sentence, using defaults where a value
 * is missing or cannot be parsed.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.data.ShareData;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.WXManager;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {
	
	private Dialog mDialog;
	private Activity mActivity;
	private TextView titleView;
	private TextView calorieView;
	private ListView targetsView;
	
	private ShareData mShareData;
	private List<String[]> targets;
	
	public ShareDialog(final Activity activity, final ShareData shareData, String _name) {
		mActivity = activity;
		mShareData = shareData;
		
		mDialog = new Dialog(activity,R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_share);
		// Only outside touches are ignored here; the back key can still cancel this dialog.
		mDialog.setCanceledOnTouchOutside(false);
		
		LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = Config.getDisplayWidth(activity) - 80;
		lp.height = LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		
		titleView = (TextView) mDialog.findViewById(R.id.share_text_title);
		calorieView = (TextView) mDialog.findViewById(R.id.share_text_calorie);
		targetsView = (ListView) mDialog.findViewById(R.id.share_list_targets);
		
		// _name must be non-null, and an empty name gives the title without a name.
		if (_name.equals("")){
			titleView.setText("恭喜你完成今日课程");
		} else {
			titleView.setText("恭喜"+_name+"完成今日课程");
		}
		calorieView.setText("热量消耗  " + mShareData.getCalorie() + "千卡");
		targets = mShareData.getTargets();
		if (targets == null){
			targets = new ArrayList<String[]>();
		}
		// Both rows are inserted at index 0, so duration ends up first and intensity second. An
		// exception in either lookup is swallowed and skips any row not yet added.
		try {
			targets.add(0, new String[]{"强度",Constants.NaduMap.get(mShareData.getCourseBrief().getLevel()).getName()});
			targets.add(0, new String[]{"时长",Config.parseDuration(mShareData.getCourseBrief().getDuration())});
		} catch (Exception e) {
			
		}
		targetsView.setAdapter(new BaseAdapter() {
			@Override
			public View getView(int pos, View arg1, ViewGroup arg2) {
				// A new row view is inflated on every call, and the recycled view is not reused.
				View view = mDialog.getLayoutInflater().inflate(R.layout.dialog_share_target_item, null);
				TextView nameView = (TextView) view.findViewById(R.id.share_item_text_name);
				TextView valueView = (TextView) view.findViewById(R.id.share_item_text_value);
				// The first two rows are shown as literal name and value. Later rows hold a motion
				// key and a count, both resolved through MotionMap. If a lookup throws, the name
				// is blank and the count is shown without a unit.
				if (pos<2){
					nameView.setText(targets.get(pos)[0]);
					valueView.setText(targets.get(pos)[1]);
				}else{
					try {
						String name = Constants.MotionMap.get(targets.get(pos)[0]).getName();
						nameView.setText(name);
					} catch (Exception e) {
						nameView.setText("");
					}
					try {
						String unit = Constants.MotionMap.get(targets.get(pos)[0]).getUnit();
						valueView.setText(targets.get(pos)[1] + unit);
					} catch (Exception e) {
						valueView.setText(targets.get(pos)[1]);
					}
				}
				return view;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public Object getItem(int position) {
				return targets.get(position);
			}
			@Override
			public int getCount() {
				return targets.size();
			}
		});
		
		mDialog.findViewById(R.id.share_button_weixin).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// The cover loads on a worker thread, and the share goes out on the UI thread.
				final Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						byte[] thumbData = (byte[]) msg.obj;
						StringBuffer url = new StringBuffer();
						url.append(Config.URL_DOMAIN_API + "/course/share");
						url.append("?playId=" + mShareData.getPlayId());
						try {
							// A positive integer calorie count is added in binary, so 150 becomes
							// "10010110". Zero, negative or unparsable values leave the parameter
							// out.
							int c = Integer.valueOf(mShareData.getCalorie());
							if (c > 0){
								String bc = Integer.toBinaryString(c);
								url.append("&coach=");
								url.append(bc);
							}
						} catch (Exception e) {}
						url.append("#from_to_weixin");
				
						new WXManager().shareWebPage(mActivity, getShareTitle(), thumbData, url.toString(), "quan");
				
						mShareData = null;
					}
				};
				// The cover loads on a worker thread and hands its bytes to the handler above.
				ImageUitl.loadBytes60(Config.URL_DOMAIN_PHOTO + mShareData.getCourseBrief().getCoverBigUrl(), handler);
			}
		});
		
		mDialog.findViewById(R.id.share_imagebutton_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
	}
	
	/**
	 * Builds one sentence of duration in minutes, intensity name, calories and each target whose
	 * name can be resolved.
	 */
	private String getShareTitle(){
		StringBuffer buffer = new StringBuffer();
		buffer.append("我今天在沸腾时刻的战果：");
		
		String _time = mShareData.getCourseBrief().getDuration();
		int time = 1;
		// Duration in seconds becomes whole minutes, so "150" gives 2. A missing or unparsable
		// value, or one under 60, gives 1.
		try {time = Integer.valueOf(_time)/60;} catch (Exception e) {}
		if (time < 1) {time = 1;}
		buffer.append(time);
		buffer.append("分钟");
		
		try {
			String qiangdu = Constants.NaduMap.get(mShareData.getCourseBrief().getLevel()).getName();
			buffer.append(qiangdu);
		} catch (Exception e) {
			buffer.append("中强度");
		}
		buffer.append("课程；");
		
		String _calorie = mShareData.getCalorie();
		int calorie = 10;
		// Calories fall back to 10 when missing, unparsable or below 1.
		try {calorie = Integer.valueOf(_calorie);} catch (Exception e) {}
		if (calorie < 1) {calorie = 10;}
		buffer.append("燃烧热量");
		buffer.append(calorie);
		buffer.append("千卡。");
		List<String[]> ts = targets;
		// Walks every row, including the two added in the constructor. Any row whose name lookup
		// throws is skipped, and a failing unit lookup appends "个" instead.
		for (int i = 0; i < ts.size(); i++) {
			String name;
			String value;
			try {
				name = Constants.MotionMap.get(targets.get(i)[0]).getName();
				value = targets.get(i)[1];
			} catch (Exception e1) {
				continue;
			}
			buffer.append("完成");
			buffer.append(name);
			buffer.append(value);
			try {
				buffer.append(Constants.MotionMap.get(targets.get(i)[0]).getUnit());
			} catch (Exception e) {
				buffer.append("个");
			}
			buffer.append("；");
		}
		return buffer.toString();
	}
	
	public void setTitle(String title){
		titleView.setText(title);
	}
	
	public void show(){
		mDialog.show();
	}
	
	public void dismiss(){
		mDialog.dismiss();
	}
}
