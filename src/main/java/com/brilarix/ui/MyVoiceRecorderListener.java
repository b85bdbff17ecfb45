/*
 * Receives start, elapsed-seconds progress and finished-file events from MyVoiceRecorder.
 */
package com.brilarix.ui;

public interface MyVoiceRecorderListener {
 	public void onStart();
	public void onProgress(float recodetime);
	public void onComplete(String audioPath,int duration);
}
