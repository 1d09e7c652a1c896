/*
 * Shows a training plan's details and its course list, and lets the user choose the plan. onCreate
 * reads the "id" and "type" extras, builds the views, creates the Handler and RequestManager, and
 * then requests the plan info; getData needs mRequestManager, so this order matters. The
 * MSG_WHAT_INTENT_INFO reply fills the header and appends one row per entry in "courses"; tapping
 * a row opens that course. The start area shows a confirm dialog whose left button sends
 * select(id). A MSG_WHAT_SELECT reply with a recordId stores the selection, broadcasts a finish
 * signal, and moves to HomeActivity.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.entity.IntentDetailEntity;
import com.velrilia.entity.RecordIdEntity;
import com.velrilia.entity.XljhInfoItemEntity;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.IntentDialog;
import com.velrilia.view.ObservableScrollView;
import com.velrilia.view.ObservableScrollView.OnScrollListener;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * 训练计划的详细信息列表
 * 
 */
public class XljhInfoActivity extends Activity implements OnClickListener {
	private TextView tvInfo, tvDays, tvName, tvTitle;
	private ImageView ivBg;
	private LinearLayout llPlay;
	private LinearLayout llAdd;
	private ImageButton btnBack;
	private RelativeLayout rLayout;
	private ObservableScrollView scrollView;
	int scrollX;
	private LayoutInflater layoutInflater;
	private RequestManager mRequestManager;
	private BufferDialog mBufferDialog;
	private Handler mHandler;
	/**
	 * The plan id from the "id" extra, used by both the info request and the select request.
	 */
	private String id;
	private LinearLayout llStart;
	/**
	 * Comes from the "type" extra. The back button and the back key call equals on it, so
	 * launching without this extra makes those calls throw.
	 */
	private String type;
	private MyPreference pref;
	/**
	 * Plan header parsed from the info reply. It stays null until that reply arrives.
	 */
	private IntentDetailEntity intent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xljh_info);
		id = getIntent().getStringExtra("id");
		type = getIntent().getStringExtra("type");
		initView();
		initData();
		getData();
		addListener();
	}

	public void initView() {
		pref = MyPreference.getInstance(this);
		ivBg = (ImageView) findViewById(R.id.iv_background);
		tvInfo = (TextView) findViewById(R.id.tv_xljh_info);
		tvDays = (TextView) findViewById(R.id.tv_xljh_days);
		tvName = (TextView) findViewById(R.id.tv_xljh_name);
		tvTitle = (TextView) findViewById(R.id.tv_xljh_title);
		llPlay = (LinearLayout) findViewById(R.id.ll_xljh_play);
		btnBack = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
		llAdd = (LinearLayout) findViewById(R.id.ll_addview);
		layoutInflater = getLayoutInflater();
		scrollView = (ObservableScrollView) findViewById(R.id.scrollView1);
		rLayout = (RelativeLayout) findViewById(R.id.a_comment_layout_title);
		// The title bar starts fully transparent; the scroll listener raises its alpha.
		rLayout.getBackground().setAlpha(0);
		llStart = (LinearLayout) findViewById(R.id.ll_start);
		mBufferDialog = new BufferDialog(this);
	}

	public void getData() {
		// The reply comes back asynchronously to mHandler as MSG_WHAT_INTENT_INFO.
		mRequestManager.intentInfo(id);
	}

	public void select() {
		// Sends the same plan id; the result arrives as MSG_WHAT_SELECT.
		mRequestManager.select(id);
	}

	@SuppressLint("HandlerLeak")
	private void initData() {
		// Shown before the info request. The handler dismisses it in both the success and failure
		// branches.
		mBufferDialog.show();
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_INTENT_INFO:
					Bundle data = msg.getData();
					// A value of -1 marks a failed request; a missing key defaults to 0 and is
					// handled as success.
					int request = data.getInt("request", 0);
					if (request != -1) {
						String response = data.getString("response");
						LogUtil.d("json", response);
						Gson gson = new Gson();
						JsonParser parser = new JsonParser();
						JsonObject object = (JsonObject) parser.parse(response);
						JsonObject o = object.getAsJsonObject("data")
								.getAsJsonObject("intentDetail");
						intent = gson.fromJson(o, IntentDetailEntity.class);
						setData(intent);
						JsonArray array = object.getAsJsonObject("data")
								.getAsJsonArray("courses");
						// Courses are appended to llAdd in array order, numbered from 1.
						for (int i = 0; i < array.size(); i++) {
							XljhInfoItemEntity e = gson.fromJson(array.get(i),XljhInfoItemEntity.class);
							addView(e, i + 1);

						}
						// Dismissed only after every row is added, so the dialog covers the whole
						// rebuild.
						mBufferDialog.dismiss();
					} else {
						mBufferDialog.dismiss();
					}
					break;
				case RequestManager.MSG_WHAT_SELECT:
					Bundle d = msg.getData();
					int request1 = d.getInt("request", 0);
					// If the select request fails, nothing is shown and the screen stays as it is.
					if (request1 != -1) {
						String response1 = d.getString("response");
						LogUtil.d("json", response1);
						Gson gson1 = new Gson();
						JsonParser parser1 = new JsonParser();
						JsonObject object1 = (JsonObject) parser1
								.parse(response1);
						JsonObject object2 = object1.getAsJsonObject("data");
						// Gson maps the "data" object to RecordIdEntity, and the check below reads
						// its recordId.
						RecordIdEntity e = gson1.fromJson(object2,
								RecordIdEntity.class);
						LogUtil.d("d", e.toString());
						// A non-empty recordId counts as a successful selection. The flag is set,
						// the com.velrilia.finish broadcast lets listening screens close, and Home
						// opens before this screen finishes. An empty recordId leaves the screen
						// as is.
						if (e.getRecordId().length() != 0) {
							pref.setIsSelect(true);
							Intent intent1 = new Intent("com.velrilia.finish");
							sendBroadcast(intent1);
							Intent abc = new Intent(XljhInfoActivity.this,
									HomeActivity.class);

							startActivity(abc);
							finish();
						}

					}
					break;
				}

			}

		};

		mRequestManager = new RequestManager(mHandler);

	}

	/**
	 * 初始化数据
	 * 
	 * @param data
	 *            训练计划的详细数据
	 */
	public void setData(IntentDetailEntity data) {
		ImageUitl.getImageLoader().displayImage(
				Config.URL_DOMAIN_PHOTO + data.getBgHugeUrl(), ivBg,
				ImageUitl.options);
		LogUtil.d("imag", data.getBgHugeUrl());
		tvInfo.setText(data.getDetail());
		tvName.setText(data.getTitle());
		tvTitle.setText(data.getIntro());
		tvDays.setText(data.getDays() + "天");
	}

	/**
	 * 追加训练计划的每天信息
	 * 
	 * @param data
	 *            训练计划的每天详细数据
	 * @param day
	 *            第几天
	 */
	public void addView(final XljhInfoItemEntity data, int day) {
		LinearLayout view = (LinearLayout) layoutInflater.inflate(
				R.layout.xunlian_addview, null);
		LinearLayout layout = (LinearLayout) view
				.findViewById(R.id.ll_addview);
		TextView tvDay = (TextView) view.findViewById(R.id.tv_xl_day);
		TextView tvTime = (TextView) view.findViewById(R.id.tv_xl_time);
		TextView tvName = (TextView) view.findViewById(R.id.tv_xl_name);
		// The row is labelled by its position: day 3 shows "第3天".
		tvDay.setText("第" + day + "天");
		// Titles over 10 characters are cut to the first 10 plus "...".
		if (data.getTitle().length() > 10) {
			tvName.setText(data.getTitle().substring(0, 10) + "...");
		} else {
			tvName.setText(data.getTitle());
		}
		// Integer division floors the value: "150" gives 2, shown as "2min".
		tvTime.setText(Integer.parseInt(data.getDuration()) / 60 + "min");
		llAdd.addView(view);
		view.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// courseId stays "" if reading the id throws, so CourseActivity always receives an
				// "id" extra.
				String courseId = "";
				try {
					courseId = data.getId();
				} catch (Exception e) {
				}
				Intent intent = new Intent(XljhInfoActivity.this,
						CourseActivity.class);
				intent.putExtra("id", courseId);
				startActivity(intent);

			}
		});
	}

	public void addListener() {
		llStart.setOnClickListener(this);
		llPlay.setOnClickListener(this);
		scrollView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x,
					int y, int oldx, int oldy) {
				LogUtil.d("scrool", "x=" + x + "     y=" + y + "    oldx=" + oldx
						+ "     oldy=" + oldy);
				// Alpha is oldy/4, clamped to 0 when the quotient is negative. Once oldy reaches
				// 1020 (quotient 255) the alpha is left unchanged.
				if (oldy / 4 >= 255) {
				} else {
					if (oldy / 4 < 0) {
						rLayout.getBackground().setAlpha(0);
					} else {
						rLayout.getBackground().setAlpha(oldy / 4);
					}
				}
			}

		});

		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Both branches call finish(), whatever the type value.
				if (type.equals("coursers")) {
					finish();
				} else {
					finish();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// finish() runs here, and the key is then still passed to super.onKeyDown.
			if (type.equals("coursers")) {
				finish();
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.ll_xljh_play:
			// Sets the stored selection flag, then opens the preview video from the parsed header.
			pref.setIsSelect(true);
			Intent intent = new Intent(this, SimplePlayActivity.class);
			intent.putExtra("videoUrl", this.intent.getPreview());
			startActivity(intent);
			break;
		case R.id.ll_start:
			// Both branches open an IntentDialog whose left button calls select() and whose right
			// button does nothing. Only when no plan has been selected yet are the message and
			// title set here; otherwise the dialog keeps its own text.
			if (pref.getIsSelect()) {
				IntentDialog dialog1 = new IntentDialog(this) {

					@Override
					public void rightButtonListener() {
					}

					@Override
					public void leftButtonListener() {
						select();
					}
				};
				dialog1.show();
			} else {
				IntentDialog dialog = new IntentDialog(this) {

					@Override
					public void rightButtonListener() {
					}

					@Override
					public void leftButtonListener() {
						select();
					}

				};
				dialog.setMsg("确定要选择该训练计划吗?");
				dialog.setTitle("— " + " 选择训练计划 " + " —");
				// The dialog stays open until a button is pressed; only the left button starts the
				// select request.
				dialog.show();
			}
			break;

		default:
			break;
		}
	}

}
