/*
 * Lets the user pick one plan (an intent) from a server-supplied list and start it. onCreate
 * builds the views and listeners, then creates the Handler, hands it to a RequestManager and sends
 * the choose request while a BufferDialog is shown. Replies come back to that Handler, keyed by
 * msg.what. The choose reply fills intentDetails and refreshes the adapter, and a row tap stores
 * the chosen index in selected. The setup button sends that item's id, and a successful reply
 * opens HomeActivity. The adapter and the click handlers all read the shared intentDetails and
 * selected fields.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ViewFlipper;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.IntentDetail;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ActivityUitl;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.view.BufferDialog;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChooseActivity extends Activity {
	private ViewFlipper mFlipper;
	private String recordId;
	
	private ListView intentListView;
	private Button titleButton;
	private Button setup1Button;
	private Button toIndex3Button;
	private Button toBefore3Button;
	private ImageButton backButton;
	
	private Handler mHandler;
	private BufferDialog mBufferDialog;
	private RequestManager mRequestManager;
	
	/**
	 * Index into intentDetails of the chosen row, -1 until a row is tapped; it is one less than
	 * the ListView position because of the header row.
	 */
	private int selected = -1;
	private BaseAdapter adapter;
	private List<IntentDetail> intentDetails;
	
	/**
	 * Comes from the launching Intent; when true the back button is shown and the back key
	 * finishes normally, otherwise the back key goes to ActivityUitl.onBackPressed.
	 */
	private boolean canCancel = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose);
		// Must be read before loadView, which uses it to decide whether the back button is shown.
		this.canCancel = getIntent().getBooleanExtra("canCancel", false);
		loadView();
		loadLinstener();
		// The Handler has to exist before the RequestManager is built, because it is passed in as
		// the target for replies.
		createHandler();
		mBufferDialog = new BufferDialog(this);
		mRequestManager = new RequestManager(mHandler);
		mRequestManager.choose();
		mBufferDialog.show();
	}
	
	private void loadView(){
		mFlipper = (ViewFlipper) findViewById(R.id.choose_flipper);
		intentListView = (ListView)findViewById(R.id.choose1_list_intents);
		setup1Button = (Button) findViewById(R.id.choose_button_setup);
		toIndex3Button = (Button) findViewById(R.id.choose3_button_to_index);
		toBefore3Button = (Button) findViewById(R.id.choose3_button_tobefore);
		titleButton = (Button) findViewById(R.id.choose_button_title);
		titleButton.setText("选择");
		backButton = (ImageButton) findViewById(R.id.choose_button_back);
		backButton.setVisibility(View.GONE);
		// Stays disabled until getView draws the selected row, so a click can only happen once
		// selected points at a listed item.
		setup1Button.setEnabled(false);
		if (canCancel) {
			backButton.setVisibility(View.VISIBLE);
			backButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					ChooseActivity.this.finish();
				}
			});
		}
	}
	
	private void loadLinstener(){
		setup1Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBufferDialog.show();
				// Sends the id of the chosen item; the reply is handled under
				// MSG_WHAT_RESPONSE_SETUP.
				mRequestManager.setup(intentDetails.get(selected).getId(), null);
			}
		});
		toBefore3Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChooseActivity.this, BodyDataActivity.class);
				intent.putExtra("type", false);
				intent.putExtra("id", recordId);
				startActivity(intent);
				Config.addActivity(ChooseActivity.this);
			}
		});
		toIndex3Button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActivityUitl.startActivity(ChooseActivity.this, HomeActivity.class);
			}
		});
		
		adapter = new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = getLayoutInflater();
				View v = inflater.inflate(R.layout.choose1_item, null);
				
				ImageView ivlabel = (ImageView)v.findViewById(R.id.choose1_item_image_label);
				TextView tvname = (TextView)v.findViewById(R.id.choose1_item_text_name);
				TextView tvcontext = (TextView)v.findViewById(R.id.choose1_item_text_context);
				final IntentDetail intentDetail = intentDetails.get(position);
				tvname.setText(intentDetail.getTitle());
				tvcontext.setText(intentDetail.getIntro());
				
				ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO + intentDetail.getCoverSmallUrl(), ivlabel, ImageUitl.options);
				
				ImageView ivselected = (ImageView)v.findViewById(R.id.choose1_item_image_selected);
				Button play = (Button)v.findViewById(R.id.choose1_item_button_play);
				Button detail = (Button)v.findViewById(R.id.choose1_item_button_detail);
				
				play.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChooseActivity.this, SimplePlayActivity.class);
						intent.putExtra("videoUrl", intentDetail.getPreview());
						startActivity(intent);
					}
				});
				
				detail.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(ChooseActivity.this, WebActivity.class);
						intent.putExtra("type", 1);
						intent.putExtra("id", intentDetail.getId());
						ChooseActivity.this.startActivity(intent);
					}
				});
				
				// Only the row matching selected gets the highlight, and drawing it also turns the
				// setup button into the enabled start button. Rows are inflated fresh on each
				// call, so every other row shows the layout's default look.
				if(selected == position){
					ivselected.setImageResource(R.drawable.choose_selected);
					tvname.setTextColor(getResources().getColor(R.color.yellow_100));
					setup1Button.setText("开始计划");
					setup1Button.setTextColor(getResources().getColor(R.color.black_80));
					setup1Button.setBackgroundResource(R.drawable.solid_corners_yellow);
					setup1Button.setEnabled(true);
				}
				return v;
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
				// Returns 0 until a choose reply has filled intentDetails, so the list shows only
				// its header before then.
				return intentDetails == null ? 0 : intentDetails.size();
			}
		};
		
		TextView header = new TextView(this);
		header.setText("点击即可选择");
		header.setTextSize(16);
		header.setTextColor(getResources().getColor(R.color.white_70));
		intentListView.addHeaderView(header);
		intentListView.setAdapter(adapter);
		
		// 位置 0 是列表头，数据项从 1 开始
		intentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the third data row gives position 3 and selected 2; notifyDataSetChanged
				// then redraws the rows so getView can highlight it.
				if (position > 0) {
					selected = position - 1;
					adapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	@SuppressLint("HandlerLeak")
	private void createHandler(){
		mHandler = new Handler(){
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case RequestManager.MSG_WHAT_RESPONSE_CHOOSE:
					Bundle data = msg.getData();
					int request = data.getInt("request", 0);
					// A request value of -1 ends handling here and only closes the dialog; a
					// missing key reads as 0 and falls through to parse the response.
					if(request == -1){
						mBufferDialog.dismiss();			
						break;
					}
					String response = data.getString("response");
					ResponseManager mResponseManager = new ResponseManager(response);
					try {
						// Data is shown only when handleCmd returns false and the code is 0; the
						// dialog is dismissed in every case after this block.
						if(!mResponseManager.handleCmd(ChooseActivity.this)){
							if(mResponseManager.getCode() == 0){
								JSONObject jsonObject = mResponseManager.getDate();
								showData(jsonObject);
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(ChooseActivity.this, e);
					}
					mBufferDialog.dismiss();
					break;
				case RequestManager.MSG_WHAT_RESPONSE_SETUP:
					data = msg.getData();
					request = data.getInt("request", 0);
					if(request == -1){
						mBufferDialog.dismiss();			
						break;
					}
					response = data.getString("response");
					mResponseManager = new ResponseManager(response);
					try {
						// Unlike the choose case, the result of handleCmd is ignored, and
						// HomeActivity opens whenever the code is 0.
						mResponseManager.handleCmd(ChooseActivity.this);
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(ChooseActivity.this, e);
					}
					
					if(mResponseManager.getCode() == 0){
						ActivityUitl.startActivity(ChooseActivity.this, HomeActivity.class);
					}
					mBufferDialog.dismiss();
					break;
				}
			};
		};
	}
	
	private void showData(JSONObject jsonObject){
		// A null or empty data object leaves the current list and selection untouched.
		if(null != jsonObject && jsonObject.length()>0){
			JSONArray intents = JSONUitl.getJSONArray(jsonObject, "intents");
			getIntents(intents);
			adapter.notifyDataSetChanged();
		}
	}
	
	private void getIntents(JSONArray intents){
		// Replaces the list instead of appending, so each reply shows only its own items while
		// selected keeps its old index.
		intentDetails = new ArrayList<IntentDetail>();
		for(int i=0; i<intents.length(); i++){
			IntentDetail intentDetail = new IntentDetail(JSONUitl.getJSONObject(intents, i));
			intentDetails.add(intentDetail);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
		// Without canCancel the default back behaviour is bypassed, so the user cannot simply
		// leave this screen.
		if(canCancel){
			super.onBackPressed();
		}else{
			ActivityUitl.onBackPressed(this);
		}
	}
	
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	
	protected void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
}
