/*
 * Process-wide shared state held in static fields: the external storage folder path, a phone list,
 * a cookie store, a download list, a set of com.velrilia.* action strings, and two elapsed-time
 * counters. loadStart and refStart each run a Timer that posts a message every five seconds to a
 * Handler, which adds 5 to its counter and raises a flag once a threshold is reached. All members
 * are static, so any change is seen by every caller in the process.
 */
package com.velrilia.data;

import android.os.Environment;
import android.os.Handler;

import com.velrilia.service.Downloader;
import com.velrilia.util.LogUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.CookieStore;

public class StaticData {

    /**
     * SD卡路径
     */
    public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fit/";

    /**
     * 全局PHONE变量
     */
    public static ArrayList<String> PHONES = new ArrayList<String>();

    /**
     * 保存cookie
     */
    public static CookieStore mCookieStore;
    /**
     * 更新钱包
     */
    public final static String UPDATE_WALLET = "com.velrilia.update.wallet";
    /**
     * 动画
     */
    public final static String LIVE_ANIM = "com.velrilia.live.anim";
    /**
     * 更新城市
     */
    public final static String UPDATE_CITY = "com.velrilia.update.city";
    /**
     * 微信code
     */
    public final static String CODE_WEIXIN = "com.velrilia.weixin.code";
    /**
     * 更新我的
     */
    public final static String UPDATA_MY = "com.velrilia.updata.my";
    /**
     * 更新评论
     */
    public final static String UPDATE_COMMENT = "com.velrilia.updata.update.comment";
    /**
     * 课程结束
     */
    public final static String COURSE_FINISH = "com.velrilia.course.finish";
    /**
     * 更新页面
     */
    public final static String UPDATE_PAGE = "com.velrilia.updata.update.update.page";
    /**
     * 更新下载进度条
     */
    public final static String UPDATE_DOWNLOAD_BAR = "com.velrilia.updata.download.bar";
    /**
     * 下载更新
     */
    public final static String DOWNLOAD_UPDATA = "com.velrilia.download.updata";
    /**
     * 下载删除
     */
    public final static String DOWNLOAD_DELETE = "com.velrilia.download.delete";
    /**
     * 是否首次
     */
    public static boolean isFirst = true;

    /**
     * 是否允许刷新
     */
    public static boolean canRef = false;

    /**
     * 隐藏评论
     */
    public final static String HIDE_COMMENT = "com.velrilia.hide.comment";
    /**
     * 更新PHONE
     */
    public final static String UPDATA_PHONE = "com.velrilia.updata.phone";
    /**
     * 播放
     */
    public final static String PLAY = "com.velrilia.play";
    /**
     * 播放低清
     */
    public final static String PLAY_LOW = "com.velrilia.play.low";
    /**
     * 播放高清
     */
    public final static String PLAY_HEIGHT = "com.velrilia.play.height";
    /**
     * 重播
     */
    public final static String REPLAY = "com.velrilia.replay";
    /**
     * 加载计时器
     */
    static Timer loadTimer;
    /**
     * count grows by 5 per tick, so it roughly tracks seconds since loadStart first ran; loadStart
     * never resets it.
     */
    public static int count = 0;

    /**
     * Reads the load counter without stopping or resetting the timer.
     */
    public static int getCount() {
        return count;
    }


    /**
     * count自加
     */
    public static void loadStart() {
        // Cancelling the previous timer first stops repeated calls from running two timers that
        // would each add 5 per tick.
        if (loadTimer != null) {
            loadTimer.cancel();
            loadTimer = null;
        }
        loadTimer = new Timer();
        // The Handler binds to the calling thread's Looper, so loadStart must run on a thread that
        // has one, such as the main thread; the counter updates then happen on that thread rather
        // than on the Timer thread.
        final Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 1:
                        LogUtil.d("count", count + "");
                        // The threshold is checked before the increment: the tick that finds count
                        // at 7200 (the 1441st after a start from 0) sets isFirst, and every later
                        // tick sets it again. This method only ever sets isFirst to true.
                        if (count >= 7200) {
                            isFirst = true;
                        }
                        count = count + 5;
                        break;
                    default:
                        break;
                }
            }
        };
        // Delay 0 fires the first tick at once, then one every 5000 ms; the TimerTask only posts
        // message 1, so the work runs on the Handler's thread.
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 0, 5000);
    }


    /**
     * 刷新计时器
     */
    static Timer refTimer;
    /**
     * refcount also grows by 5 per tick and is not reset by refStart.
     */
    public static int refcount = 0;

    /**
     * refcount自加
     */
    public static void refStart() {
        // Same restart rule as loadStart: the old timer is cancelled so only one keeps ticking.
        if (refTimer != null) {
            refTimer.cancel();
            refTimer = null;
        }
        refTimer = new Timer();
        // As in loadStart, this must be called on a thread that has a Looper.
        final Handler handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                switch (msg.what) {
                    case 1:
                        LogUtil.d("count", count + "");
                        // With refcount starting at 0, the 361st tick finds 1800 and sets canRef;
                        // only true is ever written here.
                        if (refcount >= 1800) {
                            canRef = true;
                        }
                        refcount = refcount + 5;
                        break;
                    default:
                        break;
                }
            }
        };
        // Same schedule as loadStart: an immediate first tick, then one every 5000 ms.
        refTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(1);
            }
        }, 0, 5000);
    }

    /**
     * 进入O2O
     */
    public final static String GOTO_O2O = "com.velrilia.goin.oto";
    /**
     * 响应点击课程
     */
    public final static String COURSE_CLICK = "com.velrilia.course.click";
    /**
     * 响应点击信件
     */
    public final static String LETTER_CLICK = "com.velrilia.letter.click";

    /**
     * 结束首页
     */
    public final static String FINISH_HOME = "com.velrilia.finish";

    /**
     * 添加黑名单
     */
    public final static String BLACK_ADD = "com.velrilia.black.add";
    /**
     * 移除黑名单更新界面
     */
    public final static String UPDATE_BLACK_LIST = "com.velrilia.remove.update.black";
    /**
     * 移除黑名单
     */
    public final static String REMOVE_BLACK_LIST = "com.velrilia.remove.black.list";
    /**
     * 更新进度条
     */
    public final static String UPDATE_SEEKBAR = "com.velrilia.remove.update.seekbar";
    /**
     * 更新地址
     */
    public final static String UPDATE_URL = "com.velrilia.remove.update.url";
    /**
     * 取消关注
     */
    public final static String UN_FLOOW = "com.velrilia.un.floow";
    /**
     * 时间轴数据更新
     */
    public final static String UP_DATA_TIME_LINE = "com.velrilia.update_timeline";
    /**
     * 设置界面更新
     */
    public final static String UP_DATA_SETING = "com.velrilia.update_seting";
    /**
     * O2O数据更新
     */
    public final static String UP_DATA_O2O = "com.velrilia.update_o2o";

    /**
     * 开始更新
     */
    public final static String UPDATA_START = "com.velrilia.updata.start";
    /**
     * 绑定手机成功
     */
    public final static String BINDING_PHONE_OK = "com.velrilia.bindingphone.ok";

    /**
     * 图片删除
     */
    public final static String PHOTO_DEL = "com.velrilia.delphoto";
    /**
     * 删除构建
     */
    public final static String BUILDFROM_DEL = "com.velrilia.updata.buildfrom.del";
    /**
     * 删除时间轴
     */
    public final static String DELETE_TIMELINE = "com.velrilia.delete.timeline";
    /**
     * 刷新构建
     */
    public final static String BUILDFROM_REFSH = "com.velrilia.updata.buildfrom.refresh";
    /**
     * 停止视频
     */
    public final static String STOP_VIDEO = "com.velrilia.updata.stopvideo";
    /**
     * 切换播放按钮
     */
    public final static String CHANGE_PALY_BUTTON = "com.velrilia.changeplaybutton";
    /**
     * 查看课程库
     */
    public final static String LOOK_KECHENGKU = "com.velrilia.look";
    /**
     * 刷新时间轴
     */
    public final static String REF_TIMELINE = "com.velrilia.ref.timeline";
    /**
     * 刷新赞
     */
    public final static String REF_ZAN = "com.velrilia.ref.zan";
    /**
     * 下载列表
     */
    public static ArrayList<Downloader> downloaders = new ArrayList<Downloader>();
}
