/*
 * Lets the user take a new photo or pick an existing image, then returns it to the calling
 * activity. Taking a photo finds an unused numbered file in Constants.DIRECTORY_PHOTO using a
 * counter kept in the "photo" preferences, and passes that file's Uri to the camera as
 * EXTRA_OUTPUT. Picking uses ACTION_GET_CONTENT. onActivityResult sets the result code equal to
 * the request code: 1 returns the "uri" extra, 2 returns the picked data and extras.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

public class CameraActivity extends Activity {

	private Button cancelButton;
	private Button takeButton;
	private Button selectButton;
	private Button exitButton;
	/**
	 * Holds the camera output Uri between launching the camera and onActivityResult. Being static,
	 * it survives recreation of this activity within the same process.
	 */
	private static Uri imageUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		loadView();
	}

	/**
	 * 加载组件
	 */
	public void loadView() {
		cancelButton = (Button) findViewById(R.id.camera_button_cancel);
		takeButton = (Button) findViewById(R.id.camera_button_takephoto);
		selectButton = (Button) findViewById(R.id.camera_button_selectphoto);
		exitButton = (Button) findViewById(R.id.camera_button_exit);
		setLinstener();
	}

	@SuppressLint("CommitPrefEdits")
	private void setLinstener() {
		// 取消
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CameraActivity.this.finish();
				CameraActivity.this.overridePendingTransition(
						R.anim.bodydata_translate_bottom_enter, R.anim.bodydata_translate_bottom_exit);
			}

		});

		// 退出
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				CameraActivity.this.finish();
				CameraActivity.this.overridePendingTransition(
						R.anim.bodydata_translate_bottom_enter, R.anim.bodydata_translate_bottom_exit);
			}
		});

		// 拍照
		takeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				try {
					SharedPreferences sp = getSharedPreferences("photo",
							Context.MODE_PRIVATE);
					// If the stored counter is 4, the first try is 5.jpg; if that file exists it
					// tries 6.jpg, and so on. The number actually chosen is then saved.
					int nameId = sp.getInt("name", 0);
					String unit = sp.getString("unit", ".jpg");
					nameId = nameId + 1;
					File file = new File(Constants.DIRECTORY_PHOTO,nameId + unit);
					while (file.exists()) {
						nameId = nameId + 1;
						file = new File(Constants.DIRECTORY_PHOTO,nameId + unit);
					}
					SharedPreferences.Editor editor = sp.edit();
					editor.putInt("name", nameId);
					editor.putString("unit", ".jpg");
					// commit writes synchronously, so the counter is saved before the camera
					// starts.
					editor.commit();
					imageUri = Uri.fromFile(file);
					Intent intent = new Intent(
							"android.media.action.IMAGE_CAPTURE");
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);// 输出路径
					startActivityForResult(intent, 1);
				} catch (Exception e) {
					e.printStackTrace();
					imageUri = null;
					Toast.makeText(CameraActivity.this, "无法打开相机", Toast.LENGTH_SHORT).show();
				}
			}

		});

		// 从相册中选择图片
		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(intent, 2);
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent();
				intent.putExtra("uri", imageUri);
				// Result code 1 tells the caller the image is in the "uri" extra, not in the
				// intent data.
				CameraActivity.this.setResult(1, intent);
				finish();
				overridePendingTransition(
						R.anim.bodydata_translate_bottom_enter, R.anim.bodydata_translate_bottom_exit);
			} else {
				finish();
			}
			// Cleared on both success and cancel so a later result cannot reuse an old Uri.
			imageUri = null;
			break;

		case 2:
			if (resultCode == RESULT_OK && data != null) {
				Intent intent = new Intent();
				// Copies both the extras and the data Uri from the picker, because pickers may
				// return the image in either place.
				if (data.getExtras() != null)
					intent.putExtras(data.getExtras());
				if (data.getData() != null) {
					intent.setData(data.getData());
				}
				CameraActivity.this.setResult(2, intent);
				finish();
				overridePendingTransition(
						R.anim.bodydata_translate_bottom_enter, R.anim.bodydata_translate_bottom_exit);
			} else {
				finish();
			}
			break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
