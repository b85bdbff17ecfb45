/*
 * Stand-in for the Umeng feedback SDK's FeedbackAgent (com.umeng.fb). Not the real SDK: the
 * feedback screen is a plain dialog with a text field, and what is sent is recorded nowhere.
 */
package com.umeng.fb;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

public class FeedbackAgent {

	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context;
	}

	public void startFeedbackActivity() {
		EditText text = new EditText(context);
		text.setHint("请输入您的意见");
		new AlertDialog.Builder(context).setTitle("意见反馈").setView(text)
				.setPositiveButton("发送", null).setNegativeButton("取消", null).show();
	}
}
