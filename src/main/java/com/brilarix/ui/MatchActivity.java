/*
 * Shows the match screen for a newly paired user, whose id, name and avatar url come from the
 * "userId", "username" and "url" extras. Both users' avatars are shown as circles, alongside a
 * looping GIF and a repeating vibration. The chat button or the photo area opens ChatActivity for
 * the matched user. The back key or a tap on the GIF opens a confirmation dialog that either
 * finishes the screen or starts the chat. A receiver for the TX_MSG action is registered in
 * onCreate and unregistered in onDestroy. It finishes the screen when the broadcast's "herId"
 * equals the matched user's id.
 */
package com.brilarix.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.GifView.GifView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchActivity extends BaseActivity {

	/**
	 * Action for the broadcast that closes this screen; senders put the other user's id in a long
	 * "herId" extra.
	 */
	public static final String TX_MSG = "tx_msg"; 
	
	/**
	 * Matched user's data copied from the launching intent; userId is -1 when the extra is absent.
	 */
	public class Matcher {
		long userId;
		String url;
		String username;
	}
	private static final String TAG = MatchActivity.class.getSimpleName();
	private ImageView mMyHeadphoto;
	private ImageView mHerHeadphoto;
	private GifView mGifView;
	private TextView mHerNameTv;
	private View mChatBtn;
	private Matcher matcher = null;

	private Vibrator mVib;

	private Resources mRes;
	
	/**
	 * Once vibrate() has run, onPause cancels the vibration and onResume starts the pattern again.
	 */
	private boolean mVibrating = false;
	private RelativeLayout mPhotoLayout;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_match);
		Log.d(TAG, "onCreate");
		mVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mRes = getResources();
		initView();
		matcher = new Matcher();
		matcher.userId = getIntent().getLongExtra("userId", -1);
		matcher.username = getIntent().getStringExtra("username");
		matcher.url = getIntent().getStringExtra("url");
		// Runs after initView because it writes into mHerHeadphoto and mHerNameTv, which initView
		// looks up.
		initMatcher();
		vibrate();
		
		final LinearLayout text = (LinearLayout) findViewById(R.id.text);
		ViewTreeObserver vto = text.getViewTreeObserver();
		// Widths are not known before the first layout pass, so the avatar size is computed in
		// this callback, and the listener removes itself so the size is computed once.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				calImageWidth();
				text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(txMsgBr, new IntentFilter(TX_MSG));
	}

	public void vibrate() {
		mVibrating = true;
		// Waits 800 ms, vibrates 50 ms, pauses 400 ms and vibrates 15 ms; repeat index 2 then
		// loops the 400 ms pause and 15 ms pulse until cancel().
		long[] pattern = {800,50,400,15};
		mVib.vibrate(pattern, 2); 
	}

	private void calImageWidth(){
		int margin = 0;
		// Walks from the photo layout up through its ancestors, summing left and right margins;
		// non-ViewGroup parents such as the window root are skipped, and the loop ends when
		// getParent() returns null.
		for(ViewParent v = mPhotoLayout; v != null; v = v.getParent()) {
			if (ViewGroup.class.isInstance(v)) {
				ViewGroup.LayoutParams lp = ((ViewGroup)v).getLayoutParams();
				if (ViewGroup.MarginLayoutParams.class.isInstance(lp)) {
					ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)lp;
					margin += (mlp.leftMargin+mlp.rightMargin);
				}
			}
		}
		// Example: a 1080 px display with 40 px of margins gives 1040; with the text 240 px wide,
		// each side gets (1040-240)/2 = 400, and 400*3/4 = 300 px per avatar.
		int photoLayoutWidth = Utils.getDisplayWidth() - margin;
		LinearLayout text = (LinearLayout)findViewById(R.id.text);
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)text.getLayoutParams();
		text.requestLayout();
		int photoWidth = (photoLayoutWidth - text.getWidth()) / 2;
		Log.d(TAG, "photoLayoutWidth:" + photoLayoutWidth + ",text.getWidth()" + text.getWidth());
		// Multiplying before dividing keeps integer precision; avatars use three quarters of their
		// half so they do not touch the text.
		photoWidth = photoWidth * 3/4;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mMyHeadphoto.getLayoutParams();
		params.height = photoWidth;
		params.width = photoWidth;
		mMyHeadphoto.setLayoutParams(params);
		RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)mHerHeadphoto.getLayoutParams();
		params1.height = photoWidth;
		params1.width = photoWidth;
		mHerHeadphoto.setLayoutParams(params1);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		unregisterReceiver(txMsgBr);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState");
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");
	}

	private void initView() {
		Log.d(TAG, "initView");
		mPhotoLayout = (RelativeLayout)findViewById(R.id.photo_layout);
		// 1、绑定视图id
		mMyHeadphoto = (ImageView) findViewById(R.id.me);
		// With a stored avatar url the image is loaded directly; otherwise a placeholder is shown
		// while the url is fetched from the server.
		if (SettingUtils.getInstance().getMyHeaderUrl() != null) {
			JApplication.mApp.loadImage(SettingUtils.getInstance()
					.getMyHeaderUrl(), true,
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri,
								View view) {
						}
						@Override
						public void onLoadingFailed(String imageUri,
								View view, FailReason failReason) {
						}
						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap bitmap) {
							Bitmap bm = ImageUtils.convert2CircleAndRecycle(bitmap);
							if (bm != null) {
								mMyHeadphoto.setImageBitmap(bm);
							}
						}
						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});

		} else {
			Bitmap bmp;
			// For gender 0 and 1 this test and the one in initMatcher pick different placeholders,
			// so the two avatars differ.
			if (JApi.sharedAPI().getMyGender() == 0) {
				bmp = BitmapFactory
						.decodeResource(mRes, R.drawable.brilarix_pic_place_holder_sh_nv);
			} else {
				bmp = BitmapFactory
						.decodeResource(mRes, R.drawable.brilarix_pic_place_holder_sh_nan);
			}
			if (bmp != null) {
				Bitmap bm = ImageUtils.convert2CircleAndRecycle(bmp);
				if (bm != null) {
					mMyHeadphoto.setImageBitmap(bm);
				}
			} 
			JApi.sharedAPI().getUserHeadphoto(this,
					SettingUtils.getInstance().getMyUserId(), new JApi.JApiResponse() {

						@Override
						public void onHit(String jsonReply) {
						}

						@Override
						public void onResponseSuccess(String jsonReply) {
							try {
								JSONObject response = new JSONObject(jsonReply);
								if (response.has("url")) {
									String url = response.getString("url");
									// Saving the url lets later visits take the direct-load branch
									// above.
									SettingUtils.getInstance().saveMyHeaderUrl(url);
									JApplication.mApp.loadImage(SettingUtils.getInstance()
											.getMyHeaderUrl(), true,
											new ImageLoadingListener() {
												@Override
												public void onLoadingStarted(String imageUri,
														View view) {
												}
												@Override
												public void onLoadingFailed(String imageUri,
														View view, FailReason failReason) {
												}
												@Override
												public void onLoadingComplete(String imageUri,
														View view, Bitmap bitmap) {
													Bitmap bm = ImageUtils.convert2CircleAndRecycle(bitmap);
													if (bm != null) {
														mMyHeadphoto.setImageBitmap(bm);
													}
												}
												@Override
												public void onLoadingCancelled(String imageUri,
														View view) {
												}
											});
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onResponseFail(String jsonReply, int ret,
								String errorMessage) {
						}

						@Override
						public void onRequestFailed(String jsonReply) {
						}
					});

		}
		
		mHerHeadphoto = (ImageView) findViewById(R.id.her);
		mHerNameTv = (TextView) findViewById(R.id.her_name);
		mChatBtn = findViewById(R.id.chat);
		mGifView = (GifView) findViewById(R.id.gif);
		// Tapping the GIF acts like the back key and opens the confirmation dialog.
		mGifView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				back();
			}
		});
		// 2、监听事件
		mMyHeadphoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyInfoActivity.startMe(MatchActivity.this);
			}
		});
		mHerHeadphoto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (matcher != null) {
					UserInfoActivity.startMe(MatchActivity.this, matcher.userId);
				}
			}
		});

		mChatBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				chat();
			}
		});
		// The whole photo area is a second target for opening the chat.
		mPhotoLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				chat();
			}
		});
		
		mGifView.setGifImage(R.drawable.brilarix_match);
		mGifView.setLoopAnimation();


	}

	private void initMatcher() {

		if (matcher != null) {
			if (matcher.url != null) {
				JApplication.mApp.loadImage(matcher.url, true,
						new ImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
							}
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
							}
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap bitmap) {
								Bitmap bm = ImageUtils.convert2CircleAndRecycle(bitmap);
								if (bm != null) {
									mHerHeadphoto.setImageBitmap(bm);
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri, View view) {
							}
						});
			} else {
				Bitmap bmp;
				if (JApi.sharedAPI().getMyGender() == 1) {
					bmp = BitmapFactory
							.decodeResource(mRes, R.drawable.brilarix_pic_place_holder_sh_nv);
				} else {
					bmp = BitmapFactory
							.decodeResource(mRes, R.drawable.brilarix_pic_place_holder_sh_nan);
				}

				if (bmp != null) {
					Bitmap bm = ImageUtils.convert2CircleAndRecycle(bmp);
					if (bm != null) {
						mHerHeadphoto.setImageBitmap(bm);
					}
				}

			}
			mHerNameTv.setText(matcher.username);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// The pattern is restarted because onPause cancelled it.
		if (mVibrating) {
			vibrate();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		if (mVibrating) {
			mVib.cancel();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);
		// The back key is consumed so the screen closes only through the dialog's positive button
		// or the broadcast.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		AlertDialog.Builder builder = new AlertDialog.Builder(MatchActivity.this);
		builder.setIcon(R.drawable.icon_small);
		builder.setTitle("提示");
		builder.setMessage("我们一见钟情，千万不要轻易放弃哦！");
		// The positive button closes the match screen. The negative button opens the chat and
		// leaves this screen in the back stack.
		builder.setPositiveButton("忍痛割爱", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.setNegativeButton("我们约会吧", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				chat();
			}
		});
		builder.create().show();
	}

	private void chat() {
		if (matcher != null) {
			// Passes the matched user's id, name and avatar url so the chat can be shown without
			// another lookup.
			ChatActivity.startMe(MatchActivity.this, matcher.userId, matcher.username, matcher.url);
		}
	}
	
	private final BroadcastReceiver txMsgBr = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(MatchActivity.TX_MSG)) {
				// 通知退出匹配，进入单聊
				long herId = intent.getLongExtra("herId", 0);
				// The missing-extra default of 0 and any other non-positive id are ignored, as is
				// an id belonging to someone other than the current match.
				if (herId > 0 && matcher != null && matcher.userId == herId) {
					finish();
				}
			}
		}
	};
}
