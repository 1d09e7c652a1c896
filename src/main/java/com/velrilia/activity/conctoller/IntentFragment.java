/*
 * Fetches a list of choosable items from the server when the view is created, shows them in a
 * ListView under a text header, and lets the user pick one and confirm it. Network results come
 * back as Messages to mHandler, which parses them with ResponseManager. A choose response fills
 * intentDetails and redraws the list. A setup response with code 0 opens IntentOkActivity and
 * finishes the host activity. mBufferDialog is shown before each request and dismissed in every
 * handled response branch, including failures flagged with request -1.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.HomeActivity;
import com.velrilia.activity.IntentOkActivity;
import com.velrilia.activity.O2OActivity;
import com.velrilia.activity.SimplePlayActivity;
import com.velrilia.activity.WebActivity;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.IntentDetail;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.IntentDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IntentFragment extends MyFragment {

	private View rootView;
	private ListView intentListView;
	private Button setupButton;
	private ImageButton o2oButton;
	private BaseAdapter adapter;
	/**
	 * Index into intentDetails, not a ListView position, because the header row is subtracted on
	 * click; -1 means nothing is chosen yet.
	 */
	private int selected = -1;
	/**
	 * Stays null until the first successful choose response; getCount treats null as an empty
	 * list.
	 */
	private List<IntentDetail> intentDetails;
	private RequestManager mRequestManager;
	private BufferDialog mBufferDialog;
	private Handler mHandler;
	/**
	 * Taken from the setup response and passed on to IntentOkActivity.
	 */
	private String recordId;

	public IntentFragment() {
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_intent, container, false);

		loadView();
		loadLinstener();
		// Must run before the RequestManager is built, since its constructor receives mHandler and
		// would otherwise get null.
		createHandler();

		mBufferDialog = new BufferDialog(getActivity());
		mRequestManager = new RequestManager(mHandler);
		// Starts the list request; the dialog shown next stays up until the choose branch of the
		// handler dismisses it.
		mRequestManager.choose();
		mBufferDialog.show();
		
		return rootView;
	}

	private void loadView() {
		this.intentListView = (ListView) rootView
				.findViewById(R.id.choose1_list_intents);
		this.setupButton = (Button) rootView
				.findViewById(R.id.fragment_intent_button_setup);
		// Remains disabled until getView draws the selected row, so setup can't be pressed before
		// a choice exists.
		this.setupButton.setEnabled(false);
		this.o2oButton = (ImageButton) rootView.findViewById(R.id.fragment_intent_imagebutton_o2o);
		this.o2oButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),O2OActivity.class);
				startActivity(intent);
				Config.addActivity(getActivity());
			}
		});
	}

	private void loadLinstener() {
		this.setupButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new IntentDialog(getActivity()) {

					@Override
					public void rightButtonListener() {

					}

					@Override
					public void leftButtonListener() {
						mBufferDialog.show();
						// By the time this runs, selected is at least 0, since the button is only
						// enabled while the selected row renders; the reply arrives as
						// MSG_WHAT_RESPONSE_SETUP.
						mRequestManager.setup(
								intentDetails.get(selected).getId(), null);
					}
				}.show();
			}
		});

		adapter = new BaseAdapter() {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// A fresh row is inflated on every call and convertView is ignored, so each row's
				// button listeners bind to that row's own intentDetail.
				View view = getActivity().getLayoutInflater().inflate(
						R.layout.choose1_item, null);

				ImageView imageLabelView = (ImageView) view
						.findViewById(R.id.choose1_item_image_label);
				TextView textNameView = (TextView) view
						.findViewById(R.id.choose1_item_text_name);
				TextView textContextView = (TextView) view
						.findViewById(R.id.choose1_item_text_context);

				final IntentDetail intentDetail = intentDetails.get(position);
				textNameView.setText(intentDetail.getTitle());
				textContextView.setText(intentDetail.getIntro());

				String url = Config.URL_DOMAIN_PHOTO
						+ intentDetail.getCoverSmallUrl();
				ImageUitl.getImageLoader().displayImage(url, imageLabelView,
						ImageUitl.options);

				ImageView selectedView = (ImageView) view.findViewById(R.id.choose1_item_image_selected);
				Button playButton = (Button) view.findViewById(R.id.choose1_item_button_play);
				Button detailButton = (Button) view.findViewById(R.id.choose1_item_button_detail);
				
				
				
				playButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								SimplePlayActivity.class);
						intent.putExtra("videoUrl", intentDetail.getPreview());
						startActivity(intent);
					}
				});
				
				detailButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								WebActivity.class);
						intent.putExtra("type", 1);
						intent.putExtra("id", intentDetail.getId());
						startActivity(intent);
						
					}
				});
					
				// Only the chosen row gets the selected image and yellow title; unchosen rows keep
				// the default layout because each row is freshly inflated. Drawing the chosen row
				// also restyles and enables the setup button, and nothing disables it afterwards.
				if (selected == position) {
					selectedView.setImageResource(R.drawable.choose_selected);
					textNameView.setTextColor(getResources().getColor(R.color.yellow_100));
					setupButton.setText("更改计划");
					setupButton.setTextColor(getResources().getColor(R.color.black_80));
					setupButton.setBackgroundResource(R.drawable.solid_corners_yellow);
					setupButton.setEnabled(true);
				}

				return view;
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public Object getItem(int position) {
				return intentDetails.get(position);
			}

			@Override
			public int getCount() {
				return intentDetails == null ? 0 : intentDetails.size();
			}
		};

		TextView textView = new TextView(getActivity());
		textView.setText("点击即可选择");
		textView.setTextSize(16.0f);
		textView.setTextColor(getResources().getColor(R.color.white_70));

		// The header takes ListView position 0, so every item sits one position later than its
		// index in intentDetails.
		this.intentListView.addHeaderView(textView);
		this.intentListView.setAdapter(adapter);
		this.intentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// position 0 is the header view
				if (position > 0) {
					// Example: tapping the second item gives position 2, so selected becomes 1.
					selected = position - 1;
					// Redraws the rows so getView can highlight the new choice and enable the
					// setup button.
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private void createHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				//选择选修
				case RequestManager.MSG_WHAT_RESPONSE_CHOOSE: {
					Bundle data = msg.getData();
					// A value of -1 marks a failed request; when the key is missing the default 0
					// lets parsing go ahead.
					int request = data.getInt("request", 0);
					if (request == -1) {
						mBufferDialog.dismiss();
						break;
					}

					String response = data.getString("response");
					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						// The list is shown only when handleCmd returns false and the response
						// code is 0.
						if (!responseManager.handleCmd(getActivity())) {

							if (responseManager.getCode() == 0) {
								JSONObject jsonObject = responseManager.getDate();
								showData(jsonObject);
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(getActivity(), e);
					}
					
					try {
						// Asks the host to refresh its feed after every non-failed choose
						// response. The cast or the call may throw when the host isn't a
						// HomeActivity, and that exception is swallowed so the dialog still gets
						// dismissed.
						HomeActivity activity = (HomeActivity)getActivity();
						activity.refreshFeed();
					} catch (Exception e) {
					}

					mBufferDialog.dismiss();
					break;
				}
				//设置选修
				case RequestManager.MSG_WHAT_RESPONSE_SETUP: {
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					if (request == -1) {
						mBufferDialog.dismiss();
						break;
					}

					String response = data.getString("response");
					ResponseManager responseManager = new ResponseManager(
							response);
					try {
						// Unlike the choose branch, the handleCmd result is ignored here, and the
						// code is checked either way.
						responseManager.handleCmd(getActivity());
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(getActivity(), e);
					}
					
					if (responseManager.getCode() == 0) {
						setupButton.setVisibility(View.GONE);
						JSONObject data2 = responseManager.getDate();
						recordId = JSONUitl.getString(data2, "recordId");
						
						Intent intent = new Intent(getActivity(),IntentOkActivity.class);
						intent.putExtra("recordId", recordId);
						getActivity().startActivity(intent);
						// The host activity is closed once the confirmation screen has been
						// started.
						getActivity().finish();
					}
					mBufferDialog.dismiss();
					break;
				}
				}
			}
		};
	}

	private void showData(JSONObject jsonObject) {
		// A null or empty data object leaves the current list and adapter untouched.
		if (jsonObject != null && jsonObject.length() > 0) {
			// Reads the "intents" array out of the data object; each element becomes one
			// IntentDetail.
			JSONArray jsonArray = JSONUitl.getJSONArray(jsonObject, "intents");
			getIntents(jsonArray);
			adapter.notifyDataSetChanged();
		}
	}

	private void getIntents(JSONArray jsonArray) {
		// Replaces the whole list instead of appending to it, so each choose response shows only
		// the latest items.
		intentDetails = new ArrayList<IntentDetail>();
		for (int i = 0; i < jsonArray.length(); i++) {
			IntentDetail intentDetail = new IntentDetail(
					JSONUitl.getJSONObject(jsonArray, i));
			intentDetails.add(intentDetail);
			// Logs each item's preview URL, the same value the play button passes as videoUrl.
			LogUtil.d("url", intentDetail.getPreview());
		}
		adapter.notifyDataSetChanged();
	}

}
