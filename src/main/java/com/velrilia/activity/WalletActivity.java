/*
 * Shows the wallet balance and a paged list of wallet records that grows as the user scrolls.
 * onCreate builds the views, requests page 1 through getWallet and then wires the listeners. Each
 * getWallet call shows a buffer dialog, sets the loading flag and installs a fresh handler. That
 * handler parses the reply into the balance text, the total page count and one inflated row per
 * record. Scrolling to the bottom asks for the next page only while no request is in flight, and
 * both back paths broadcast a wallet-update intent.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.walletRecordsEntity;
import com.velrilia.entity.wealthBriefEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.ObservableScrollView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.umeng.analytics.MobclickAgent;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class WalletActivity extends Activity{
	private ImageButton btnBack;
	private TextView tvMunny,tvTitle;
	private BufferDialog mBufferDialog;
	private ObservableScrollView sView;
	private  LayoutInflater layoutInflater;
	private LinearLayout llAddView;
	private Handler cHandler;
	private RequestManager cRequestManager;
	private wealthBriefEntity wealthBrief;
	/**
	 * One-based page number that only grows; every increment is followed at once by a getWallet
	 * call for the new page.
	 */
	private int page = 1;
	/**
	 * True from the start of getWallet until its handler gets the wallet reply, so the scroll
	 * listener cannot fire a second request for the same page.
	 */
	private boolean loading;
	/**
	 * Total page count kept as the string sent by the server, and parsed again on every scroll to
	 * the bottom.
	 */
	private String pageTotalNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wallet);
		initView();
		getWallet();
		addListener();
	}
	
	public void initView(){
		btnBack = (ImageButton)findViewById(R.id.btn_lift);
		tvMunny = (TextView)findViewById(R.id.tv_wallet_munny);
		tvTitle = (TextView)findViewById(R.id.tv_public_title);
		tvTitle.setText("我的钱包");
		mBufferDialog = new BufferDialog(this);
		sView = (ObservableScrollView) findViewById(R.id.sl_wallte);
		layoutInflater = getLayoutInflater();
		llAddView = (LinearLayout)findViewById(R.id.ll_wallet_addview);
	}
	
	/**
	 * Runs after each page is parsed, so the balance is rewritten with the wealthBrief of the
	 * latest page.
	 */
	public void initData(){
		tvMunny.setText(wealthBrief.getCoin());
	}
	public void addListener(){
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The broadcast is sent before finishing so receivers of
				// "com.velrilia.update.wallet" can refresh. The hardware back key sends the same
				// one.
				Intent intent = new Intent(
						"com.velrilia.update.wallet");
				sendBroadcast(intent);
				finish();
			}
		});
		sView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
			
			@Override
			public void onScrollChanged(ObservableScrollView scrollView, int x, int y,
					int oldx, int oldy) {
				// Content height minus viewport height is the largest scroll offset; e.g. content
				// 2400 and view 800 give 1600, so y reaching 1600 means the bottom.
				int scrollViewMeasuredHeight = sView.getChildAt(0).getHeight()
						- sView.getHeight();
				//换页请求
				
				if (y >= scrollViewMeasuredHeight && !loading) {
				// E.g. with pageTotalNum "3", page 2 moves to page 3 and loads it, while page 3
				// only shows the no-more toast.
				if(Integer.parseInt(pageTotalNum)>page){
					page++;
					getWallet();
				}else{
					ToastUtil.showMessage(WalletActivity.this, "没有更多了");
				}
			}
			
		}});
	}
	/**
	 * Sends the same update broadcast as the back button, then lets super handle the key so the
	 * default back behaviour still closes the screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent(
					"com.velrilia.update.wallet");
			sendBroadcast(intent);
		}
		return super.onKeyDown(keyCode, event);
	}
	@SuppressLint("HandlerLeak")
	public void getWallet(){
		mBufferDialog.show();
		loading = true;
		cHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				// 获取钱包信息
				case RequestManager.MSG_WHAT_WALLET:
					mBufferDialog.dismiss();
					loading = false;
					Bundle bundle = msg.getData();
					int requestId = bundle.getInt("request", 0);
					if ( requestId != -1 ){
						String data= bundle.getString("response");
						LogUtil.d("data", data);
						ResponseManager resMgr = new ResponseManager(data);
						try {
							// Parsing happens only when handleCmd returns false and the response
							// code is 0.
							if ( resMgr.handleCmd(WalletActivity.this) == false){
								if ( resMgr.getCode() == 0 ){
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser.parse(data);
									JsonObject mWealthBrief = o.getAsJsonObject("data").getAsJsonObject("wealthBrief");
									JsonArray jArray = o.getAsJsonObject("data").getAsJsonArray("walletRecords");
									JsonPrimitive jpPage = o.getAsJsonObject("data").getAsJsonPrimitive("pageTotalNum");//总页数
									pageTotalNum = gson.fromJson(jpPage, String.class);
									wealthBrief = gson.fromJson(mWealthBrief, wealthBriefEntity.class);
									initData();
									// Rows are appended to llAddView and never cleared, so records
									// from successive pages stack up in page order.
									for ( int i = 0; i < jArray.size(); i++ ){
										walletRecordsEntity a = gson.fromJson(jArray.get(i), walletRecordsEntity.class);
										addView(a);
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(WalletActivity.this, e);
						}
					}
					break;

				default:
					break;
				}
			};
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getWallte(page+"");
	}
	public void addView(walletRecordsEntity e){
		LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.item_wallet, null);
		TextView tvName = (TextView)view.findViewById(R.id.tv_wallet_name);
		TextView tvTime = (TextView)view.findViewById(R.id.tv_wallet_time);
		TextView tvAdd = (TextView)view.findViewById(R.id.tv_wallet_add);
		TextView tvYue = (TextView)view.findViewById(R.id.tv_wallet_yue);
		TextView tvType = (TextView)view.findViewById(R.id.tv_wallet_type);
		tvYue.setText(e.getTotalLeft());
		tvType.setText(e.getDisplayType());
		tvName.setText("("+e.getDisplayDetail()+") ");
		tvAdd.setText(e.getValue());
		LogUtil.d("fbaj", e.getValue().substring(0, 1));
		// getValue must be non-null and non-empty for substring(0, 1); a leading "-" picks red,
		// anything else green, e.g. "-5.00" is red and "10.00" green.
		if(e.getValue().substring(0, 1).equals("-")){
			tvAdd.setTextColor(Color.parseColor("#c8353f"));
		}else{
			tvAdd.setTextColor(Color.parseColor("#449900"));
		}
		
		tvTime.setText(timeStamp2Date(e.getTradeTime(), "yyyy-MM-dd HH:mm"));
		llAddView.addView(view);
	}
	
	   @SuppressLint("SimpleDateFormat")
	public static String timeStamp2Date(String seconds,String format){
        if(seconds == null || seconds.isEmpty() || seconds.equals("null")){
            return "";
        }
        if(format == null || format.isEmpty()){
            format = "yyyy-MM-dd HH:mm:ss";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(new Date(Long.valueOf(seconds+"000")));
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Analytics session tracking needs onResume and onPause to be called in matching pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
