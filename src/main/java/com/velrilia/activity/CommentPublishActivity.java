/*
 * Composes a comment with optional photos for the record named by the birthId and birthType
 * extras. Tapping the grid cell after the last image opens a bottom sheet offering camera or
 * gallery. onActivityResult turns the chosen or captured image into Base64 JPEG, and upload sends
 * it, appending each returned photo id to Bimp.photoIds. publish then posts the text together with
 * those ids. The static Bimp.bmp, Bimp.drr and Bimp.photoIds collections are shared state that
 * this screen clears on back, on the back key and after a successful publish. UpdateImageReceiver
 * refreshes the grid on broadcasts; it is registered in onCreate and unregistered in onDestroy.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.ImageGridAdapter;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.PhotoIdEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.Bimp;
import com.velrilia.util.InputLengthController;
import com.velrilia.util.LogUtil;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.GrapeGridview;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CommentPublishActivity extends Activity implements OnClickListener {
	private GrapeGridview imageGridview;
	private ImageGridAdapter adapter;
	private ImageButton btnBack;
	private Button btnPub;
	private EditText edPub;
	private TextView tvInput;
	/**
	 * Request code for the camera; the gallery uses the literal 2, and onActivityResult tells the
	 * two apart by these values.
	 */
	private final static int TAKE_PICTURE = 0;
	/**
	 * Full path of the latest camera shot, set in photo before the camera starts and read when its
	 * result returns.
	 */
	private String path = "";
	private UpdateImageReceiver updateImageReceiver;
	/**
	 * Broadcast after a camera shot so the receiver reloads the grid adapter.
	 */
	public static final String INTENT_ACTION = "com.estate.ui.picture";
	Bitmap myBitmap;
	/**
	 * Each upload or publish call replaces both fields with a new Handler and RequestManager pair.
	 */
	private Handler cHandler;
	private RequestManager cRequestManager;
	private String birthId;
	private String birthType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_line_publish);
		birthId = getIntent().getStringExtra("birthId");
		birthType = getIntent().getStringExtra("birthType");
		initView();
		// Must run after initView, since it uses edPub and tvInput.
		addController();
		addListener();
		initReceiver();
	}

	public void initView() {
		tvInput = (TextView) findViewById(R.id.tv_input);
		btnBack = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
		btnPub = (Button) findViewById(R.id.btn_publich);
		edPub = (EditText) findViewById(R.id.ed_publish);
		imageGridview = (GrapeGridview) findViewById(R.id.noScrollgridview);
		// update loads whatever images are currently held before the grid first draws.
		adapter = new ImageGridAdapter(this, null);
		adapter.update();
		imageGridview.setAdapter(adapter);
	}

	public void addListener() {
		btnBack.setOnClickListener(this);
		btnPub.setOnClickListener(this);
		imageGridview.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				// Positions below Bimp.bmp.size() are existing images; with 2 images, positions 0
				// and 1 open PhotoActivity and position 2 opens the picker.
				if (arg2 == Bimp.bmp.size()) {
					// 点击添加图片项，弹出选择框
					try {
						getDialogRight();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Intent intent = new Intent(CommentPublishActivity.this,
							PhotoActivity.class);
					intent.putExtra("index", arg2);
					intent.putExtra("type", "pub");
					startActivity(intent);
				}
			}

		});
	}

	/**
	 * 底部弹出popwindow
	 */
	@SuppressWarnings("deprecation")
	private void getDialogRight() {

		final Dialog dlg = new Dialog(this, R.style.Translucent_NoTitle);
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) inflater.inflate(
				R.layout.actionsheet, null);
		// A minimum width far beyond any screen makes the sheet stretch across the dialog's full
		// width.
		layout.setMinimumWidth(10000);

		TextView mContent = (TextView) layout.findViewById(R.id.content);
		mContent.setVisibility(android.view.View.VISIBLE);
		mContent.setText("拍照");

		TextView mContent2 = (TextView) layout.findViewById(R.id.content2);
		// The sheet offers a single action row (拍照); the title row below serves as the gallery
		// option.
		mContent2.setVisibility(android.view.View.GONE);

		TextView mCancel = (TextView) layout.findViewById(R.id.cancel);
		TextView mTitle = (TextView) layout.findViewById(R.id.title);
		mTitle.setTextSize(18);
		mTitle.setVisibility(android.view.View.VISIBLE);
		mTitle.setText("从手机相册中选择");
		mTitle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// 选择从手机中选择照片
				Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
				getImage.addCategory(Intent.CATEGORY_OPENABLE);
				getImage.setType("image/jpeg");
				// Request code 2 routes the picked image to the gallery branch of
				// onActivityResult.
				startActivityForResult(getImage, 2);
				
				
			}

		});

		mContent.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				photo();
			}

		});

		mCancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();

			}

		});

		Window w = dlg.getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		lp.x = 0;
		lp.y = -1000;
		// Bottom gravity anchors the sheet to the lower edge of the window.
		lp.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(lp);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(layout);
		dlg.show();

	}

	// 拍照，sdcard已挂载时照片存到sdcard的estate目录下
	public void photo() {
		String savePath = "";
		// The estate directory is created only when external storage is mounted.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			savePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/estate/";
			File savedir = new File(savePath);
			if (!savedir.exists()) {
				savedir.mkdirs();
			}

		}

		// Names the file home_<yyyyMMddHHmmss>.jpg, which is unique to the second.
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date());
		String fileName = "home_" + timeStamp + ".jpg";// 照片命名
		File out = new File(savePath, fileName);
		Uri uri = Uri.fromFile(out);// 获取拍照后照片的URI
		// Recorded before launch because the camera writes straight to the EXTRA_OUTPUT Uri and
		// returns no image data to read back.
		path = savePath + fileName;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);// 给相机指定存储路径
		startActivityForResult(intent, TAKE_PICTURE);
	}

	public void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		// Results other than RESULT_OK are ignored entirely, including the super call.
		if (resultCode == RESULT_OK) {
			// Gallery branch: an inSampleSize of 4 quarters each dimension, so a 4000x3000 image
			// decodes to 1000x750, one sixteenth of the pixels.
			if (requestCode == 2) {
				Uri originalUri = data.getData();
				String path = originalUri.getPath();
				LogUtil.d("path", path);
				try {
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					// 按1/4采样缩小图片,避免oom
					bitmapOptions.inSampleSize = 4;               
					// 通过uri获取到bitmap
					InputStream in = getContentResolver().openInputStream(originalUri);
					// The finally block closes the stream even when decoding throws.
					try {
						myBitmap = BitmapFactory.decodeStream(in, null, bitmapOptions);
					} finally {
						if (in != null) {
							in.close();
						}
					}
					Intent intent = new Intent("img_photo");
					sendBroadcast(intent);
					String str=bitmapToBase64(myBitmap);
					upload(str);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// Request code 2 does not match TAKE_PICTURE (0), so a gallery result passes through
			// this switch with no effect.
			switch (requestCode) {
			case TAKE_PICTURE:
				// Bimp.drr holds at most 6 paths; later shots are not added to it.
				if (Bimp.drr.size() < 6 && resultCode == RESULT_OK) {
					Bimp.drr.add(path);
				}
				Intent intent = new Intent();
				intent.setAction(INTENT_ACTION);
				sendBroadcast(intent);
				// Decodes the file saved at the path that photo recorded.
				Bitmap bm = Bimp.decodeBitmap(path);
				// 调用服务器上传图片
				String str = bitmapToBase64(bm);
				upload(str);

				break;
			}
			super.onActivityResult(requestCode, resultCode, data);

		}

	}

	/**
	 * Returns null for null bytes; otherwise it decodes the whole array, with the given options
	 * when they are non-null.
	 */
	public static Bitmap getPicFromBytes(byte[] bytes,
			BitmapFactory.Options opts) {
		if (bytes != null)
			if (opts != null) {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length,
						opts);
			} else {
				return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}
		return null;
	}

	/**
	 * function : 从输入流中读取数据 params : InputStream [输入流] return : byte[]
	 */
	public static byte[] readStream(InputStream inStream) throws Exception {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;

	}

	class UpdateImageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d("bmpsize", Bimp.bmp.size() + "");
			if (intent.getAction().equals("img_photo")) {

			} else if (intent.getAction().equals("com.estate.ui.picture")) {
				// The camera action and the delete-photo action both reload the grid from the
				// current image lists.
				adapter.update();
			} else if (intent.getAction().equals("com.velrilia.delphoto")) {
				adapter.update();
			}
		}
	}

	private void initReceiver() {
		updateImageReceiver = new UpdateImageReceiver();
		IntentFilter intentFilter2 = new IntentFilter();
		intentFilter2.addAction(INTENT_ACTION);
		intentFilter2.addAction("img_photo");
		intentFilter2.addAction("com.velrilia.delphoto");
		// Registers for three actions through SystemUtil, and onDestroy undoes the registration.
		SystemUtil.registerReceiver(this, updateImageReceiver, intentFilter2);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(updateImageReceiver);
	}

	/**
	 * Sends the comment text together with every photo id collected so far by upload.
	 */
	public void publish() {
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// 评论添加
				case RequestManager.MSG_WHAT_RESPONSE_COMMENT_POST:
					Bundle data = msg.getData();
					// A request value of -1 skips processing; when the key is absent the default 0
					// lets the response be handled.
					if (data.getInt("request", 0) != -1) {
						// 有访问网络

						String response = data.getString("response");
						LogUtil.d("upload", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager
									.handleCmd(CommentPublishActivity.this)) {
								// On code 0 the shared lists are cleared, so the next compose
								// screen starts empty, and other screens are told through a
								// broadcast to refresh their comments.
								if (responseManager.getCode() == 0) {
									//清空上传的图片
									Bimp.bmp.clear();
									Bimp.drr.clear();
									Bimp.photoIds.clear();
									Intent intent = new Intent(
											"com.velrilia.updata.update.comment");
									sendBroadcast(intent);
									finish();

								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									CommentPublishActivity.this, e);
						}

					}
					break;
				default:
					break;
				}
			}
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.publishComment(birthType, birthId, null, edPub
				.getText().toString(), Bimp.photoIds);

	}

	public void upload(String str) {
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// 图片上传
				case RequestManager.MSG_WHAT_ZAN_TIME_LINE_UPLOAD:
					Bundle data = msg.getData();
					if (data.getInt("request", 0) != -1) {
						// 有访问网络

						String response = data.getString("response");
						LogUtil.d("upload", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager
									.handleCmd(CommentPublishActivity.this)) {
								if (responseManager.getCode() == 0) {
									// 获取返回的图片id
									Gson gson = new Gson();

									// The response is parsed a second time to pull out its data
									// object, which Gson maps onto PhotoIdEntity.
									JsonParser parser = new JsonParser();
									JsonObject obj1 = (JsonObject) parser
											.parse(response);
									JsonObject obj2 = obj1
											.getAsJsonObject("data");

									PhotoIdEntity e = gson.fromJson(obj2,
											PhotoIdEntity.class);
									LogUtil.d("photoid", e.getPhotoId());
									// Ids are appended in the order the upload responses arrive.
									Bimp.photoIds.add(e.getPhotoId());

								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									CommentPublishActivity.this, e);
						}

					}
					break;
				default:
					break;
				}
			}
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.upload(str);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.a_comment_imagebutton_back:
			// Clearing before finish means photos that were picked but not published are not
			// carried into the next compose screen.
			Bimp.bmp.clear();
			Bimp.photoIds.clear();
			Bimp.drr.clear();
			finish();
			break;
		case R.id.btn_publich:
			// 判断输入框中内容为空，不能发布评论
			if (edPub.getText().toString().equals("")) {
				ToastUtil.showMessage(CommentPublishActivity.this, "请输入发布内容...");
			} else {
				publish();
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Clears the shared lists, then returns the super result so the default back handling
		// still runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Bimp.bmp.clear();
			Bimp.photoIds.clear();
			Bimp.drr.clear();
		}
		return super.onKeyDown(keyCode, event);
	}

	/***
	 * 
	 * @param bitmap
	 * @return base64
	 * @功能 : Bitmap 转 Base64
	 */

	public static String bitmapToBase64(Bitmap bitmap) {
		// Returns "" for a null bitmap or when compression throws.
		String result = "";
		if (bitmap != null) {
			try {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// JPEG quality is 90; Base64.DEFAULT wraps the output with line breaks every 76
				// characters.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
				bos.flush();
				bos.close();
				result = Base64.encodeToString(bos.toByteArray(),
						Base64.DEFAULT);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void addController() {
		InputLengthController controller = new InputLengthController();
		// Applies InputLengthController to edPub, with 500 as its length and tvInput as its
		// display view.
		controller.config(edPub, 500, tvInput);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume here and onPause below run as a pair for every visible period of
		// the screen.
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
