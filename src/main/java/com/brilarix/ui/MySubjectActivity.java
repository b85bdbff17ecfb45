/*
 * Hosts a ForumFragment, created with the argument "my" set to true, in the subjects_fragment
 * container, next to an entry that opens ReplyAtActivity. An unread indicator is recomputed from
 * ChatHistoryDbManager on every onResume. Activity results go first to an optional registered
 * listener, and only those it does not handle reach the superclass.
 */
package com.brilarix.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilarix.R;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.ui.Fragment.ForumFragment;

public class MySubjectActivity extends BaseFragmentActivity implements
		View.OnClickListener {
private static final String TAG = MySubjectActivity.class.getSimpleName();
	
	private ImageView mBack;
	private RelativeLayout mSubMsg;
	private OnActivityResultListener mActivityResultListener;
	private ImageView mUnread;
	private int unreadAtNumber;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_my_subjects);
		Log.d(TAG, "onCreate");
		initView();
		updateResultFragment();
	}
	private void initView(){
		Log.d(TAG, "initView");
		mBack = (ImageView)findViewById(R.id.back);
		mSubMsg = (RelativeLayout)findViewById(R.id.subject_message);
		mUnread = (ImageView)findViewById(R.id.at_reply_unread_iv);
		mBack.setOnClickListener(this);
		mSubMsg.setOnClickListener(this);
	}
	@Override
	public void onResume(){
		super.onResume();
		// Re-queried on every resume, so coming back from ReplyAtActivity updates the indicator.
		// Any count above 0 shows it, and 0 or less hides it.
		unreadAtNumber = ChatHistoryDbManager.getInstance(this).findUnreadNotify(114);
		if(unreadAtNumber > 0){
			mUnread.setVisibility(View.VISIBLE);
		}
		else{
			mUnread.setVisibility(View.GONE);
		}
		Log.d(TAG, "onResume");
	}
	@Override
	public void onPause(){
		super.onPause();
		Log.d(TAG, "onPause");
	}
	private void updateResultFragment(){
		Log.d(TAG, "updateResultFragment() ");

		ForumFragment f = new ForumFragment();
		Bundle args = new Bundle();
		args.putBoolean("my", true);
		f.setArguments(args);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// The fragment is kept off the back stack, so Back finishes the activity instead of
		// removing the fragment. replace drops any fragment already in the container.
		ft.disallowAddToBackStack();
		ft.replace(R.id.subjects_fragment, f);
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
			// (0x10003) arrives as 3.
			handled = mActivityResultListener.onResult(
					(short) requestCode, resultCode, data);
		}
		// Only a listener that returns true stops the result from reaching super.onActivityResult.
		if (!handled) {
			super.onActivityResult((short) requestCode, resultCode, data);
		}
	}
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
		case R.id.subject_message:
			Intent intent = new Intent(this,ReplyAtActivity.class);
			startActivity(intent);
			break;
		}
		
	}
}
