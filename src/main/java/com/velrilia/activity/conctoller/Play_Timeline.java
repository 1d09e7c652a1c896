/*
 * Drives the player's overlay from the video position: each execute call, given the current time
 * in milliseconds, updates the clock text, the notice caption, the counter list with its keypad,
 * the timed audio clips, the action progress bar, the video seek bar and the conclusion flag.
 * setData supplies the event lists and setDuration the length, and both must come before execute
 * does anything useful. Event times are in seconds and compared with the position divided by 1000.
 * The keypad is a Play_keyboard subclass whose result is written into the selected counter event
 * and sent through RequestManager.
 */
package com.velrilia.activity.conctoller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.config.Config;
import com.velrilia.config.Constants;
import com.velrilia.connect.RequestManager;
import com.velrilia.data.CoursePlay;
import com.velrilia.data.LocaltionData;
import com.velrilia.data.event.AudioEvent;
import com.velrilia.data.event.CounterEvent;
import com.velrilia.data.event.NoticeEvent;
import com.velrilia.data.event.ProcessEvent;
import com.velrilia.util.MySerializable;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频播放时间轴
 */
public class Play_Timeline implements MySerializable{
	private static final long serialVersionUID = 10001L;
	/**
	 * Event lists come from the CoursePlay given to setData; the update methods loop over them
	 * with no null check, so setData must run before execute.
	 */
	private List<AudioEvent>audioEvents;
	private List<CounterEvent>counterEvents;
	private List<NoticeEvent>noticeEvents;
	private List<ProcessEvent>processEvents;
	/**
	 * Parallel bookkeeping for clips that are playing: the URL list blocks starting the same clip
	 * twice and the player list lets stop and reset reach every live MediaPlayer.
	 */
	private List<String> audioUrls;
	private List<MediaPlayer> audioPlayers;
	private SeekBar videoBar;
	private View filmView;
	private TextView timeView,noticeView,actionTitleView,actionSubtitleView;
	private ListView actionListView;
	private ProgressBar actionBar;
	private BaseAdapter adapter;
	private Play_keyboard keyboard;
	private View actionLayout,keyboardLayout;
	private Activity mActivity;
	/**
	 * -1 means no length is known yet, and execute ignores calls until setDuration gives one;
	 * reset puts it back to -1.
	 */
	private int duration=-1;
	private String where,type="start";
	/**
	 * keyboardIsUser is true when a row tap opened the keypad; closeKeyboard then leaves it open
	 * until the user confirms or touches the film.
	 */
	private boolean keyboardIsOpen=false,keyboardIsUser=false;
	/**
	 * seek holds the seek bar's latest progress in milliseconds for the drag-end broadcast;
	 * selected is the counter row bound to the keypad, -1 when none.
	 */
	private int seek,selected=-1;
	private CoursePlay mCoursePlay = new CoursePlay(null);
	

	private boolean isConcluded=false;//是否触发结课
	@SuppressLint("HandlerLeak")
	public Play_Timeline(Activity mActivity,boolean isConcluded,String type,String where) {
		this.where=where;
		this.mActivity=mActivity;
		this.isConcluded=isConcluded;
		this.type=type;
		loadView();
	}
	
	/**
	 * 初始化数据
	 * @param mCoursePlay
	 */
	public void setData(CoursePlay mCoursePlay){
		// Only the list references are taken, so later setType and setValue calls change the
		// events held by this CoursePlay.
		this.mCoursePlay = mCoursePlay;
		audioEvents=mCoursePlay.getAudioEvents();
		counterEvents = mCoursePlay.getCounterEvents();
		noticeEvents=mCoursePlay.getNoticeEvents();
		processEvents=mCoursePlay.getProcessEvents();
		adapter.notifyDataSetChanged();
	}
	public CoursePlay getData(){
		return this.mCoursePlay;
	}
	
	public boolean isConcluded(){
		return isConcluded;
	}
	
	/**
	 * Binds a new Activity by rebuilding the keypad, every view reference, the listeners and the
	 * adapter.
	 */
	public void setmActivity(Activity mActivity){
		this.mActivity=mActivity;
		loadView();
	}
	
	private void loadView() {
		// On confirm with a value of 0 or more, stores it on the selected counter event and sends
		// its metric with the value for this play id; a negative result only closes. Any exception
		// is swallowed so the keypad still closes.
		keyboard = new Play_keyboard(mActivity) {
			
			@Override
			public void result(int result) {
				try {
					if(result>=0){
						counterEvents.get(selected).setValue(result);
						String key = counterEvents.get(selected).getMetric();
						RequestManager mRequestManager = new RequestManager(null);
						mRequestManager.playTarget(mCoursePlay.getPlayId(), new String[][]{{key,result+""}});
					}
				} catch (Exception e) {}

				// Clearing the user flag first lets closeKeyboard actually hide the panel.
				keyboardIsUser=false;
				closeKeyboard();
				adapter.notifyDataSetChanged();
			}
		};
		
		actionListView=(ListView) mActivity.findViewById(R.id.play_list_action);
		timeView=(TextView) mActivity.findViewById(R.id.play_text_time);
		videoBar=(SeekBar) mActivity.findViewById(R.id.play_progress_video);
		noticeView=(TextView) mActivity.findViewById(R.id.play_text_notice);
		actionBar=(ProgressBar) mActivity.findViewById(R.id.play_progress_action);
		actionTitleView=(TextView) mActivity.findViewById(R.id.play_text_action_title);
		actionSubtitleView=(TextView) mActivity.findViewById(R.id.play_text_action_subtitle);
		actionLayout=mActivity.findViewById(R.id.play_layout_action);
		keyboardLayout=mActivity.findViewById(R.id.play_layout_keyboard);
		filmView=mActivity.findViewById(R.id.play_view_film);
		// Live playback cannot be seeked, so the bar stays disabled.
		if(where.equals("live"))
			videoBar.setEnabled(false);
		videoBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Dropping the thumb broadcasts the last progress value, in milliseconds, as the
				// "seek" extra.
				Intent intent=new Intent("com.velrilia.remove.update.seekbar");
				intent.putExtra("seek",seek);
				mActivity.sendBroadcast(intent);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				//在最后两秒时禁止拖动
				if(duration-progress<=2000)videoBar.setEnabled(false);
				
				seek=progress;
			}
		});
		// Returning true consumes every touch on the keypad panel so it does not fall through to
		// views below.
		keyboardLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		filmView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the film closes the keypad even when the user opened it; returning
				// false lets the touch carry on to the film view.
				keyboardIsUser=false;
				closeKeyboard();
				return false;
			}
		});
		adapter=new BaseAdapter() {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view=mActivity.getLayoutInflater().inflate(R.layout.play_action_list_item, null);
				ImageView labelView=(ImageView) view.findViewById(R.id.action_list_item_image_label);
				TextView valueView=(TextView) view.findViewById(R.id.action_list_item_text_value);
				CounterEvent event = counterEvents.get(position);
				
				// Type -1 is a counter not yet reached (black label, value hidden), 1 is the one
				// running now (green), 0 is one already passed (blue); a value below 0 leaves the
				// value text unset.
				switch (event.getType()) {
				case -1: {
					LocaltionData localtionData = Constants.MotionMap.get(event.getMetric());
					if(localtionData != null)
						labelView.setImageResource(localtionData.getResId());
					
					labelView.setBackgroundResource(R.color.black_15);
					valueView.setBackgroundResource(R.color.black_15);
					valueView.setVisibility(View.GONE);
				}break;
				case 0: {
					LocaltionData localtionData = Constants.MotionMap.get(event.getMetric());
					if(localtionData != null)
						labelView.setImageResource(localtionData.getResIdHl());
					labelView.setBackgroundResource(R.color.blue_15);
					valueView.setBackgroundResource(R.color.blue_30);
					valueView.setVisibility(View.VISIBLE);
					int value = event.getValue();
					if (value >= 0) {
						valueView.setText(String.valueOf(value));
					}
				}break;
				case 1: {
					LocaltionData localtionData = Constants.MotionMap.get(event.getMetric());
					if(localtionData != null)
						labelView.setImageResource(localtionData.getResIdHl());
					labelView.setBackgroundResource(R.color.green_50);
					valueView.setBackgroundResource(R.color.green_70);
					valueView.setVisibility(View.VISIBLE);
					int value = event.getValue();
					if (value >= 0) {
						valueView.setText(String.valueOf(value));
					}
				}break;

				default:break;
				}
				
				// The row bound to the keypad overrides the type colours with a darker green and
				// always shows its value.
				if(selected==position){
					labelView.setBackgroundResource(R.color.green_90);
					valueView.setBackgroundResource(R.color.green_90);
					valueView.setVisibility(View.VISIBLE);
				}
				return view;
			}
			@Override
			public long getItemId(int position) {
				return position;
			}
			@Override
			public Object getItem(int position) {
				return counterEvents.get(position);
			}
			@Override
			public int getCount() {
				return counterEvents==null?0:counterEvents.size();
			}
		};
		actionListView.setAdapter(adapter);
		actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				
				// Pending rows cannot be edited. The user flag is set after openKeyboard so the
				// next updateCounter pass does not close the panel again.
				if(counterEvents.get(position).getType()!=-1){
					openKeyboard(position,counterEvents.get(position).getTitle());
					keyboardIsUser=true;
				}
			}
		});
	}
	
	
	public void execute(long currentPosition) {
		// Skips the tick until a duration is known, when either value is above 100,000,000 ms, or
		// when the position has run past the end.
		if(duration==-1||duration>100000000||currentPosition>100000000||currentPosition>duration)return;
		
		updateTime((int) currentPosition);
		updateNotice((int) currentPosition);
		updateCounter((int) currentPosition);
		updateAudio((int) currentPosition);
		updateProcess((int) currentPosition);
		updateVideoProgress((int) currentPosition);
		updateConclude((int) currentPosition);
	}
	
	public void setDuration(long duration){
		// Casts the length to int, which the execute guard keeps within range.
		this.duration=(int) duration;
	}
	
	public void stop() {
		// Stops but does not release the players and keeps both lists; reset is what releases
		// them.
		if(audioPlayers==null||audioPlayers.isEmpty())return;
		for(MediaPlayer mAudioPlayer : audioPlayers){
			mAudioPlayer.stop();
		}
	}
	/**
	 * Clears the length so execute idles until setDuration runs again, re-enables seeking except
	 * for live, and releases every audio player.
	 */
	public void reset(boolean isConcluded) {
		duration=-1;
		if(!where.equals("live"))videoBar.setEnabled(true);
		this.isConcluded=isConcluded;
		if(audioPlayers!=null&&!audioPlayers.isEmpty()){
			for(MediaPlayer mAudioPlayer : audioPlayers){
				mAudioPlayer.stop();
				mAudioPlayer.release();
			}
			audioPlayers=new ArrayList<MediaPlayer>();
		}
		if(audioUrls!=null&&!audioUrls.isEmpty()){
			audioUrls=new ArrayList<String>();
		}
	}
	
	
	private void updateTime(int millis){
		// Elapsed time rounds down and total time rounds up: position 61999 with duration 95500
		// gives 61 s and 96 s, shown as "01:01/01:36".
		int totalSeconds=(int) Math.ceil(duration/1000.0),minute=totalSeconds/60,second=totalSeconds%60,databaseSeconds=millis/1000,currentMinute=databaseSeconds/60,currentSecond=databaseSeconds%60;
		StringBuffer buffer=new StringBuffer();
		if(currentMinute<10)buffer.append(0);
		buffer.append(currentMinute);
		buffer.append(':');
		if(currentSecond<10)buffer.append(0);
		buffer.append(currentSecond);
		buffer.append('/');
		if(minute<10)buffer.append(0);
		buffer.append(minute);
		buffer.append(':');
		if(second<10)buffer.append(0);
		buffer.append(second);
		timeView.setText(buffer);
	}
	/**
	 * Shows the subtitle of the first notice whose window contains the current second, end
	 * excluded: start 10 with duration 5 shows during seconds 10 to 14; with no match the notice
	 * is hidden.
	 */
	private void updateNotice(int currentPosition){
		int value=currentPosition/1000;
		for(NoticeEvent event : noticeEvents){
			int startTime=event.getStartTime(),duration=event.getDuration(),endTime=startTime+duration;
			if(value>=startTime&&value<endTime){
				noticeView.setText(event.getSubTitle());
				noticeView.setVisibility(View.VISIBLE);
				return;
			}
		}	
		noticeView.setVisibility(View.GONE);
	}
	/**
	 * Walks the counters in order: each one whose window has ended is marked done, and the first
	 * one whose window holds the current second stops the loop. On first entry it is marked active
	 * and the keypad opens for it as an automatic open.
	 */
	private void updateCounter(int millis){
		int currentValue=millis/1000;
		for(int i=0;i<counterEvents.size();i++){
			CounterEvent event = counterEvents.get(i);
			int startTime=event.getStartTime(),duration=event.getDuration(),endTime=startTime+duration;
			if(currentValue>=startTime&&currentValue<endTime){
				if(event.getType()==-1){
					event.setType(1);
					openKeyboard(i,event.getTitle());
					keyboardIsUser=false;
				}
				// Returning here leaves the panel open for the active counter and skips the list
				// refresh.
				return;
			}else if(currentValue>=endTime){
				event.setType(0);
			}

		}
		// With no active counter, hides the panel only if it was opened automatically.
		closeKeyboard();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Slides the panel off screen with a negative right margin equal to the keypad width, clears
	 * the typed value and marks the bound counter done.
	 */
	public void closeKeyboard(){
		if(keyboardIsOpen&&!keyboardIsUser){
			keyboardIsOpen=false;
			RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) actionLayout.getLayoutParams();
			layoutParams.rightMargin=-keyboardLayout.getWidth();
			actionLayout.setLayoutParams(layoutParams);
			keyboard.reset();
			counterEvents.get(selected).setType(0);
			selected=-1;
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * A right margin of 0 brings the panel into view; the adapter refresh paints the bound row as
	 * selected.
	 */
	public void openKeyboard(int selected,String actionName){
		keyboardIsOpen=true;
		RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) actionLayout.getLayoutParams();
		layoutParams.rightMargin=0;
		actionLayout.setLayoutParams(layoutParams);
		keyboard.setActionName(actionName);
		this.selected=selected;
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * A clip starts only in the exact second equal to its start time. Because execute runs many
	 * times within that second, a clip already listed as playing stops the scan.
	 */
	private void updateAudio(int currentPosition){
		if(audioPlayers==null){
			audioPlayers=new ArrayList<MediaPlayer>();
			audioUrls=new ArrayList<String>();
		}
		int value=currentPosition/1000;
		boolean stop=false;
		for(AudioEvent event : audioEvents){
			int startTime=event.getStartTime();
			final String currentUrl = event.getAudioUrl();
			if(value==startTime){
				for(String url : audioUrls){
					if(url.endsWith(currentUrl)){stop=true;break;}
				}
				//已在播放时停止处理后续音频
				if(stop)break;
				// prepareAsync loads the media off the calling thread and the prepared listener
				// starts it; on completion the clip is removed from both lists and the player is
				// released, so it may start again later.
				final MediaPlayer player = new MediaPlayer();
				try {
					player.reset();
					player.setDataSource(Config.URL_DOMAIN_MEDIA+currentUrl);
					player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					player.prepareAsync();
					player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							player.start();
						}
					});
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							audioUrls.remove(currentUrl);
							audioPlayers.remove(player);
							mp.release();
						}
					});

					audioUrls.add(event.getAudioUrl());
					audioPlayers.add(player);
				} catch (Exception e) {
					// A clip that fails to set up is released and skipped, and the loop goes on to
					// the next event.
					player.release();
					continue;
				}
				
			}
		}
	}
	
	/**
	 * The drawable is set for every event visited, so the matching event's style is the one left
	 * on screen. Unlike notices, the end second is included: start 20 with duration 10 at second
	 * 25 gives max 10 and progress 5.
	 */
	private void updateProcess(int currentTime){
		int currentPosition=currentTime/1000;
		for(ProcessEvent event : processEvents){
			int startTime=event.getStartTime(),duration=event.getDuration(),endTime=startTime+duration;
			if(event.getStyle()==2)
				actionBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.play_progress_solid_yellow));
			else
				actionBar.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.play_progress_gradient_blue));
			if(currentPosition>=startTime&&currentPosition<=endTime){
				actionBar.setMax(duration);
				actionBar.setProgress(currentPosition-startTime);
				String title=event.getTitle(),subtitle=event.getSubTitle();
				actionTitleView.setText(title+" ");
				if(subtitle!=null&&!subtitle.isEmpty())
					actionSubtitleView.setText("/ "+subtitle);
				else
					actionSubtitleView.setText("");
				return;
			}
		}
		// With no running step, the titles clear and the bar empties.
		actionTitleView.setText("");
		actionSubtitleView.setText("");
		actionBar.setProgress(0);
	}
	
	private void updateVideoProgress(int currentPosition){
		// Video bar units are milliseconds, the same as duration and the position.
		videoBar.setMax(duration);
		videoBar.setProgress(currentPosition);
	}
	
	private void updateConclude(int currentPosition){
		// Returns without change when the play type or the course type is a suffix of one of the
		// three listed words, or when the course has already concluded.
		if("replay".endsWith(type+"")||"test".endsWith(mCoursePlay.getCourseType()+"")||"relax".endsWith(mCoursePlay.getCourseType()+"")||isConcluded)return;
		
		int currentPosition_second=currentPosition/1000;
		// duration is in ms, so *8/10000 gives seconds at 80%: 600000 ms gives 480 s. isConcluded
		// turns true from that second on, so a seek past it still concludes.
		int concludePosition_second=(int)(duration*8/10000);//播放到80%处触发结课
		
		if((concludePosition_second-30)==currentPosition_second){
			
		}
		
		if(concludePosition_second<=currentPosition_second)isConcluded=true;
		
	}
	
}
