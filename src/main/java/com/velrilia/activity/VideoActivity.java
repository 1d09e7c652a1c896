/*
 * Plays one fixed video stream in a VideoView with a MediaController attached. onCreate sets the
 * layout, then initView links the controller and view, sets the stream path, seeks to a fixed
 * position and starts playback. After that, addListener registers error, completion, info and
 * prepared listeners that only log.
 */
package com.velrilia.activity;

import android.app.Activity;
import android.os.Bundle;

import com.velrilia.R;
import com.velrilia.util.LogUtil;
import com.velrilia.view.MediaController;
import com.pili.pldroid.player.widget.VideoView;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * 视频播放类
 */
public class VideoActivity extends Activity {

    private VideoView mVideoView;
    private MediaController mController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        initView();
        addListener();
    }

    public  void initView(){
        mVideoView=(VideoView)findViewById(R.id.video_view);
        mController=new MediaController(this);
        // The controller and view are linked both ways: the controller drives the player, and the
        // view shows the controller.
        mController.setMediaPlayer(mVideoView);
        mVideoView.setMediaController(mController);
        mVideoView.setVideoPath("http://media.example/low_qn_10-minute-bikini-workout-full-body-480p.m3u8?pm3u8/0/expires/86400&e=1437552986&token=YOUR_ACCESS_KEY:YOUR_TOKEN_SIGNATURE");
        mVideoView.requestFocus();
        // Seeks to a fixed position before start, so playback does not begin at the start of the
        // stream.
        mVideoView.seekTo(56000);
        mVideoView.start();
    }

    public void addListener(){
        // Every listener only logs; onError and onInfo both return false.
        mVideoView.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer imp, int i, int i2) {
                LogUtil.d("tag", "onError");
                return false;
            }
        });
        mVideoView.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer imp) {
                LogUtil.d("tag", "onCompletion");
            }
        });
        mVideoView.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer imp, int i, int i2) {
                LogUtil.d("tag","onInfo");
                return false;
            }
        });
        mVideoView.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer imp) {
                LogUtil.d("tag","setOnPreparedListener");
            }
        });
    }
}
