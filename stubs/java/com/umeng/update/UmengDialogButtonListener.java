/*
 * Stand-in for the Umeng update SDK's UmengDialogButtonListener (com.umeng.update). Not the real
 * SDK.
 */
package com.umeng.update;

public interface UmengDialogButtonListener {
	void onClick(int status);
}
