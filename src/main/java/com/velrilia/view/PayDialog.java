/*
 * Wraps a non-cancelable Dialog built from dialog_pay, with a title, a message, one action button
 * and a cancel image button. The action button sends the com.velrilia.goin.oto broadcast,
 * dismisses the dialog and finishes the owning activity. The cancel button dismisses the dialog
 * and then calls the cancel listener if one is set. Call the setters before show() so the text is
 * in place when the dialog appears.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;

public class PayDialog
{
    private TextView titleView;
    private TextView msgView;
    private Button loginButton;
    private ImageButton cancelButton;
    
    /**
     * Sends the action button's broadcast and is finished by that button.
     */
    private Activity mActivity;
    private Dialog mDialog;
    
    private OnLoginListener mLoginListener;
    private OnRegisterListener mRegisterListener;         
    /**
     * May be null; cancel then just dismisses.
     */
    private OnCancelListener mCancelListener;   
    
    public void setOnCancelListener(OnCancelListener onCancelListener){
    	mCancelListener = onCancelListener;
    }
    
	public void setOnLoginListener(OnLoginListener onLoginListener){
		mLoginListener = onLoginListener;
	}
	
	public void setOnRegisterListener(OnRegisterListener onRegisterListener){
		mRegisterListener = onRegisterListener;
	}

    public PayDialog(Activity activity)
    {
    	mActivity = activity;
        mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
        mDialog.setContentView(R.layout.dialog_pay);
        // Back presses and outside touches do not close the dialog, so it closes only through its
        // buttons or dismiss().
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = mDialog.getWindow().getAttributes();
        // Leaves 160 px of margin across the screen, e.g. a 1080 px display gives a 920 px wide
        // dialog.
        layoutParams.width = Config.getDisplayWidth(activity) - 160;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        mDialog.getWindow().setAttributes(layoutParams);
        titleView = (TextView) mDialog.findViewById(R.id.dialog_rl_text_title);
        msgView = (TextView) mDialog.findViewById(R.id.dialog_rl_text_msg);
        cancelButton = (ImageButton) mDialog.findViewById(R.id.dialog_rl_imagebutton_cancel);
        loginButton = (Button) mDialog.findViewById(R.id.dialog_rl_button_login);
     
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                mDialog.dismiss();
                if(mCancelListener != null){
                	mCancelListener.onCancel();
                }
            }
        });
        
        loginButton.setOnClickListener(new View.OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
            	// The broadcast goes out before the dialog is dismissed and the activity finishes.
            	Intent intent = new Intent("com.velrilia.goin.oto");
				mActivity.sendBroadcast(intent);
            	mDialog.dismiss();
            	// Closes the activity passed to the constructor, not just the dialog.
            	mActivity.finish();
                
            }
        });
    }

	public CharSequence getTitleView()
    {
        return titleView.getText();
    }
    
    public void setTitleView(CharSequence titleView)
    {
        this.titleView.setText(titleView);
    }
    
    public CharSequence getMsgView()
    {
        return msgView.getText();
    }
    
    public void setMsgView(CharSequence msgView)
    {
        this.msgView.setText(msgView);
    }
    
    public CharSequence getLoginButton()
    {
        return loginButton.getText();
    }
    
    public void setLoginButton(CharSequence loginButton)
    {
        this.loginButton.setText(loginButton);
    }

    public Activity getActivity(){
    	return mActivity;
    }
    
    public void show()
    {
        mDialog.show();
    }
    
    public void dismiss()
    {
        mDialog.dismiss();
    }
    
    public interface OnLoginListener
    {
        void onLogin();
    }

    public interface OnRegisterListener
    {
        void onRegister();
    }
    
    public interface OnCancelListener
    {
        void onCancel();
    }
}
