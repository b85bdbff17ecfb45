/*
 * Stand-in for the AMap location SDK's error holder that AMapLocation.getAMapException() returns.
 * Not the real SDK: code 0 means the fix is good.
 */
package com.amap.api.location;

public class AMapLocException {
	private final int errorCode;

	AMapLocException(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
