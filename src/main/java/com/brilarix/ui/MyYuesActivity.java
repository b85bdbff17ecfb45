/*
 * Hosts a YueFragment, created with the argument "my" set to true, in the yue_fragment container,
 * with a back button as the only control. Activity results go first to an optional registered
 * listener and reach the superclass only when that listener does not handle them.
 */
package com.brilarix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.brilarix.R;
import com.brilarix.ui.Fragment.YueFragment;

public class MyYuesActivity extends BaseFragmentActivity implements
		View.OnClickListener{
private static final String TAG = MyYuesActivity.class.getSimpleName();
	
	private ImageView mBack;
	private OnActivityResultListener mActivityResultListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_my_yues);
		Log.d(TAG, "onCreate");
		initView();
		updateResultFragment();
	}
	private void initView(){
		Log.d(TAG, "initView");
		mBack = (ImageView)findViewById(R.id.back);
		mBack.setOnClickListener(this);
	}
	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
	}
	@Override
	public void onPause(){
		super.onPause();
		Log.d(TAG, "onPause");
	}
	private void updateResultFragment(){
		Log.d(TAG, "updateResultFragment() ");

		YueFragment f = new YueFragment();
		Bundle args = new Bundle();
		args.putBoolean("my", true);
		f.setArguments(args);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is kept off the back stack, so Back closes the activity rather than popping
		// the fragment.
		ft.disallowAddToBackStack();
		ft.replace(R.id.yue_fragment, f);
		ft.commit();	
	}
	/**
	 * Sets the listener that gets the first chance to handle activity results.
	 */
	public void registerOnActivityResultListener(OnActivityResultListener l) {
		mActivityResultListener = l;
	}

	/**
	 * Clears the activity result listener.
	 */
	public void unregisterOnActivityResultListener() {
		mActivityResultListener = null;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG,"onActivityResult");
//		此处应该采用短请求码
		boolean handled = false;
		if (mActivityResultListener != null) {
			// The (short) cast keeps only the low 16 bits of the request code; for example, 65539
			// becomes 3.
			handled = mActivityResultListener.onResult(
					(short) requestCode, resultCode, data);
		}
		// A listener returning true consumes the result, and with no listener registered every
		// result goes to super.
		if (!handled) {
			super.onActivityResult((short) requestCode, resultCode, data);
		}
	}
	/**
	 * onResult returns true when it has handled the result.
	 */
	public interface OnActivityResultListener {
		boolean onResult(int requestCode, int resultCode, Intent data);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id) {
		case R.id.back:
			finish();
			break;
		}
	}
}
