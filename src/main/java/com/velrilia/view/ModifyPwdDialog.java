/*
 * Shows a modal dialog where the user enters an old and a new password and asks the server to
 * change it. Pressing send first checks the new password with testPwd, which sets pwdTips, then
 * checks that both fields are filled in, and then either shows the tip or calls submit. submit
 * shows a busy dialog and sends the request through RequestManager. It handles the reply in a
 * Handler: if the data.result field is "0", it saves the new password in the "user" preferences,
 * closes the dialog and fires the cancel listener.
 */
package com.velrilia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.regex.Pattern;

/**
 * 修改密码框
 */
public class ModifyPwdDialog
{

	private OnCancelListener mCancelListener;
	private OnLoginListener mLoginListener;
	private OnRegisterListener mRegisterListener;

	private RequestManager cRequestManager;
	private Handler cHandler;
	private Activity mActivity;
	private Dialog mDialog;
	private TextView titleView;
	private ImageButton cancelButton;
	private Button sendButton;
	private EditText edNew;
	private EditText edOld;
	private BufferDialog mBufferDialog;
	/**
	 * Null after testPwd means the new password is valid; otherwise it holds the message shown in
	 * the tips dialog.
	 */
	private String pwdTips=null;
	/**
	 * Accepts 6 to 30 characters from letters, digits and the listed symbols, e.g. "abc123"
	 * matches, "abc 12" fails on the space and "abc12" is too short.
	 */
	private final static String REGEX_PWD = "^[a-zA-Z0-9`~!@#$%^&*()_+\\-=<>\\.]{6,30}$";
	private final static String TOAST_PWD_EMPTY = "密码不能为空";
	private final static String TOAST_PWD_FORMAT_ERROR = "密码格式错误";
	
	/**
	 * Falls back to the live_head drawable when an image URI is empty or fails to load or decode.
	 */
	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.live_head) // 设置图片Uri为空或是错误的时候显示的图片
	// 设置图片加载/解码过程中错误时候显示的图片
	.showImageOnFail(R.drawable.live_head) 
	.build();
	
	private String userId;
	
	/**
	 * 取消按钮的监听，点击后该对话框被关闭。
	 */
	public interface OnCancelListener
	{
		void onCancel();
	};
	
	/**
	 * 登录的监听
	 */
	public interface OnLoginListener
	{
		void onLogin();
	};
	
	/**
	 * 注冊的监听
	 */
	public interface OnRegisterListener
	{
		void onRegister();
	};



	public ModifyPwdDialog(Activity activity) {
		mActivity = activity;
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_modify_pwd);

		// Neither the back key nor a touch outside closes the dialog, so within it only the cancel
		// button or a successful change dismisses it.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);

		WindowManager.LayoutParams params = mDialog.getWindow().getAttributes();
		// Inset from the full display width, e.g. a display 1080 pixels wide gives a dialog 920
		// pixels wide.
		params.width = Config.getDisplayWidth(activity) - 160;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(params);

		titleView = (TextView) mDialog.findViewById(R.id.dialog_rl_text_title);
		cancelButton = (ImageButton) mDialog.findViewById(R.id.dialog_rl_imagebutton_cancel);
		sendButton = (Button) mDialog.findViewById(R.id.dialog_rl_button_send);
		edNew = (EditText) mDialog.findViewById(R.id.ed_new);
		edOld = (EditText) mDialog.findViewById(R.id.ed_old);

		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The dialog closes before the listener is called, so the listener already sees it
				// dismissed.
				mDialog.dismiss();

				if (mCancelListener != null)
				{
					mCancelListener.onCancel();
				}
			}
		});

		sendButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Must run before the checks below, because they read the pwdTips value it sets.
				testPwd(edNew.getText().toString());

// The old password is checked first; a blank or whitespace-only entry shows a toast and nothing is
// sent.
if(edOld.getText().toString().trim()!=null&&edOld.getText().toString().trim().length()>0){
				
	
		if(edNew.getText().toString()!=null&&edNew.getText().toString().trim().length()>0){
			
		// A failed format check shows the tip in its own dialog instead of sending the request.
		if (pwdTips!=null){
			TipsDialog mTipsDialog=new TipsDialog(mActivity);
			mTipsDialog.setTitle("密码提示");
			mTipsDialog.setMsg(pwdTips);
			
			mTipsDialog.show();
		}else{
			// Sends the field texts untrimmed, exactly as typed.
			submit(edOld.getText().toString(), edNew.getText().toString());
		}
		
		}else{
			ToastUtil.showMessage(mActivity, "新密码不能为空");
		}
	
}else{
	ToastUtil.showMessage(mActivity, "旧密码不能为空");
}

			}
		});
		



	}

	
	/**
	 * Each call creates a new busy dialog, Handler and RequestManager; replies are delivered on
	 * the thread that created the Handler.
	 */
	@SuppressLint("HandlerLeak")
	public void submit(String old,String news){

		mBufferDialog = new BufferDialog(mActivity);
		mBufferDialog.show();
		cHandler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
				case RequestManager.MSG_WHAT_MODIFY_PWD:
				{
					// Closed first so the busy dialog goes away whatever the outcome of the reply.
					mBufferDialog.dismiss();
					Bundle bundle = msg.getData();
					int serial = bundle.getInt("request", 0);
					// A request value of -1 ends handling with no message.
					if (serial == -1)
					{
						break;
					}
					
					String respose = bundle.getString("response");
					
					ResponseManager manager = new ResponseManager(respose);
					try
					{
						// True means the response manager has already acted on the reply, so
						// nothing more is done here.
						if (manager.handleCmd(mActivity))
						{
							break;
						}
						
						if (manager.getCode() == 0)
						{
							

							Gson gson = new Gson();
							JsonParser jsonParser = new JsonParser();
							JsonObject jsonResult = (JsonObject)jsonParser.parse(respose);
							JsonObject jsonObjectRoot = jsonResult.getAsJsonObject("data");
							JsonPrimitive NuserId = jsonObjectRoot.getAsJsonPrimitive("result");
							
							String surId=gson.fromJson(NuserId, String.class);
							// Any result other than "0" shows a failure toast and leaves the
							// dialog open for another try.
							if(surId.equals("0")){
								SharedPreferences pref = mActivity.getSharedPreferences("user", 0);
								SharedPreferences.Editor editor = pref.edit();
								// The saved value is read from the field when the reply arrives,
								// not taken from the value that was sent.
								editor.putString("pwd",edNew.getText().toString());
								editor.commit();
								ToastUtil.showMessage(mActivity, "修改成功");
								mDialog.dismiss();
								if (mCancelListener != null)
								{
									mCancelListener.onCancel();
								}
							}else{
								ToastUtil.showMessage(mActivity, "修改失败");
							}

						}
					}
					
					catch (ActivityNotFoundException e)
					{
						ExceptionHandler.handleException(mActivity, e);
					}
				}
				}
			}
		};
		
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.modifyPwd(old, news);
		
		
	}
	
	private void testPwd(String pwd)
	{
		// A null or empty password sets the empty message; otherwise the regex decides between
		// null and the format message.
		if (pwd == null || pwd.isEmpty())
		{
			pwdTips=TOAST_PWD_EMPTY;
			return;
		}
		if (Pattern.matches(REGEX_PWD, pwd))
		{
			pwdTips=null;
		}
		else
		{
			pwdTips=TOAST_PWD_FORMAT_ERROR;
		}
	}
	
	/**
	 * This listener fires both on the cancel button and after a successful change.
	 */
	public void setOnCancelListener(OnCancelListener lis)
	{
		mCancelListener = lis;
	}
	
	public void setOnLoginListener(OnLoginListener lis)
	{
		mLoginListener = lis;
	}
	
	public void setOnRegisterListener(OnRegisterListener lis)
	{
		mRegisterListener = lis;
	}
	
	public CharSequence getTitleView()
	{
		return titleView.getText();
	}
	
	public void setTitleView(CharSequence title)
	{
		titleView.setText(title);
	}
	

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public Activity getActivity()
	{
		return mActivity;
	}
	
	public void show()
	{
		mDialog.show();
	}
	
	public void dismiss()
	{
		// Unlike the cancel button, closing the dialog this way does not call the cancel listener.
		mDialog.dismiss();
	}
	
}
