/*
 * Shows an animated GIF named by the intent's "url" extra. A value not starting with "http" is
 * first turned into a full URL with JApi.fileUrl. The file is downloaded through the app cache
 * manager behind a cancelable progress dialog, then played in a loop. Tapping the window toggles
 * the bottom bar. Showing the bar, and opening the screen, schedules mHandler to hide it after one
 * second.
 */
package com.brilarix.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.view.GifView.GifView;

public class GifActivity extends BaseActivity {
	private static final String TAG = GifActivity.class.getSimpleName();

	private GifView mGifView;

	private View mBackIv;
	private View mBottomBar;
	private String mUrl;
	private View mWindow;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.brilarix_activity_gif);

		mBottomBar = findViewById(R.id.brilarix_return_layout);
		mWindow = findViewById(R.id.window);
		mWindow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBottomBar.isShown()) {
					mBottomBar.setVisibility(View.INVISIBLE);
				} else {
					mBottomBar.setVisibility(View.VISIBLE);
					mHandler.removeMessages(0);
					mHandler.sendEmptyMessageDelayed(0, 1000);
				}
			}
		});

		mBackIv = findViewById(R.id.brilarix_back);
		mBackIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mGifView = (GifView) findViewById(R.id.gif);
		mUrl = getIntent().getStringExtra("url");
		if (mUrl != null) {
			if (!mUrl.startsWith("http")) {
				mUrl = com.brilarix.JApi.fileUrl(mUrl);
			}
			final ProgressDialog dialog = ProgressDialog.show(this, null, null, true, true);
			mDialog = dialog;
			JApplication.mApp.getCacheManager().downloadGif(this, mUrl, new JApplication.UrlLoadingListener() {
				@Override
				public void success(String filePath) {
					// onDestroy sets mDialog to null. A download finishing after the activity is
					// gone therefore stops here and does not touch the destroyed GifView.
					if (mDialog == null) {
						return;
					}
					mGifView.setGifImage(filePath);
					mGifView.setLoopAnimation();
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}

				@Override
				public void fail() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			});
		}

		mHandler.sendEmptyMessageDelayed(0, 1000);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// mDialog is cleared after the dismiss, which is what the success callback checks.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = null;
		mGifView.destroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	/**
	 * Message 0 hides the bottom bar. Each reveal first removes any pending message, so the bar
	 * hides one second after the latest tap.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mBottomBar.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};

}
