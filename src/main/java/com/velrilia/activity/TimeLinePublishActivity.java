/*
 * Runs a screen for composing a timeline post from text and photos. Tapping the grid cell just
 * past the last photo offers gallery or camera; each picture that comes back is decoded at a
 * quarter scale, turned upright from its EXIF tag, JPEG-encoded as Base64 and uploaded at once,
 * while its path goes into paths, Bimp.drr and the adapter. Each upload gets a one-element slot in
 * idSlots, at the same index as its path, which is filled with the photo id from the reply and
 * copied into ids. Publishing is refused while pendingUploads is above zero and sends the text
 * with ids; success broadcasts a timeline refresh, clears Bimp and closes.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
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
import android.widget.Toast;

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
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.GrapeGridview;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Owns the lists that must stay index-aligned: paths and idSlots grow together on every added
 * picture and shrink together on every delete, while ids only holds ids whose replies have
 * arrived.
 */
public class TimeLinePublishActivity extends Activity implements
		OnClickListener {

	public static final String INTENT_ACTION = "com.estate.ui.picture";
	/**
	 * Request code for the camera intent; the gallery pick uses request code 2, and
	 * onActivityResult tells the two apart by these numbers.
	 */
	private static final int TAKE_PICTURE = 4; // 拍摄照片
	private BufferDialog dialog;
	private GrapeGridview imageGridview;
	private ImageGridAdapter adapter;
	private ImageButton btnBack;
	private TextView tvInput;
	private Button btnPub;
	private EditText edPub;
	private Handler cHandler;
	private RequestManager cRequestManager;
	/**
	 * Photo ids sent with the post, in the order their upload replies arrived, which can differ
	 * from the order of the grid.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	private ArrayList<String> paths = new ArrayList<String>();
	/**
	 * One single-element array per added picture; the reply handler of that picture's upload
	 * writes its id into element 0, so the slot stays null until then.
	 */
	private ArrayList<String[]> idSlots = new ArrayList<String[]>();
	/**
	 * Raised in upload and lowered when a reply with the upload message code arrives, whether or
	 * not that reply succeeded; the publish button checks it.
	 */
	private int pendingUploads = 0;
	/**
	 * Target file of the current camera capture, set in photo and read again in onActivityResult
	 * when the camera returns.
	 */
	private String path = "";
	/**
	 * Created in openTimer and cancelled in onDestroy; without the cancel it would keep posting
	 * messages after the screen is gone.
	 */
	Timer mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_line_publish);
		// Views and the adapter must exist before addController and addListener attach to them, so
		// this order matters.
		initView();
		addController();
		addListener();
	}

	public void initView() {
		tvInput = (TextView) findViewById(R.id.tv_input);
		btnBack = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
		btnPub = (Button) findViewById(R.id.btn_publich);
		edPub = (EditText) findViewById(R.id.ed_publish);

		imageGridview = (GrapeGridview) findViewById(R.id.noScrollgridview);
		adapter = new ImageGridAdapter(TimeLinePublishActivity.this, null);
		imageGridview.setAdapter(adapter);
		openTimer();
	}

	@SuppressLint("HandlerLeak")
	private void openTimer() {
		mTimer = new Timer();
		// Created on the main thread from onCreate, so messages posted from the timer thread are
		// handled on the main thread, where touching the adapter is allowed.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// The adapter is refreshed only while Bimp.drr holds exactly one or three
					// entries; for any other size this tick does nothing.
					if (Bimp.drr.size() == 1 || Bimp.drr.size() == 3) {
						adapter.update();
					}
					break;
				}
			}
		};
		// Fires at once and then every 100 ms on the timer's own thread, which only posts message
		// 1 rather than touching views itself.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handler.sendEmptyMessage(1);
			}
		}, 0, 100);
	}

	public void addListener() {
		btnBack.setOnClickListener(this);
		btnPub.setOnClickListener(this);
		imageGridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				LogUtil.d("arg1", arg2 + "");
				// A position equal to the number of added paths is the cell after the last
				// picture, which opens the add-picture sheet; any smaller position is an existing
				// picture.
				if (arg2 == paths.size()) {
					try {
						getDialogRight();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					getDialog(arg2);
				}
			}
		});
	}

	/**
	 * 点击列表弹出选中菜单
	 */
	private void getDialog(final int index) {
		// Builds a bottom action sheet for one picture: the title row opens it full screen, the
		// content row deletes it, and cancel only closes the sheet.
		final Dialog dlg = new Dialog(TimeLinePublishActivity.this,
				R.style.Translucent_NoTitle);
		LinearLayout dialogview = (LinearLayout) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.actionsheet, null);
		Window window = dlg.getWindow();
		// A minimum width far above any screen width makes the sheet fill the dialog horizontally.
		dialogview.setMinimumWidth(10000);
		TextView mContent = (TextView) dialogview.findViewById(R.id.content);
		mContent.setVisibility(View.VISIBLE);
		mContent.setText("删除");
		TextView mContent2 = (TextView) dialogview.findViewById(R.id.content2);
		mContent2.setVisibility(View.GONE);
		TextView mCancel = (TextView) dialogview.findViewById(R.id.cancel);
		TextView mTitle = (TextView) dialogview.findViewById(R.id.title);
		mTitle.setTextSize(18);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("查看");
		mTitle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				Intent intent = new Intent(TimeLinePublishActivity.this,
						PhotoActivity.class);
				// PhotoActivity receives the grid position and the type "pub" to tell which
				// picture to show and from which screen it was opened.
				intent.putExtra("index", index);
				intent.putExtra("type", "pub");
				startActivity(intent);
			}
		});
		mContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Each path has a slot at the same index that holds its upload's id once the reply
				// arrives, so the matching id is removed together with the path.
				paths.remove(index);
				// If the upload reply has not arrived yet the slot still holds null, so nothing is
				// removed from ids; because the slot is also gone from idSlots, the later reply
				// finds no slot and its id is never added.
				ids.remove(idSlots.remove(index)[0]);
				adapter.upDate(paths);
				adapter.update();
				imageGridview.requestFocus();
				dlg.dismiss();
			}
		});
		mCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = -1000;
		// Bottom gravity anchors the sheet to the lower edge of the window.
		wl.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(wl);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(dialogview);
		dlg.show();
	}

	/**
	 * 点击GridView的最后一个表格
	 */
	private void getDialogRight() {
		// Same sheet layout as getDialog, but the title row picks from the gallery with request
		// code 2 and the content row starts the camera.
		final Dialog dlg = new Dialog(TimeLinePublishActivity.this,
				R.style.Translucent_NoTitle);
		LinearLayout dialogview = (LinearLayout) ((LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.actionsheet, null);
		Window window = dlg.getWindow();
		dialogview.setMinimumWidth(10000);
		TextView mContent = (TextView) dialogview.findViewById(R.id.content);
		mContent.setVisibility(View.VISIBLE);
		mContent.setText("拍照");
		TextView mContent2 = (TextView) dialogview.findViewById(R.id.content2);
		mContent2.setVisibility(View.GONE);
		TextView mCancel = (TextView) dialogview.findViewById(R.id.cancel);
		TextView mTitle = (TextView) dialogview.findViewById(R.id.title);
		mTitle.setTextSize(18);
		mTitle.setVisibility(View.VISIBLE);
		mTitle.setText("从手机相册中选择");
		mTitle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				Intent getImage = new Intent(Intent.ACTION_PICK);
				getImage.setType("image/*");
				startActivityForResult(getImage, 2);
			}
		});
		mContent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
				photo();
			}
		});
		mCancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.x = 0;
		wl.y = -1000;
		wl.gravity = Gravity.BOTTOM;
		dlg.onWindowAttributesChanged(wl);
		dlg.setCanceledOnTouchOutside(true);
		dlg.setContentView(dialogview);
		dlg.show();
	}

	/**
	 * Makes a timestamped file name such as home_20240101120000.jpg under an estate folder on
	 * external storage, remembers its full path in the path field, and asks the camera app to
	 * write the capture there.
	 */
	public void photo() {
		String savePath = "";
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			savePath = Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/estate/";
			File saveDir = new File(savePath);
			if (!saveDir.exists()) {
				// The camera app writes straight into this folder through EXTRA_OUTPUT, so the
				// folder is created first if it is not there yet.
				saveDir.mkdirs();
			}
		}
		String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss")
				.format(new Date());
		String fileName = "home_" + timeStamp + ".jpg";
		File out = new File(savePath, fileName);
		Uri uri = Uri.fromFile(out);
		path = savePath + fileName;
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(intent, TAKE_PICTURE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mTimer.cancel();
		LogUtil.d("onDestroy", "onDestroy");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// Gallery result: the MediaStore DATA column gives a file path for reading EXIF, while
			// the pixels themselves are read through the content resolver from the returned Uri.
			if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
				Uri originalUri = data.getData();
				final String[] proj = { MediaStore.Images.Media.DATA };
				Cursor cursor = managedQuery(originalUri, proj, null, null,
						null);
				int column_index = cursor
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				cursor.moveToFirst();
				String path = cursor.getString(column_index);
				try {
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					// A sample size of 4 decodes at a quarter of the width and height, so a
					// 4000x3000 photo becomes 1000x750, which keeps memory use and upload size
					// down.
					bmOptions.inSampleSize = 4;
					InputStream in = getContentResolver().openInputStream(originalUri);
					try {
						myBitmap = BitmapFactory.decodeStream(in, null, bmOptions);
					} finally {
						in.close();
					}
					int degree = getBitmapDegree(path);
					// The rotated bitmap replaces myBitmap, and rotateBitmapByDegree has already
					// recycled the unrotated one if it made a new bitmap.
					myBitmap = rotateBitmapByDegree(myBitmap, degree);
					String base64 = bitmapToBase64(myBitmap);
					// The path is added to the adapter, paths and Bimp.drr before upload so that
					// upload adds the matching slot at the same index as paths.
					adapter.addBmp(path);
					paths.add(path);
					Bimp.drr.add(path);
					myBitmap.recycle();
					System.gc();
					upload(base64);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			switch (requestCode) {
			case TAKE_PICTURE:
				if (resultCode == RESULT_OK) {
					// Camera result: the file may be absent if the camera app did not save, which
					// is checked before decoding the path chosen in photo.
					if (fileIsExists(path)) {
						BitmapFactory.Options bmOptions = new BitmapFactory.Options();
						bmOptions.inJustDecodeBounds = false;
						bmOptions.inSampleSize = 4;
						int degree = readPictureDegree(path);
						// EXIF is read from the file before decoding, since the decoded bitmap
						// carries no orientation tag.
						Bitmap bm = BitmapFactory.decodeFile(path, bmOptions);
						// 把图片旋转为正的方向
						bm = rotaingImageView(degree, bm);
						String base64 = bitmapToBase64(bm);
						bm.recycle();
						System.gc();
						adapter.addBmp(path);
						paths.add(path);
						Bimp.drr.add(path);
						upload(base64);
					} else {
						Toast.makeText(TimeLinePublishActivity.this, "拍照或选择照片失败",
								Toast.LENGTH_SHORT).show();
						// If the capture file is missing, the screen reports failure, asks the
						// timeline to refresh, clears Bimp and closes, dropping any draft.
						Intent intent = new Intent("com.velrilia.update_timeline");
						sendBroadcast(intent);
						Bimp.remove();
						finish();
					}
				} else {
					Toast.makeText(TimeLinePublishActivity.this, "拍照或选择照片失败",
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Returns false both when the file is missing and when checking it throws, so callers need not
	 * catch anything.
	 */
	public boolean fileIsExists(String path) {
		try {
			File f = new File(path);
			if (!f.exists()) {
				return false;
			}

		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Maps the EXIF orientation to 90, 180 or 270 degrees; a missing tag, any other orientation
	 * value or an unreadable file all give 0.
	 */
	private static int readPictureDegree(String path) {
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return degree;
	}

	/**
	 * 将图片纠正到正确方向
	 * 
	 * @param angle
	 *            :图片被系统旋转的角度
	 * @param bitmap
	 *            :需纠正方向的图片
	 * @return 纠向后的图片
	 */
	private static Bitmap rotaingImageView(int angle, Bitmap bitmap) {

		// 旋转图片 动作
		Matrix matrix = new Matrix();
		// Rotation is about the origin; createBitmap with filtering then builds a bitmap sized to
		// the rotated bounds, so 90 degrees turns a 1000x750 bitmap into 750x1000.
		matrix.postRotate(angle);
		System.out.println("angle2=" + angle);
		// 创建新的图片
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
				bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		return resizedBitmap;
	}

	/**
	 * 发布说说
	 */
	public void publish() {
		// The wait dialog stays up until the publish reply comes back, and is dismissed whatever
		// that reply holds.
		dialog = new BufferDialog(TimeLinePublishActivity.this);
		dialog.show();
		cHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_PUBLIS_TIME_LINE:
					dialog.dismiss();
					Bundle data = msg.getData();
					// A request value of -1 marks a failed request; only other replies are parsed.
					if (data.getInt("request", 0) != -1) {
						String response = data.getString("response");
						LogUtil.d("upload", response);
						ResponseManager responseManager = new ResponseManager(
								response);

						try {
							// handleCmd returning true means the reply was already dealt with, so
							// only unhandled replies with code 0 count as success.
							if (!responseManager
									.handleCmd(TimeLinePublishActivity.this)) {
								if (responseManager.getCode() == 0) {
									Intent intent = new Intent(
											"com.velrilia.update_timeline");
									sendBroadcast(intent);
									Bimp.remove();
									finish();
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									TimeLinePublishActivity.this, e);
						}
					}
					break;
				default:
					break;
				}
			}

		};
		cRequestManager = new RequestManager(cHandler);
		// Sends the trimmed-check-passed text as typed, together with all photo ids collected so
		// far.
		cRequestManager.pubTimeLine(edPub.getText().toString(), ids);
	}

	/**
	 * 上传图片
	 */
	public void upload(String base64) {
		// The slot is captured by this upload's own handler, so each reply writes to the slot of
		// the picture that started it even though cHandler is replaced on every call.
		final String[] idSlot = new String[1];
		idSlots.add(idSlot);
		// Counted before the request is sent so that a tap on publish right after adding a picture
		// is already refused.
		pendingUploads++;
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_ZAN_TIME_LINE_UPLOAD:
					pendingUploads--;
					Bundle data = msg.getData();
					if (data.getInt("request", 0) != -1) {
						String response = data.getString("response");
						LogUtil.d("upload", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (!responseManager
									.handleCmd(TimeLinePublishActivity.this)) {
								if (responseManager.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser jp = new JsonParser();
									// The photo id is read from the data object of the reply JSON
									// into a PhotoIdEntity.
									JsonObject obj = (JsonObject) jp.parse(response);
									JsonObject objo = obj.getAsJsonObject("data");
									PhotoIdEntity e = gson.fromJson(objo,
											PhotoIdEntity.class);
									LogUtil.d("photoid", e.getPhotoId());
									// The slot is absent from idSlots when its picture was deleted
									// before this reply arrived; then the id is neither stored nor
									// sent.
									if (idSlots.contains(idSlot)) {
										idSlot[0] = e.getPhotoId();
										ids.add(idSlot[0]);
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									TimeLinePublishActivity.this, e);
						}
					}
					break;

				default:
					break;
				}
			}
		};
		// Each upload builds its own RequestManager bound to the handler just made, so parallel
		// uploads reply to separate handlers.
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.upload(base64);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.a_comment_imagebutton_back:
			// Back clears the shared Bimp state before closing, as the hardware back key does in
			// onKeyDown.
			Bimp.remove();
			finish();
			break;
		case R.id.btn_publich:
			// Uploads are checked first, then the text; text such as three spaces trims to length
			// 0 and only shows the prompt.
			if (pendingUploads > 0) {
				ToastUtil.showMessage(TimeLinePublishActivity.this,
						"图片上传中，请稍候...");
			} else if (edPub.getText().toString().trim().length() > 0) {
				publish();
			} else {
				ToastUtil.showMessage(TimeLinePublishActivity.this,
						"请输入发布内容...");
			}
			break;
		default:
			break;
		}
	}

	// 将Bitmap转换成字符串
	public static String bitmapToBase64(Bitmap bitmap) {
		String result = "";
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);

				baos.flush();
				baos.close();

				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public void addController() {
		InputLengthController cInputLengthController = new InputLengthController();
		// Hands the text field, the limit 500 and the tvInput label to InputLengthController.
		cInputLengthController.config(edPub, 500, tvInput);
	}

	/**
	 * Holds the gallery picture between decoding and recycling in onActivityResult.
	 */
	Bitmap myBitmap;

	/*
	 * 读取图片EXIF中的旋转角度
	 * 
	 * @param path
	 * 
	 * @return 旋转角度
	 */
	private int getBitmapDegree(String path) {
		// Gives the same mapping as readPictureDegree: only the three rotate tags change the
		// result, everything else yields 0.
		int degree = 0;
		try {
			// 从指定路径下读取图片，并获取其EXIF信息
			ExifInterface exifInterface = new ExifInterface(path);
			// 获取图片的旋转信息
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return degree;
	}

	/*
	 * 旋转图片
	 * 
	 * @param bm
	 * 
	 * @param degree
	 * 
	 * @return Bitmap
	 */
	public static Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
		// On OutOfMemoryError the original bitmap is returned unrotated, so callers always get a
		// usable bitmap.
		Bitmap returnBm = null;
		// 根据旋转角度，生成旋转矩阵
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		try {
			// 将原始图片按照旋转矩阵进行旋转，并得到新的图片
			returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), matrix, true);
		} catch (OutOfMemoryError e) {
		}
		if (returnBm == null) {
			returnBm = bm;
		}
		// The source is recycled only when a distinct bitmap came back, so the bitmap handed to
		// the caller is never recycled here.
		if (bm != returnBm) {
			bm.recycle();
		}
		return returnBm;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The key is consumed after clearing Bimp and closing, so the default back handling does
		// not also run.
		case KeyEvent.KEYCODE_BACK:
			LogUtil.d("back", "back");
			Bimp.remove();
			finish();
			return true;
		}
		// Keys other than back are passed on to the default handling.
		return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resume and pause are reported to the analytics agent in matching pairs, so each visit to
		// this screen is timed.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
