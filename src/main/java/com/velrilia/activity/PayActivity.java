/*
 * Drives the purchase screen for a monthly card. Card and wallet data are loaded from the server,
 * the user can apply either the wallet balance or a coupon code to get a price quote, and the
 * server then returns pay data. When the server asks for it, that data is passed to the Alipay SDK
 * on a worker thread, and the order status is then polled until the order is consumed. Every
 * network call builds a new RequestManager around a fresh Handler stored in the shared cHandler
 * field; responses arrive on the main thread and are parsed with Gson. Selection and warning flags
 * (yue, youhui, click, yuePay, youhuiPay) decide which request the pay button sends.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.AccounEntity;
import com.velrilia.entity.BuyCardEntity;
import com.velrilia.entity.CardInfoEntity;
import com.velrilia.entity.OrderEntity;
import com.velrilia.entity.PayResult;
import com.velrilia.entity.finalPriceBriefEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.PayDialog;
import com.velrilia.view.ToRLDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.umeng.analytics.MobclickAgent;

/**
 * Listens for clicks on the option checkboxes, the apply buttons, the agreement toggle and the
 * terms link. The back and pay buttons have their own anonymous listeners.
 */
public class PayActivity extends Activity implements OnClickListener {
    
	private ImageButton back;
	private BuyCardEntity cardEntity;
	private TextView tvTiaoKuan;
	private Button btnPay, btnYouHui, btnYue;
	private MyBroadCastReceiver receiver;
	private MyPreference pref;
	private EditText edYouHui;
	private ImageView ivAgree, ivYouHui, ivYue;
	/**
	 * Starts true, so paying is allowed until the user unticks the agreement; while it is false
	 * the pay button does nothing.
	 */
	private boolean isAgree = true;
	private LinearLayout llYouhui, llYue;
	private RequestManager cRequestManager;
	private TextView tvText, tvYue;
	private CardInfoEntity cEntity;
	private Handler cHandler;
	private TextView tvAddress, tvOriginalPrice, tvPrice;
	private TextView tvJiHuo;
	private BufferDialog mBufferDialog;
	private finalPriceBriefEntity priceEntity;
	/**
	 * Message code used to post the Alipay result string from the pay thread to mHandler;
	 * SDK_CHECK_FLAG only makes mHandler show a toast.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private static final int SDK_CHECK_FLAG = 2;
	/**
	 * Counts "newly" status replies and is never reset here. It reaches 11 on the eleventh pending
	 * reply, so handle stops after 11 status queries in total: the first plus 10 re-queries.
	 */
	private int requestCount = 0;
	private String orderId;
	/**
	 * Set after the user has been warned once that the selected option was not applied, so a
	 * second pay tap goes ahead at full price.
	 */
	private boolean youhuiPay, yuePay;
	/**
	 * Holds "yue" or "youhui" once getPrice got a usable quote for that option; the pay button
	 * forwards it to getPayData, and it is cleared whenever the selection changes.
	 */
	private String click = "";
	/**
	 * Created during field initialisation, so it is bound to the main looper and may touch views
	 * and call paySatatus.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);

				String resultStatus = payResult.getResultStatus();
				 LogUtil.d("code", resultStatus);

				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, "9000")) {
					// On success the order saved in orderId by getPayData is checked with the
					// server, not trusted from the SDK result alone.
					paySatatus(orderId);
					
				} else if (TextUtils.equals(resultStatus, "8000")) {
					// For this status only a toast is shown; no status query or reload follows.
					Toast.makeText(PayActivity.this, "支付结果确认中", Toast.LENGTH_SHORT).show();
				} else {
					// Any other status reloads card data so balance and price reflect the failed
					// attempt.
					getCardData();
					Toast.makeText(PayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case SDK_CHECK_FLAG: {
				Toast.makeText(PayActivity.this, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show();
				break;
			}
			default:
				break;
			}
		};
	};
	@SuppressLint("NewApi")
	Handler handle = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				 LogUtil.d("msg", "test");
				if(requestCount > 10){
					ToastUtil.showMessage(PayActivity.this, "联系客服");
					
				}else{
					paySatatus(orderId);
				}
				break;
				
			}			
		};
	};
	/**
	 * yue and youhui mark which option panel is selected; onClick keeps them mutually exclusive,
	 * and initView makes the wallet the default.
	 */
	private boolean youhui = false;
	private boolean yue = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        
        // Must run before getPrice or getPayData, because it creates mBufferDialog. Its reply is
        // handled on the main thread after onCreate returns, so initView has bound the views by
        // the time initData runs.
        getCardData();
        
        initView();
        regReceiver();
        addListener();
        
       
    }
    
    public void initView() {
    	// Wallet balance is the preselected option, which matches the wallet panel shown by
    	// default.
    	yue = true;
    	receiver = new MyBroadCastReceiver();
    	 ivAgree = (ImageView) findViewById(R.id.iv_pay_agree);
    	 tvTiaoKuan = (TextView) findViewById(R.id.tv_tiaokuan);
    	 pref = MyPreference.getInstance(this);
    	 tvYue = (TextView) findViewById(R.id.tv_yue);
    	 tvText = (TextView) findViewById(R.id.tv_pay_text);
    	 llYouhui = (LinearLayout) findViewById(R.id.ll_pay_youhuiquan);
    	 llYue = (LinearLayout) findViewById(R.id.ll_pay_yue);
    	 btnYouHui = (Button) findViewById(R.id.btn_use_youhui);
    	 btnYue = (Button) findViewById(R.id.btn_use_yue);
    	 ivYouHui = (ImageView) findViewById(R.id.iv_pay_youhui);
    	 ivYue = (ImageView) findViewById(R.id.iv_pay_yue);
    	 btnPay = (Button) findViewById(R.id.btn_pay);
         tvAddress = (TextView) findViewById(R.id.tv_pay_city);
         tvOriginalPrice = (TextView) findViewById(R.id.tv_pay_originalPrice);
         tvPrice = (TextView) findViewById(R.id.tv_pay_price);
         tvJiHuo = (TextView) findViewById(R.id.tv_jihuo);
         back = (ImageButton) findViewById(R.id.ib_back);
    	 edYouHui = (EditText) findViewById(R.id.ed_pay_youhuiquan);
    	 back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Tells other screens to refresh the wallet before this one closes; the back key
				// sends the same broadcast.
				Intent intent = new Intent("com.velrilia.update.wallet");
				sendBroadcast(intent);
				finish();
			}
		});
         tvJiHuo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Activation opens only when Config.UserType is 1; any other value offers login or
				// registration first, as the pay button does.
				if(Config.UserType == 1){
				Intent intent = new Intent(PayActivity.this, ActivateActivity.class);
				 
				startActivity(intent);
				Config.addActivity(PayActivity.this);
				finish();
				}else{
					ToRLDialog dialog = new ToRLDialog(PayActivity.this);
					dialog.setMsgView("10s注册，继续下一步。");
					dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
                		   @Override
                		   public void onLogin() {
                			  Config.needTurn = true;
                  	        Intent intent = new Intent(PayActivity.this, LoginActivity.class);
         					startActivity(intent);
         					Config.addActivity(PayActivity.this);
                  	        
                		   }
                		  });
                 	      dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
                     		   @Override
                     		   public void onRegister() {
                     			   Config.needTurn = true;
                     	        Intent intent = new Intent(PayActivity.this, RegisterActivity.class);
                     	        startActivity(intent);
                     	        Config.addActivity(PayActivity.this);
                     		   }
                     		  });
                 	       dialog.show();
				}
			}
		});
    }
    
    public void addListener() {
    	tvTiaoKuan.setOnClickListener(this);
   	 ivAgree.setOnClickListener(this);
    	ivYouHui.setOnClickListener(this);
    	ivYue.setOnClickListener(this);
    	btnYouHui.setOnClickListener(this);
    	btnYue.setOnClickListener(this);
    	btnPay.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Two-tap rule for the selected option. Example: wallet selected and no quote
				// applied (click is ""). The first tap only shows the hint and sets yuePay; the
				// second tap calls getPayData("") at full price. If no option is selected, the tap
				// pays at once.
				if(isAgree){
					if(Config.UserType == 1){
						// needPhone is compared as the text "true". The user is sent to bind a
						// phone first, and MyBroadCastReceiver later sets it to "false".
						if(cardEntity.getNeedPhone().equals("true")){
							Intent intent = new Intent(PayActivity.this, BindingPhoneActivity.class);
							startActivity(intent);
						}else{
							if(yue){
								 if(click.equals("yue")){
										getPayData(click);
									}else{
										if(yuePay){
											getPayData("");
										}else{
											tvText.setText("亲，您未使用余额哦，请使用余额，或不使用余额继续支付。");
											yuePay = true;
										}
										
									}
							}else if(youhui){
								if(click.equals("youhui")){
									getPayData(click);
									}else{
										if(youhuiPay){
											getPayData("");
										}
										else{
											tvText.setText("亲，您未使用优惠券哦，请使用优惠券，或不使用优惠券继续支付。");
											youhuiPay = true;
										}
										
									}
							}else{
								getPayData("");
							}
							
						}
						
					}else{
						ToRLDialog dialog = new ToRLDialog(PayActivity.this);
						dialog.setMsgView("10s注册，继续下一步。");
						dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
	                		   @Override
	                		   public void onLogin() {
	                			   Config.needTurn = true;
	                  	        Intent intent = new Intent(PayActivity.this, LoginActivity.class);
	         					startActivity(intent);
	         					Config.addActivity(PayActivity.this);
	                  	       
	                		   }
	                		  });
	                 	      dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
	                     		   @Override
	                     		   public void onRegister() {
	                     			  Config.needTurn = true;
	                     	        Intent intent = new Intent(PayActivity.this, RegisterActivity.class);
	                     	        startActivity(intent);
	                     	        Config.addActivity(PayActivity.this);
	                     		   }
	                     		  });
	                 	       dialog.show();
					}
					
			
				}
			}
		});
    }
    
    /**
     * Fills the card and balance views from the card-info reply; cardEntity and cEntity must
     * already be set.
     */
    public void initData(){
    	tvAddress.setText(cEntity.getIntroText());
    	
    	tvOriginalPrice.setText(cEntity.getOriginalPrice());
    	tvPrice.setText(cEntity.getCurrentPrice());
    	tvYue.setText("余额:"+cardEntity.getWealthBrief().getCoin());
    	// A pendingCoin other than the text "0" means part of the balance is held by an unfinished
    	// order, so a notice replaces the hint text.
    	if(!cardEntity.getWealthBrief().getPendingCoin().equals("0")){
    		tvText.setText("您有未完成的订单，所以该订单上的余额被冻结了。您可以到支付渠道里完成该订单，或者等待余额解冻。");
    	}
    	
    }
    
    /**
     * Asks the server for a final price. Type "yue" sends an empty code with the wallet flag "1";
     * any other type sends the coupon text with an empty wallet flag.
     */
    public void getPrice(final String type){
    	mBufferDialog.show();
    	cHandler = new Handler() {
    	 	@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {

    			case RequestManager.MSG_WHAT_PRICE:

    				mBufferDialog.dismiss();

    				Bundle data = msg.getData();

    				int request = data.getInt("request", 0);
    				// A request value of -1 only dismisses the dialog; nothing else changes.
    				if (request == -1) {

    					break;
    				}

    				String response = data.getString("response");

    				 LogUtil.d("data", response);

    				ResponseManager responseManager = new ResponseManager(response);
    				try {
    					// If ResponseManager handles a command in the reply, the rest of the
    					// parsing is skipped.
    					if (responseManager.handleCmd(PayActivity.this)) {
    						return;
    					}
    					if (responseManager.getCode() == 0) {
    						Gson gson = new Gson();
    						JsonParser parser = new JsonParser();

    						// 获取根节点
    						JsonObject o = (JsonObject) parser.parse(response);
    						JsonObject obj = o.getAsJsonObject("data").getAsJsonObject("finalPriceBrief");


							priceEntity = gson.fromJson(obj, finalPriceBriefEntity.class);
							 LogUtil.d("entity", priceEntity.toString());
							 if(type.equals("youhui")){
								 if(priceEntity.getCouponWrong().equals("true")){
								 tvText.setText("您输入的优惠码不可用，请检查是否有效。");
								 }
							 }
							// The four checks run in order and later matches overwrite tvText and
							// click, so if both coupon and wallet apply, the wallet text and
							// click="yue" win. finalPrice is compared as text, so only exactly "0"
							// counts as fully covered.
							if (priceEntity.getUseCoupon().equals("true")&&!priceEntity.getFinalPrice().equals("0")){
								click = "youhui";
								tvText.setText("优惠金额为"+priceEntity.getCouponReduce()+"元" +
										"  您还需支付"+priceEntity.getFinalPrice()+"元。");
							}
							if (priceEntity.getUseCoupon().equals("true")&&priceEntity.getFinalPrice().equals("0")){
								click = "youhui";
								tvText.setText("优惠金额为"+priceEntity.getCouponReduce()+"元。");
							}
							
							if (priceEntity.getUseWallet().equals("true")&&!priceEntity.getFinalPrice().equals("0")){
								tvText.setText("使用余额："+cardEntity.getWealthBrief().getCoin()+"元 ，您还需支付"+priceEntity.getFinalPrice()+"元。");
								click = "yue";
							}
							if (priceEntity.getUseWallet().equals("true")&&priceEntity.getFinalPrice().equals("0")){
								tvText.setText("使用余额" +priceEntity.getWalletReduce()+"元支付。 ");
								click = "yue";
							}
    					} 
    				} catch (ActivityNotFoundException e) {
    					ExceptionHandler.handleException(PayActivity.this, e);
    					return;
    				}

    				break;

    			default:
    				break;
    			}
    		}
    	};
    	
    	cRequestManager = new RequestManager(cHandler);
    	// The wallet request needs no input from the user; the coupon request reads whatever is in
    	// the code field right now.
    	if(type.equals("yue")){
    	cRequestManager.getPrice(cardEntity.getInfo().getItemId(), "", "1");
    	}else{
    		cRequestManager.getPrice(cardEntity.getInfo().getItemId(), edYouHui.getText().toString(), "");
    		LogUtil.d("youhuima",edYouHui.getText().toString());
    	}
    	
    }
    
    /**
     * Requests pay data for "i_card_month". Type "" sends neither code nor coins. "yue" sends the
     * walletCoin from the last quote, so getPrice must have succeeded first. "youhui" sends the
     * code field as it reads at pay time.
     */
    public void getPayData(final String  type){
    	 LogUtil.d("tyep", type+"465465");
    	mBufferDialog.show();
    	cHandler = new Handler() {
    	 	@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) {

    			case RequestManager.MSG_WHAT_GET_PAY_DATA:

    				mBufferDialog.dismiss();

    				Bundle data = msg.getData();
    				

    				int request = data.getInt("request", 0);
    				if (request == -1) {

    					break;
    				}

    				String response = data.getString("response");

    				 LogUtil.d("upload", response);

    				ResponseManager responseManager = new ResponseManager(response);
    				try {
    					if (responseManager.handleCmd(PayActivity.this)) {
    						return;
    					}
    					if (responseManager.getCode() == 0) {
    						Gson gson = new Gson();
    						JsonParser parser = new JsonParser();

    						// 获取根节点
    						JsonObject o = (JsonObject) parser.parse(response);
    						JsonPrimitive strObject = o.getAsJsonObject("data").getAsJsonPrimitive("go");
							String go = gson.fromJson(strObject, String.class);
							// Only go equal to "1" starts the Alipay SDK with requestData. Any
							// other value skips the SDK and goes straight to the status query.
							if(go.equals("1")){
							JsonPrimitive reqPrimitive = o.getAsJsonObject("data").getAsJsonPrimitive("requestData");
							JsonPrimitive orderId = o.getAsJsonObject("data").getAsJsonPrimitive("orderId");
							String requestData = gson.fromJson(reqPrimitive, String.class);
							// Stored in the field because mHandler reads it after the SDK returns
							// on another thread.
							PayActivity.this.orderId = gson.fromJson(orderId, String.class);
							
							pay(requestData);
							}else{
								JsonPrimitive idObj = o.getAsJsonObject("data").getAsJsonPrimitive("orderId");
								// Kept in the field too, as handle re-queries this order while it is pending.
								PayActivity.this.orderId = gson.fromJson(idObj, String.class);
								paySatatus(orderId);
							}
    					}
    				} catch (ActivityNotFoundException e) {
    					ExceptionHandler.handleException(PayActivity.this, e);
    					return;
    				}

    				break;

    			default:
    				break;
    			}
    		}
    	};
    	
    	cRequestManager = new RequestManager(cHandler);
    	if(type.equals("")){
    	cRequestManager.getPayData("i_card_month", "", "");
    	}else if(type.equals("yue")){
    		cRequestManager.getPayData("i_card_month", "", priceEntity.getWalletCoin());
    	}else if(type.equals("youhui")){
    		cRequestManager.getPayData("i_card_month", edYouHui.getText().toString(), "");
    	}
    	
    }
    
    /**
     * Makes a new BufferDialog on each call. It is called on start, after a failed payment and
     * after a consumed order.
     */
    public void getCardData(){
		mBufferDialog = new BufferDialog(this);
		mBufferDialog.show();
		cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				case RequestManager.MSG_WHAT_CARD_INFO:

					mBufferDialog.dismiss();

					Bundle data = msg.getData();
					
					int request = data.getInt("request", 0);
					if (request == -1) {

						break;
					}

					String response = data.getString("response");

					 LogUtil.d("data", response);

					ResponseManager responseManager = new ResponseManager(response);
					try {
						if (responseManager.handleCmd(PayActivity.this)) {
							return;
						}
						if (responseManager.getCode() == 0) {
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();

							// 获取根节点
							JsonObject o = (JsonObject) parser.parse(response);
							JsonObject requestData = o.getAsJsonObject("data");
							// Replaces cardEntity as a whole, so a needPhone value set by the
							// receiver is overwritten by the server's value on each reload.
							cardEntity = gson.fromJson(requestData, BuyCardEntity.class);
							cEntity = cardEntity.getInfo();
							initData();
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(PayActivity.this, e);
						return;
					}

					break;

				default:
					break;
				}
			}
		};
		
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.getCardInfo();
	}
    /**
     * Asks the server for the status of order id; unlike the other requests, no buffer dialog is
     * shown.
     */
    public void paySatatus(final String id){
    	cHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

			case RequestManager.MSG_WHAT_PAY_STATUS:

					Bundle data = msg.getData();
					
					 int request = data.getInt("request", 0);
					if (request == -1) {

						break;
					}

					String response = data.getString("response");

					 LogUtil.d("upload", response);

					ResponseManager responseManager = new ResponseManager(response);
					try {
						if (responseManager.handleCmd(PayActivity.this)) {
							return;
						}
						if (responseManager.getCode() == 0) {
							Gson gson = new Gson();
							JsonParser parser = new JsonParser();

							// 获取根节点
							JsonObject o = (JsonObject) parser.parse(response);
							JsonObject orderData = o.getAsJsonObject("data");
							OrderEntity e = gson.fromJson(orderData, OrderEntity.class);
							// A consumed order with error "0" counts as paid. The new expiry is
							// stored in preferences and Config.mUserBrief, other screens are told
							// to refresh, and card data is reloaded.
							if((e.getOrderError().equals("0"))&&(e.getOrderStatus().equals("consumed"))){
								JsonObject aob = orderData.getAsJsonObject("userBrief").getAsJsonObject("account");
								AccounEntity aEntity = gson.fromJson(aob, AccounEntity.class);
								pref.setCardTime(aEntity.getExpire());
								Config.mUserBrief.setExpire(aEntity.getExpire());
								 LogUtil.d("data", aEntity.getExpire());
							    Intent intent1 = new Intent("com.velrilia.updata.my");
							    intent1.putExtra("data", aEntity.getExpire());
                                sendBroadcast(intent1);
                                Intent intent2 = new Intent("com.velrilia.update.wallet");
                                sendBroadcast(intent2);
                                // Clears the warning flags and applied quote so the next purchase
                                // starts from the two-tap rule again.
                                yuePay = false;
                                youhuiPay = false;
                                click = "";
							    PayDialog dialog = new PayDialog(PayActivity.this);
							    dialog.setMsgView(e.getSuccessMsg());
							    dialog.setOnLoginListener(new PayDialog.OnLoginListener() {
		                		@Override
		                		public void onLogin() {
		                			
		                	
		                		}
		                		});
		                		dialog.setLoginButton("预定/去健身房");
		                		dialog.show();
		                		getCardData();
								
							}else if(e.getOrderError().equals("0")&&e.getOrderStatus().equals("newly")){
								// A "newly" order is still pending; the count feeds the stop limit
								// checked in handle.
								requestCount++;
								// 两秒后再次查询订单状态
								new Thread(new Runnable() {
									
									@Override
									public void run() {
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
								ToastUtil.showMessage(PayActivity.this, "联系客服");
							}
						}
					} catch (ActivityNotFoundException e) {
						ExceptionHandler.handleException(PayActivity.this, e);
						return;
					}

					break;

				default:
					break;
				}
			}
		};
		
		// Each call replaces cRequestManager and cHandler, so the handler of a request still in
		// flight stays referenced only by its own RequestManager.
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.payOk(id);
    }
	/**
	 * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread and hands the raw
	 * result string to mHandler with SDK_PAY_FLAG.
	 */
	public void pay(final String orderInfo) {
		try {
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					PayTask alipay = new PayTask(PayActivity.this);
					String result = alipay.pay(orderInfo);
					Message msg = new Message();
					msg.what = SDK_PAY_FLAG;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} catch (Exception e1) {

		}

	}

	/**
	 * get the sign type we use. 获取签名方式
	 *
	 */
	public String getSignType() {
		// Returns a fixed string in the key="value" form.
		return "sign_type=\"RSA\"";
	}
			
	 @Override
		public void onClick(View view) {
			switch (view.getId()) {
			
			// Tapping the selected wallet option clears it; selecting it also clears the coupon
			// option. Both branches reset click and the warning flags, so an earlier quote or
			// warning is not reused.
			case R.id.iv_pay_yue:
				if(yue){
					yue = false;
					youhuiPay = false;
					yuePay = false;
					click = "";
					llYue.setVisibility(View.GONE);
			    	ivYue.setBackgroundResource(R.drawable.check_2);
			    	tvText.setText("");
			    	
				}else{
					youhui = false;
					yue = true;
					youhuiPay = false;
					yuePay = false;
					click = "";
					tvText.setText("");
					llYue.setVisibility(View.VISIBLE);
					llYouhui.setVisibility(View.GONE);
					ivYouHui.setBackgroundResource(R.drawable.check_2);
					ivYue.setBackgroundResource(R.drawable.check_1);
				}
				break;
			// Mirror of the wallet toggle for the coupon option, keeping the two options
			// exclusive.
			case R.id.iv_pay_youhui:
				if(youhui){
					youhui = false;
					youhuiPay = false;
					yuePay = false;
					click = "";
					ivYouHui.setBackgroundResource(R.drawable.check_2);
					llYouhui.setVisibility(View.GONE);
					tvText.setText("");
				}else{
					youhuiPay = false;
					yuePay = false;
					youhui = true;
					yue = false;
					click = "";
					tvText.setText("");
					llYouhui.setVisibility(View.VISIBLE);
					llYue.setVisibility(View.GONE);
					ivYouHui.setBackgroundResource(R.drawable.check_1);
					ivYue.setBackgroundResource(R.drawable.check_2);
				}
				break;
				
			case R.id.btn_use_yue:
				// The balance is parsed as a double. Example: coin "0" gives 0 <= 0, so the full
				// current price is shown without asking the server.
				if(Double.parseDouble(cardEntity.getWealthBrief().getCoin()) <= 0){
					tvText.setText("使用余额为0，您还需支付"+cardEntity.getInfo().getCurrentPrice()+"元。");
				}else{
				getPrice("yue");
				}
				break;
				
			case R.id.btn_use_youhui:
				// An empty code only shows a toast; no quote is requested.
				if(edYouHui.getText().toString() == null || edYouHui.getText().toString().equals("")){
					
					ToastUtil.showMessage(PayActivity.this, "请输入优惠码");
				}else{
				getPrice("youhui");
				}
				break;
				
			// Flips isAgree and greys or greens the pay button to show whether paying is allowed.
			case R.id.iv_pay_agree:
				if(isAgree){
					ivAgree.setBackgroundResource(R.drawable.agree_no);
					isAgree = false;
					btnPay.setBackgroundResource(R.drawable.login_solid_corners_hui);
				}else{
					ivAgree.setBackgroundResource(R.drawable.agree_yes);
					isAgree = true;
					btnPay.setBackgroundResource(R.drawable.login_solid_corners_green);
				}
				break;
			case R.id.tv_tiaokuan:
				Intent intent = new Intent(PayActivity.this, WebActivity.class);
				// Opens the user agreement page in WebActivity, passing its address as "id" with
				// type 4.
				intent.putExtra("id", Config.URL_DOMAIN_ASSET + "/pages/assets?page=user_agreement");
				intent.putExtra("title", "用户协议");
				intent.putExtra("type", 4);
				startActivity(intent);
				break;

			default:
				break;
			}
		}
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)
	    {
	        switch(keyCode)
	        {
	            // Back key behaves like the back button: wallet refresh broadcast, then finish,
	            // before the default handling runs.
	            case KeyEvent.KEYCODE_BACK:
	            	Intent intent = new Intent("com.velrilia.update.wallet");
					sendBroadcast(intent);
					finish();
	            break;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	 /**
	  * Listens only for the phone-binding success action, so a bound phone unblocks the pay button
	  * without reloading.
	  */
	 public void regReceiver(){
    	 IntentFilter filter = new IntentFilter();
    	 filter.addAction("com.velrilia.bindingphone.ok");
    	 SystemUtil.registerReceiver(this, receiver, filter);
     }
	 
	 class MyBroadCastReceiver extends BroadcastReceiver {

 		@Override
 		public void onReceive(Context context, Intent intent) {

 			// Lets the next pay tap skip BindingPhoneActivity until getCardData replaces
 			// cardEntity.
 			if (intent.getAction().equals("com.velrilia.bindingphone.ok")) {
 				cardEntity.setNeedPhone("false");
 				
 		}

 		}

 	}
	 @Override
		protected void onResume() {
				super.onResume();
				// Umeng analytics session tracking, paired with onPause.
				MobclickAgent.onResume(this);
			}
		@Override
		protected void onPause() {
				super.onPause();
				MobclickAgent.onPause(this);
		}
}
