/*
 * Collects gender, birth year and weight in one non-cancellable dialog and sends them through
 * RequestManager.userSetforCalorie when the confirm button is pressed. The constructor flags
 * choose which of the three sections become visible. Each visible section keeps its current value
 * in a cache field that its controls update. The confirm handler reads those fields, sends them,
 * dismisses the dialog and then calls the optional onSureListener. A section that stays hidden
 * leaves its cache field null, and that null is passed on as is.
 */
package com.velrilia.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;

import java.util.Calendar;

public class TargetDialog {
	private Activity mActivity;
	private Dialog mDialog;
	private View genderView, ageView, weightView;
	private TextView titleView;
	private String[] ages;
	/**
	 * Current selections; each one stays null when its section is not enabled.
	 */
	private String cacheGender, cacheage, cacheWeight;
	private onSureListener listener;
	private String recordId;

	public TargetDialog(final Activity activity, String mRecordId,
			boolean gender, boolean age, final boolean weight) {
		recordId = mRecordId;
		mActivity = activity;
		mDialog = new Dialog(activity, R.style.dialog_notitle_nobeside);
		mDialog.setContentView(R.layout.dialog_target);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.width = Config.getDisplayWidth(activity) - (80 * 2);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		mDialog.getWindow().setAttributes(lp);
		titleView = (TextView) mDialog
				.findViewById(R.id.dialog_target_text_title);
		genderView = mDialog.findViewById(R.id.dialog_target_layout_gender);
		ageView = mDialog.findViewById(R.id.dialog_target_layout_age);
		weightView = mDialog.findViewById(R.id.dialog_target_layout_weight);
		if (gender) {
			genderView.setVisibility(View.VISIBLE);
			// Male is the value sent if neither gender button is pressed.
			cacheGender = "male";
			final Button maleButton = (Button) mDialog
					.findViewById(R.id.dialog_target_button_male);
			final Button femaleButton = (Button) mDialog
					.findViewById(R.id.dialog_target_button_female);
			maleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each button sets the cache, puts the green background and white text on
					// itself, and resets the other button to transparent with dark text, so the
					// pair acts as a two-way toggle.
					cacheGender = "male";
					maleButton
							.setBackgroundResource(R.drawable.solid_left_corners_green);
					maleButton
							.setTextColor(activity.getResources().getColor(
									R.color.white_100));
					femaleButton.setBackgroundResource(R.color.transparent);
					femaleButton
							.setTextColor(activity.getResources().getColor(
									R.color.black_80));
				}
			});
			femaleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					cacheGender = "female";
					maleButton.setBackgroundResource(R.color.transparent);
					maleButton
							.setTextColor(activity.getResources().getColor(
									R.color.black_80));
					femaleButton
							.setBackgroundResource(R.drawable.solid_right_corners_green);
					femaleButton
							.setTextColor(activity.getResources().getColor(
									R.color.white_100));
				}
			});
		}
		if (age) {
			ageView.setVisibility(View.VISIBLE);
			// Must run before the button label is set, because it fills ages and sets cacheage.
			setAges();
			final Button ageButton = (Button) mDialog
					.findViewById(R.id.dialog_target_button_age);
			ageButton.setText(cacheage);
			final AlertDialog.Builder builder = new AlertDialog.Builder(
					mActivity);
			builder.setTitle("选择出生年份");
			builder.setSingleChoiceItems(ages, 29,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cacheage = ages[which];
							ageButton.setText(cacheage);
							dialog.dismiss();
						}
					});
			ageButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					builder.create().show();
				}
			});
		}
		if (weight) {
			weightView.setVisibility(View.VISIBLE);
			final EditText weightEditText = (EditText) mDialog
					.findViewById(R.id.dialog_target_edit_weight);
			cacheWeight = weightEditText.getText().toString();
			weightEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Reject a leading zero
					if (count == 1 && s.charAt(0) == '0') {
						// Example: typing 0 into an empty field gives count 1 with first char '0',
						// so the text is cleared. That setText fires this watcher again with count
						// 0, which stores the empty string in cacheWeight.
						weightEditText.setText("");
						return;
					}
					cacheWeight = s.toString();
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}

		Button sureButton = (Button) mDialog
				.findViewById(R.id.dialog_target_button_sure);
		sureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the weight section shown, confirming needs a non-empty weight. An empty
				// field shows a toast and keeps the dialog open.
				if (weight) {
					if (cacheWeight != null && !cacheWeight.isEmpty()) {
						// Weight travels as a key/value pair in an extra parameter array, while
						// gender and year are passed by position.
						String[] paramMap = { "weight", cacheWeight };
						RequestManager mRequestManager = new RequestManager(
								null);
						mRequestManager.userSetforCalorie(cacheGender,
								cacheage, new String[][] { paramMap });
						// Dismissal is requested before the listener runs.
						mDialog.dismiss();
						if (listener != null) {
							listener.onSure();
						}
					} else {
						Toast.makeText(activity, "请输入体重", Toast.LENGTH_SHORT)
								.show();
					}
				} else {
					// Without weight, only gender and year are sent, and each is null if its
					// section was hidden.
					RequestManager mRequestManager = new RequestManager(null);
					mRequestManager.userSetforCalorie(cacheGender, cacheage);
					mDialog.dismiss();
					if (listener != null) {
						listener.onSure();
					}
				}
			}
		});
	}

	public onSureListener getListener() {
		return listener;
	}

	/**
	 * Returns this so the call can be chained after the constructor.
	 */
	public TargetDialog setListener(onSureListener listener) {
		this.listener = listener;
		return this;
	}

	public void setTitle(String title) {
		this.titleView.setText(title);
	}

	public void show() {
		mDialog.show();
	}

	public void dismiss() {
		mDialog.dismiss();
	}

	/**
	 * Fills ages with 100 years counting back from the current year. With current year Y, ages[0]
	 * is Y, ages[29] is Y minus 29 and ages[99] is Y minus 99. The subtraction runs before the
	 * string concatenation, so each entry is a plain year number.
	 */
	private void setAges() {
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		ages = new String[100];
		for (int i = 0; i < 100; i++) {
			ages[i] = year - i + "";
		}
		// The default is the year 29 back, which matches index 29 pre-checked in the picker.
		cacheage = ages[29];
	}

	public interface onSureListener {
		public void onSure();
	}
}
