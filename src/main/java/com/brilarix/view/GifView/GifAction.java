/*
 * Callback contract for GIF decoding progress codes and for the end of a playback loop.
 */
package com.brilarix.view.GifView;

public interface GifAction {
	/**
	 * 1第一帧图片加载完成，2全部完成，3缓存完成，4出错
	 * @param ret
	 */
	public void parseReturn(int ret);
	
	public static final int RETURN_FIRST = 1,RETURN_FINISH = 2,RETURN_CACHE_FINISH = 3,RETURN_ERROR = 4;
	
	public void loopEnd();
}
