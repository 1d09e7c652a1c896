/*
 * Lets the user choose or take a new avatar photo and upload it. onCreate binds the views, fills
 * the name and current avatar from the shared Config.mUserBrief, and wires the buttons. Tapping
 * the avatar opens CameraActivity for a result; onActivityResult turns the returned uri into a
 * file path, and updatePhoto scales, rotates and writes the bitmap to imageFile. The confirm
 * button passes imageFile to RequestManager.userSet. The reply arrives on mHandler, which stores
 * the new avatar path on success and closes the screen.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.MyPreference;
import com.velrilia.view.BufferDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class UserSettingActivity extends Activity{
	private MyPreference pref;
	private TextView nameView;
	private ImageButton avatarButton;
	private Button sureButton;
	private Button titleButton;
	private ImageButton backButton;
	/**
	 * Set only by updatePhoto and read by uploadAvatar and the success branch of the handler; it
	 * stays null until a picked photo has been processed.
	 */
	File imageFile;
	private RequestManager mRequestManager;
	private BufferDialog mBufferDialog;
	private Handler mHandler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usersetting);
		pref = MyPreference.getInstance(this);
		loadView();
		loadListener();
	}
	private void loadListener() {
		if(pref.getIsLog()){
			nameView.setText(Config.mUserBrief.getName());
		}else{
			nameView.setVisibility(View.GONE);
		}
		// A local avatar path wins over the remote url, so a photo stored after a successful
		// upload shows without a network fetch; the url is appended to the photo domain prefix.
		if(Config.mUserBrief.getAvatarPath()!=null&&!Config.mUserBrief.getAvatarPath().isEmpty()){
			avatarButton.setImageURI(Uri.fromFile(new File(Config.mUserBrief.getAvatarPath())));
		}else if(Config.mUserBrief.getAvatarUrl()!=null&&!Config.mUserBrief.getAvatarUrl().isEmpty()){
			ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO+Config.mUserBrief.getAvatarUrl(),
					avatarButton, ImageUitl.options);
		}
		titleButton.setText("个人信息");
		sureButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				uploadAvatar();
			}
		});
		avatarButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(UserSettingActivity.this, CameraActivity.class);
				// Request code 1 is the only code onActivityResult acts on.
				startActivityForResult(intent, 1);
				overridePendingTransition(R.anim.bodydata_translate_bottom_enter, R.anim.bodydata_translate_bottom_exit);
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UserSettingActivity.this.finish();
			}
		});
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Hides the soft keyboard on each touch down; any exception is ignored, for example when
		// no view has focus and getCurrentFocus returns null.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			try {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
				    imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}     
			} catch (Exception e) {
			}     
		}
		return super.onTouchEvent(event);
	}
	@SuppressLint("HandlerLeak")
	private void loadView() {
		nameView = (TextView) findViewById(R.id.usersetting_text_name);
		sureButton = (Button)findViewById(R.id.usersetting_button_sure);
		titleButton = (Button) findViewById(R.id.label_button_title);
		backButton = (ImageButton) findViewById(R.id.label_button_back);
		avatarButton  =(ImageButton)findViewById(R.id.usersetting_image_avatar);
		mBufferDialog = new BufferDialog(this);
		mBufferDialog.setTitle("正在保存数据");
		// Built inside onCreate on the main thread, so replies are handled on the UI thread;
		// RequestManager receives this handler below, so loadView must run before any upload.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case RequestManager.MSG_WHAT_RESPONSE_USER_SET:
					String response = msg.getData().getString("response");
					mBufferDialog.dismiss();
					ResponseManager manager = new ResponseManager(response);
					try {
						// A true result from handleCmd means the response was already dealt with;
						// only otherwise is the code checked, with 0 meaning success.
						if(!manager.handleCmd(UserSettingActivity.this)){
							if(manager.getCode() == 0){
								Toast.makeText(UserSettingActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
								try {
									// The catch leaves the old avatar path in place when imageFile
									// is null.
									Config.mUserBrief.setAvatarPath(imageFile.getPath());
								} catch (Exception e) {
								}
								UserSettingActivity.this.finish();
							}else{
								Toast.makeText(UserSettingActivity.this, "修改失败", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(UserSettingActivity.this, e);
					}
					break;
				}
			}
			
		};
		mRequestManager  =  new RequestManager(mHandler);
	}
	private void uploadAvatar() {
		// The dialog stays up until the handler receives the reply and dismisses it.
		mBufferDialog.show();
		mRequestManager.userSet(imageFile, null);
	}
	private void updatePhoto(String path) {
		
		// A null or empty path stops here with a failure toast, before any decoding.
		if(path==null||path.isEmpty()){
			Toast.makeText(this, "拍照或选择照片失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeFile(path);
			// decodeFile yields null when the file cannot be decoded, which is reported as a
			// memory problem.
			if(bitmap==null){
				Toast.makeText(this, "内存不足，请选择小尺寸照片上传", Toast.LENGTH_SHORT).show();
			}else{
				Bitmap bitNew = ImageUitl.zoomImg(bitmap);
				// Recycles the source only when zoomImg returned a different bitmap, since
				// recycling a shared object would break the next step; the same check guards the
				// rotated bitmap below.
				if(bitmap!=null&&bitmap!=bitNew) bitmap.recycle();
				int degree  =ImageUitl.readPictureDegree(path);
				Bitmap bit = ImageUitl.rotaingImageView(degree, bitNew);
				if(bitNew!=null&&bit!=bitNew) bitNew.recycle();
				// The final bitmap is written to a file and then recycled, so the preview is read
				// back from that file rather than from memory.
				imageFile = ImageUitl.bitmapToFile(this, bit);
				if(bit!=null) bit.recycle();
				try {
					avatarButton.setImageURI(Uri.fromFile(imageFile));
				} catch (Exception e) {
					Toast.makeText(this, "拍照或选择照片失败", Toast.LENGTH_SHORT).show();
				}catch (Error e) {
					Toast.makeText(this, "内存不足，请选择小尺寸照片上传", Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Error e) {
			Toast.makeText(this, "内存不足，请选择小尺寸照片上传", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(this, "拍照或选择照片失败", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(1==requestCode){
			// result 1 carries the image uri as an extra, result 2 carries it as the intent data
			if(1==resultCode){
				Uri imgUri = (Uri) data.getParcelableExtra("uri"); 
				Log.i("test", imgUri.getPath());
				updatePhoto(imgUri.getPath());
			}else if(2==resultCode){
				if(data != null){ 
					Uri imgUri = data.getData();
					Log.i("test", imgUri.getPath());
					// The gallery uri is resolved to an absolute file path, since updatePhoto
					// decodes from a path.
					String filePath = ImageUitl.getImageAbsolutePath(this, imgUri);
					if(filePath==null||filePath.isEmpty()){
						Toast.makeText(this, "选择照片失败", Toast.LENGTH_SHORT).show();
					}else{
						updatePhoto(filePath);
					}
				}
			
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the session start to the Umeng analytics agent; onPause reports its end.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
}
