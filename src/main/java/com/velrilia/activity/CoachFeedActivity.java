/*
 * Lets the user type a private message to a coach and send it, with a progress dialog shown until
 * the server replies. init reads coachId, coachName and userName from the launching Intent and
 * wires the back and send buttons. It then builds the Handler before the RequestManager that
 * receives it, and the reply arrives in handleMessage as MSG_WHAT_RESPONSE_FEED_SENDCOACH. A reply
 * with code 0 shows a success toast and closes the screen; any other code shows a failure toast
 * and leaves the text in place for another try.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.view.BufferDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * The anonymous Handler subclass holds a reference to this Activity; the annotation only silences
 * the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class CoachFeedActivity extends Activity {

	private Button titleButton;
	private Button sendButton;
	private EditText contentEditText;
	private ImageButton backButton;

	// 私信对象ID
	private String coachId;
	// 教练姓名
	private String coachName;
	// 私信发送者
	private String userName;

	private Toast mToast;
	private RequestManager mRequestManager;
	private Handler mHandler;
	private BufferDialog mBufferDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cf);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancelling here keeps a pending hint toast from staying on screen after the user leaves.
		closeToast();
		MobclickAgent.onPause(this);
	}

	private void init() {
		titleButton = (Button) findViewById(R.id.cf_button_title);
		sendButton = (Button) findViewById(R.id.cf_button_send);
		backButton = (ImageButton) findViewById(R.id.cf_button_back);
		contentEditText = (EditText) findViewById(R.id.cf_edit_content);

		Intent data = getIntent();

		coachId = data.getStringExtra("coachId");
		coachName = data.getStringExtra("coachName");
		userName = data.getStringExtra("userName");

		backButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				CoachFeedActivity.this.finish();
			}
		});

		titleButton.setText("私信 " + coachName);
		sendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String feed = contentEditText.getText().toString();
				// Trimming makes input of only spaces count as empty, so it gets the hint toast
				// and no request; the trimmed text is what gets sent.
				feed = feed.trim();
				if (feed == null || feed.isEmpty()) {
					showToast("未输入内容");
				} else {
					String content = "用户 " + userName + " 给你发了私信";
					// The dialog stays up until the response case in the handler dismisses it.
					mBufferDialog.show();
					mRequestManager.sendCoach(coachId, feed);

				}
			}
		});

		// These fields are assigned after the listeners are set, but before any click can reach
		// them, because clicks are dispatched only after onCreate returns.
		mBufferDialog = new BufferDialog(CoachFeedActivity.this, "正在发送");
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 发送私信
				case RequestManager.MSG_WHAT_RESPONSE_FEED_SENDCOACH:
					String response = msg.getData().getString("response");
					ResponseManager responseManager = new ResponseManager(
							response);
					// Dismissing before handleCmd closes the dialog on every path: handled
					// command, success, failure or caught exception.
					mBufferDialog.dismiss();
					try {
						// When handleCmd returns true, no toast is shown and the screen stays
						// open; when it throws ActivityNotFoundException, ExceptionHandler
						// receives it.
						if (!responseManager.handleCmd(CoachFeedActivity.this)) {
							if (responseManager.getCode() == 0) {
								Toast.makeText(CoachFeedActivity.this, "发送成功",
										Toast.LENGTH_SHORT).show();
								CoachFeedActivity.this.finish();
							} else {
								Toast.makeText(CoachFeedActivity.this, "发送失败",
										Toast.LENGTH_SHORT).show();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(CoachFeedActivity.this,
								e);
					}
					break;

				default:
					break;
				}
			}
		};
		mRequestManager = new RequestManager(mHandler);
	}

	/**
	 * 显示一个Toast
	 * 
	 * @param str
	 */
	private void showToast(String str) {
		// One Toast is reused, so repeated hints replace the shown text instead of queueing behind
		// each other.
		if (mToast == null) {
			mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(str);
		}
		mToast.show();
	}

	/**
	 * 关闭Toast
	 */
	private void closeToast() {
		if (mToast != null) {
			mToast.cancel();
		}
	}

}
