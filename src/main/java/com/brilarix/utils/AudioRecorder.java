package com.brilarix.utils;

import android.media.MediaRecorder;

import com.brilarix.JApplication;

import java.io.File;
import java.io.IOException;

/**
 * 录音到缓存目录下的 AMR 文件：new AudioRecorder("ChatVoice/123") 录到
 * &lt;缓存目录&gt;/ChatVoice/123.amr。
 */
public class AudioRecorder {

	private final File mFile;
	private MediaRecorder mRecorder;

	public AudioRecorder(String name) {
		mFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), name + ".amr");
	}

	public void start() throws IOException {
		File dir = mFile.getParentFile();
		if (dir != null && !dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		MediaRecorder recorder = new MediaRecorder();
		try {
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			recorder.setOutputFile(mFile.getAbsolutePath());
			recorder.prepare();
			recorder.start();
		} catch (RuntimeException e) {
			recorder.release();
			throw new IOException("cannot record: " + e.getMessage(), e);
		} catch (IOException e) {
			recorder.release();
			throw e;
		}
		mRecorder = recorder;
	}

	/** 结束录音、写完文件；没有开始过时什么也不做 */
	public void stop() throws IOException {
		if (mRecorder == null)
			return;
		MediaRecorder recorder = mRecorder;
		mRecorder = null;
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// 开始后马上停止、没有录到数据时 MediaRecorder 会抛出
			throw new IOException("recording failed: " + e.getMessage(), e);
		} finally {
			recorder.release();
		}
	}

	/** 自上次调用以来的最大振幅（0..32767）；未在录音时为 0 */
	public double getAmplitude() {
		MediaRecorder recorder = mRecorder;
		if (recorder == null)
			return 0;
		try {
			return recorder.getMaxAmplitude();
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
