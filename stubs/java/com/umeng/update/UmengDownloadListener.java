/*
 * Stand-in for the Umeng update SDK's UmengDownloadListener (com.umeng.update). Not the real SDK.
 */
package com.umeng.update;

public interface UmengDownloadListener {
	void OnDownloadStart();

	void OnDownloadUpdate(int progress);

	void OnDownloadEnd(int result, String file);
}
