/*
 * Drives the live broadcast landing screen. It loads the live index and, depending on the returned
 * status of "playing", "waiting" or anything else, fills the header with the current show, the
 * next show or an empty state. While a show is playing, one timer reloads the audience grid every
 * five seconds and another counts elapsed seconds, reloading the index once the count passes the
 * course duration. While waiting, a one-second countdown from waitingTime reloads the index when
 * it drops below zero. Tapping play, once the login and Wi-Fi checks pass, downloads, decrypts and
 * caches the high and then the low playlist, and then opens LivePlayActivity at the current
 * position.
 */
package com.velrilia.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.adapter.UserAdapter;
import com.velrilia.config.Config;
import com.velrilia.connect.RequestManager;
import com.velrilia.connect.ResponseManager;
import com.velrilia.data.CoursePlay;
import com.velrilia.data.ShareData;
import com.velrilia.data.StaticData;
import com.velrilia.entity.UserTinyEntity;
import com.velrilia.entity.VideoUrlList;
import com.velrilia.entity.playingEntity;
import com.velrilia.exception.ActivityNotFoundException;
import com.velrilia.exception.ExceptionHandler;
import com.velrilia.util.Aes;
import com.velrilia.util.ImageUitl;
import com.velrilia.util.JSONUitl;
import com.velrilia.util.LogUtil;
import com.velrilia.util.MyPreference;
import com.velrilia.util.NetworkUtil;
import com.velrilia.util.ToastUtil;
import com.velrilia.util.Util;
import com.velrilia.view.BufferDialog;
import com.velrilia.view.ShareDialog;
import com.velrilia.view.ToRLDialog;
import com.velrilia.view.WifiDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The activity is its own click listener, so the back button, the calendar button and the play
 * image share one onClick that switches on the view id.
 */
public class LiveIndexActivity extends Activity implements View.OnClickListener {

    private TextView tvLiveName;
    private ImageView ivVideo;
    private ImageView ivVideo1;
    private TextView tvTime;
    private TextView tvContent;
    private TextView tvZhuBo;
    private Button btnRoom;
    private GridView gvMember;
    private ImageView ivPlay;
    private TextView tvHi;
    /**
     * The audience total from the member response, kept as text and shown as the name of the last
     * grid cell.
     */
    private String num;
    /**
     * Holds up to nine audience entries followed by one entry that carries only the total. The
     * grid click handler relies on that last entry being the total.
     */
    private ArrayList<UserTinyEntity> tinys;
    private UserAdapter adapter;
    /**
     * Replaced in getData, getMember and getM3u8, and each time a new RequestManager is built
     * around it. Only the newest handler receives the next response.
     */
    private Handler cHandler;
    private RequestManager cRequestManager;
    private ImageButton ibBack;
    private MyPreference pref;
    private playingEntity entity;
    /**
     * playTimer and playTask advance rate once a second. timer and task poll the member list every
     * five seconds. Both pairs exist only after initPlayData has run.
     */
    Timer playTimer;
    TimerTask playTask;
    Timer timer;
    TimerTask task;
    private playingEntity nextEntity;
    /**
     * Seconds already played at load time, as text. initPlayData parses it into rate.
     */
    private String playingTime;
    /**
     * Seconds until the next show, as text. initWaitingData parses it into waltingTime.
     */
    private String waitingTime;
    private String status;
    /**
     * Chat room id from the index response. It is used for member requests, stored in preferences
     * and passed to the player.
     */
    private String chartRoomId;
    private BufferDialog mBufferDialog;
    private VideoUrlList urlList;
    private String audio;
    /**
     * heightUrl and lowUrl are the remote playlist addresses. height and low are the local cache
     * paths that getM3u8 writes once each playlist is saved.
     */
    private String heightUrl;
    private String lowUrl;
    private String height;
    private String low;
    private CoursePlay coursePlay;
    private String notice;
    /**
     * Elapsed seconds of the current show. It starts at playingTime, grows by one per tick, and is
     * multiplied by 1000 into milliseconds for the player.
     */
    int rate;
    /**
     * Countdown in seconds while waiting. It drops by one per tick, and the index reloads once it
     * is below zero.
     */
    int waltingTime;
    Timer waltingTimer;
    TimerTask waltingTask;

    /**
     * Shared image options that fall back to the live_none drawable when the URI is empty or the
     * load fails.
     */
    public static DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.live_none)
            .showImageOnFail(R.drawable.live_none)
            .build();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be bound before getData, because its response handler writes into them. The
        // request is asynchronous, so listeners attached after it are still in place before any
        // response is handled.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_main);
        // The screen stays on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initView();
        getData();
        addListener();
    }

    public void initView() {
        // The preference store is fetched first because the index response handler stores the room
        // id through it.
        pref = MyPreference.getInstance(this);
        tvHi = (TextView) findViewById(R.id.tv_hi);
        tvTime = (TextView) findViewById(R.id.tv_live_time);
        ibBack = (ImageButton) findViewById(R.id.a_comment_imagebutton_back);
        ivPlay = (ImageView) findViewById(R.id.iv_play);
        ivVideo = (ImageView) findViewById(R.id.iv_video);
        ivVideo1 = (ImageView) findViewById(R.id.iv_video1);
        tvLiveName = (TextView) findViewById(R.id.tv_live_name);
        tvLiveName.setFocusable(true);
        tvLiveName.setFocusableInTouchMode(true);
        tvLiveName.requestFocus();
        tvContent = (TextView) findViewById(R.id.tv_live_content);
        tvZhuBo = (TextView) findViewById(R.id.tv_live_zhubo);
        btnRoom = (Button) findViewById(R.id.btn_live_room);
        gvMember = (GridView) findViewById(R.id.gv_live);

    }

    public void getData() {
        // Each call creates and shows a new buffer dialog, fires the live index request and
        // handles the reply. It runs on start and again from both timers, from a failed high
        // playlist load and from the player result.
        mBufferDialog = new BufferDialog(LiveIndexActivity.this);
        mBufferDialog.show();
        cHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case RequestManager.MSG_WHAT_LIVE_INDEX:
                        Bundle data = msg.getData();
                        // A missing "request" value counts as 0. Only -1 marks a failed request,
                        // and then nothing in this branch runs.
                        int request = data.getInt("request", 0);
                        if (request != -1) {
                            String response = data.getString("response");
                            mBufferDialog.dismiss();

                            ResponseManager responseManager = new ResponseManager(
                                    response);
                            try {
                                // handleCmd returning true means ResponseManager has already dealt
                                // with the reply. Data is read only when it returns false and the
                                // code is 0.
                                if (!responseManager
                                        .handleCmd(LiveIndexActivity.this)) {
                                    if (responseManager.getCode() == 0) {
                                        Gson gson = new Gson();
                                        JsonParser parser = new JsonParser();
                                        // The same body is parsed again with Gson for typed
                                        // access, while ResponseManager's org.json view is still
                                        // used below for CoursePlay.
                                        JsonObject o = (JsonObject) parser
                                                .parse(response);
                                        JsonObject requestData = o
                                                .getAsJsonObject("data");
                                        JsonPrimitive pStatus = requestData
                                                .getAsJsonPrimitive("status");
                                        JsonPrimitive pAudio = requestData
                                                .getAsJsonPrimitive("audio");
                                        audio = gson.fromJson(pAudio,
                                                String.class);
                                        status = gson.fromJson(pStatus,
                                                String.class);
                                        JsonPrimitive pWattingTime = requestData
                                                .getAsJsonPrimitive("waitingTime");
                                        waitingTime = gson.fromJson(
                                                pWattingTime, String.class);
                                        JsonPrimitive pNotice = requestData
                                                .getAsJsonPrimitive("notice");
                                        notice = gson.fromJson(pNotice,
                                                String.class);
                                        // The status string chooses the screen: "playing" fills
                                        // the current show, "waiting" fills the next show, and any
                                        // other value shows the empty state.
                                        if (status.equals("playing")) {
                                            JsonObject video = requestData
                                                    .getAsJsonObject(
                                                            "playSources")
                                                    .getAsJsonObject(
                                                            "videoUrlList");
                                            urlList = gson.fromJson(video,
                                                    VideoUrlList.class);
                                            // Both Qiniu addresses are kept for doPlay. getM3u8
                                            // fetches the high one first, then the low one.
                                            heightUrl = urlList.getQiniu()
                                                    .getHigh().getUrl();
                                            lowUrl = urlList.getQiniu().getLow()
                                                    .getUrl();
                                            // getDate gives the org.json form of the data object.
                                            // Its playSources part builds the CoursePlay that is
                                            // later passed to the player as an extra.
                                            JSONObject datas = responseManager
                                                    .getDate();
                                            JsonPrimitive roomId = requestData
                                                    .getAsJsonPrimitive("chatroomId");
                                            chartRoomId = gson.fromJson(roomId,
                                                    String.class);
                                            // The room id is kept both in this field and in the
                                            // shared preferences.
                                            pref.setRoomId(chartRoomId);
                                            JSONObject playSources = JSONUitl
                                                    .getJSONObject(datas,
                                                            "playSources");
                                            coursePlay = new CoursePlay(
                                                    playSources);
                                            JsonPrimitive pPlaytime = requestData
                                                    .getAsJsonPrimitive("playingTime");
                                            playingTime = gson.fromJson(
                                                    pPlaytime, String.class);
                                            JsonObject playObj = requestData
                                                    .getAsJsonObject("playingEntry");
                                            // When playingEntry is absent, the show is treated
                                            // as ended.
                                            if (playObj != null) {
                                                // getMember only queues a request. Its reply is
                                                // handled after this message finishes, so
                                                // initPlayData has already created the adapter by
                                                // the time the reply fills it.
                                                entity = gson.fromJson(playObj,
                                                        playingEntity.class);
                                                getMember();
                                                initPlayData();
                                            } else {
                                                initEndData();
                                            }
                                        } else if (status.equals("waiting")) {
                                            JsonObject playObj = requestData
                                                    .getAsJsonObject("nextEntry");
                                            nextEntity = gson.fromJson(
                                                    playObj,
                                                    playingEntity.class);
                                            // In waiting mode the big cover of the next entry is
                                            // shown, but the play image is hidden by
                                            // initWaitingData.
                                            ivVideo.setVisibility(View.VISIBLE);
                                            initWaitingData();
                                            ImageUitl
                                                    .getImageLoader()
                                                    .displayImage(
                                                            Config.URL_DOMAIN_PHOTO
                                                                    + nextEntity
                                                                            .getCourseDetail()
                                                                            .getCoverBigUrl(),
                                                            ivVideo,
                                                            ImageUitl.options);
                                        } else {
                                            initEndData();
                                        }
                                        // The notice text is set for every successful reply,
                                        // whatever the status.
                                        initData();
                                    }
                                }
                            } catch (ActivityNotFoundException e) {
                                ExceptionHandler.handleException(
                                        LiveIndexActivity.this, e);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        cRequestManager = new RequestManager(cHandler);
        cRequestManager.getLiveIndex();
    }

    public void getMember() {
        // This builds a new handler and RequestManager for the member list of chartRoomId, passing
        // "20" as the second argument. It runs once when playback data loads and then on every
        // five-second tick.
        cHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case RequestManager.MSG_WHAT_LIVE_MEMBER:
                        Bundle data = msg.getData();
                        int request = data.getInt("request", 0);
                        if (request != -1) {
                            String response = data.getString("response");
                            LogUtil.d("data", response);
                            ResponseManager responseManager = new ResponseManager(
                                    response);
                            try {
                                if (!responseManager
                                        .handleCmd(LiveIndexActivity.this)) {
                                    if (responseManager.getCode() == 0) {
                                        Gson gson = new Gson();
                                        JsonParser parser = new JsonParser();
                                        JsonObject o = (JsonObject) parser
                                                .parse(response);
                                        JsonObject requestData = o
                                                .getAsJsonObject("data");
                                        JsonPrimitive pNum = requestData
                                                .getAsJsonPrimitive("audiencesTotal");
                                        // The total is kept as text and later becomes the name of
                                        // the final grid cell.
                                        num = gson.fromJson(pNum, String.class);
                                        JsonArray array = requestData
                                                .getAsJsonArray("audiences");
                                        // A missing or empty audience array leaves tinys and the
                                        // grid exactly as they were.
                                        if (array != null && array.size() != 0) {
                                            tinys = new ArrayList<UserTinyEntity>();
                                            // at most nine audiences, then one cell holding the total
                                            if (array.size() > 9) {
                                                // Example: with 12 audiences, entries 0 to 8 are
                                                // added and then the total cell, 10 items in all.
                                                // With 4 audiences, the other branch adds all 4 plus
                                                // the total, 5 items.
                                                for (int i = 0; i < 9; i++) {
                                                    UserTinyEntity tiny = gson
                                                            .fromJson(
                                                                    array.get(i),
                                                                    UserTinyEntity.class);
                                                    tinys.add(tiny);

                                                }
                                                // This entry has only its name set, to the total, so
                                                // it carries no user id.
                                                UserTinyEntity e = new UserTinyEntity();
                                                e.setName(num + "");
                                                tinys.add(e);
                                                // upDada hands the rebuilt list to the adapter
                                                // created in initPlayData.
                                                adapter.upDada(tinys);
                                            } else {
                                                for (int i = 0; i < array
                                                        .size(); i++) {
                                                    UserTinyEntity tiny = gson
                                                            .fromJson(
                                                                    array.get(i),
                                                                    UserTinyEntity.class);
                                                    tinys.add(tiny);
                                                }
                                                UserTinyEntity e = new UserTinyEntity();
                                                e.setName(num + "");
                                                tinys.add(e);
                                                adapter.upDada(tinys);

                                            }

                                        }

                                    }
                                }
                            } catch (ActivityNotFoundException e) {
                                ExceptionHandler.handleException(
                                        LiveIndexActivity.this, e);
                            }
                        }
                        break;

                    default:
                        break;
                }
            }
        };
        cRequestManager = new RequestManager(cHandler);
        cRequestManager.getLiveMember(chartRoomId, "20");

    }

    @SuppressLint("HandlerLeak")
    private void share(String playId) {
        // A null or empty play id returns at once without a request, so no dialog appears.
        if (playId == null || playId.isEmpty()) {
            return;
        }
        // Only the course share message is handled. The body goes through the same handleCmd and
        // code 0 checks as the other requests before the dialog opens.
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case RequestManager.MSG_WHAT_RESPONSE_COURSE_SHARE:
                        String response = msg.getData().getString("response");

                        ResponseManager responseManager = new ResponseManager(
                                response);
                        try {
                            if (!responseManager.handleCmd(LiveIndexActivity.this)) {
                                if (responseManager.getCode() == 0) {
                                    JSONObject json = responseManager.getDate();
                                    // ShareData is built from the response's data object and shown
                                    // at once in a ShareDialog with an empty third argument.
                                    ShareData shareData = new ShareData(json);
                                    ShareDialog shareDialog = new ShareDialog(
                                            LiveIndexActivity.this, shareData,"");
                                    shareDialog.show();
                                }
                            }
                        } catch (ActivityNotFoundException e) {
                            ExceptionHandler.handleException(
                                    LiveIndexActivity.this, e);
                        }
                        break;
                }
            }
        };

        RequestManager manager = new RequestManager(handler);
        manager.courseShare(playId);

    }

    public void initPlayData() {
        ivPlay.setVisibility(View.VISIBLE);
        // The adapter starts with a null list. It is filled later by each getMember reply.
        adapter = new UserAdapter(this, null);
        gvMember.setAdapter(adapter);
        ImageUitl.getImageLoader().displayImage(
                Config.URL_DOMAIN_PHOTO
                        + entity.getCourseDetail().getCoverBigUrl(), ivVideo,
                ImageUitl.options);
        // Both formatters use the device's default locale and time zone. The header shows the full
        // start date and time but only the end time.
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        // Start and end times are seconds since the epoch, so they are multiplied by 1000 for
        // Date. A value of 60 becomes 60000 ms. Non-numeric text makes parseLong throw.
        String sd = sdf.format(new Date(Long.parseLong(entity.getStartTime())
                * 1000));
        String end = sdf2.format(new Date(Long.parseLong(entity.getEndTime())
                * 1000));
        tvLiveName.setText("正在进行：" + entity.getCourseDetail().getTitle());
        tvTime.setText("(" + sd + "-" + end + ")");
        // A null or empty host hides the host row. The greeting view tvHi is made visible only
        // here, together with the host.
        if (entity.getDj() != null && !entity.getDj().equals("")) {
            tvZhuBo.setVisibility(View.VISIBLE);
            tvHi.setVisibility(View.VISIBLE);
            tvZhuBo.setText("沸腾主播：" + entity.getDj());
        } else {
            tvZhuBo.setVisibility(View.GONE);
        }
        // rate starts from the seconds already played. Integer.parseInt throws
        // NumberFormatException if playingTime is null or not numeric.
        rate = Integer.parseInt(playingTime);
        timer = new Timer();
        playTimer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the timer's own thread. The member request is posted to the
                // UI thread so that cHandler and the adapter are only touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getMember();

                    }
                });
            }
        };
        // The first member poll runs after 5 seconds, then every 5 seconds.
        timer.schedule(task, 5000, 5000);
        playTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Example: with duration "3600" and rate 3598, the ticks give 3599, 3600
                        // and 3601. On the fourth tick 3601 exceeds 3600, so both timers stop and
                        // the index reloads. That is duration minus playingTime plus 2 ticks.
                        if (rate <= Integer.parseInt(entity.getCourseDetail()
                                .getDuration())) {
                            rate++;
                        } else {
                            // Both timers stop before getData, because the reload may call
                            // initPlayData again, which builds fresh Timer objects. A cancelled
                            // Timer cannot be scheduled again.
                            playTimer.cancel();
                            timer.cancel();
                            getData();

                        }
                    }
                });
            }
        };

        // The elapsed-seconds counter ticks once a second, starting one second after scheduling.
        playTimer.schedule(playTask, 1000, 1000);

    }

    public void initWaitingData() {
        // Today and the next start are both formatted as year, month and day in the device time
        // zone, so "today" follows the local calendar date, not a 24-hour window.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        SimpleDateFormat sdf3 = new SimpleDateFormat("yyyyMMdd");
        String str2 = sdf3.format(new Date(Long.parseLong(nextEntity
                .getStartTime()) * 1000));
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日 HH:mm");
        SimpleDateFormat sdf2 = new SimpleDateFormat("HH:mm");
        String sd = sdf.format(new Date(Long.parseLong(nextEntity
                .getStartTime()) * 1000));
        String end = sdf2.format(new Date(Long
                .parseLong(nextEntity.getEndTime()) * 1000));
        // The year, month and day are compared (format "yyyyMMdd"). That alone decides between
        // the "coming up" title and the "next session" title.
        if (str.equals(str2)) {
            tvLiveName.setText("即将播出：" + nextEntity.getCourseDetail().getTitle());
            tvTime.setText("(" + sd + "-" + end + ")");
        } else {

            tvLiveName.setText("下期播出：" + nextEntity.getCourseDetail().getTitle());
            tvTime.setText("(" + sd + "-" + end + ")");
        }
        // With a host, only the text is set. Without one, the row is hidden.
        if (nextEntity.getDj() != null && !nextEntity.getDj().equals("")) {
            tvZhuBo.setText("沸腾主播：" + nextEntity.getDj());
        } else {
            tvZhuBo.setVisibility(View.GONE);
        }
        ivPlay.setVisibility(View.GONE);
        tvHi.setVisibility(View.GONE);
        // Example: waitingTime "3" gives ticks of 2, 1, 0 and then -1. On that fourth tick the
        // timer stops and the index reloads, which is waitingTime plus 1 seconds after start.
        waltingTime = Integer.parseInt(waitingTime);
        waltingTimer = new Timer();

        waltingTask = new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        waltingTime--;
                        LogUtil.d("time", waltingTime + "");
                        if (waltingTime < 0) {
                            // Both the timer and its task are cancelled before reloading, so the
                            // countdown cannot fire again while the new index request is pending.
                            waltingTimer.cancel();
                            waltingTask.cancel();
                            getData();
                        }

                    }
                });
            }
        };
        waltingTimer.schedule(waltingTask, 1000, 1000);

    }

    public void initEndData() {
        // The cover, play image, audience grid, greeting and host row are hidden, and the fallback
        // image ivVideo1 is shown with the fixed empty-schedule title.
        ivVideo.setVisibility(View.GONE);
        ivPlay.setVisibility(View.GONE);
        ivVideo1.setVisibility(View.VISIBLE);
        gvMember.setVisibility(View.GONE);
        tvHi.setVisibility(View.GONE);
        tvLiveName.setText("暂无课程，敬请期待");
        tvZhuBo.setVisibility(View.GONE);
    }

    public void initData() {
        // The notice from the last index reply, read after the status branch has run.
        tvContent.setText(notice);
    }

    public void addListener() {
        ibBack.setOnClickListener(this);
        btnRoom.setOnClickListener(this);
        ivPlay.setOnClickListener(this);
        gvMember.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // the last cell holds the audience total, not a user
                if (position + 1 != tinys.size()) {
                    Intent intent = new Intent(LiveIndexActivity.this,
                            UserTimeLineActivity.class);
                    intent.putExtra("id", tinys.get(position).getId());
                    startActivity(intent);

                }
            }
        });
    }

    public void doPlay() {
        // playTimer, timer, playTask and task are used without null checks, so this expects
        // initPlayData to have run. The waiting pair is checked because it exists only after
        // waiting mode.
        playTimer.cancel();
        timer.cancel();
        playTask.cancel();
        task.cancel();
        if (waltingTask != null)
            waltingTask.cancel();
        if (waltingTimer != null)
            waltingTimer.cancel();
        // This starts the two-step playlist chain with the high-quality address. The low one is
        // fetched only after the high one is saved.
        getM3u8(heightUrl);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.a_comment_imagebutton_back:
            leave();
            break;
        case R.id.btn_live_room:
            Intent intent = new Intent(LiveIndexActivity.this,
                    LiveCalendarActivity.class);
            startActivity(intent);
            break;
        case R.id.iv_play:
            // Any user type other than 1 gets the login or register dialog instead of playback.
            if (Config.UserType != 1) {
                ToRLDialog dialog = new ToRLDialog(LiveIndexActivity.this);
                dialog.setMsgView("10s注册，继续下一步。");
                dialog.setOnLoginListener(new ToRLDialog.OnLoginListener() {

                    @Override
                    public void onLogin() {
                        // Both dialog actions set needTurn and register this activity with Config
                        // before opening the login or register screen.
                        Config.needTurn = true;

                        Intent intent = new Intent(LiveIndexActivity.this,
                                LoginActivity.class);
                        startActivity(intent);
                        Config.addActivity(LiveIndexActivity.this);

                    }
                });
                dialog.setOnRegisterListener(new ToRLDialog.OnRegisterListener() {

                    @Override
                    public void onRegister() {
                        Config.needTurn = true;
                        Intent intent = new Intent(LiveIndexActivity.this,
                                RegisterActivity.class);
                        startActivity(intent);
                        Config.addActivity(LiveIndexActivity.this);

                    }
                });
                dialog.show();
            } else {
                // On Wi-Fi, playback starts at once. Otherwise StaticData.isFirst decides whether
                // the mobile-data warning dialog comes first.
                if (NetworkUtil.isWiFiActive(LiveIndexActivity.this)) {
                    doPlay();
                } else {
                    if (StaticData.isFirst) {
                        WifiDialog dialog = new WifiDialog(LiveIndexActivity.this);
                        dialog.setMsgView(" 您未连接wifi网络，运营商将收取流量费用。");
                        dialog.setRegisterButton("停止播放");
                        dialog.setLoginButton("继续播放");
                        // Only the dialog's login-button listener is set, and it starts playback.
                        // The other button has no listener here.
                        dialog.setOnLoginListener(new WifiDialog.OnLoginListener() {

                            @Override
                            public void onLogin() {
                                doPlay();
                            }
                        });
                        dialog.show();
                    } else {

                        doPlay();

                    }

                }

            }
            break;
        default:
            break;
        }
    }

    public void getM3u8(final String path) {
        // The same method handles both steps. Comparing path with heightUrl tells whether this
        // reply is for the high or the low playlist.
        cHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case RequestManager.MSG_WHAT_M3U8:
                    Bundle data = msg.getData();
                    int request = data.getInt("request", 0);
                    if (request != -1) {
                        String response = data.getString("response");
                        if (path.equals(heightUrl)) {
                            if (response != null && !response.equals("")) {
                                // The trimmed body is decrypted with Aes and written to the cache
                                // directory. An empty body or a false return from the save ends
                                // the chain with a failure toast and a reload.
                                if (Util.saveM3U8(Aes.decrypt(response.trim()),
                                        "fit_height.m3u8",
                                        LiveIndexActivity.this)) {
                                    // The cached high playlist path is recorded, then getM3u8
                                    // calls itself with lowUrl. That replaces cHandler and keeps
                                    // the buffer dialog showing.
                                    height = LiveIndexActivity.this.getCacheDir()
                                            + "/fit_height.m3u8";
                                    getM3u8(lowUrl);
                                } else {
                                    mBufferDialog.dismiss();
                                    ToastUtil.showMessage(
                                            LiveIndexActivity.this, "视频加载失败");
                                    // A failure on the high step reloads the index. A failure on
                                    // the low step below only dismisses the dialog and shows the
                                    // toast.
                                    getData();
                                }

                            } else {
                                mBufferDialog.dismiss();
                                ToastUtil.showMessage(LiveIndexActivity.this,
                                        "视频加载失败");
                                getData();
                            }
                        } else {
                            if (response != null && !response.equals("")) {
                                if (Util.saveM3U8(Aes.decrypt(response.trim()),
                                        "fit_low.m3u8", LiveIndexActivity.this)) {
                                    mBufferDialog.dismiss();
                                    // Once the low playlist is saved, both cached paths are known
                                    // and the player can start.
                                    low = LiveIndexActivity.this.getCacheDir()
                                            + "/fit_low.m3u8";
                                    Intent intent = new Intent(
                                            LiveIndexActivity.this,
                                            LivePlayActivity.class);

                                    intent.putExtra("courseId",
                                            entity.getCourseId());
                                    // rate is in seconds and the player gets milliseconds. A rate
                                    // of 125 is passed as 125000.
                                    intent.putExtra("rate", rate * 1000);
                                    intent.putExtra("type", "continue");
                                    intent.putExtra("replayId", "");
                                    intent.putExtra("coursePlay", coursePlay);
                                    intent.putExtra("roomId", chartRoomId);
                                    intent.putExtra("height", height);
                                    intent.putExtra("low", low);
                                    // A missing or empty audio value is sent as the literal text
                                    // "null", so the extra is never absent.
                                    if (audio != null && !audio.equals("")) {
                                        intent.putExtra("audio", audio);
                                    } else {
                                        intent.putExtra("audio", "null");
                                    }
                                    intent.putExtra("title",
                                            entity.getCourseDetail().getTitle());
                                    // Request code 2 is matched in onActivityResult to reload or
                                    // share when the player returns.
                                    startActivityForResult(intent, 2);
                                    Config.addActivity(LiveIndexActivity.this);
                                } else {
                                    mBufferDialog.dismiss();
                                    ToastUtil.showMessage(LiveIndexActivity.this,
                                            "视频加载失败");
                                }

                            } else {
                                mBufferDialog.dismiss();
                                ToastUtil.showMessage(LiveIndexActivity.this,
                                        "视频加载失败");
                            }
                        }

                    }
                    break;

                default:
                    break;
                }
            }
        };
        // The dialog shows before each request, and every outcome of the low step dismisses it.
        mBufferDialog.show();
        cRequestManager = new RequestManager(cHandler);
        cRequestManager.getM3u8(path);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is ignored. For code 2, result 1122 always reloads and shares the
        // returned play id when an intent came back. Any other result reloads only if an intent
        // was returned.
        switch (requestCode) {
        case 1:
            break;
        case 2:
            if (resultCode == 1122) {
                getData();
                if (data != null) {
                    String playId = data.getStringExtra("playId");
                    share(playId);
                }

            } else {
                if (data != null) {
                    getData();
                }
            }
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // leave finishes the activity, but the key event still goes on to the superclass.
            leave();
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The back button and the back key leave alike. Every timer and task is stopped before
     * finishing, so no pending tick posts work to a finished activity, and the cached files are
     * cleared.
     */
    private void leave() {
        if (waltingTimer != null)
            waltingTimer.cancel();
        if (timer != null)
            timer.cancel();
        if (playTimer != null)
            playTimer.cancel();
        if (playTask != null)
            playTask.cancel();
        if (waltingTask != null)
            waltingTask.cancel();
        Util.deletFile(LiveIndexActivity.this);
        finish();
    }
}
