package com.brilarix.view.GifView;

public enum GifImageType{
	WAIT_FINISH(0),
	/**
	 * Sync decode before display first frame.
	 */
	SYNC_DECODER(1),
	/**
	 * Display first frame immediately and start a thread decode data into a paint.
	 */
	COVER(2);
	
	GifImageType(int nativeInt){
		this.nativeInt = nativeInt;
	}
	
	/**
	 * Numeric code per mode; here it equals declaration order, 0 to 2.
	 */
	final int nativeInt;
}
