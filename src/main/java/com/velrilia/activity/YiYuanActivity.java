/*
 * Shows a one-off offer, takes payment for it through the Alipay SDK and then polls the server
 * until the order is settled. getData loads the offer into entity, and initData either shows the
 * offer text or hides the buy button once it has expired. Buying runs getPayData, whose reply
 * fills e and passes its requestData string to pay; pay runs PayTask on a worker thread and posts
 * the result to mHandler. A success status starts paySatatus, which looks the order up by e's
 * trade number and, while the status is still "newly", re-queries every two seconds through
 * handle. A consumed order updates the stored expiry and broadcasts it, and every request replaces
 * cHandler with a handler for that one reply.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.AccounEntity;
import com.velrilia.entity.OrderEntity;
import com.velrilia.entity.PayDataEntity;
import com.velrilia.entity.PayResult;
import com.velrilia.entity.YiYuanEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.PayDialog;
import com.velrilia.view.ToRLDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.umeng.analytics.MobclickAgent;

public class YiYuanActivity extends Activity {
	private ImageButton btnBack;
	private TextView tvContent;
	private Button btnBuy;
	private BufferDialog mBufferDialog;
	/**
	 * Set by the getPayData reply; paySatatus reads its out_trade_no, so it must run only after a
	 * pay-data reply has arrived.
	 */
	private PayDataEntity e;
	/**
	 * Set by the getData reply; initData and getPayData both read it, so the offer must load
	 * before the buy button works.
	 */
	private YiYuanEntity entity;
	private Handler cHandler;
	private RequestManager cRequestManager;
	private MyPreference pref;
	/**
	 * Counts "newly" status replies and is never reset, so retries share one budget for the life
	 * of the activity. Tracing: after the 10th "newly" reply the count is 10, which still allows
	 * an 11th query; an 11th "newly" makes it 11, and handle then shows a toast instead of
	 * querying again.
	 */
	private int requestCount = 0;
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	@SuppressLint("NewApi")
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				LogUtil.d("msg", "test");
				// 递归查订单状态
				if (requestCount > 10) {
					ToastUtil.showMessage(YiYuanActivity.this, "联系客服");
				} else {
					paySatatus();
				}
			}
				break;
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yiyuan);
		initView();
		getData();
	}

	public void initView() {
		pref = MyPreference.getInstance(this);
		btnBack = (ImageButton) findViewById(R.id.btn_left);
		btnBuy = (Button) findViewById(R.id.btn_order);
		tvContent = (TextView) findViewById(R.id.tv_content);
	
		btnBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Type 1 users go to phone binding if no phone is stored and to payment otherwise;
				// any other type gets a login/register dialog instead.
				if (Config.UserType == 1) {
					if (Config.mUserBrief.getPhone()==null||Config.mUserBrief.getPhone().isEmpty()) {
						Intent intent = new Intent(YiYuanActivity.this,BindingPhoneActivity.class);
						startActivity(intent);
					}else {
						getPayData();
					}
				} else {
					ToRLDialog dialog = new ToRLDialog(YiYuanActivity.this);
					dialog.setMsgView("10s注册，继续下一步。");
					dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
								@Override
								public void onLogin() {
									// Both dialog buttons set Config.needTurn and register this
									// activity with Config before opening their screen.
									Config.needTurn = true;
									Intent intent = new Intent(
											YiYuanActivity.this,
											LoginActivity.class);
									startActivity(intent);
									Config.addActivity(YiYuanActivity.this);
								}
							});
					dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
								@Override
								public void onRegister() {
									Config.needTurn = true;
									Intent intent = new Intent(
											YiYuanActivity.this,
											RegisterActivity.class);
									startActivity(intent);
									Config.addActivity(YiYuanActivity.this);
								}
							});
					dialog.show();

				}
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	/**
	 * Only the exact string "false" counts as still running; any other value, including "true",
	 * shows the expired text and removes the buy button.
	 */
	public void initData(){
		if(entity.getExpired().equals("false")){
			tvContent.setText("不限健身房，不限课程");
		}else{
			tvContent.setText("亲，该活动过期了哦，请关注下次活动吧。");
			btnBuy.setVisibility(View.GONE);
		}
	}
	
	public void getData() {
		// The dialog is created only here and reused by getPayData, which relies on onCreate
		// calling getData first.
		mBufferDialog = new BufferDialog(this);
		mBufferDialog.show();

		cHandler = new Handler() {
			public void handleMessage(Message msg) {

				switch (msg.what) {
				// 获取一元购信息
				case RequestManager.MSG_WHAT_YIYUAN:
					mBufferDialog.dismiss();
					Bundle bundler = msg.getData();
					int requestId = bundler.getInt("request", 0);
					if (requestId != -1) {
						String data = bundler.getString("response");
						LogUtil.d("tags", data);
						ResponseManager resMgr = new ResponseManager(data);
						try {
							if (resMgr.handleCmd(YiYuanActivity.this) == false) {
								if (resMgr.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser
											.parse(data);
									JsonObject dataObj = o.getAsJsonObject("data");
									entity = gson.fromJson(dataObj, YiYuanEntity.class);
									initData();
								}
							}
						
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									YiYuanActivity.this, e);
						}
					}
					break;
				default:
					break;
				}
			};
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getYiYuan();
	}

	public void getPayData() {
		mBufferDialog.show();
		cHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 获取一元购购买结果
				case RequestManager.MSG_WHAT_YIYUAN_DATA:
					mBufferDialog.dismiss();
					Bundle bundler = msg.getData();
					int requestId = bundler.getInt("request", 0);
					if (requestId != -1) {
						String data = bundler.getString("response");
						LogUtil.d("upload", data);
						ResponseManager resMgr = new ResponseManager(data);
						try {
							if (resMgr.handleCmd(YiYuanActivity.this) == false) {
								if (resMgr.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser
											.parse(data);
									JsonObject dataObj = o.getAsJsonObject("data");
									e = gson.fromJson(dataObj, PayDataEntity.class);
									// The same data object is mapped twice: once into
									// PayDataEntity for the trade number, and once to pull
									// requestData out as the raw string handed to PayTask.
									JsonPrimitive ppreqData = dataObj.getAsJsonPrimitive("requestData");
									String requestData = gson.fromJson(ppreqData, String.class);
									pay(requestData);
								}
							}
						
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									YiYuanActivity.this, e);
						}
					}
					break;
				default:
					break;
				}
			};
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.payDataYiYuan(entity.getItemId());
	}

	/**
	 * No buffer dialog is shown here, because this query can repeat several times in the
	 * background.
	 */
	public void paySatatus() {
		cHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// 验证订单信息
				case RequestManager.MSG_WHAT_PAY_STATUS:
					Bundle bundler = msg.getData();
					int requestId = bundler.getInt("request", 0);
					if (requestId != -1) {
						String data = bundler.getString("response");
						LogUtil.d("upload", data);
						ResponseManager resMgr = new ResponseManager(data);
						try {
							if (!resMgr.handleCmd(YiYuanActivity.this)) {
								if (resMgr.getCode() == 0) {
									Gson gson = new Gson();
									JsonParser parser = new JsonParser();
									JsonObject o = (JsonObject) parser
											.parse(data);
									JsonObject dataObj = o.getAsJsonObject("data");
									OrderEntity e = gson.fromJson(dataObj, OrderEntity.class);
									// Error "0" with status "consumed" finishes the purchase,
									// error "0" with "newly" schedules another query, and error
									// "1" asks the user to contact support; any other combination
									// does nothing.
									if (e.getOrderError().equals("0")&&e.getOrderStatus().equals("consumed")){
										JsonObject aob=dataObj.getAsJsonObject("userBrief").getAsJsonObject("account");
										AccounEntity aEntity = gson.fromJson(aob, AccounEntity.class);
										// The new expiry is written to preferences and
										// Config.mUserBrief, then broadcast with
										// "com.velrilia.updata.my" so other screens can show it.
										pref.setCardTime(aEntity.getExpire());
										// The trial flag is only ever set to true here, never
										// cleared.
										if (aEntity.getOnTrial().equals("true")) {
											pref.setonTrial(true);
										}
										Config.mUserBrief.setExpire(aEntity.getExpire());
										LogUtil.d("data", aEntity.getExpire());
										Intent intent1 = new Intent("com.velrilia.updata.my");
										intent1.putExtra("data", aEntity.getExpire());
										sendBroadcast(intent1);
										PayDialog dialog = new PayDialog(YiYuanActivity.this);
										dialog.setMsgView(e.getSuccessMsg());
										// The listener is empty, so the dialog button only closes
										// the dialog.
										dialog.setOnLoginListener(new PayDialog.OnLoginListener() {
											@Override
											public void onLogin() {
											}
										});
										dialog.setLoginButton("预定/去健身房");
										dialog.show();
									}else if (e.getOrderError().equals("0")&&e.getOrderStatus().equals("newly")){
										requestCount ++;
											// The wait happens on a new thread so the UI thread is
											// not blocked; the message it posts goes to handle,
											// which decides whether to query again.
											new Thread(new Runnable() {
													public void run() {
														// 开启线程休眠两秒后再调用
														try {
															Thread.sleep(2000);
														} catch (InterruptedException e) {
															e.printStackTrace();
														}
														Message msg = new Message();
														msg.what = 1;
														handle.sendMessage(msg);
													}
												}).start();
										
									}else if(e.getOrderError().equals("1")){
										ToastUtil.showMessage(YiYuanActivity.this, "联系客服");
										}
								}
							}
				
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(
									YiYuanActivity.this, e);
						}
					}
					break;
				default:
					break;
				}
			};
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.payOk(e.getOut_trade_no());
	}



	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				// msg.obj is the raw result string returned by PayTask, which PayResult splits to
				// get the status code.
				PayResult payResult = new PayResult((String) msg.obj);
				String resultStatus = payResult.getResultStatus();
				// 判断resultStatus 为“9000”则代表支付成功
				LogUtil.d("code",resultStatus);
				if (TextUtils.equals(resultStatus, "9000")) {
					paySatatus();
					// 递归查状态
					
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表还在等待支付结果确认
					if (TextUtils.equals(resultStatus, "8000")) {
						Toast.makeText(YiYuanActivity.this, "支付结果确认中",
								Toast.LENGTH_SHORT).show();

					} else {
						// 其他值就可以判断为支付失败
						Toast.makeText(YiYuanActivity.this, "支付失败",
								Toast.LENGTH_SHORT).show();

					}
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(YiYuanActivity.this, "检查结果为：" + msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};
	/**
	 * PayTask.pay blocks until the payment flow ends, so it runs on its own thread and sends its
	 * result back to the main thread through mHandler with SDK_PAY_FLAG. The try block covers only
	 * creating and starting the thread, not the work done inside run.
	 */
	public void pay(final String requestData) {

		try {
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					PayTask alipay = new PayTask(YiYuanActivity.this);
					String result = alipay.pay(requestData);
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};
			// 必须异步调用
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} catch (Exception e) {
		}

	}


	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent pairs this call with onPause to time each visit to the screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
