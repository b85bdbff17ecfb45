/*
 * Callback for the end of GIF playback and for the frame count, with constants naming which of the
 * two to report.
 */
package com.brilarix.view.GifView;

public interface GifListener {
	
	void gifEnd(int ret);
	
	void frameCount(int count);
	
	public final static int LOOP_ONLY = 1,FRAME_COUNT_ONLY = 2,LOOP_AND_FRAME_COUNT = 3;
	
}
