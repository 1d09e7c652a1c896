/*
 * Shows one feed message and lets the user reply to it when the message allows replies. initData
 * prepares a shared toast, a buffer dialog and a RequestManager bound to mHandler, and takes the
 * FeedDetail passed in the "feedDetail" extra. initView binds the views and draws that first copy,
 * and go then asks the server for the full item by id. When the answer has code 0, mHandler
 * replaces feedDetail and draws the screen again. A reply is sent through a separate
 * RequestManager and handler, and the buffer dialog stays up until that response comes back.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.FeedDetail;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.ShuoMClickableSpan;
import com.velrilia.view.BufferDialog;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**Message Detail*/
public class FeedDetailActivity extends Activity {

    private ImageButton backImageButton;
    private Button titleButton;

    private View replyView;
    private TextView titleView;
    private TextView fromView;
    private TextView timeView;
    private TextView contentView;
    private WebView contentWebView;

    private EditText replyEditText;
    private Button replyButton;
    /**
     * Starts as an empty FeedDetail(null), is replaced by the intent extra, and is replaced again
     * by the server copy.
     */
    private FeedDetail feedDetail;

    private Handler mHandler;
    private Toast mToast;
    private BufferDialog mBufferDialog;
    private RequestManager mRequestManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView, because updateView reads feedDetail and mToast and go
        // reads the id.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feeddetail);
        initData();
        initView();
        go();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the shared toast so that a pending message does not stay on screen after the
        // activity is gone.
        mToast.cancel();
    }

    @SuppressLint({"ShowToast", "HandlerLeak"})
    private void initData() {
        // A single Toast is reused by changing its text, so a new message replaces the one showing
        // instead of queuing behind it.
        mToast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
        mBufferDialog = new BufferDialog(this);
        mBufferDialog.setTitle("");
        feedDetail=new FeedDetail(null);
        mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case RequestManager.MSG_WHAT_RESPONSE_FEED_VIEW:
                        String response = msg.getData().getString("response");
                        ResponseManager responseManager = new ResponseManager(response);
                        try {
                            // handleCmd may throw ActivityNotFoundException; it is handled here
                            // and the response code is still checked below.
                            responseManager.handleCmd(FeedDetailActivity.this);
                        }catch (ActivityNotFoundException e){
                            ExceptionHandler.handleException(FeedDetailActivity.this, e);
                        }
                        if (responseManager.getCode() == 0) {
                            mToast.setText("加载成功");mToast.show();
                            JSONObject json= responseManager.getDate();
                            // Takes the "feed" object from the response data and draws the screen
                            // again from it.
                            feedDetail=new FeedDetail(JSONUitl.getJSONObject(json, "feed"));
                            updateView();
                        } else {
                            mToast.setText("加载失败");mToast.show();
                        }
                        break;
                }
            }
        };
        // Responses to requests made through this manager arrive at mHandler as
        // MSG_WHAT_RESPONSE_FEED_VIEW messages.
        mRequestManager = new RequestManager(mHandler);
        Intent intent = getIntent();
        Serializable data = intent.getSerializableExtra("feedDetail");
        // The instanceof check keeps the placeholder when the extra is missing or has another
        // type.
        if (data != null && data instanceof FeedDetail) {
            feedDetail = (FeedDetail) data;
        }
    }

    private void initView() {
        backImageButton = (ImageButton) findViewById(R.id.label_button_back);
        titleButton = (Button) findViewById(R.id.label_button_title);
        titleView = (TextView) findViewById(R.id.feeddetail_text_title1);
        fromView = (TextView) findViewById(R.id.feeddetail_text_from);
        timeView = (TextView) findViewById(R.id.feeddetail_text_time);
        contentView = (TextView) findViewById(R.id.feeddetail_text_content);
        contentWebView = (WebView) findViewById(R.id.feeddetail_web_content);

        replyView = findViewById(R.id.fd_layout_reply);
        replyEditText = (EditText) findViewById(R.id.fd_edit_reply);
        replyButton = (Button) findViewById(R.id.fd_button_reply);

        // Hidden until updateView finds that the message allows replies.
        replyView.setVisibility(View.GONE);

        titleButton.setText("私信详情");
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updateView();
    }

    private void updateView() {
        String str = feedDetail.getTitle();
        // A title of type "user" is plain text; other types may carry inline link markup.
        if(feedDetail.getType().equals("user")){
            titleView.setText(str);
        }else{
            // In that markup, the text between the first ':' and the first '|' names the link
            // target, the text between "||" pairs is the link text, and the text after the last
            // '|' holds JSON arguments; for "…X||Intro||…" the target is "X" and the link text is
            // "Intro".
            if (feedDetail.getTitle().contains("||")) {
                JSONObject obj = null;
                try {
                    // The JSON runs from just after the last '|' to two characters before the last
                    // '}'; if parsing fails, obj stays null and is still passed to the span.
                    obj = new JSONObject(str.substring(str.lastIndexOf("|") + 1,
                            str.lastIndexOf("}") - 2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String view = str.substring(str.indexOf(":") + 1, str.indexOf("|"));
                LogUtil.d("str", view);
                LogUtil.d("pam", str.substring(str.lastIndexOf("|") + 1,
                        str.lastIndexOf("}") - 2));
                String title = str.substring(str.indexOf("|") + 2,
                        str.lastIndexOf("|") - 1);
                SpannableString spanttt = new SpannableString(title);
                ClickableSpan clickttt = new ShuoMClickableSpan(view,
                        FeedDetailActivity.this, obj);
                
                spanttt.setSpan(clickttt, 0, title.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                // The title is rebuilt as the text before the first '{', then the clickable link
                // text, then the text after the last '}'.
                titleView.setText(str.substring(0, str.indexOf("{")));
                titleView.append(spanttt);
                titleView.append(str.substring(str.lastIndexOf("}") + 1,
                        str.length()));
                // The LinkMovementMethod is what lets taps reach the ClickableSpan.
                titleView.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                titleView.setText(str);
            }
        }
        
        fromView.setText(feedDetail.getFrom());
        timeView.setText(Config.parseTime(feedDetail.getStart()));
        contentView.setText(feedDetail.getContent());

        // The content goes into both the TextView and the WebView; the WebView renders it as HTML
        // with JavaScript turned off.
        contentWebView.getSettings().setJavaScriptEnabled(false);
        contentWebView.loadData(feedDetail.getContent(), "text/html; charset=UTF-8", "utf-8");

        if (feedDetail.isReplyAble()) {
            replyView.setVisibility(View.VISIBLE);
            // The listener is only attached when replies are allowed, so the hidden button does
            // nothing otherwise.
            replyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String replyContent = replyEditText.getText().toString();
                    // Trimming first means input made only of spaces counts as empty.
                    replyContent = replyContent.trim();
                    if (null == replyContent || replyContent.isEmpty()) {
                        mToast.setText("未输入内容");mToast.show();
                        return;
                    } else {
                        // Sends the feed id, the id of the message's sender, a subject built from
                        // the current user's name, and the trimmed text.
                        sendReply(feedDetail.getId(),
                                feedDetail.getUserBrief().getId(),
                                "用户 " + Config.mUserBrief.getName() + " 回复你",
                                replyContent);
                    }
                }
            });
        }
    }

    private void go() {
        // The request runs asynchronously, so the "loading" toast shows while the screen still has
        // the copy passed in.
        getFeedItem(feedDetail.getId());
        mToast.setText("加载中");
        mToast.show();
    }

    /**
     * Get Feed Item Info
     * @param id
     */
    private void getFeedItem(String id) {
        mRequestManager.feedView(id);
    }

    @SuppressLint("HandlerLeak")
    private void sendReply(String feedID, String userId, String subject, String content) {
        // Each reply gets its own Handler and RequestManager, so reply responses never reach the
        // feed-view handler.
        Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case RequestManager.MSG_WHAT_RESPONSE_FEED_REPLY:
                        mBufferDialog.dismiss();
                        String response = msg.getData().getString("response");
                        ResponseManager responseManager = new ResponseManager(response);
                        try {
                            responseManager.handleCmd(FeedDetailActivity.this);
                        }catch (ActivityNotFoundException e){
                            ExceptionHandler.handleException(FeedDetailActivity.this, e);
                        }
                        if (responseManager.getCode() == 0) {
                            replyEditText.setText("");
                            mToast.setText("回复成功");mToast.show();
                        } else {
                            mToast.setText("回复失败");mToast.show();
                        }
                        break;
                }
            }
        };
        RequestManager requestManager = new RequestManager(mHandler);
        // Send Reply
        String note="";
        // An empty note is sent with the reply.
        requestManager.sendReply(feedID, userId, content,note);
        // The dialog blocks the screen until the reply response arrives; the handler dismisses it
        // on any result.
        mBufferDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Tells the analytics agent that this page has resumed; onPause reports the matching
        // pause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
