/*
 * Lets the user fill in or edit the BEFORE or AFTER body measurements of a record, optionally with
 * a photo, and save them to the server. onCreate builds one Handler for both the load and the
 * store responses, creates the RequestManager on it, finds the views and then calls go, which
 * reads the id and type extras and requests the existing data. A successful load feeds parseData,
 * whose canEdit, photo, recordBrief and lastTargets values drive createFormItemView. The submit
 * button calls saveData, which sends the filled values and the photo file prepared by updatePhoto.
 * A successful store returns RESULT_OK and finishes.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.LocaltionData;
import com.velrilia.data.RecordBrief;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.WarningDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The type flag selects both the load call in go and the store call in saveData, so one screen
 * serves either side of a record.
 */
@SuppressLint("HandlerLeak")
/**
 * 数据填写界面
 * */
public class BodyDataActivity extends Activity {

	private ImageButton photoButton;
	private LinearLayout formLayout;
	private View uploadHintView;

	private Button titleButton;
	private ImageButton backButton;
	private TextView titleView;

	private Handler mHandler;
	private RequestManager mRequestManager;
	private BufferDialog mBufferDialog;

	private boolean type=false;//false:填写before数据  true:填写after数据

	private RecordBrief recordBrief;// 服务器返回List RecordBrief 所对应的数据对象
	private String photo;// photo图片 地址
	private Map<String, String> loadDatas;// 服务器保存的数据

	private Map<String, EditText> valueViews;// 填写数据体表单 value EditText 集合
	private File imageFile;// 设置使用照片临时存放的File
	private String id;// 当前填写数据体数据的id值
	/**
	 * Copied from the canEdit field of the loaded data; while it is false, a load ends with a
	 * toast and finish instead of a form.
	 */
	private boolean canEdit=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bodydata);
		mBufferDialog = new BufferDialog(this);

		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle b;
				int rsp;
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_INTENT_BEFORE:
				case RequestManager.MSG_WHAT_RESPONSE_INTENT_AFTER:
					b = msg.getData();
					// Any exception from dismiss is ignored so that response handling continues.
					try {
						mBufferDialog.dismiss();
					} catch (Exception e) {
					}
					rsp = b.getInt("request");
					// Only request 0 with code 0, and no command taken by handleCmd, builds the
					// form; every other outcome, including a handled command or a caught
					// ActivityNotFoundException, falls through to the retry dialog.
					if (rsp == 0) {
						String s = b.getString("response");
						ResponseManager r = new ResponseManager(s);
						try {
							if (!r.handleCmd(BodyDataActivity.this)
									&& r.getCode() == 0) {
								JSONObject data = r.getDate();
								parseData(data);
								if(canEdit){
									createFormItemView();
								}else{
									Toast.makeText(BodyDataActivity.this, "不可修改", Toast.LENGTH_SHORT).show();
									finish();
								}
								// This break leaves the switch, skipping the warning dialog below.
								break;
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									BodyDataActivity.this, e);
						}
					}
					WarningDialog warn = new WarningDialog(BodyDataActivity.this) {
						@Override
						public void retry() {
							// Retry repeats the whole load, re-reading the intent extras and
							// showing the progress dialog again.
							go();
						}
					};
					warn.show();
					break;
				case RequestManager.MSG_WHAT_RESPONSE_INTENT_BEFORE_STORE:
				case RequestManager.MSG_WHAT_RESPONSE_INTENT_AFTER_STORE:
					b = msg.getData();
					try {
						mBufferDialog.dismiss();
					} catch (Exception e) {
					}
					rsp = b.getInt("request");
					if (rsp == 0) {
						String s = b.getString("response");
						ResponseManager r = new ResponseManager(s);
						try {
							// For a store, a command taken by handleCmd or a non-zero code ends
							// without a message; the failure toast appears only when request is
							// not 0 or ActivityNotFoundException was caught.
							if (r.handleCmd(BodyDataActivity.this))
								break;
							if (r.getCode() == 0) {
								// Reports success to the caller before finishing; the isFinishing
								// check prevents a second finish call.
								setResult(RESULT_OK);
								if (!isFinishing()) {
									finish();
								}
							}
							break;
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									BodyDataActivity.this, e);
						}
					}
					Toast.makeText(BodyDataActivity.this, "保存失败",
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		mRequestManager = new RequestManager(mHandler);
		loadView();
		loadLinestener();
		// go must run after the RequestManager and the views exist, since it sets the titleButton
		// text and issues the request.
		go();
	}

	/**
	 * 进入界面载入初始数据
	 * */
	private void go() {
		Intent i = getIntent();
		id = i.getStringExtra("id");
		type = i.getBooleanExtra("type", false);
		if (type) {
			titleButton.setText("AFTER");
			mRequestManager.intentAfter(id);// intent After Body Data from server
		} else {
			titleButton.setText("BEFORE");
			mRequestManager.intentBefore(id);// intent Before Body Data from server
		}
		mBufferDialog.show();
	}

	/**
	 * 加载View
	 * */
	private void loadView() {
		photoButton = (ImageButton) findViewById(R.id.bodydata_image_photo);
		formLayout = (LinearLayout) findViewById(R.id.bodydata_layout_form);
		uploadHintView = findViewById(R.id.bodydata_layout_uploadhint);

		titleButton = (Button) findViewById(R.id.label_button_title);
		backButton = (ImageButton) findViewById(R.id.label_button_back);
		titleView = (TextView) findViewById(R.id.bodydata_text_label);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	switch(event.getAction()){
    	case MotionEvent.ACTION_DOWN:
    		{
    			try{
	    			InputMethodManager inputManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	        // A touch that no child view consumes closes the soft keyboard;
	    	        // getCurrentFocus returns null when nothing has focus, and the resulting
	    	        // exception is ignored.
	    	        if(inputManager.isActive()){
	    	        	inputManager.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    	        }
    			}catch (Exception e) {
				}
    		}
    		break;
    	}
    	return super.onTouchEvent(event);
    }

	/**
	 * 加载Linstener
	 * */
	private void loadLinestener() {
		photoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 添加动画
				Intent i = new Intent(BodyDataActivity.this,
						CameraActivity.class);
				// Request code 1 is the only one onActivityResult handles; the result code then
				// tells whether a photo was taken or picked.
				startActivityForResult(i, 1);
				overridePendingTransition(R.anim.bodydata_translate_bottom_enter,
						R.anim.bodydata_translate_bottom_exit);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * 创建FormItemView 初始载入填写数据
	 * */
	private void createFormItemView() {
		LayoutInflater inflate;
		View item;
		TextView nameView, unitView;
		EditText valueView;

		// The label combines the title from recordBrief's source intent with BEFORE or AFTER
		// according to type.
		titleView.setText("您正在填写 训练计划 "
				+ recordBrief.getSourceIntent().get("title")
				+ " 的" +(type ? "AFTER" : "BEFORE")+ "数据");

		// The photo value is a path appended to Config.URL_DOMAIN_PHOTO; a null or empty value
		// leaves the button's default image.
		if (photo != null && !photo.isEmpty()) {
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + photo, photoButton);
		}

		valueViews = new HashMap<String, EditText>();
		// One row per entry of Constants.TargetList, stored in valueViews under the entry's id so
		// saveData can send id and value pairs; a non-empty earlier value from loadDatas prefills
		// the field.
		for (LocaltionData d : Constants.TargetList) {
			inflate = this.getLayoutInflater();
			item = inflate.inflate(R.layout.bodydata_item, null);
			nameView = (TextView) item.findViewById(R.id.bodydata_item_text_name);
			valueView = (EditText) item.findViewById(R.id.bodydata_item_edit_value);
			unitView = (TextView) item.findViewById(R.id.bodydata_item_text_unit);

			nameView.setText(nameFormat(d.getName()));
			unitView.setText(d.getUnit());

			if (loadDatas != null) {
				String value = loadDatas.get(d.getId());
				if (value != null && !value.isEmpty()) {
					valueView.setText(value);
				}
			}

			valueViews.put(d.getId(), valueView);
			formLayout.addView(item);

			// The layout params are read after addView because the item was inflated with a null
			// root, so only the parent supplies LinearLayout params.
			LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) item.getLayoutParams();
			param.topMargin = 20;
			item.setLayoutParams(param);
		}
		// 确认提交按钮
		inflate = this.getLayoutInflater();
		// The submit row is added last so it sits below every field, with an extra bottom margin.
		item = inflate.inflate(R.layout.bodydata_sure, null);
		item.findViewById(R.id.bodydata_button_sure).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						saveData();
					}
				});
		formLayout.addView(item);

		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) item.getLayoutParams();
		param.topMargin = 20;
		param.bottomMargin = 60;
		item.setLayoutParams(param);
	}

	/**
	 * 保存数据请求保存数据到服务器保存上传
	 * */
	private void saveData() {
		Iterator<String> itor;
		EditText valueView;
		String value, name;
		String[] data;

		// Keys come from a HashMap, so the pair order follows the map rather than the form, and
		// empty fields are left out; for example, two filled fields out of five yield a 2-entry
		// array of {id, value}.
		itor = valueViews.keySet().iterator();
		List<String[]> dataList = new ArrayList<String[]>();

		while (itor.hasNext()) {
			name = itor.next();
			valueView = valueViews.get(name);
			value = valueView.getText().toString();
			if (value != null && !value.isEmpty()) {
				data = new String[] { name, value };
				dataList.add(data);
			}
		}

		String[][] datas = new String[dataList.size()][];
		for (int i = 0; i < dataList.size(); i++) {
			datas[i] = dataList.get(i);
		}
		mBufferDialog.setTitle("正在保存数据");
		mBufferDialog.show();
		
		if(type){
			// imageFile stays null until updatePhoto has produced a file, so a save without a new
			// photo passes null.
			mRequestManager.intentAfterStore(id, imageFile, datas);
		}else{
			mRequestManager.intentBeforeStore(id, imageFile, datas);
		}
	}

	/**
	 * 依照一定格式显示name值
	 * */
	private String nameFormat(String name) {
		// Spreads short names: a two-character name such as "AB" becomes A, six spaces, B, and
		// "ABC" becomes "A B C"; longer names are returned unchanged. The first branch reads two
		// characters, so it expects at least two.
		StringBuffer s = new StringBuffer();
		if (name.length() < 3) {
			s.append(name.charAt(0));
			s.append("      ");
			s.append(name.charAt(1));
			name = s.toString();
		} else if (name.length() == 3) {
			s.append(name.charAt(0));
			s.append(" ");
			s.append(name.charAt(1));
			s.append(" ");
			s.append(name.charAt(2));
			name = s.toString();
		}
		return name;
	}

	private void parseData(JSONObject data) {
		// Null or empty data returns early and leaves canEdit false, so the load handler then
		// shows the 不可修改 toast and finishes.
		if (data == null || data.length() <= 0)
			return;
		canEdit = JSONUitl.getBoolean(data, "canEdit");
		photo = JSONUitl.getString(data, "photo");

		recordBrief = new RecordBrief(JSONUitl.getJSONObject(data, "recordBrief"));

		JSONObject lastTargets = JSONUitl.getJSONObject(data, "lastTargets");
		loadDatas = new HashMap<String, String>();
		// Each key of lastTargets is a target id mapped to an object whose value field prefills
		// the matching form row.
		Iterator<String> itor = lastTargets.keys();
		String key;
		while (itor.hasNext()) {
			key = itor.next();
			JSONObject target = JSONUitl.getJSONObject(lastTargets, key);
			loadDatas.put(key, JSONUitl.getString(target, "value"));
		}
	}

	private void updatePhoto(String absolutePath) {
		Bitmap bitmap, newBitmap, sourceBitmap;
		int degree;
		if (absolutePath != null && !absolutePath.isEmpty()) {
			try {
				sourceBitmap = BitmapFactory.decodeFile(absolutePath);
				if(sourceBitmap==null){
					Toast.makeText(this, "内存不足，请选择小尺寸照片上传",Toast.LENGTH_SHORT).show();
					return;
				}
				int width,height,left,top;
				width=sourceBitmap.getWidth();
				height=sourceBitmap.getHeight();
				
				// Scales so that the longer side is at most 1024 pixels while keeping the aspect
				// ratio; for example, 3000x2000 becomes 1024x682 by integer division, while
				// 800x600 stays as it is.
				left=width;
				top=height;
				
				if(width>height){
					if(width>1024){
						left=1024;
						top=height*left/width;
					}
				}else{
					if(height>1024){
						top=1024;
						left=width*top/height;
					}
				}
				// Produces a left by top bitmap; OPTIONS_RECYCLE_INPUT allows ThumbnailUtils to
				// recycle the source.
				bitmap = ThumbnailUtils.extractThumbnail(sourceBitmap, left, top, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				if(sourceBitmap!=null&&bitmap!=sourceBitmap){
					sourceBitmap.recycle();
				}
				// Rotates by the angle ImageUitl.readPictureDegree reports for the file; an Error
				// here, such as running out of memory, ends with the low-memory toast.
				degree = ImageUitl.readPictureDegree(absolutePath);
				try {
					newBitmap = ImageUitl.rotaingImageView(degree, bitmap);
				} catch (Error e) {
					Toast.makeText(this, "内存不足，请选择小尺寸照片上传",Toast.LENGTH_SHORT).show();
					return;
				}
				if(bitmap!=null&&bitmap!=newBitmap){
					bitmap.recycle();
				}
				bitmap=newBitmap;
				
				// The rotated bitmap is written to a file kept in imageFile for saveData and then
				// recycled; the preview is loaded back from that file, and the upload hint is
				// hidden only if that succeeds.
				imageFile = ImageUitl.bitmapToFile(BodyDataActivity.this,bitmap);
				if(bitmap!=null){
					bitmap.recycle();
				}
				try {
					photoButton.setImageURI(Uri.fromFile(imageFile));
					uploadHintView.setVisibility(View.GONE);
				}catch (Exception e) {
					Toast.makeText(this, "拍照或选择照片失败",Toast.LENGTH_SHORT).show();
				} catch (Error e) {
					Toast.makeText(this, "内存不足，请选择小尺寸照片上传",Toast.LENGTH_SHORT).show();
				}
			} catch (Error e1) {
				Toast.makeText(this, "内存不足，请选择小尺寸照片上传",Toast.LENGTH_SHORT).show();
			}catch (Exception e) {
				Toast.makeText(this, "拍照或选择照片失败",Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "拍照或选择照片失败",Toast.LENGTH_SHORT).show();
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (1 == requestCode){
			switch (resultCode) {
			// Result 1 returns the photo Uri in the uri extra; result 2 carries a picked image Uri
			// as the intent data, which is resolved to a file path first.
			case 1://拍照
				Uri uri = data.getParcelableExtra("uri");
				if(uri!=null){
					updatePhoto(uri.getPath());
				}else{
					Toast.makeText(this, "拍摄照片失败",Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				if (data == null)
					return;
				Uri mImageCaptureUri = data.getData();
				if(mImageCaptureUri==null){
					return;
				}
				String absolutePath = ImageUitl.getImageAbsolutePath(this, mImageCaptureUri);
				if(absolutePath==null||absolutePath.isEmpty()){
					Toast.makeText(this, "选择照片失败",Toast.LENGTH_SHORT).show();
					return;
				}
				updatePhoto(absolutePath);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 添加APP统计功能
	 */
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}


	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
