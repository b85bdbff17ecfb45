/*
 * Stand-in for the QQ open SDK's IUiListener (com.tencent.tauth). Not the real SDK. onComplete
 * gets a JSONObject.
 */
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
