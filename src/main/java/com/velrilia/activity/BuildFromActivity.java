/*
 * Shows a list of build records fetched from the server, with an empty-state layout when the user
 * has made none and a create row whose visibility follows a server flag. onCreate binds views,
 * starts the fetch, registers a receiver and then attaches listeners. Each request installs a
 * fresh Handler and RequestManager, and the handler parses the response into the shared entity
 * field. Item clicks and delete broadcasts both index into that entity's list by position, and a
 * successful delete triggers a fresh fetch through initData.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.velrilia.R;
import com.velrilia.adapter.BuildFromAdapter;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.BuildFromEntity;
import com.velrilia.entity.BuildFromListEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.umeng.analytics.MobclickAgent;

public class BuildFromActivity extends Activity {

	private MyPreference pref;
	private MybroadcastReceiver receiver;
	private ImageButton btnBack;
	private LinearLayout llNew;
	private Button btnNew;
	private ListView lvFrom;
	private LinearLayout llNone;
	
	private BufferDialog mBufferDialog;
	/**
	 * Reassigned by both initData and delete, so this field holds only the handler for the most
	 * recent request, and each handler reacts only to its own message code.
	 */
	private Handler cHandler;
    private RequestManager cRequestManager;
    
	/**
	 * Last parsed response: the adapter, item clicks and delete broadcasts all read its list, so
	 * ListView positions match indexes into getLists().
	 */
	private BuildFromEntity entity;
	private BuildFromAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buildfrom);
		// Views are bound before initData because its handler writes to lvFrom, llNone and llNew,
		// and the receiver created in initView must exist before addFilter registers it.
		initView();
		initData();
		addFilter();
		addListener();
	}
	public void initView(){
		pref=MyPreference.getInstance(this);
		receiver = new MybroadcastReceiver();
		btnBack=(ImageButton)findViewById(R.id.btn_left);
		llNew=(LinearLayout)findViewById(R.id.ll_from_new);
		btnNew=(Button)findViewById(R.id.btn_buildfrom_new);
		lvFrom=(ListView)findViewById(R.id.lv_buildfrom);
		llNone=(LinearLayout)findViewById(R.id.ll_buildfrom_none);
	}
	public void setView(){
		// Only the exact string "true" shows the create row, and any other value hides it; the
		// same string is stored through MyPreference.
		if(entity.getCanCreate().equals("true")){
			llNew.setVisibility(View.VISIBLE);
			pref.canCreate("true");
		}else{
			llNew.setVisibility(View.GONE);
			pref.canCreate("false");
		}
	}
	public void initData(){
        mBufferDialog = new BufferDialog(this);
        mBufferDialog.show();
   
        cHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle;
				String data;
				switch (msg.what) {
				case RequestManager.MSG_WHAT_GET_BUILDFROM:
					bundle = msg.getData();
					mBufferDialog.dismiss();
					// A request value of -1 marks a failed request; the dialog was already
					// dismissed above, so it does not stay on screen.
					if (bundle.getInt("request", 0) == -1) {
						break;
					}

					data = bundle.getString("response");
					LogUtil.d("upload", data);
					ResponseManager request = new ResponseManager(data);
					try {
						// Parsing continues only when handleCmd returns false and the code is 0.
						if (!request.handleCmd(BuildFromActivity.this)) {
							if (request.getCode() == 0) {
								Gson gson = new Gson();
								JsonParser parser = new JsonParser();
								// The entity is read from the nested "data" object rather than the
								// top-level response that carries the code.
								JsonObject asJsonObject = (JsonObject) parser.parse(data);
								JsonObject info = asJsonObject.getAsJsonObject("data");
								entity = gson.fromJson(info, BuildFromEntity.class);

								// For example, hasMade "true" fills the list from
								// entity.getLists() and hides llNone, while "false" shows llNone
								// and hides the ListView.
								if (entity.getHasMade().equals("true")) {
									adapter = new BuildFromAdapter(BuildFromActivity.this, entity.getLists());
									lvFrom.setAdapter(adapter);
									llNone.setVisibility(View.GONE);
									lvFrom.setVisibility(View.VISIBLE);
								} else {
									llNone.setVisibility(View.VISIBLE);
									lvFrom.setVisibility(View.GONE);
								}
								setView();
								mBufferDialog.dismiss();
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(BuildFromActivity.this, e);
					}
					break;
				}
			}

			
		};
		cRequestManager=new RequestManager(cHandler);
		cRequestManager.getBuildFrom();
	}
	 public void delete(String delid) {

	        mBufferDialog = new BufferDialog(this);
	        mBufferDialog.show();
	   
	        cHandler = new Handler() {
				
				@Override
				public void handleMessage(Message msg) {
					Bundle bundle;
					String data;
					switch (msg.what) {
					case RequestManager.MSG_WHAT_BUILDITEM_DEL:
						bundle = msg.getData();
						if (bundle.getInt("request", 0) == -1) {
							break;
						}

						data = bundle.getString("response");
						LogUtil.d("data", data);
						ResponseManager request = new ResponseManager(data);
						try {
							if (!request.handleCmd(BuildFromActivity.this)) {
								if (request.getCode() == 0) {
								
									mBufferDialog.dismiss();
									// The list is refetched rather than edited locally, which
									// replaces entity and the adapter so indexes stay in line with
									// the server.
									initData();
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(BuildFromActivity.this, e);
						}
						break;
					}
				}

				
			};
			cRequestManager=new RequestManager(cHandler);
			cRequestManager.delBuildFrom(delid);

	    }
	
	public void addListener(){
		lvFrom .setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Intent intent = new Intent(BuildFromActivity.this,BuildFromInfoActivity.class);
				// arg2 is the clicked position, used directly as an index into entity.getLists();
				// the info screen receives that record id with type "info".
				intent.putExtra("id",((BuildFromListEntity) entity.getLists().get(arg2)).getRecordId());
				intent.putExtra("type", "info");
				startActivity(intent);
			}
		});
		llNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The row and the button lead to the same create screen; anonymous users get the
				// login dialog instead.
				if (Config.mUserBrief.isAnon()) {
					Util.showLogDialog(BuildFromActivity.this);
				}else{
					Intent intent = new Intent(BuildFromActivity.this,BuildFromEditActivity.class);
					intent.putExtra("type", "new");
					startActivity(intent);
				}
			}
		});
		btnNew.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (Config.mUserBrief.isAnon()) {
					Util.showLogDialog(BuildFromActivity.this);
				}else{
					Intent intent = new Intent(BuildFromActivity.this,BuildFromEditActivity.class);
					intent.putExtra("type", "new");
					startActivity(intent);
				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				BuildFromActivity.this.finish();
			}
		});
	}
	public void addFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.velrilia.updata.buildfrom.refresh");
		filter.addAction("com.velrilia.updata.buildfrom.del");
		SystemUtil.registerReceiver(this, receiver, filter);// 注册监听
	}
	class MybroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent arg1) {
			if(arg1.getAction().equals("com.velrilia.updata.buildfrom.refresh")){
				initData();
			}else if(arg1.getAction().equals("com.velrilia.updata.buildfrom.del")){
				// The "index" extra arrives as a string: "2" resolves to the third item of the
				// current list, and that item's record id is deleted.
				String id = ((BuildFromListEntity) entity.getLists().get(Integer.parseInt(arg1.getStringExtra("index")))).getRecordId();
				delete(id);
			}
		}
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in addFilter so the receiver is released when the activity
		// is destroyed.
		unregisterReceiver(receiver);

	}
	 @Override  
	    protected void onResume() {  
		    super.onResume();  
		    // MobclickAgent.onResume and onPause are paired in these two callbacks so the
		    // analytics session opens and closes with this screen.
		    MobclickAgent.onResume(this);
		  
	    }  
	    @Override  
	    protected void onPause() {  
		    super.onPause();  
		    MobclickAgent.onPause(this);
	    }  
}
