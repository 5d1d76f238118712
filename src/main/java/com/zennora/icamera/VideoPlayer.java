/*
 * Plays back a recorded video file named by the "videoPath" intent extra, showing a matching .jpg
 * as a cover until the first frame is drawn. onCreate binds the widgets and opens the file through
 * ICameraOperation. onResume starts a single background thread that turns wall-clock time into a
 * position in seconds, fetches the frame data for it, decodes it and hands it to MySurfaceView.
 * The UI thread and the playback thread share isPause, isPlay, p_time, pause_time and n_time:
 * buttons and seek bars only change these, and the thread reacts on its next pass. Each change of
 * whole second is posted back through mHandler to refresh the labels and seek bar.
 */
package com.zennora.icamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norretro.usbcamera.R;
import com.norretro.usbcamera.lib.MySurfaceView;

import java.io.File;

@SuppressLint("DefaultLocale")
public class VideoPlayer extends Activity{
	private TextView tv_cur_time = null;
	private TextView tv_left_time = null;
	private ImageView iv_prev = null;
	private ImageView iv_pause = null;
	private ImageView iv_stop = null;
	private ImageView iv_next = null;
	private SeekBar sb_voice = null;
	private SeekBar sb_time = null;
	private ImageView iv_back = null;
	private MySurfaceView  mSurface = null;
	private ImageView iv_bg = null;
	
	private String Tag = "VideoPlayer";
	private String videoPath;
	
	private int curVoice = 0; //开始时的音量
	private int MaxVoice = 0; //最大音量
	/**
	 * Total length in seconds for the open file; it is truncated to int for the seek bar maximum
	 * and the labels.
	 */
	private double t_total = 0f;
	private Thread mThread = null;
	
	/**
	 * isPause stops frame fetching but keeps the thread alive, while isPlay false ends the thread
	 * loop; both are written on the UI thread and read by the playback thread.
	 */
	private boolean isPause = true;
	private boolean isPlay = false;
	private long pause_time = System.currentTimeMillis(); // the clock anchor, also when no file opens
	private long play_time = 0;
	/**
	 * Position in seconds at the moment stamped in pause_time; the playback position is p_time
	 * plus the seconds elapsed since that stamp.
	 */
	private double p_time = 0f;
	/**
	 * Last whole second shown; -1 means none yet, so that second 0 still differs from it and
	 * triggers a refresh.
	 */
	private int n_time = 0;
	/**
	 * Set by the first frame drawn after opening or stopping, so the cover is hidden only once per
	 * run.
	 */
	private boolean has_get_bitmap = false;
	/**
	 * Built with the activity on the main thread, so runnables posted from the playback thread run
	 * where views may be touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Path of the file currently open through ICameraOperation; empty means nothing needs closing.
	 */
	private String str_last_address = ""; //上一个打开的地址
	private AudioManager mAudioManager = null;//声音管理器
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//让屏幕不锁屏
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);
		
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		MaxVoice = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//获得最大音量
		curVoice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//获得当前音量
		videoPath = getIntent().getStringExtra("videoPath");
		widget_init();
		Init_Video(videoPath);
	}
	
	private void Init_Video(String path)
	{
		Bitmap bitmap = null;
		
		// Only one file is held open, so any previous one is closed first.
		if(!str_last_address.equals("")){
			ICameraOperation.iCameraCloseFile();
			 str_last_address = "";
		}
			
		// String.replace swaps every ".avi", e.g. "/x/clip.avi" becomes "/x/clip.jpg"; the cover
		// shows only if that file exists.
		String pPath = path.replace(".avi", ".jpg");//通过替换先获得图片的地址
	   	File pPhoto = new File(pPath);
	   	if(pPhoto.exists()){ //如果图片存在的话，将图片显示到屏幕上
	       	bitmap = BitmapFactory.decodeFile(pPath);
	       	iv_bg.setImageBitmap(bitmap);
	       	iv_bg.setVisibility(View.VISIBLE);
	   	}
	   	//Video
	   	File vFile = new File(path);
	   	if(vFile.exists()){
	       	ICameraOperation.iCameraOpenFile(path);
	       	str_last_address = path;
	       	t_total = ICameraOperation.iCameraGetTotalTime();
	       	n_time = -1;
	       	tv_cur_time.setText("00:00:00");
	       	// Example: t_total 3725.4 casts to 3725, giving 3725/3600 = 1, 3725/60%60 = 2 and
	       	// 3725%60 = 5, so "-01:02:05".
	       	String str_left_time = String.format("-%02d:%02d:%02d", (int)t_total/3600, (int)t_total/60%60,(int)t_total%60);
			tv_left_time.setText(str_left_time);
	       	sb_time.setMax((int)t_total);
	       	// Re-stamping here makes elapsed time count from the open, not from field
	       	// initialisation.
	       	pause_time = System.currentTimeMillis();
	       	has_get_bitmap = false;
	       	// Play only clears isPause; frames start once onResume has started the thread.
	       	Play();
	       	if(bitmap != null)
	   		{
	       		System.gc();
	   		}
	   	}
	}
	/**
	 * The volume bar range uses MaxVoice and curVoice, so onCreate reads them before calling this.
	 */
	private void widget_init(){
		tv_cur_time = (TextView) findViewById(R.id.tv_cur_time_videoplayer);
		tv_left_time = (TextView) findViewById(R.id.tv_left_time_videoplayer);
		iv_stop = (ImageView) findViewById(R.id.iv_stop_videoplayer);
		iv_prev = (ImageView) findViewById(R.id.iv_prev_videoplayer);
		iv_next = (ImageView) findViewById(R.id.iv_next_videoplayer);
		iv_back = (ImageView) findViewById(R.id.iv_back_icon_videoplayer);
		iv_pause = (ImageView) findViewById(R.id.iv_pause_videoplayer);
		iv_bg = (ImageView) findViewById(R.id.iv_bg_videoplayer);
		mSurface = (MySurfaceView) findViewById(R.id.v_surface_videoplayer);
		sb_time = (SeekBar) findViewById(R.id.sb_timebar_videoplayer);
		sb_voice = (SeekBar) findViewById(R.id.sb_voice_control_videoplayer);
		
		iv_stop.setOnClickListener(new ClickListener());
		iv_pause.setOnClickListener(new ClickListener());
		iv_prev.setOnClickListener(new ClickListener());
		iv_next.setOnClickListener(new ClickListener());
		iv_back.setOnClickListener(new ClickListener());
		
		sb_time.setOnSeekBarChangeListener(new TimeChange());
		sb_voice.setOnSeekBarChangeListener(new VoiceChange());
		
		sb_voice.setMax(MaxVoice);
		sb_voice.setProgress(curVoice);
	}
	
	private void startPlay(){
		// Only one playback thread runs; a live one is reused and is driven by the isPause and
		// isPlay flags. One that onStop() is ending is kept playing.
		if(mThread!= null && mThread.isAlive()){
			isPlay = true;
		}else{
			mThread=new Thread(){
				@Override
				public void run() {
					super.run();
					isPlay = true;
					while(isPlay){
						if(!isPause){
							play_time = System.currentTimeMillis();
							// Example: p_time 12 and 2500 ms since pause_time give 14.5, so n_time
							// becomes 14 and one refresh is posted per second crossed.
							double last_time = p_time + (play_time-pause_time)/1000.0;	
							if (n_time != (int)last_time)
							{
								n_time = (int)last_time;
								mHandler.post(mTimeBarRunnable);	
							}	
							// At the end playback just pauses, with n_time rounded up to the total;
							// the next Play() sees n_time >= t_total and rewinds to 0.
							if (last_time >= t_total)
							{
								isPause = true;//暂停标记
								n_time = (int)Math.ceil(t_total);
								continue;
							}
							// An empty array means no frame is ready; the loop sleeps 10 ms and
							// retries with a later time.
							byte [] data = ICameraOperation.iCameraGetOneSecond(last_time);
							if(data.length>0){
							//设置图像数据进入绘图线程处理
								Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,data.length);
								mSurface.setBitmap(bitmap);
								if (!has_get_bitmap)
								{
									has_get_bitmap = true;
									// The cover is hidden on the UI thread once a real frame is on
									// the surface.
									mHandler.post(mPlayDispear);
								}
							}else{
								try {
									Thread.sleep(10);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
					    }else{
					    	// While paused, the anchor keeps following the shown second and the
					    	// clock is re-stamped every 50 ms, so resuming continues from n_time
					    	// with no jump (any fraction of a second is dropped). Stop's -1
					    	// counts as 0.
					    	p_time = Math.max(n_time, 0);	
					    	pause_time = System.currentTimeMillis();
					    	try {
								Thread.sleep(50);
						    } catch (InterruptedException e) {
								e.printStackTrace();
							}
					    }
					}
				}
			};
			mThread.start();
		}
	}
	
	Runnable mPlayDispear = new Runnable() {
		
		@Override
		public void run() {
			Log.e(Tag, "mPlayDispear");
			iv_bg.setVisibility(View.GONE);
		}
	};
	/**
	 * The paused branch of the thread copies this n_time into p_time and re-stamps the clock, so
	 * playback resumes from the chosen second.
	 */
	private void seekTo(int process){
		p_time = process;
		n_time = (int)p_time;
		Play();
	}
	
	/**
	 * Left time is clamped at 0 because at the end n_time is rounded up past t_total, e.g. 10.5
	 * minus 11 gives -0.5, cast to 0.
	 */
	Runnable mTimeBarRunnable = new Runnable() {
		
		@Override
		public void run() {
			String str_cur_time = String.format("%02d:%02d:%02d", n_time/3600, n_time/60%60, n_time%60);
			tv_cur_time.setText(str_cur_time);
			int lefttime = (int)(t_total-n_time);
			if(lefttime<=0)
			{
				lefttime = 0;
			}
			String str_left_time = String.format("-%02d:%02d:%02d", lefttime/3600, lefttime/60%60, lefttime%60);
			tv_left_time.setText(str_left_time);
			sb_time.setProgress(n_time);  
		}
	};
	
	Runnable mStopPlayRunnable = new Runnable() {
		
		@Override
		public void run() {
			Stop();
		}
	};
	
	private void Play()
	{
		isPause = false;
		// Example: a run that ended with t_total 10.5 left n_time at 11, which is >= 10.5, so
		// playback rewinds to 0.
		if(n_time >= t_total)
		{
			p_time = 0;
			n_time = 0;
		}
		iv_pause.setImageResource(R.drawable.alarm_play_btn);	
	}
	
	private void Pause()
	{
		isPause = true;
		iv_pause.setImageResource(R.drawable.alarm_pause_btn);
	}
	
	/**
	 * n_time -1 makes second 0 post a refresh on the next play, and clearing has_get_bitmap lets
	 * the next frame hide the cover again; the thread keeps running, paused.
	 */
	private void Stop()
	{
		isPause = true;
		p_time = 0;
		n_time = -1;
		iv_bg.setVisibility(View.VISIBLE);
		has_get_bitmap = false;
		iv_pause.setImageResource(R.drawable.alarm_pause_btn);
		sb_time.setProgress(0);  
		tv_cur_time.setText("00:00:00");
		String str_left_time = String.format("-%02d:%02d:%02d", (int)t_total/3600, (int)t_total/60%60,(int)t_total%60);
		tv_left_time.setText(str_left_time);
	}
	
	/**
	 * Pausing first stops frame fetches, then isPlay false lets the loop end after its current
	 * pass.
	 */
	public void exitPlay()
	{
		Pause();
		isPlay = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Audio is opened here and closed in onStop, matching each visible period.
		ICameraOperation.iCameraOpenVoice();
		startPlay();
		Play();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		exitPlay();
		ICameraOperation.iCameraCloseVoice();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The file stays open across onStop and onResume and is closed here or on back.
		ICameraOperation.iCameraCloseFile();
	}
	/**
	 * 调音量的时候，音量条也会随之变化
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			curVoice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//得到当前音量
			sb_voice.setProgress(curVoice);
		}
		else if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
			curVoice = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			sb_voice.setProgress(curVoice);
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		exitPlay();
		if(!str_last_address.equals(""))
		{
			ICameraOperation.iCameraCloseFile();
		}
	}
	private class ClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.iv_prev_videoplayer:
				break;
			case R.id.iv_next_videoplayer:
				break;
			case R.id.iv_stop_videoplayer:
				Stop();
				break;
			case R.id.iv_pause_videoplayer:
				Log.e(Tag, "Play Key Down!");
				// One button toggles between Play and Pause according to isPause.
				if(isPause)
					Play();
				else
					Pause();
				break;
			case R.id.iv_back_icon_videoplayer:
				onBackPressed();
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Scrubbing pauses on touch and seeks only on release; intermediate progress values are
	 * ignored, so the frame does not follow the drag.
	 */
	private class TimeChange implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			Pause();
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			seekTo(seekBar.getProgress());
		}
		
	}
	
	private class VoiceChange implements SeekBar.OnSeekBarChangeListener{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			curVoice = seekBar.getProgress();
			// Flags 0 set the music stream volume without showing the system volume panel.
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, curVoice, 0);
		}
	}
}
