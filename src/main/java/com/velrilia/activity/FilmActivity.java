/*
 * Collects a link, a title and a description, uploads them, then polls the server until the
 * created item's status becomes "active", and then opens FilmFinishActivity with that item's
 * fields. onClick validates the three fields and calls submit, which shows a progress dialog and
 * sends the upload request. The upload response's data.id is stored in id and triggers upload(),
 * which queries the status. While the status is not "active", a background thread waits two
 * seconds and posts what=1 to handle, which calls upload() again. The dialog, id and retry counter
 * are shared across this whole chain.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.entity.FilmTinyEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.LogUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

@SuppressLint("HandlerLeak") 
public class FilmActivity extends Activity implements View.OnClickListener {
	private ImageButton ibBack;
	private TextView tvTitle;
	private EditText edUrl, edTitle, edContent;
	private Button btnSub;
	/**
	 * Server id taken from the upload response; every status query in upload() sends it.
	 */
	private String id;
	/**
	 * Last parsed status entity; once its status is "active", its fields become the extras for the
	 * next screen.
	 */
	private FilmTinyEntity film;//美拍链接处理状态实体对象
	private RequestManager cRequestManager;
	private Handler cHandler;
	/**
	 * Created in submit and kept open across all status polls, so the handlers close it when the
	 * flow ends.
	 */
	private BufferDialog mBufferDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_film);
		initView();
		addListener();
	}

	public void initView() {
		//初始化视图
		ibBack = (ImageButton) findViewById(R.id.btn_lift);
		tvTitle = (TextView) findViewById(R.id.tv_public_title);
		tvTitle.setText("创建绝招");
		edUrl = (EditText) findViewById(R.id.ed_url);
		edTitle = (EditText) findViewById(R.id.ed_title);
		edContent = (EditText) findViewById(R.id.ed_content);
		btnSub = (Button) findViewById(R.id.btn_submit);

	}
	@SuppressLint("HandlerLeak")
	public void submit() {
		//提交美拍链接
		mBufferDialog = new BufferDialog(this, "正在上传，请稍候");
		mBufferDialog.show();
		// A no-arg Handler binds to the current thread's Looper; submit runs from onClick on the
		// main thread, so this code can touch the dialog and toasts.
		cHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what){
				case RequestManager.MSG_WHAT_FILM_UPLOAD:
					Bundle data = msg.getData();
					// A request value of -1 ends handling here after closing the dialog.
					if(data.getInt("request", 0) == -1) {
						mBufferDialog.dismiss();
						ToastUtil.showMessage(FilmActivity.this, "上传失败");
						return;
					}
						String response = data.getString("response");
						ResponseManager manager = new ResponseManager(response);
						try {
							// When handleCmd returns true, the dialog is only closed; otherwise
							// code 0 means success, and any other code closes the dialog with no
							// toast.
							if (!manager.handleCmd(FilmActivity.this)) {	
								int code = manager.getCode();
								if (code == 0){
									Gson gson = new Gson();
									JsonParser parser  = new JsonParser();	
									JsonObject o = (JsonObject)parser.parse(response);
									// The id is read from data.id; if that field is absent, the
									// upload is reported as failed and no polling starts.
									JsonPrimitive idObj = o.getAsJsonObject("data").getAsJsonPrimitive("id");
									if(idObj != null){
										// Gson turns the primitive into text, so a numeric id such
										// as 42 is stored as "42".
										id = gson.fromJson(idObj, String.class);
										upload();
									}else{
										mBufferDialog.dismiss();
										ToastUtil.showMessage(FilmActivity.this, "上传失败");
									}
								} else {
									mBufferDialog.dismiss();
								}
							} else {
								mBufferDialog.dismiss();
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(FilmActivity.this, e);
						}
						break;
					}
				};
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.filmUpLoad(edUrl.getText().toString().trim(), edTitle.getText().toString().trim(), edContent.getText().toString().trim());
	}
	
	/**
	 * Counts status retries scheduled by upload(); handle gives up once the count exceeds 5.
	 */
	private int requestCount = 0;
	@SuppressLint("NewApi")
	Handler handle = new Handler() {
	      		
	      public void handleMessage(Message msg) {
	            
	          switch(msg.what) {
	          	case 1 :
	          	LogUtil.d("msg","test");
	          	// Example: each non-active status adds one to the count, so the sixth non-active
	          	// reply sets it to 6; this check then resets it to 0, closes the dialog and stops
	          	// after six status queries in total.
	          	if(requestCount > 5){
	          		requestCount = 0;
	          		mBufferDialog.dismiss();
	          		ToastUtil.showMessage(FilmActivity.this, "上传失败");
	          		break;
	          	}
	          		upload();
	    
	          	default:
	          }
	      };
	};
	
	@SuppressLint("HandlerLeak")
	public void upload() {
		// Replaces cHandler with a status handler; each call builds a new RequestManager bound to
		// it.
		cHandler = new Handler(){
			public void handleMessage(android.os.Message msg) {
				switch (msg.what){
				case RequestManager.MSG_WHAT_FILM_STATUS:
					Bundle data = msg.getData();
					// A failed status request ends this round here and schedules no retry.
					if(data.getInt("request", 0) == -1)
						return;
						String response = data.getString("response");
						ResponseManager manager = new ResponseManager(response);
						try {
							if (!manager.handleCmd(FilmActivity.this)) {	
								int code = manager.getCode();
								if (code == 0){
									Gson gson = new Gson();
									JsonParser parser  = new JsonParser();
									JsonObject filmObj = ((JsonObject)parser.parse(response)).getAsJsonObject("data").getAsJsonObject("filmTiny");										
									film = gson.fromJson(filmObj, FilmTinyEntity.class);	
									// Any status other than "active" means the server is still
									// processing, so another query is scheduled.
									if(film.getStatus().equals("active")){
										mBufferDialog.dismiss();
										Intent intent=new Intent(FilmActivity.this,FilmFinishActivity.class);
										intent.putExtra("id", film.getId());
										intent.putExtra("cover", film.getCover());
										intent.putExtra("coverWithBtn", film.getCoverWithBtn());	
										intent.putExtra("status", film.getStatus());
										intent.putExtra("title", film.getTitle());
										startActivity(intent);
										FilmActivity.this.finish();
										}else{
											// 尚未处理完成，2秒后重新查询状态
											++requestCount;
		          	          				// The two-second wait runs on its own thread so the
		          	          				// main thread is not blocked; only the message send
		          	          				// reaches handle.
		          	          				Runnable run = new Runnable(){  
		          	          	            public void run(){  
		          	          	                 try {   
		          	          	                      Thread.sleep(2000);  
		          	          	                  } catch (InterruptedException e) {   
		          	          	                       e.printStackTrace();   
		          	          	                  }
		          	          	                                        
		          	          	                  Message msg = new Message();  
		          	          	                  msg.what = 1;  
		          	          	                  handle.sendMessage(msg);  
		          	          	                   
		          	          	             }  
		          	          	        };  		          	          	  
		          												new Thread(run).start();
									}
								}
							}
						} catch (ActivityNotFoundException e) {
							ExceptionHandler.handleException(FilmActivity.this, e);
						}
						break;
					}
				}
		};
		cRequestManager = new RequestManager(cHandler);
		cRequestManager.filmStatus(id);
	}
	public void addListener() {
		btnSub.setOnClickListener(this);
		ibBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_submit:
			// 点击提交绝招
			if (edUrl.getText().toString().trim() == null || edUrl.getText().toString().trim().equals("")) {
				ToastUtil.showMessage(FilmActivity.this, "美拍链接不能为空");
			}else if(edTitle.getText().toString().trim() == null || edTitle.getText().toString().trim().equals("")) {
				ToastUtil.showMessage(FilmActivity.this, "绝招标题不能为空");
			}else if(edContent.getText().toString().trim() == null || edContent.getText().toString().trim().equals("")) {
				ToastUtil.showMessage(FilmActivity.this, "绝招说明不能为空");
			}else {
				submit();
			}
			break;
		case R.id.btn_lift:
			finish();
			break;
		default:
			break;
		}
	}
}
