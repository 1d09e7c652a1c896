/*
 * Confirms a scanned login code. onCreate takes the "code" extra and keeps only the text after its
 * last '=', and the login button sends it through RequestManager.getScanningLog while a buffer
 * dialog is shown. The reply arrives on cHandler; on success a background thread waits two seconds
 * and posts message 1 to handle, which closes the dialog, shows success and finishes, while a
 * failure reply closes everything at once.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.view.BufferDialog;
import com.umeng.analytics.MobclickAgent;

public class HandCodeActivity extends Activity implements View.OnClickListener {

	private String code;

	private BufferDialog mBufferDialog;

	private Handler cHandler;
	private RequestManager cRequestManager;

	private Button btnLog;
	private ImageButton btnBack;

	/**
	 * Receives message 1 from the delay thread started in doLog, so the dialog and finish() run on
	 * the main thread.
	 */
	@SuppressLint("NewApi")
	Handler handle=new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				mBufferDialog.dismiss();
				Toast.makeText(HandCodeActivity.this, "登录成功", 2000).show();
				finish();
				break;
	
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_handcode);

		code = getIntent().getStringExtra("code");
		// Keeps the text after the last '=': "a=b=c" yields "c"; with no '=' lastIndexOf returns
		// -1, so the whole string is kept.
		code = code.substring(code.lastIndexOf("=") + 1);
		LogUtil.d("code", code);

		initView();
		addListener();
	}

	public void initView() {
		btnLog = (Button) findViewById(R.id.btn_handcode_log);
		btnBack = (ImageButton) findViewById(R.id.btn_left);
	}

	public void addListener() {
		btnBack.setOnClickListener(this);
		btnLog.setOnClickListener(this);
	}

	public void doLog(String code) {

		// Each press creates a new dialog, handler and request manager.
		mBufferDialog = new BufferDialog(HandCodeActivity.this, "正在登录");
		mBufferDialog.show();

		cHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_SCANNING_LOG: {
					Bundle data = msg.getData();
					// A reply whose "request" value is -1 is not processed.
					if (data.getInt("request", 0) != -1) {
						final String response = data.getString("response");
						LogUtil.d("data", response);
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							if (responseManager.handleCmd(HandCodeActivity.this)) {
								// already handled by the response manager
							} else if (responseManager.getCode() == 0) {
								// close the dialog after a short delay
								new Thread(new Runnable() {

									@Override
									public void run() {
										try {
											Thread.sleep(2000);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										Message msg=new Message();
										msg.what=1;
										handle.sendMessage(msg);
									}
								}).start();
							} else {
								mBufferDialog.dismiss();
								Toast.makeText(HandCodeActivity.this,"登录失败",2000).show();
								finish();
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(HandCodeActivity.this, e);
						}
					}
					break;
				}
				default:
					break;
				}
			}
		};

		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getScanningLog(code);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.btn_handcode_log:
			doLog(code);
			break;
		case R.id.btn_left:
			finish();
			break;
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
