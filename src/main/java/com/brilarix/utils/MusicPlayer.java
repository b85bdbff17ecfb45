package com.brilarix.utils;

import android.media.MediaPlayer;
import android.util.Log;

/**
 * 语音播放。包装一个 MediaPlayer，可反复 setDataSource 播放不同的文件；
 * setDataSource 同步准备好，之后即可读 getDuration。release 之后不再可用。
 */
public class MusicPlayer {

	private static final String TAG = MusicPlayer.class.getSimpleName();

	private MediaPlayer mPlayer = new MediaPlayer();
	/** 已准备好（可 start、可读时长） */
	private boolean mPrepared;

	/** 停下当前的播放，换成 path；文件打不开时记日志，之后的 start 不播放 */
	public void setDataSource(String path) {
		if (mPlayer == null)
			return;
		mPrepared = false;
		try {
			mPlayer.reset();
			mPlayer.setDataSource(path);
			mPlayer.prepare();
			mPrepared = true;
		} catch (Exception e) {
			Log.e(TAG, "setDataSource " + path, e);
		}
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		if (mPlayer != null)
			mPlayer.setOnCompletionListener(listener);
	}

	public void start() {
		if (mPlayer != null && mPrepared)
			mPlayer.start();
	}

	/** 停止后要再次 setDataSource 才能播放 */
	public void stop() {
		if (mPlayer != null && mPrepared) {
			mPlayer.stop();
			mPrepared = false;
		}
	}

	public void release() {
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
			mPrepared = false;
		}
	}

	public boolean isPlaying() {
		return mPlayer != null && mPrepared && mPlayer.isPlaying();
	}

	/** 毫秒；未准备好时为 0 */
	public int getDuration() {
		return mPlayer != null && mPrepared ? mPlayer.getDuration() : 0;
	}

	public int getCurrentPosition() {
		return mPlayer != null && mPrepared ? mPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int msec) {
		if (mPlayer != null && mPrepared)
			mPlayer.seekTo(msec);
	}
}
