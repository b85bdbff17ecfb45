/*
 * Stand-in for the Umeng update SDK's UmengUpdateListener (com.umeng.update). Not the real SDK.
 * Status 0 has an update, 1 none, 2 no wifi, 3 timed out.
 */
package com.umeng.update;

public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
