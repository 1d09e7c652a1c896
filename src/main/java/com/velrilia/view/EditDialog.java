/*
 * Builds a fixed, non-cancelable dialog for writing a private message to one user and sends it
 * over the network. The constructor inflates the layout, sizes the window and wires the close and
 * send buttons. send() posts the trimmed text with the stored user id through a RequestManager.
 * Its reply comes back on a Handler, which shows a success or failure toast and closes the dialog.
 * Call setUserId before the user can press send, because send() reads userId as it stands at that
 * moment.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ToastUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class EditDialog {
	private Activity mActivity;
	private EditText editText;
	private Dialog mDialog;
	private ImageButton cancelButton;
	private Button sendButton;
	private TextView titleView;
	private OnRegisterListener mRegisterListener;
	private OnLoginListener mLoginListener;
	private OnCancelListener mCancelListener;
	private String userId;

	public interface OnRegisterListener {
		public void onRegister();
	}
	public interface OnCancelListener {
		public void onCancel();
	}

	public interface OnLoginListener {
		public void onLogin();
	}

	public EditDialog(final Activity activity) {
		mActivity = activity;
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_edit);
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		// The width is the display width minus 160 px, so a 1080 px screen gives a 920 px dialog;
		// the height follows the content.
		lp.width = (Config.getDisplayWidth(mActivity) - 160);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		titleView = (TextView) mDialog.findViewById(R.id.dialog_rl_text_title);
		editText = (EditText) mDialog.findViewById(R.id.ed_lv);
		cancelButton = (ImageButton) mDialog
				.findViewById(R.id.dialog_rl_imagebutton_cancel);
		sendButton = (Button) mDialog.findViewById(R.id.dialog_rl_button_send);
		// Closing the dialog comes before the cancel callback, so the listener runs with the
		// dialog already gone; with no listener set, it only closes.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					mDialog.dismiss();
					if (mCancelListener != null)
						mCancelListener.onCancel();
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Text that is empty after trimming, including whitespace only, shows an error
					// toast and sends nothing.
					if (!editText.getText().toString().trim().isEmpty()) {
						send();
					} else {
						ToastUtil.showMessage(activity, "请输入正确的字符");
					}

			}
		});

	}

	public static DisplayImageOptions options = new DisplayImageOptions.Builder()
	.showImageForEmptyUri(R.drawable.live_head) // 设置图片Uri为空或是错误的时候显示的图片
	.showImageOnFail(R.drawable.live_head) // 设置图片加载/解码过程中错误时候显示的图片
	.build();
	/**
	 * The Handler is created inside the click path, so it binds to the UI thread's looper, and its
	 * callbacks may touch views and show toasts.
	 */
	public void send() {
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case RequestManager.MSG_WHAT_USER_SEND :// 发送私信
					{
						String response = msg.getData().getString("response");
						ResponseManager responseManager = new ResponseManager(
								response);
						try {
							// handleCmd returning false counts as success. Both outcomes close the
							// dialog. If an ActivityNotFoundException is thrown, neither toast
							// appears and the dialog stays open.
							if (!responseManager.handleCmd(mActivity)) {
								Toast.makeText(mActivity, "发送成功", Toast.LENGTH_SHORT).show();
								mDialog.dismiss();

							} else {
								Toast.makeText(mActivity, "发送失败", Toast.LENGTH_SHORT).show();
								mDialog.dismiss();
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(mActivity, e);
						}
						break;
					}
					default :
						break;
				}
			}

		};
		RequestManager requestManager = new RequestManager(handler);
		// The same trimmed text that passed the emptiness check is what gets sent.
		requestManager.sendUser(userId, editText.getText().toString().trim());
	}

	public void setOnCancelListener(OnCancelListener cancelListener) {
		this.mCancelListener = cancelListener;
	}

	public void setOnLoginListener(OnLoginListener loginListener) {
		this.mLoginListener = loginListener;
	}

	public void setOnRegisterListener(OnRegisterListener registerListener) {
		this.mRegisterListener = registerListener;
	}

	/**
	 * Returns the displayed text, which includes the prefix added by setTitleView.
	 */
	public CharSequence getTitleView() {
		return titleView.getText();
	}

	public void setTitleView(CharSequence titleView) {
		// A fixed prefix is put before the given name, so getTitleView never returns just the name
		// passed in here.
		this.titleView.setText("私信" + titleView);
	}
	
	public void setUserId(String uid) {
		this.userId =uid;
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

}
