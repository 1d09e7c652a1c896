/*
 * Lets the user type a message and send it to the server for the coach id passed in the launching
 * intent's "id" extra. init binds the views, wires the back and send buttons, then creates the
 * wait dialog, the reply handler and the request manager that posts to it. A reply closes the
 * dialog and lets ResponseManager handle any command first. Otherwise it shows success and
 * finishes on code 0, or shows a failure toast.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.view.BufferDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * 用户反馈
 *
 */
@SuppressLint("HandlerLeak")
public class UserFeedActivity extends Activity {
	
	// 返回按钮
    private ImageButton backButton;
    
    // 标题
    private Button titleButton;
    
    // 反馈按钮
    private Button sendButton;
    
    // 提示输入控件
    private EditText contentEditText;
    
    /**
     * A single toast is reused, so repeated warnings replace each other's text instead of queuing.
     * It is cancelled in onPause.
     */
    private Toast mToast;
    
    // 教练id
  	private String coachId;

    // handler连接
  	private Handler mHandler;
    private RequestManager mRequestManager;
    private BufferDialog mBufferDialog;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cf);
		init();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels any toast still showing when the page is left.
		closeToast();
		MobclickAgent.onPause(this);
	}
    
	// 初始化界面
	private void init(){
		titleButton = (Button) findViewById(R.id.cf_button_title);
		sendButton = (Button) findViewById(R.id.cf_button_send);
		backButton = (ImageButton) findViewById(R.id.cf_button_back);
		contentEditText = (EditText) findViewById(R.id.cf_edit_content);
		// 获取教练id
		coachId = getIntent().getStringExtra("id");
		 // 返回
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 用户反馈信息
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = contentEditText.getText().toString();
				content = content.trim();
				// Whitespace-only input trims to empty, so it is rejected here and no request is
				// sent.
				if(content == null || content.isEmpty()){
					showToast("未输入内容");
					return;
				}
				String sendMsg = "用户 " + Config.mUserBrief.getName() + " 给你发了私信";
				// mBufferDialog and mRequestManager are created later in init, but this code runs
				// only on a click, after init has finished.
				mBufferDialog.show();
				
				// 给服务器发送反馈信息
				mRequestManager.sendUser(coachId, content);
			}
		});

		 // 等待框
        mBufferDialog = new BufferDialog(UserFeedActivity.this, "正在发送");
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case RequestManager.MSG_WHAT_USER_SEND:
                    Bundle data = msg.getData();
                    String response = data.getString("response");
                    ResponseManager responseManager = new ResponseManager(response);
                	// Dismissed before the response is examined, so the dialog closes on every
                	// outcome, including the exception path.
                	mBufferDialog.dismiss();
                	
                	try {
						// When handleCmd returns true, neither toast is shown and the page stays
						// open.
						if(!responseManager.handleCmd(UserFeedActivity.this)) {
							if (responseManager.getCode() == 0) {
								// 发送成功
								Toast.makeText(UserFeedActivity.this, "发送成功", Toast.LENGTH_SHORT)
										.show();
								// 关闭页面
								finish();
							} else {
								// 发送失败
								Toast.makeText(UserFeedActivity.this, "发送失败", Toast.LENGTH_SHORT)
									.show();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(UserFeedActivity.this, e);
					}
                	break;
                default:
                	break;
                }
            }
        };
        
        mRequestManager = new RequestManager(mHandler);
	}

	private void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(UserFeedActivity.this, text, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}
	
	private void closeToast(){
		if(mToast != null){
			mToast.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
