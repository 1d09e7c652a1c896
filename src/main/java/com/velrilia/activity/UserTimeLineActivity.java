/*
 * Shows one user's timeline as rows inside a scroll view, fetched from the server a page at a
 * time. onCreate reads the user id, wires the views and listeners, registers the update receiver,
 * then calls getData for page 1. Each getData call builds a fresh Handler and RequestManager, and
 * the reply parses the JSON with Gson, records the total page count in page and appends one row
 * per list item, chosen by its type string. Scrolling to the bottom raises index and fetches the
 * next page while pages remain. The header row from addTop keeps the follow state in isFloow and
 * flips it through follow or unfollow requests.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.LocaltionData;
import com.velrilia.entity.ContentEntity;
import com.velrilia.entity.IntentendAttachEntity;
import com.velrilia.entity.IntentendcourseAttachEntity;
import com.velrilia.entity.PageEntity;
import com.velrilia.entity.TimeLineEntity;
import com.velrilia.entity.TypeEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.SystemUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.CourseView;
import com.velrilia.view.IntentStartView;
import com.velrilia.view.IntentendView;
import com.velrilia.view.MyView;
import com.velrilia.view.ObservableScrollView;
import com.velrilia.view.ToRLDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one user's timeline, loaded a page at a time, with each list entry added as a row view by
 * its type. The list is cleared and reloaded when a "com.velrilia.update_timeline" broadcast
 * arrives.
 */
public class UserTimeLineActivity extends Activity {

    /**
     * Container that every row view is appended to, in reply order; only the broadcast receiver
     * clears it.
     */
    private LinearLayout llAddview;
    private LayoutInflater layoutInflater;
    /**
     * Empty-state layout, shown in place of the scroll view whenever a reply's list is empty or
     * missing.
     */
    private LinearLayout llIsNone;
    private Button btnPublish;
    private String userId;
    private ImageButton btnBack;
    private MyBroadCastReceiver receiver;
    /**
     * Data object of the latest reply; addTop reads the user's status brief from it, so it must be
     * set before addTop runs.
     */
    private PageEntity pageEntity;
    /**
     * Total page count as text, taken from the latest reply; the scroll listener parses it with
     * Integer.parseInt.
     */
    private String page;
    /**
     * 1-based page number sent with each request; it is incremented before the next page is
     * fetched and reset to 1 by the broadcast receiver.
     */
    private int index = 1;
    private BufferDialog mBufferDialog;
    /**
     * Whether the shown user is followed; set when the header is built, flipped after each
     * successful follow or unfollow reply, and used to pick which request the follow button sends.
     */
    private boolean isFloow = false;
    /**
     * The reply's isMe value as a string, compared with "false" and "true" to decide whether the
     * header is added and which buttons it shows.
     */
    private String isme;
    /**
     * Replaced by a new Handler on every getData call, as is the RequestManager below it.
     */
    private Handler cHandler;
    private RequestManager cRequestManager;
    private ObservableScrollView sView;
    private MyPreference pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_timeline);
        // The "id" extra is the user whose timeline is loaded; every page request, the follow
        // requests and the letter screen use it.
        userId = getIntent().getStringExtra("id");
        initData();
        // The receiver is registered before the first load, so a refresh broadcast can arrive
        // while page 1 is still loading.
        regRecerver();
        getData(userId);
    }

    public void initData() {
        receiver = new MyBroadCastReceiver();
        btnPublish = (Button) findViewById(R.id.time_line_publish);
        layoutInflater = getLayoutInflater();
        pref=MyPreference.getInstance(this);
        sView = (ObservableScrollView) findViewById(R.id.sv_user_timeline);
        btnBack = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
        llAddview = (LinearLayout) findViewById(R.id.ll_user_time_line_addview);
        llIsNone = (LinearLayout) findViewById(R.id.ll_isnone);
        mBufferDialog = new BufferDialog(this);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserTimeLineActivity.this.finish();
            }
        });

        sView.setOnScrollListener(new ObservableScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
                // Largest scroll offset, found as content height minus viewport height; y at or
                // past it means the bottom is reached. Example: content 3000 and viewport 1200
                // give 1800, so y = 1800 triggers the check.
                int scrollViewMeasuredHeight = sView.getChildAt(0).getHeight() - sView.getHeight();

                LogUtil.d("scrool","x="+x+"     y="+y+"    oldx="+oldx+"     oldy="+oldy);
                if (y >= scrollViewMeasuredHeight) {
                    // Next page only while index is below the total. Example: page "3" and index 1
                    // raise index to 2 and fetch page 2; at index 3 a toast is shown instead.
                    if(Integer.parseInt(page)>index) {
                        index++;
                        getData(userId);
                    }else{
                        ToastUtil.showMessage(UserTimeLineActivity.this,"没有更多了");
                    }
                }

            }
        });

        btnPublish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Publishing needs a logged-in state from MyPreference; otherwise a dialog offers
                // login or register.
                if(pref.getIsLog()) {
                    Intent intent = new Intent(UserTimeLineActivity.this, TimeLinePublishActivity.class);
                    startActivity(intent);
                }else{
                    ToRLDialog dialog = new ToRLDialog(UserTimeLineActivity.this);
                    dialog.setMsgView("请登录或注册成为示例应用用户后继续该操作");
                    dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
                        @Override
                        public void onLogin() {
                            // Sets Config.needTurn, opens the login screen and passes this
                            // activity to Config.addActivity; the register branch below does the
                            // same with the register screen.
                            Config.needTurn = true;
                            Intent intent = new Intent(UserTimeLineActivity.this, LoginActivity.class);
                            startActivity(intent);
                            Config.addActivity(UserTimeLineActivity.this);
                        }
                    });
                    dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
                        @Override
                        public void onRegister() {
                            Config.needTurn = true;
                            Intent intent = new Intent(UserTimeLineActivity.this, RegisterActivity.class);
                            startActivity(intent);
                            Config.addActivity(UserTimeLineActivity.this);
                        }
                    });
                    dialog.setOnCancelListener(new ToRLDialog.OnCancelListener() {
                        @Override
                        public void onCancel() {

                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Shows the buffer dialog and sends an asynchronous request for page index of userId; the
     * handler built here appends that page's rows when the reply arrives.
     */
    private void getData(String playId) {
        mBufferDialog.show();
        cHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                    case RequestManager.MSG_WHAT_USER_TIME_LINE:
                        // Dismissed for every reply of this type before the request flag is
                        // checked, so a failed request also hides the dialog and leaves the rows
                        // unchanged.
                        mBufferDialog.dismiss();
                        Bundle data = msg.getData();
                        // A missing "request" value defaults to 0; only -1 skips all parsing.
                        int request = data.getInt("request", 0);
                        if (request != -1) {
                            String response = data.getString("response");
                            LogUtil.d("timeline", response);
                            ResponseManager responseManager = new ResponseManager(response);
                            try {
                                // Rows are built only when handleCmd returns false and the reply
                                // code is 0.
                                if (!responseManager.handleCmd(UserTimeLineActivity.this)) {
                                    if (responseManager.getCode() == 0) {
                                        Gson gson = new Gson();
                                        JsonParser parser = new JsonParser();
                                        // The reply is read twice: as a Gson tree for the
                                        // entities, and through ResponseManager's org.json data
                                        // for course targets. Both index the same "list" array, so
                                        // position i refers to the same item in each.
                                        JsonObject o = (JsonObject) parser.parse(response);
                                        JsonArray array = o.getAsJsonObject("data").getAsJsonArray("list");
                                        JsonObject page = o.getAsJsonObject("data");

                                        JsonPrimitive pIsme=page.getAsJsonPrimitive("isMe");
                                        isme = gson.fromJson(pIsme, String.class);

                                        pageEntity = gson.fromJson(page, PageEntity.class);
                                        // The page total is refreshed from every reply, so later
                                        // bottom-scroll checks use the newest count.
                                        UserTimeLineActivity.this.page = pageEntity.getTotalPage();

                                        // The header row is added only for the first page and
                                        // only when isMe is exactly "false".
                                        if(isme.equals("false") && index == 1) {
                                            addTop();
                                        }

                                        // An empty list hides the whole scroll view, even on a
                                        // later page when rows from earlier pages are already in
                                        // it.
                                        if (array == null || array.size() == 0) {
                                            llIsNone.setVisibility(View.VISIBLE);
                                            sView.setVisibility(View.GONE);
                                        }else{

                                            llIsNone.setVisibility(View.GONE);
                                            sView.setVisibility(View.VISIBLE);

                                            for (int i = 0; i < array.size(); i++) {
                                                JsonObject bg = array.get(i).getAsJsonObject();
                                                // Each item is decoded twice: TypeEntity for its
                                                // type string and TimeLineEntity for the fields that
                                                // all row builders share.
                                                TypeEntity e=gson.fromJson(bg, TypeEntity.class);
                                                TimeLineEntity uEntity = gson.fromJson(array.get(i), TimeLineEntity.class);
                                                //判断类型
                                                if (e.getType().equals("intentendcourse")) {
                                                    LogUtil.d("type","intentendcourse");
                                                    // Reads content.attach.targets of item i from the
                                                    // org.json data. Each key becomes a display name
                                                    // through Constants.TargetMap, or stays the raw key
                                                    // when it has no entry, and is paired with its
                                                    // "value" field. Example: a key with no map entry
                                                    // yields [key, value].
                                                    JSONObject responseManagerData = responseManager.getDate();
                                                    JSONArray managerData = JSONUitl.getJSONArray(responseManagerData, "list");
                                                    JSONObject userTimeline = managerData.getJSONObject(i);
                                                    JSONObject mContent = JSONUitl.getJSONObject(userTimeline, "content");
                                                    JSONObject mAttach = JSONUitl.getJSONObject(mContent, "attach");
                                                    JSONObject mTargetDatas = JSONUitl.getJSONObject(mAttach, "targets");
                                                    List<String[]> mTarget = new ArrayList<>();
                                                    Iterator<String> sIterator = mTargetDatas.keys();


                                                    while (sIterator.hasNext()) {
                                                        String mRequest = sIterator.next();
                                                        JSONObject mValue = JSONUitl.getJSONObject(mTargetDatas, mRequest);
                                                        LocaltionData localtionData = Constants.TargetMap.get(mRequest);
                                                        String mName = mRequest;
                                                        if (localtionData != null) {
                                                            mName = localtionData.getName();
                                                        }
                                                        mTarget.add(new String[]{mName, JSONUitl.getString(mValue, "value")});
                                                    }
                                                    LogUtil.d("name", mTarget.size() + "");
                                                    // The attach object under content is decoded into
                                                    // the course entity that the row view shows.
                                                    JsonObject obj = bg.getAsJsonObject("content").getAsJsonObject("attach");
                                                    IntentendcourseAttachEntity couEntity = gson.fromJson(obj, IntentendcourseAttachEntity.class);
                                                    addViewIntentendcourse(couEntity,uEntity,mTarget);
                                                } else if (e.getType().equals("intentrecord")) {
                                                    LogUtil.d("type", "intentrecord");
                                                    JsonObject obj = bg.getAsJsonObject("content").getAsJsonObject("attach");
                                                    IntentendAttachEntity endEntity = gson.fromJson(obj, IntentendAttachEntity.class);
                                                    LogUtil.d("entity",endEntity.toString());
                                                    addViewIntentrecord(endEntity,uEntity);
                                                } else if (e.getType().equals("intentend")) {
                                                    JsonObject obj = bg.getAsJsonObject("content").getAsJsonObject("attach");
                                                    IntentendAttachEntity endEntity = gson.fromJson(obj, IntentendAttachEntity.class);
                                                    addViewIntentend(endEntity,uEntity);
                                                    LogUtil.d("entity",endEntity.toString());
                                                } else if(e.getType().equals("user")) {
                                                    // A "user" item is decoded from its content object
                                                    // itself, not from an attach object.
                                                    JsonObject obj = bg.getAsJsonObject("content");
                                                    ContentEntity strEntity = gson.fromJson(obj, ContentEntity.class);
                                                    addViewUser(strEntity,uEntity);
                                                }
                                            }
                                        }

                                    }
                                }
                            } catch (ActivityNotFoundException e) {
                                // NOTE: manager错误
                                ExceptionHandler.handleException(UserTimeLineActivity.this, e);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        };
        // A new RequestManager is created on each call and bound to the Handler just built.
        cRequestManager = new RequestManager(cHandler);
        cRequestManager.userTimeLine(index + "", userId);
    }

    /**
     * Builds the header row from pageEntity's status brief: avatar, training totals, and the
     * follow and letter buttons. getData calls it only for page 1 when isMe is "false".
     */
    public void addTop() {
        LinearLayout view = (LinearLayout) layoutInflater.inflate(R.layout.addview_timeline_top, null);
        LinearLayout llMore = (LinearLayout) view.findViewById(R.id.ll_more);
        ImageView ivHead=(ImageView)view.findViewById(R.id.iv_usertimeline_head);
        TextView tvTime=(TextView)view.findViewById(R.id.tv_usertimeline_min);
        TextView tvNum=(TextView)view.findViewById(R.id.tv_usertimeline_num);
        TextView tvCalorie=(TextView)view.findViewById(R.id.tv_usertimeline_calorie);

        final View floow = view.findViewById(R.id.view_floow);
        final View  sixin = view.findViewById(R.id.view_sixin);

        // Avatar address is Config.URL_DOMAIN_PHOTO followed by the avatar path from the user
        // brief.
        ImageUitl.getImageLoader().displayImage(Config.URL_DOMAIN_PHOTO+ pageEntity.getUserStatusBrief().getUserTiny().getAvatarUrl(), ivHead, ImageUitl.myOptions);

        if(isme.equals("true")){
            btnPublish.setVisibility(View.VISIBLE);
            llMore.setVisibility(View.GONE);
        }else{
            llMore.setVisibility(View.VISIBLE);
            btnPublish.setVisibility(View.GONE);
        }

        // Only the exact string "false" counts as not followed; any other value is treated as
        // followed.
        if(pageEntity.getUserStatusBrief().getIsFollowed().equals("false")) {
            isFloow = false;
            floow.setBackgroundResource(R.drawable.timeline_floow);
        }else{
            floow.setBackgroundResource(R.drawable.timeline_isfloow);
            isFloow=true;
        }

        // Play duration is parsed as an int and integer-divided by 60 to show whole minutes.
        // Example: 150 gives 2.
        tvTime.setText("训练时长  "+Integer.parseInt(pageEntity.getUserStatusBrief().getPlayDuration())/60+"  分钟  |  ");
        tvNum.setText("完成训练  "+pageEntity.getUserStatusBrief().getPlayTimes()+"  次");
        tvCalorie.setText("训练热量  "+pageEntity.getUserStatusBrief().getPlayCalorie()+"  千卡");

        floow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follow actions need Config.UserType equal to 1; any other user type gets the
                // login or register dialog instead.
                if(Config.UserType==1){
                    Handler handler=new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            switch(msg.what){
                                case RequestManager.MSG_WHAT_FLOOW_USER:
                                    Bundle data=msg.getData();
                                    String response = data.getString("response");
                                    ResponseManager responseManager = new ResponseManager(response);
                                    try {
                                        if (!responseManager.handleCmd(UserTimeLineActivity.this)) {
                                            if (responseManager.getCode() == 0) {

                                                // The reply flips the state based on isFloow when
                                                // the reply arrives, which is the same flag that
                                                // chose the request sent below.
                                                if (isFloow == false) {
                                                    floow.setBackgroundResource(R.drawable.timeline_isfloow);
                                                    isFloow = true;
                                                    ToastUtil.showMessage(UserTimeLineActivity.this, "关注成功");

                                                } else {
                                                    isFloow = false;
                                                    floow.setBackgroundResource(R.drawable.timeline_floow);
                                                    // Only a successful unfollow broadcasts
                                                    // "com.velrilia.un.floow"; following sends nothing.
                                                    Intent intent=new Intent("com.velrilia.un.floow");
                                                    sendBroadcast(intent);
                                                    ToastUtil.showMessage(UserTimeLineActivity.this, "取消关注成功");
                                                }
                                            }
                                        }
                                    } catch (ActivityNotFoundException e) {
                                        // NOTE: manager错误
                                        ExceptionHandler.handleException(UserTimeLineActivity.this, e);
                                    }
                                    break;
                            }
                        }
                    };
                    // The operation string sent with the request, "floow" or "unfllow", is chosen
                    // from the current follow state.
                    if (isFloow == false) {
                        new RequestManager(handler).fllowUser(userId,"floow");
                    } else {
                        new RequestManager(handler).fllowUser(userId,"unfllow");
                    }
                }else{
                    ToRLDialog dialog = new ToRLDialog(UserTimeLineActivity.this);
                    dialog.setMsgView("10s注册，继续下一步。");
                    dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
                        @Override
                        public void onLogin() {
                            Config.needTurn = true;
                            Intent intent = new Intent(UserTimeLineActivity.this, LoginActivity.class);
                            startActivity(intent);
                            Config.addActivity(UserTimeLineActivity.this);
                        }
                    });
                    dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
                        @Override
                        public void onRegister() {
                            Config.needTurn = true;
                            Intent intent = new Intent(UserTimeLineActivity.this, RegisterActivity.class);
                            startActivity(intent);
                            Config.addActivity(UserTimeLineActivity.this);
                        }
                    });

                    dialog.show();
                }
            }
        });

        sixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The letter screen is opened with the same "id" extra, but only when
                // Config.UserType is 1.
                if(Config.UserType==1) {
                    Intent intent = new Intent(UserTimeLineActivity.this, LetterActivity.class);
                    intent.putExtra("id", userId);
                    startActivity(intent);
                }else{
                    ToRLDialog dialog = new ToRLDialog(UserTimeLineActivity.this);
                    dialog.setMsgView("10s注册，继续下一步。");
                    dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {
                        @Override
                        public void onLogin() {
                            Config.needTurn = true;
                            Intent intent = new Intent(UserTimeLineActivity.this, LoginActivity.class);
                            startActivity(intent);
                            Config.addActivity(UserTimeLineActivity.this);
                        }
                    });
                    dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {
                        @Override
                        public void onRegister() {
                            Config.needTurn = true;
                            Intent intent = new Intent(UserTimeLineActivity.this, RegisterActivity.class);
                            startActivity(intent);
                            Config.addActivity(UserTimeLineActivity.this);
                        }
                    });
                    dialog.show();
                }
            }
        });

        // Appended before getData adds the page-1 rows, so the header sits above them.
        llAddview.addView(view);
    }

    /**
     * Each row builder makes a new view helper, passes "user" as the mode string and appends the
     * returned view to llAddview.
     */
    public void addViewIntentend(IntentendAttachEntity entity, TimeLineEntity uEntity) {
        IntentendView iView = new IntentendView();
        llAddview.addView(iView.getView(this, "user",entity, uEntity, layoutInflater));
    }

    public void addViewIntentrecord(IntentendAttachEntity entity, TimeLineEntity uEntity) {
        IntentStartView iSView = new IntentStartView();
        llAddview.addView(iSView.getView(this, "user",entity, uEntity, layoutInflater));
    }

    public void addViewIntentendcourse(IntentendcourseAttachEntity entity, TimeLineEntity uEntity, List<String[]> mTarget) {
        CourseView cView = new CourseView();
        llAddview.addView(cView.getView(this, "user",entity, uEntity, mTarget, layoutInflater));
    }

    public void addViewUser(ContentEntity entity, TimeLineEntity uEntity) {
        MyView uView = new MyView();
        llAddview.addView(uView.getView(this, "user",entity, uEntity, layoutInflater));
    }

    /**
     * 注册Rceiver
     */
    public void regRecerver() {
        // Only the update_timeline action reaches the receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velrilia.update_timeline");
        SystemUtil.registerReceiver(this, receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver that regRecerver registered in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The analytics agent's onResume here is matched by its onPause in onPause below.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 广播接收器,用来动态更新数据
     *
     */
    class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clears every row, header included, before reloading. index is reset, so the
            // reload starts again from the first page.
            if (intent.getAction().equals("com.velrilia.update_timeline")) {
                llAddview.removeAllViews();
                index = 1;
                getData(userId);
            }
        }
    }
}
