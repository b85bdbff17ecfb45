/*
 * Each click on the attached view toggles a voice recording. The first click starts an
 * AudioRecorder and a timer thread. A later click, once at least minSeconds have passed, or
 * reaching maxSeconds stops it. The timer thread advances recodeTime every 200 ms and posts
 * messages to a Handler, which reports progress and calls complete() at the time limit.
 * RECODE_STATE is shared by the click path, the timer loop and complete(), and resetting it to 0
 * ends the loop.
 */
package com.brilarix.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.utils.AudioRecorder;

import java.io.File;
import java.io.IOException;

public class MyVoiceRecorder implements View.OnClickListener{
	private static final String TAG = MyVoiceRecorder.class.getSimpleName();
	private int maxSeconds = 30;//最长多少秒
	private int minSeconds = 1;//最短多少秒
	private int RECODE_STATE= 0;//0未开始 1记录中
	private int RECORD_ING = 1;
	private Context mContext;
	private float recodeTime=0.0f; //录音的时间
	private double voiceValue=0.0; //麦克风获取的音量值
	private Thread mRecThread=null;//计时线程

	private MyVoiceRecorderListener mCallback;
	private AudioRecorder mAudioRecorder;
	private long mRecName_byTime;

	public MyVoiceRecorder(Context context,MyVoiceRecorderListener touchListenerCallback) {
		mContext = context;this.mCallback = touchListenerCallback;
	}

	
	/****
	 * 提示语，录音时间太短
	 */
	private void showWarnToast(){
		Toast toast = new Toast(mContext);
		LinearLayout linearLayout = new LinearLayout(mContext);
		 linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(20,20,20,20);
		
		ImageView imageView = new ImageView(mContext);
		imageView.setImageResource(R.drawable.brilarix_voice_short);
		TextView mTv = new TextView(mContext);
		mTv.setText("时间太短   录音失败");
		mTv.setTextSize(14);
		mTv.setTextColor(Color.WHITE);

		linearLayout.addView(imageView);
		linearLayout.addView(mTv);

		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setBackgroundResource(R.drawable.brilarix_record_bg);
		toast.setView(linearLayout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/****
	 * 录音计时线程
	 */
	private Runnable ImgThread = new Runnable() {
		public void run() {
			recodeTime=0.0f;
			// Each pass sleeps 200 ms and adds 0.2, so the 30-second limit is reached after about
			// 150 passes; a maxSeconds of 0 disables the limit.
			while (RECODE_STATE == RECORD_ING) {
				
				if (recodeTime >= maxSeconds && maxSeconds != 0) {
					imgHandle.sendEmptyMessage(0);
				} else {
					try {
						Thread.sleep(200);
						recodeTime += 0.2;// 计时累加
						if (RECODE_STATE == RECORD_ING) {
							voiceValue = mAudioRecorder.getAmplitude();
							imgHandle.sendEmptyMessage(1);
						}
					} catch (InterruptedException e) {

						e.printStackTrace();
					}
				}
			}
			Log.d(TAG, "ImgThread stop.");
		}

		// Created when this object is constructed, so the no-argument Handler binds to that
		// thread's Looper and handleMessage runs there, not on the timer thread.
		Handler imgHandle = new Handler() {
			int silentInterval = 0;  //录音静默时间
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// The state check drops extra timeout messages that were queued before
					// complete() reset the state.
					if (RECODE_STATE == RECORD_ING) {
					
								complete();
						
					}
					break;
				case 1:
					if (mCallback != null) {
						mCallback.onProgress(recodeTime);
					}
					break;
				default:
					break;
				}
			}
		};
	};
	private void startRecordThread() {
		mRecThread = new Thread(ImgThread);
		mRecThread.start();
		
	}
	private File getAmrFile() {
		return new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "ChatVoice/"+mRecName_byTime+".amr");
	}

	@Override
	public void onClick(View v) {
		if (RECODE_STATE == 0) {
			mRecName_byTime=System.currentTimeMillis();
			mAudioRecorder = new AudioRecorder("ChatVoice/"
					+ mRecName_byTime);
			RECODE_STATE = RECORD_ING;
			try {
				mAudioRecorder.start();
				startRecordThread();
				mCallback.onStart();
			} catch (Exception e) {
				// If starting fails, the state returns to 0 and onStart is never called.
				RECODE_STATE = 0;
				e.printStackTrace();
			}
		}else if(RECODE_STATE==RECORD_ING&&recodeTime>=minSeconds){
			 complete();
		}
	
	}


	private void complete() {
		Log.d(TAG,"complete");
		// Cleared before stopping so the timer loop exits at its next check.
		RECODE_STATE=0;
		try {
			mAudioRecorder.stop();
			voiceValue=0.0;
		} catch (IOException e) {
			e.printStackTrace();
			showWarnToast();
			return;
		}
		// A recording shorter than minSeconds, possible when stop() is called early, shows the
		// warning instead of calling back. Otherwise the duration is truncated, so 4.8 s is passed
		// as 4.
		if (recodeTime < minSeconds){
			showWarnToast();
		}else{
			mCallback.onComplete(getAmrFile().getAbsolutePath(),(int)recodeTime);
		}
	}

	/**
	 * Does nothing unless a recording is running.
	 */
	public void stop(){
		if(RECODE_STATE==RECORD_ING){
			complete();
		}
	}
}
