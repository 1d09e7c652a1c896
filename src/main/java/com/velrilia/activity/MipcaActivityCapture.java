/*
 * Scans QR codes from the camera preview. The camera opens only once the preview surface exists:
 * straight from onResume when the surface is still there, otherwise from surfaceCreated. It is
 * released in onPause. Each preview frame is decoded by a ZXing QRCodeReader as a grey image. The
 * first frame that decodes closes the camera, passes its text to HandCodeActivity and finishes
 * this screen. hasSurface is the shared flag that tells onResume which of the two paths to take.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.util.LogUtil;
import com.velrilia.util.ToastUtil;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.umeng.analytics.MobclickAgent;

/**
 * 扫一扫: decodes the camera's preview frames as QR codes and hands the first text found to
 * HandCodeActivity as its "code" extra.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	private SurfaceView previewView;
	private View backButton;
	private TextView titleView;

	private Camera camera;
	private Camera.Size previewSize;
	/**
	 * Set in surfaceCreated and cleared in surfaceDestroyed; onResume reads it to decide whether
	 * the camera can open now or must wait for the surface.
	 */
	private boolean hasSurface = false;
	/**
	 * One reader serves every frame, so it is reset after each decode attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		previewView = (SurfaceView) findViewById(R.id.preview_view);
		backButton = findViewById(R.id.button_back);
		titleView = (TextView) findViewById(R.id.textview_title);
		titleView.setText("扫一扫");
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		SurfaceHolder holder = previewView.getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// The camera opens once the preview surface exists.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		closeCamera();
	}

	private void initCamera(SurfaceHolder holder) {
		// An already open camera is kept, so a call from both onResume and surfaceCreated opens it
		// only once.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			// Read before the preview starts because onPreviewFrame sizes every frame from it.
			previewSize = camera.getParameters().getPreviewSize();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			LogUtil.d("camera", e.toString());
			// A failure at any step releases whatever was opened, and the user is told by a toast.
			closeCamera();
			ToastUtil.showMessage(this, "无法打开相机");
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no frame reaches onPreviewFrame once the
			// camera is released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Example: a 640x480 preview makes the first 640*480 bytes of data the luminance plane
		// that is read.
		int width = previewSize.width;
		int height = previewSize.height;
		// The Y plane of an NV21 frame is a grey image of the whole preview.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
				0, 0, width, height, false);
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
		Result result = null;
		try {
			result = reader.decode(bitmap);
		} catch (ReaderException e) {
			// 本帧没有二维码
		} finally {
			// Reset in finally, so a hit and a miss both leave the reader ready for the next
			// frame.
			reader.reset();
		}
		if (result != null) {
			handleDecode(result.getText());
		}
	}

	private void handleDecode(String code) {
		LogUtil.d("scan", code);
		// Closing first stops further frames, so the same code does not launch a second screen.
		closeCamera();
		Intent intent = new Intent(this, HandCodeActivity.class);
		intent.putExtra("code", code);
		startActivity(intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The next onResume then waits for surfaceCreated again before opening the camera.
		hasSurface = false;
	}
}
