package com.brilarix.ui;

import android.app.Activity;
import android.os.Bundle;

import com.brilarix.receiver.ActivityExitBroadcastReceiver;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of the plain screens. Each one closes on the "com.brilarix.exit" broadcast that
 * HomeActivity sends when it starts, and reports its resume and pause to the analytics agent.
 */
public class BaseActivity extends Activity {

	private ActivityExitBroadcastReceiver mActivityExitReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityExitReceiver = new ActivityExitBroadcastReceiver(this).register();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActivityExitReceiver.unregister();
	}
}
