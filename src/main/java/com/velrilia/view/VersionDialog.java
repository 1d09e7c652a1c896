/*
 * Presents an app update notice built from a PackageBrief: its title, one line per update
 * description, and a button that opens the package URL with a VIEW intent. isMust compares the
 * installed version code with the brief's forced version to choose one of two modes. Forced mode
 * cannot be cancelled, has no cancel button and stays open after the URL is opened. Optional mode
 * adds a cancel button and a never-again checkbox. Every dismissal, however it happens, reaches
 * the subclass through onDimiss.
 */
package com.velrilia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.data.PackageBrief;

public abstract class VersionDialog {

	private Activity mActivity;

	private PackageBrief mPackageBrief;

	private Dialog mDialog;

	private TextView titleView;

	private Button cancelButton, sureButton;

	private CheckBox neverCheckBox;

	private LinearLayout descListView;

	/**
	 * Called from the dismiss listener, so it also runs when the back key closes the optional
	 * dialog.
	 */
	public abstract void onDimiss();

	public VersionDialog(Activity activity, PackageBrief packageBrief) {
		mActivity = activity;
		mPackageBrief = packageBrief;
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_version);
		mDialog.setCanceledOnTouchOutside(false);
		// Example: installed code 5 and forced version 6 make isMust true, so the back key is
		// disabled as well as outside touches.
		if (isMust()) {
			mDialog.setCancelable(false);
		}
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = Config.getDisplayWidth(activity) - (80 * 2);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		titleView = (TextView) mDialog
				.findViewById(R.id.dialog_version_text_title);
		cancelButton = (Button) mDialog
				.findViewById(R.id.dialog_version_button_cancel);
		sureButton = (Button) mDialog
				.findViewById(R.id.dialog_version_button_sure);
		neverCheckBox = (CheckBox) mDialog
				.findViewById(R.id.dialog_version_checkbox_never);
		descListView = (LinearLayout) mDialog
				.findViewById(R.id.dialog_version_list_desc);

		titleView.setText(mPackageBrief.getUpdateTitle());

		mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				onDimiss();
			}
		});

		for (int i = 0; i < mPackageBrief.getUpdateDesc().size(); i++) {
			TextView appUpdateText = (TextView) mDialog.getLayoutInflater()
					.inflate(R.layout.dialog_version_item, null);
			appUpdateText.setText((CharSequence) mPackageBrief.getUpdateDesc().get(i));
			descListView.addView(appUpdateText);
			// Items are inflated without a parent, so their layout params exist only after
			// addView; that is why the margin is set after adding. With three descriptions the top
			// margins are 0, 20 and 20.
			if (i != 0) {
				ViewGroup.LayoutParams params = appUpdateText.getLayoutParams();
				((LinearLayout.LayoutParams) params).topMargin = 20;
			}
		}

		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				Uri content_url = Uri.parse(mPackageBrief.getUrl());
				intent.setData(content_url);
				mActivity.startActivity(intent);
				// In forced mode the dialog stays open after the view intent is launched.
				if (!isMust()) {
					mDialog.dismiss();
				}
			}
		});

		if (!isMust()) {
			cancelButton.setVisibility(View.VISIBLE);
			neverCheckBox.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The checkbox is read only on cancel; pressing the update button never
					// records the version.
					if (neverCheckBox.isChecked()) {
						saveVersion();
					}
					mDialog.dismiss();
				}
			});
		}
	}

	public Activity getActivity() {
		return mActivity;
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setTitle(String title) {
		titleView.setText(title);
	}

	public void show() {
		mDialog.show();
	}

	public boolean isShowing() {
		return mDialog.isShowing();
	}

	/**
	 * Forced when the installed version code is strictly below getVerForce; equal codes mean
	 * optional mode.
	 */
	private boolean isMust() {
		int mCode = Config.getVersionCode(mActivity);
		return mCode < mPackageBrief.getVerForce();
	}

	@SuppressLint("CommitPrefEdits")
	private void saveVersion() {
		SharedPreferences sp = mActivity.getSharedPreferences("version",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// Stores the brief's version code under neverTips in the version preferences; commit
		// writes it synchronously.
		editor.putInt("neverTips", mPackageBrief.getVerCode());
		editor.commit();
	}
}
