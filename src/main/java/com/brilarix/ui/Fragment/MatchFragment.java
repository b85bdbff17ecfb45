/*
 * Drives a card-style matching screen: it fetches recommended users for the last known location,
 * shows a rotating radar while a background task waits for them, then stacks up to six head photos
 * that the user drags or taps to like or pass. mUsersList, mCurrentUserIndex, mHeadphotoBitmap and
 * mPictureMatrix are shared by the fetch callback, image loaders, drawing code and touch handler.
 * Layout listeners compute the picture geometry that drawing depends on, and the radar task hands
 * off to showMatch once the list fills. Each choice goes to the server, then showNext advances,
 * refetches, or enters a browsing mode with a five-minute countdown.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.Tag;
import com.brilarix.msg.HttpCode;
import com.brilarix.msg.UserRecommendResult;
import com.brilarix.ui.GdMapActivity;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.MatchActivity;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.MySpecialActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets results forwarded by HomeActivity through onResult. It only works inside a HomeActivity,
 * because onActivityCreated casts the host to that type.
 */
public class MatchFragment extends Fragment implements View.OnClickListener, HomeActivity.OnActivityResultListener {
	private static final String TAG = MatchFragment.class.getSimpleName();
	private static final int REQ_CODE_MATCH = 1, REQ_FILL_USER_INFO = 2;
	protected static final int REQ_MAP = 4;
	/**
	 * Number of stacked picture layers, matching the six ImageViews in mHeadphotoIv. Drawing stops
	 * at this many layers, and checkLoadingComplete waits for this many bitmaps from the current
	 * index onward.
	 */
	private static final int MAX_PICTURE_LAYER = 6;
	/**
	 * Highest list index that is loaded and drawn, so at most ten users are shown per batch.
	 * complete() saves one past it as the resume index.
	 */
	private static final int PAGE_MAX_INDEX = 9;
	/**
	 * Five minutes. It is the gap after which a fresh batch resets the saved index, and the span
	 * the countdown text counts down from the saved completion time.
	 */
	protected static final long MATCH_INTERVAL_MILLS = 300000L;
	/**
	 * Each deeper layer shifts by this fraction of the top width and shrinks by twice it. With a
	 * 620 px top picture, layer 1 is offset 37 px right and up and is 545.6 px wide.
	 */
	private static final float LAYER_OFFSET_PERCENT = 0.06f;
	/**
	 * Border width wanted on screen, in pixels. showPictureArray divides it by the layer scale so
	 * it stays about this wide after scaling.
	 */
	protected static final int WHITE_BORDER_WIDTH = 12;
	private View view;
	private ImageView mPic6Iv, mPic5Iv, mPic4Iv, mPic3Iv, mPic2Iv, mPic1Iv;
	private ArrayList<UserRecommendResult> mUsersList = new ArrayList<UserRecommendResult>();
	private Matrix matrix = new Matrix();
	/**
	 * One matrix per list index, holding that picture's scale and offset. The touch handler starts
	 * each drag from the top picture's entry and restores it after a short drag.
	 */
	private Matrix[] mPictureMatrix;
	/**
	 * Width in pixels of the top picture. The layout listener in initView sets it, and it is zero
	 * until then; layer sizes, offsets and the swipe threshold all derive from it.
	 */
	private int mLayer0PicWidth;
	private Bitmap mPicPlaceHolder;

	private HomeActivity myActivity;
	private AMapLocation mMyLocation;
	
	/**
	 * True when the current list is only for viewing. In that mode choices skip the server call
	 * and just advance, a badge shows the stored favorite state, and the countdown runs.
	 * getRecommends sets it from the response's fresh flag.
	 */
	protected boolean mBrowsingMode = false;
	private View mMatchingView;
	private RelativeLayout mPictureLayout;
	private LinearLayout mInfoLayout;
	private RelativeLayout mRadarLayout;
	private AbsoluteLayout mChooseLayout;
	private ImageView mChooseLikeIv, mChoosePassIv;
	/**
	 * Head photos indexed like mUsersList. A null entry means the load for that index has not
	 * finished, and checkLoadingComplete relies on that.
	 */
	private Bitmap[] mHeadphotoBitmap;
	private ImageView[] mHeadphotoIv = new ImageView[MAX_PICTURE_LAYER];
	/**
	 * Index in mUsersList of the user on the top layer; layer k shows the user at this index plus
	 * k.
	 */
	private int mCurrentUserIndex;
	private ImageView mLikeIv;
	private TextView name;
	private TextView age;
	private TextView educational;
	private TextView mLabel1;
	private TextView mLabel2;
	/**
	 * Screen position of the top picture's top-left corner. This point and the two icon points
	 * below are all filled by the layout listener in initView and used as offsets and animation
	 * pivots.
	 */
	private Point mPointLayer0LeftTop = new Point();
	private Point mPassIvPoint = new Point();
	private Point mLikeIvPoint = new Point();
	private ImageView mRadarBgIv;
	private ImageView mRadarScanIv;
	private ImageView mMyHeadIv;
	
	/**
	 * Set in onDestroy so a running RadarAsyncTask leaves its wait loop and does not switch to the
	 * picture view.
	 */
	public boolean mStopTask = false;
	
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private Matrix savedMatrix = new Matrix();

	/**
	 * Countdown timer. It is non-null exactly while the countdown runs, which lets
	 * startTimeMonitor avoid starting a second one.
	 */
	private Timer mFreshTimer;
	private TextView mFreshTimeTv;
	/**
	 * Drag handler for the top picture. It moves the picture with the finger and, on release,
	 * either opens the profile, snaps the picture back, or runs the like or pass animation.
	 */
	private View.OnTouchListener mPictureOnTouchListener = new View.OnTouchListener() {
		private PointF start = new PointF();
		private int mode = NONE;
		private final int FAVORITE_NONE = 0;
		private final int MIN_X_TRANSLATE = Utils.getDisplayWidth() / 5;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ImageView view = (ImageView) v;
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// Starts from the top picture's stored matrix so each drag begins at its drawn
				// position. savedMatrix keeps that base so each move translates from it instead of
				// accumulating.
				matrix.set(mPictureMatrix[mCurrentUserIndex]);
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				mode = NONE;
				mChoosePassIv.setImageResource(R.drawable.brilarix_match_pass);
				mChooseLikeIv.setImageResource(R.drawable.brilarix_match_like);
				// Release decides by distance. Within 5 px on both axes counts as a tap and opens
				// the profile if the user id is positive. Under a sixth of the top width on both
				// axes snaps back, and anything larger is a swipe. With a 600 px top picture the
				// threshold is 100 px, so a 50 px drag snaps back and a 150 px drag is a swipe.
				if (Math.abs((event.getX() - start.x)) <= 5 && Math.abs((event.getY() - start.y)) <= 5) {
					if (mUsersList.size() > mCurrentUserIndex && mUsersList.get(mCurrentUserIndex).getUserId() > 0)
						UserInfoActivity.startMe(myActivity, mUsersList.get(mCurrentUserIndex).getUserId());
				} else if (Math.abs((event.getY() - start.y)) < mLayer0PicWidth / 6 && Math.abs((event.getX() - start.x)) < mLayer0PicWidth / 6) {
					// Reverts to the stored matrix; the setImageMatrix after the switch redraws
					// the picture in place.
					matrix.set(mPictureMatrix[mCurrentUserIndex]);
				} else {
					// A rightward swipe passes and a leftward one likes, matching the pass icon on
					// the right edge and the like icon on the left.
					if (event.getX() > start.x) {
						scaleInAnim(false, passAnimListener);
					} else {
						scaleInAnim(true,likeAnimListener);
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);    // create the transformation in the matrix of points
					// Swaps the icon images depending on whether the finger is right or left of
					// the press point, previewing which choice a release would make.
					if (event.getX() > start.x) {
						mChoosePassIv.setImageResource(R.drawable.pass);
						mChooseLikeIv.setImageResource(R.drawable.like_light);
					} else {
						mChoosePassIv.setImageResource(R.drawable.pass_light);
						mChooseLikeIv.setImageResource(R.drawable.like);
					}
				}
				break;
			}
			// Applied on every event, including down and up. Returning true keeps the rest of the
			// gesture coming to this listener.
			view.setImageMatrix(matrix);
			return true; 
		}
		
	};
	/**
	 * Runs when the like animation ends. The top view stays hidden until showPictureArray makes it
	 * visible again. The like is then sent to the server, or in browsing mode the list just
	 * advances.
	 */
	private Animation.AnimationListener likeAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation arg0) {
			mHeadphotoIv[0].clearAnimation();
			mHeadphotoIv[0].invalidate();
			mHeadphotoIv[0].setVisibility(View.GONE);
			if (!mBrowsingMode) {
				like(mUsersList.get(mCurrentUserIndex), true);
			} else
				showNext();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
			
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
		
	};
	/**
	 * Works like likeAnimListener but sends a pass.
	 */
	private Animation.AnimationListener passAnimListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationEnd(Animation arg0) {
			mHeadphotoIv[0].clearAnimation();
			mHeadphotoIv[0].invalidate();
			mHeadphotoIv[0].setVisibility(View.GONE);
			if (!mBrowsingMode) {
				like(mUsersList.get(mCurrentUserIndex), false);
			} else
				showNext();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
		
	};
	/**
	 * Shrinks the top picture to nothing over 500 ms. Outside browsing mode the pivot is the
	 * centre of the like or pass icon. In browsing mode the pivot is at half the display width and
	 * at the display height plus the top width. If the current bitmap is missing or recycled,
	 * nothing runs, no listener fires, and the list does not advance.
	 */
	private void scaleInAnim(boolean like, Animation.AnimationListener animListener) {
		Log.d(TAG, "scaleInAnim ");
		if (mHeadphotoBitmap[mCurrentUserIndex] != null && !mHeadphotoBitmap[mCurrentUserIndex].isRecycled()) {
			Animation animation;
			if (!mBrowsingMode) {
				if (like) {
					animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.ABSOLUTE, mLikeIvPoint.x + mChooseLikeIv.getWidth() / 2, Animation.ABSOLUTE, mLikeIvPoint.y + mChooseLikeIv.getHeight() / 2);
				} else {
					animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.ABSOLUTE, mPassIvPoint.x + mChoosePassIv.getWidth() / 2, Animation.ABSOLUTE, mPassIvPoint.y + mChoosePassIv.getHeight() / 2);
				}
			} else {
				animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.ABSOLUTE, Utils.getDisplayWidth() / 2, Animation.ABSOLUTE, Utils.getDisplayHeight() + mLayer0PicWidth);
			}
			// Holds the picture at zero scale after the animation until the listener clears it, so
			// it does not flash back.
			animation.setFillAfter(true);
			animation.setDuration(500);
			animation.setAnimationListener(animListener);

			mHeadphotoIv[0].startAnimation(animation);
		}
	}
	/**
	 * Advances to the next user or handles the end of the list. Mid-list it draws from the next
	 * index and, outside browsing mode, saves that index so a later fetch can resume there.
	 */
	private void showNext() {
		if (mCurrentUserIndex < mUsersList.size() - 1) {
			mCurrentUserIndex ++;
			showPictureArray(mCurrentUserIndex);
			if (!mBrowsingMode)
				SettingUtils.getInstance().saveMatchCompleteIndex(mCurrentUserIndex);
		} else {
			// At the end of the list, a getMySVip() value below 2 takes the browsing path.
			// Otherwise the server is told the batch is stale, the completion time is saved, and a
			// new batch is fetched behind the radar.
			if (SettingUtils.getInstance().getMySVip() < 2) {
				showNextForCommonVip();
			} else {
				mChooseLayout.setVisibility(View.INVISIBLE);
				mInfoLayout.setVisibility(View.INVISIBLE);
				SettingUtils.getInstance().saveMatchCompleteIndex(0);
				
				stale();
				SettingUtils.getInstance().saveMatchCompleteTimeInMills(System.currentTimeMillis());
				
				mCurrentUserIndex = 0;
				// Resets the index and the list together so no user from the old batch is read
				// while the new one loads.
				mUsersList.clear();
				fetchNextMatching();
			}
		}
	}
	/**
	 * Starts the request and the radar together. The radar's wait loop ends only after the
	 * response has filled mUsersList.
	 */
	private void fetchNextMatching() {
		getRecommends();
		new RadarAsyncTask().execute();
	}

	/**
	 * If already browsing, the list wraps to the first user. The first time the end is reached, it
	 * switches to browsing, starts the countdown, hides the choice and info panels, and shows the
	 * completion dialog. It also calls sendDelayFakeMatcing when getMyGender() returns 1.
	 */
	private void showNextForCommonVip() {
		if (mBrowsingMode) {
			mCurrentUserIndex = 0;
			showPictureArray(mCurrentUserIndex);
		} else {
			mBrowsingMode = true;
			startTimeMonitor();
			
			mChooseLayout.setVisibility(View.INVISIBLE);
			mInfoLayout.setVisibility(View.INVISIBLE);
			
			showCompleteDialog();
			if(JApi.sharedAPI().getMyGender() == 1){
				JApi.sharedAPI().sendDelayFakeMatcing(myActivity);
			}
		}
	}
	
	/**
	 * Cancels and drops the timer so a later startTimeMonitor can create a new one. The countdown
	 * text is hidden either way, which requires the views from initView.
	 */
	private void stopTimeMonitor() {
		if (mFreshTimer != null) {
			mFreshTimer.cancel();
			mFreshTimer = null;
		}
		mFreshTimeTv.setVisibility(View.GONE);
	}
	private void startTimeMonitor() {
		// The null check means repeated calls from initMatch and showNextForCommonVip keep a
		// single timer.
		if (mFreshTimer == null) {
			mFreshTimeTv.setVisibility(View.VISIBLE);
			
			mFreshTimer = new Timer();
			// Ticks every second, starting now, on the timer's own thread. It only posts message 1
			// and leaves the text update to mHandler.
			mFreshTimer.schedule(new TimerTask() {
			     @Override
			     public void run() {
			             Message message = new Message();
			             message.what = 1;
			             mHandler.sendMessage(message);
			     }
			}, 0, 1000);
		}
	}

	/**
	 * Shows the upgrade prompt only once, tracked by a stored flag. The dialog cannot be
	 * cancelled, so one of its buttons always runs complete(). Later ends of the list call
	 * complete() directly.
	 */
	private void showCompleteDialog() {
		if (!SettingUtils.getInstance().isZuanshiPrompted()) {
			SettingUtils.getInstance().setZuanshiPrompted();
			AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
			builder.setTitle("提示");
			builder.setIcon(R.drawable.icon_small);
			builder.setMessage("配对结束，5分钟后有新人哦。\n升级钻石会员可以无限畅玩。");
			builder.setPositiveButton("升级钻石会员", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					complete();
					startActivity(new Intent(myActivity, MySpecialActivity.class));
					
				}
			});
			builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					complete();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		} else {
			complete();
		}
	}

	/**
	 * Asks the user to pick a location on a map. The result comes back as REQ_MAP, and onResult
	 * builds the location from it.
	 */
	protected void locatingFail() {
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		builder.setTitle("位置未知");
		builder.setMessage("请打开地图，选择您您的当前位置");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				Intent i = new Intent(myActivity, GdMapActivity.class);
				MatchFragment.this.startActivityForResult(i, REQ_MAP);
			}
		});
		builder.setNegativeButton("放弃", null);
		builder.create().show();
	}

	/**
	 * Closes out a batch for browsing. The saved index becomes 10, one past the last drawable
	 * index, so a later fetch that reuses it falls back to 0 when it lies outside the list. The
	 * server is told the batch is stale, the display restarts at the first user, and the saved
	 * completion time starts the countdown.
	 */
	private void complete() {
		SettingUtils.getInstance().saveMatchCompleteIndex(PAGE_MAX_INDEX + 1);
		stale();
		mCurrentUserIndex = 0;
		showPictureArray(mCurrentUserIndex);
		SettingUtils.getInstance().saveMatchCompleteTimeInMills(System.currentTimeMillis());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers for results that HomeActivity forwards, including the one for MatchActivity,
		// which is started through the activity.
		myActivity = (HomeActivity) getActivity();
		myActivity.registerOnActivityResultListener(this);
		// Bitmap drawn for users without a photo URL or whose load fails or is cancelled.
		mPicPlaceHolder = BitmapFactory.decodeResource(myActivity.getResources(), R.drawable.brilarix_pic_place_holder);
		mMyLocation = JApplication.mApp.getLastLocation();
		// Without a known location, the recommendation request is not sent; the map dialog offers
		// a way to supply one.
		if (mMyLocation != null)
			getRecommends();
		else {
			locatingFail();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Stops the radar spin, ends any waiting RadarAsyncTask, and cancels the countdown so its
		// ticks stop posting.
		mRadarScanIv.clearAnimation();
		mStopTask = true;
		stopTimeMonitor();
	}
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState){
		view = inflater.inflate(R.layout.brilarix_fragment_match,null);
		
		initView();
		return view;
	}
	
	private void initView(){
		mMatchingView = view.findViewById(R.id.match_screen);
		mPictureLayout = (RelativeLayout) view.findViewById(R.id.picture_layout);
		mInfoLayout = (LinearLayout) view.findViewById(R.id.info_layout);
		mRadarLayout = (RelativeLayout) view.findViewById(R.id.radar_layout);
		
		mFreshTimeTv = (TextView) view.findViewById(R.id.fresh_time_tv);
		mFreshTimeTv.setVisibility(View.GONE);
		
		mMyHeadIv = (ImageView) view.findViewById(R.id.radar_headphoto);
		mRadarBgIv = (ImageView) view.findViewById(R.id.radar_bg);
		mRadarScanIv = (ImageView) view.findViewById(R.id.radar_scan);
		name = (TextView) view.findViewById(R.id.name);
		age = (TextView) view.findViewById(R.id.age);
		educational = (TextView) view.findViewById(R.id.educational);
		mLabel1 = (TextView) view.findViewById(R.id.label1);
		mLabel2 = (TextView) view.findViewById(R.id.label2);
		mChooseLayout = (AbsoluteLayout) view.findViewById(R.id.choose_layout);
		mChooseLikeIv = (ImageView) view.findViewById(R.id.choose_like);
		mChoosePassIv = (ImageView) view.findViewById(R.id.choose_pass);
		mLikeIv = (ImageView) view.findViewById(R.id.like);
		
		mPic6Iv = (ImageView) view.findViewById(R.id.pic6);
		mPic5Iv = (ImageView) view.findViewById(R.id.pic5);
		mPic4Iv = (ImageView) view.findViewById(R.id.pic4);
		mPic3Iv = (ImageView) view.findViewById(R.id.pic3);
		mPic2Iv = (ImageView) view.findViewById(R.id.pic2);
		mPic1Iv = (ImageView) view.findViewById(R.id.pic1);
		mHeadphotoIv[0] = mPic1Iv;
		mHeadphotoIv[1] = mPic2Iv;
		mHeadphotoIv[2] = mPic3Iv;
		mHeadphotoIv[3] = mPic4Iv;
		mHeadphotoIv[4] = mPic5Iv;
		mHeadphotoIv[5] = mPic6Iv;

		// Runs once after the first layout, then removes itself. If a header URL is stored, the
		// own head photo is resized to 72 dp before loading. The radar task is first started here,
		// after layout.
		mMyHeadIv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				mMyHeadIv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (SettingUtils.getInstance().getMyHeaderUrl() != null) {
					int sizePx = Utils.dipToPixels(myActivity, 72);
					RelativeLayout.LayoutParams param = (android.widget.RelativeLayout.LayoutParams) mMyHeadIv.getLayoutParams();
					param.height = sizePx;
					param.width = sizePx;
					mMyHeadIv.setLayoutParams(param);
					JApplication.mApp.displayImage(SettingUtils.getInstance().getMyHeaderUrl(), mMyHeadIv);
				}
				new RadarAsyncTask().execute();
			}
		});

		// Computes the picture geometry once the icons have sizes. The top width is the smaller of
		// 0.75 × 85% of the layout height and the layout width minus one icon width. For a 1000 ×
		// 720 layout with a 100 px icon, that is min(637.5, 620) = 620.
		mChooseLikeIv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				mChooseLikeIv.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				final int SHIFT = 48;
				int[] location = new int[2];
				mPictureLayout.getLocationOnScreen(location);
				mLayer0PicWidth = (int) Math.min((mPictureLayout.getHeight() * 0.85 * 0.75), mPictureLayout.getWidth() - mChooseLikeIv.getWidth());
				AbsoluteLayout.LayoutParams params = (android.widget.AbsoluteLayout.LayoutParams) mChooseLikeIv.getLayoutParams();
				
				// Centres the like icon on the top picture's left edge, with its bottom at 85% of
				// the layout height below the layout's screen top. The pass icon mirrors it on the
				// right edge, and each label gets the same box as its icon.
				params.x = mLikeIvPoint.x = Utils.getDisplayWidth() / 2 - mLayer0PicWidth / 2 - mChooseLikeIv.getWidth() / 2;
				params.y = mLikeIvPoint.y = (int) (location[1] + mPictureLayout.getHeight() * 0.85 - mChooseLikeIv.getHeight());

				mChooseLikeIv.setLayoutParams(params);
				mChooseLayout.findViewById(R.id.choose_like_tv).setLayoutParams(new AbsoluteLayout.LayoutParams(params.width, params.height, params.x, params.y));
				AbsoluteLayout.LayoutParams params1 = (android.widget.AbsoluteLayout.LayoutParams) mChoosePassIv.getLayoutParams();
				params1.x = mPassIvPoint.x = Utils.getDisplayWidth() / 2 + mLayer0PicWidth / 2 - mChoosePassIv.getWidth() / 2;
				params1.y = mPassIvPoint.y = (int) (location[1] + mPictureLayout.getHeight() * 0.85 - mChoosePassIv.getHeight());

				mChoosePassIv.setLayoutParams(params1);
				mChooseLayout.findViewById(R.id.choose_pass_tv).setLayoutParams(new AbsoluteLayout.LayoutParams(params1.width, params1.height, params1.x, params1.y));
				// Places the top picture's top one picture width above a point that sits SHIFT
				// pixels over the icons' vertical centre.
				mPointLayer0LeftTop.y = (int) (location[1] + mPictureLayout.getHeight() * 0.85 - mChooseLikeIv.getHeight() / 2 - mLayer0PicWidth - SHIFT);
				mPointLayer0LeftTop.x = Utils.getDisplayWidth() / 2 - mLayer0PicWidth / 2;
			}
		});
	}
	
	/**
	 * Re-attached on each showMatch, replacing the earlier listeners. Each listener reads the
	 * current user at click time, and the icon clicks run the same animations as a swipe.
	 */
	private void setOnClick(){
		mPictureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserRecommendResult user = mUsersList.get(mCurrentUserIndex);
				if (user != null)
					UserInfoActivity.startMe(myActivity, user.getUserId());
				
			}
		});
		
		mChooseLikeIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserRecommendResult user = mUsersList.get(mCurrentUserIndex);
				if (user != null)
					scaleInAnim(true, likeAnimListener);
			}
		});
		
		mChoosePassIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserRecommendResult user = mUsersList.get(mCurrentUserIndex);
				if (user != null)
					scaleInAnim(false, passAnimListener);
			}
		});
	}
	
	private void showRadar() {
		Log.d(TAG, "showRadar");
		mRadarLayout.setVisibility(View.VISIBLE);
		mPictureLayout.setVisibility(View.INVISIBLE);
		mInfoLayout.setVisibility(View.INVISIBLE);
		mRadarBgIv.setVisibility(View.VISIBLE);
		mRadarScanIv.setVisibility(View.VISIBLE);
		Animation anim = AnimationUtils.loadAnimation(myActivity, R.anim.rotate);
		LinearInterpolator lin = new LinearInterpolator();
		anim.setInterpolator(lin);
		mRadarScanIv.startAnimation(anim);
	}
	
	/**
	 * Switches to the picture view only when users are present; otherwise the radar stays up.
	 */
	private void disableRadar() {
		Log.d(TAG, "disableRadar");
		if (mUsersList.size() > 0) {
			showMatch();
		}
	}
	/**
	 * Stops the radar spin, then starts the photo loads for the current index.
	 */
	private void showMatch() {
		mRadarScanIv.clearAnimation();
		mRadarLayout.setVisibility(View.INVISIBLE);
		mPictureLayout.setVisibility(View.VISIBLE);
		mInfoLayout.setVisibility(View.VISIBLE);
		initMatch(mCurrentUserIndex);
		setOnClick();
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// 验证头像是否通过
		if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
			// Shown on every resume while getHeadPhotoPass() is below 2. It cannot be dismissed
			// without a button. Declining hides the whole matching view and shows a short toast.
			AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
			builder.setIcon(R.drawable.icon_small);
			builder.setTitle("重要提示");
			builder.setMessage("请上传头像，否则不会被推荐和搜索哦！");
			builder.setPositiveButton("现在完善", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					fillUserInfo();
				}
			});
			builder.setCancelable(false);
			builder.setNegativeButton("知道了", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					mMatchingView.setVisibility(View.INVISIBLE);
					Toast.makeText(myActivity, "对不起，您没有上传头像或头像被审核失败，无法参与配对。", 0).show();
				}
			});

			builder.create().show();
		}
		
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
	}
	/**
	 * Opens profile editing. onResult handles the return by refetching recommendations.
	 */
	private void fillUserInfo(){
		Intent intent = new Intent(myActivity,MyInfoActivity.class);
		startActivityForResult(intent,REQ_FILL_USER_INFO);
	}
	/**
	 * Shown when the server rejects the request for too little profile information. Its only
	 * button leads to profile editing.
	 */
	private void promptInfoRate() {
		AlertDialog.Builder builder = new AlertDialog.Builder(myActivity);
		builder.setTitle("提示");
		builder.setIcon(R.drawable.icon_small);
		builder.setMessage("至少完善20%个人资料才可以玩哦");
		builder.setCancelable(false);
		builder.setPositiveButton("现在完善", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				fillUserInfo();
			}
		});
		builder.create().show();
	}

	/**
	 * Requests recommendations for mMyLocation. On success it replaces mUsersList and picks the
	 * starting index, but draws nothing; the radar task watching the list triggers the display.
	 */
	private void getRecommends() {
		Log.d(TAG, "getRecommends()");
		JApi.sharedAPI().getRecommendedMembers(myActivity, mMyLocation, new JApi.JApiResponse() {

			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				switch (ret) {
				case HttpCode.LOW_INFO_RATE:
					promptInfoRate();
					break;

				default:
					break;
				}
			}

			@Override
			public void onResponseSuccess(String jsonReply) {
				Log.e(TAG, "jsonReply--------->"+jsonReply);
				// A missing fresh field counts as false, which selects browsing mode.
				boolean fresh = false;
				try {
					JSONObject response = new JSONObject(jsonReply);
					if (response.has("fresh"))
						fresh = response.getBoolean("fresh");
					// getJSONArray throws when usrs is absent, before the clear, so in that case
					// the old list stays.
					JSONArray userArray = response.getJSONArray("usrs");
					mUsersList.clear();
					if (userArray != null && userArray.length() > 0) {
						for (int i = 0; i < userArray.length(); i++) {
							JSONObject obj = userArray.getJSONObject(i);
							UserRecommendResult ursObj = new UserRecommendResult(obj);
							mUsersList.add(ursObj);
						}
					}
					// A fresh batch resets the saved index to 0 only when more than five minutes
					// have passed since the stored match time. After 360000 ms it resets; after
					// 120000 ms the saved progress is kept.
					if (fresh){
						final long now = System.currentTimeMillis();
						long lastMatchTime = SettingUtils.getInstance().getMatchTimeInMills();
						if (now - lastMatchTime > MATCH_INTERVAL_MILLS) {
							SettingUtils.getInstance().saveMatchTimeInMills(now);
							SettingUtils.getInstance().saveMatchCompleteIndex(0);
						}
						mBrowsingMode = false;
					} else 
						mBrowsingMode = true;
					

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Browsing always starts at 0. Otherwise the saved index is reused unless it lies
				// outside the list: 10 saved by complete() with 8 users gives 0.
				if (mUsersList.size() > 0) {
					if (mBrowsingMode)
						mCurrentUserIndex = 0;
					else {
						mCurrentUserIndex = SettingUtils.getInstance().getMatchCompleteIndex();
						if (mCurrentUserIndex < 0 || mCurrentUserIndex >= mUsersList.size())
							mCurrentUserIndex = 0;
					}
				}
			}

			@Override
			public void onRequestFailed(String jsonReply) {

			}

			@Override
			public void onHit(String jsonReply) {

			}

		});
	}

	/**
	 * Prepares display from posistion. It sets the panels and countdown for the current mode,
	 * ensures a matrix slot per user, and starts loading photos for indices 0 to 9 regardless of
	 * posistion. Each finished, failed or cancelled load fills its slot and checks whether the
	 * visible window is complete.
	 */
	private void initMatch(int posistion) {

		if (posistion >= 0 && posistion < mUsersList.size()) {
			if (mBrowsingMode) {
				mChooseLayout.setVisibility(View.INVISIBLE);
				startTimeMonitor();
			} else {
				mLikeIv.setVisibility(View.INVISIBLE);
				mChooseLayout.setVisibility(View.VISIBLE);
				stopTimeMonitor();
			}
			// Kept when already large enough, so the stored per-picture matrices survive a new
			// round.
			if (mPictureMatrix == null || mPictureMatrix.length < mUsersList.size())
				mPictureMatrix = new Matrix[mUsersList.size()];
			// A fresh array each call makes checkLoadingComplete wait for this round's loads
			// rather than bitmaps from an earlier list. The matrix array above is rebuilt
			// when a larger list arrives.
			mHeadphotoBitmap = new Bitmap[mUsersList.size()];
			// Callbacks compare this captured reference with the field and drop results that
			// belong to an older round.
			final Bitmap[] bitmaps = mHeadphotoBitmap;

			for (int i = 0; i <= Math.min(PAGE_MAX_INDEX, mUsersList.size() - 1); i++) {
				final int index = i;
				// A user without a URL gets mPicPlaceHolder at once and counts as loaded.
				if (mUsersList.get(index).getHeadPhotoUrl() == null) {
					mHeadphotoBitmap[index] = mPicPlaceHolder;
					checkLoadingComplete(posistion);
					continue;
				} else {
					JApplication.mApp.loadImage(mUsersList.get(index).getHeadPhotoUrl(), true, new ImageLoadingListener() {

						@Override
						public void onLoadingCancelled(String imageUri, View imageView) {
							if (bitmaps != mHeadphotoBitmap)
								return;
							mHeadphotoBitmap[index] = mPicPlaceHolder;
							checkLoadingComplete(posistion);
						}

						@Override
						public void onLoadingComplete(String imageUri, View imageView, Bitmap bm) {
							if (bitmaps != mHeadphotoBitmap)
								return;
							mHeadphotoBitmap[index] = bm;
							checkLoadingComplete(posistion);
						}

						@Override
						public void onLoadingFailed(String imageUri, View imageView, FailReason failReason) {
							if (bitmaps != mHeadphotoBitmap)
								return;
							mHeadphotoBitmap[index] = mPicPlaceHolder;
							checkLoadingComplete(posistion);
						}

						@Override
						public void onLoadingStarted(String imageUri, View imageView) {

						}
					});
				}
			}

		}
	}

	/**
	 * Draws from position once every slot from position up to six ahead, capped at the list size,
	 * holds a bitmap. For position 3 with 5 users it waits on indices 3 and 4. Because it runs
	 * after each load result, later callbacks draw again once the window is full.
	 */
	private synchronized void checkLoadingComplete(int position) {
		int i;
		for (i = position; i < Math.min(position + MAX_PICTURE_LAYER, mUsersList.size()); i++) {
			if (mHeadphotoBitmap[i] != null)
				continue;
			else
				break;
		}
		if (i == Math.min(position + MAX_PICTURE_LAYER, mUsersList.size()))
			showPictureArray(position);
	}

	/**
	 * Fills the info panel for the user at position, then stacks that user and up to five
	 * following users into the layers. Stacking stops at index 9, the end of the list, or the
	 * first missing bitmap, and unused layers are hidden.
	 */
	private void showPictureArray(int position) {
		Log.d(TAG, "showPictureArray " + position);
		UserRecommendResult user = mUsersList.get(position);
		if (user != null) {
			mInfoLayout.setVisibility(View.VISIBLE);
			showLabel(user.getSystemLabelBit());
			name.setText(user.getUsername());
			age.setText(String.valueOf(user.getAge()) + "岁");
			// The degree value indexes Constants.degrees0 directly.
			educational.setText(Constants.degrees0[user.getDegree()].trim());
			
			// In browsing mode a badge shows whether this user was liked earlier.
			if (mBrowsingMode) {
				mLikeIv.setVisibility(View.VISIBLE);
				if (user.isMyFavorite())
					mLikeIv.setImageResource(R.drawable.brilarix_match_browsing_like);
				else 
					mLikeIv.setImageResource(R.drawable.brilarix_match_browsing_pass);
			} else
				mLikeIv.setVisibility(View.INVISIBLE);
			
			int int_offsetX, int_offsetY;
			int layerIndex = 0;
			while (position <= Math.min(PAGE_MAX_INDEX, mUsersList.size() - 1)) {
				if (layerIndex == MAX_PICTURE_LAYER || mHeadphotoBitmap == null || mHeadphotoBitmap[position] == null) {
					break;
				}
				ImageView iv = mHeadphotoIv[layerIndex];
				iv.setVisibility(View.VISIBLE);

				if (layerIndex == 0) {
					int_offsetX = mPointLayer0LeftTop.x;
					int_offsetY = mPointLayer0LeftTop.y;
				} else {
					// Both minimum terms equal 6% of the top width, so layer k shifts k steps
					// right and up. At 620 px each step is 37.2 px, so layer 2 lands 74 px over.
					int_offsetX = (int) (mPointLayer0LeftTop.x + layerIndex * Math.min(mLayer0PicWidth * LAYER_OFFSET_PERCENT, (mLayer0PicWidth * 0.3 * 0.2)));
					int_offsetY = (int) (mPointLayer0LeftTop.y - layerIndex * Math.min(mLayer0PicWidth * LAYER_OFFSET_PERCENT, (mLayer0PicWidth * 0.3 * 0.2)));
					
				}
				if (layerIndex == 0) {
					iv.setOnTouchListener(mPictureOnTouchListener);
				}
				// The scale maps the bitmap's width to the layer width; a 400 px photo on a 620 px
				// top layer gets 1.55.
				final float scale = getScale(position, layerIndex);
				if (mPictureMatrix[position] == null) {
					Matrix m = new Matrix();
					mPictureMatrix[position] = m;
				}
				// setScale resets the matrix first, so the offset below applies to the new scale
				// instead of adding to an old translation.
				mPictureMatrix[position].setScale(scale, scale);
				// Dividing by the scale sizes the source border so it comes out near 12 screen
				// pixels. At scale 1.55 the border is 7 source pixels, about 10.9 on screen.
				Bitmap scaleBm = addWhiteBorder(mHeadphotoBitmap[position], (int) (WHITE_BORDER_WIDTH / scale));
				iv.setImageBitmap(scaleBm);
				mPictureMatrix[position].postTranslate(int_offsetX, int_offsetY);
				iv.setImageMatrix(mPictureMatrix[position]);
				
				// Outside browsing mode, the choice icons appear once the top layer is drawn.
				if (!mBrowsingMode && layerIndex == 0) {
					mChooseLayout.setVisibility(View.VISIBLE);
					mLikeIv.setVisibility(View.INVISIBLE);
				}
				layerIndex++;
				position++;
	
			}
	
			// Layers past the last drawn user are removed from layout.
			for (; layerIndex < MAX_PICTURE_LAYER; layerIndex++) {
				mHeadphotoIv[layerIndex].setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Returns a new bitmap larger by borderSize on each side, filled with grey (190, 190, 190) and
	 * with bmp drawn inset by borderSize. The source bitmap is not modified.
	 */
	private Bitmap addWhiteBorder(Bitmap bmp, int borderSize) {
	    Bitmap bmpWithBorder = Bitmap.createBitmap(bmp.getWidth() + borderSize * 2, bmp.getHeight() + borderSize * 2, bmp.getConfig());
	    Canvas canvas = new Canvas(bmpWithBorder);
	    canvas.drawColor(Color.rgb(190, 190, 190));
	    canvas.drawBitmap(bmp, borderSize, borderSize, null);
	    return bmpWithBorder;
	}
	/**
	 * Each layer shrinks by 12% of the top width: 620 px gives 620, 545.6, 471.2 and so on.
	 */
	private float getPictureWidth(int layerIndex) {
		return mLayer0PicWidth * (1 - layerIndex * 2 * LAYER_OFFSET_PERCENT);
	}
	
	private float getScale(int position, int layerIndex) {
		float layerPictureWidth = getPictureWidth(layerIndex);
		return layerPictureWidth / mHeadphotoBitmap[position].getWidth();
	}
	
	/**
	 * Shows at most two system labels, read from a Tag built from 1 minus getMyGender(). With no
	 * labels, label1 becomes INVISIBLE and keeps its space while label2 stays GONE. A null label
	 * text leaves the previous text in place.
	 */
	private void showLabel(long systemLabelBit) {
		Log.d(TAG, "showLabel" + systemLabelBit);
		mLabel1.setVisibility(View.GONE);
		mLabel2.setVisibility(View.GONE);
		Tag myTag = new Tag(1 - JApi.sharedAPI().getMyGender());
		myTag.setCurrTagValue(systemLabelBit);
		int[] indice = myTag.getValidTagIndice();
		int showTagNumber;
		showTagNumber = Math.min(2, indice.length);
		if (showTagNumber == 0)
			mLabel1.setVisibility(View.INVISIBLE);
		if (showTagNumber > 0) {
			mLabel1.setVisibility(View.VISIBLE);
			int labelIndex = indice[0];
			String label = myTag.getTagValue(labelIndex);
			if (label != null)
				mLabel1.setText(label);
		}
		if (showTagNumber > 1) {
			mLabel2.setVisibility(View.VISIBLE);
			int labelIndex = indice[1];
			String label = myTag.getTagValue(labelIndex);
			if (label != null)
				mLabel2.setText(label);
		}
			
	}

	/**
	 * Sends a like (1) or pass (0) for usr. On success the favorite state is stored; a like shows
	 * a toast and checks for a mutual match, and a pass advances. Any failure redraws the current
	 * stack, which also restores the top view that the animation listener hid.
	 */
	public void like(final UserRecommendResult usr, final boolean favorite) {
		JApi.sharedAPI().changeFavorite(myActivity, usr.getUserId(), favorite ? 1 : 0, new JApi.JApiResponse() {
			
			@Override
			public void onResponseSuccess(String jsonReply) {
				usr.setMyFavorite(favorite);
				if (favorite) {
					Toast.makeText(myActivity, "您已成功喜欢", Toast.LENGTH_SHORT).show();
					match(jsonReply, usr);
				} else {
					showNext();
				}
			}
			
			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				if (favorite && ret == HttpCode.ERR_INFO_RATE){
					Toast.makeText(myActivity, "您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT).show();
				}
				showPictureArray(mCurrentUserIndex);
			}
			
			@Override
			public void onRequestFailed(String jsonReply) {
				showPictureArray(mCurrentUserIndex);
			}
			
			@Override
			public void onHit(String jsonReply) {
				
			}
		});
	}
	
	/**
	 * A true mutual field looks up the match; an absent or false field advances. On a parse error
	 * neither happens.
	 */
	protected void match(String jsonReply, UserRecommendResult usr) {
		try {
			JSONObject obj = new JSONObject(jsonReply);
			boolean mutual = false;
			if (obj.has("mutual"))
				mutual = obj.getBoolean("mutual");
			if (mutual) {
				getAllMatchingUsers();
			} else {
				showNext();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows a cancelable progress dialog while fetching matchings. If the reply holds a user with
	 * a positive id, MatchActivity starts through the activity with REQ_CODE_MATCH, and showNext
	 * waits for onResult. Otherwise, or on any failure, showNext runs at once. The more field sets
	 * the stored incoming-matcher flag, which is false when the field is missing.
	 */
	private void getAllMatchingUsers(){
		final ProgressDialog dialog = ProgressDialog.show(myActivity, null, "请稍后...",true, true);
		JApi.sharedAPI().getAllMatchings(myActivity, true, 1, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String jsonReply) {
				dialog.dismiss();
				JSONObject response;
				boolean started = false;
				try {
					response = new JSONObject(jsonReply);
					if(response.has("matchings")){
						JSONObject m = response.getJSONObject("matchings");
						Intent i;
						i = new Intent(myActivity, MatchActivity.class); 
						if(m.has("userId") && m.getLong("userId")>0){
							i.putExtra("userId", m.getLong("userId"));
							i.putExtra("username", m.getString("username"));
							i.putExtra("url", m.getString("headphotoUrl"));
							myActivity.startActivityForResult(i,REQ_CODE_MATCH);
							started = true;
						}
					}
					boolean more = response.getBoolean("more");
					if (more)
						SettingUtils.getInstance().saveIncomingMatcher(true);
					else 
						SettingUtils.getInstance().saveIncomingMatcher(false);
				} catch (JSONException e) {
					e.printStackTrace();
					SettingUtils.getInstance().saveIncomingMatcher(false);
				}
				if (!started)
					showNext();
			}
			
			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				dialog.dismiss();
				SettingUtils.getInstance().saveIncomingMatcher(false);
				showNext();
			}
			
			@Override
			public void onRequestFailed(String jsonReply) {
				dialog.dismiss();
				showNext();
			}
			
			@Override
			public void onHit(String jsonReply) {
				
			}
		});
	}
	
	/**
	 * Handles three request codes and returns false for any other, so the caller can pass the
	 * result on.
	 */
	@Override
	public boolean onResult(int requestCode, int resultCode, Intent data) {
		boolean handled = true;
		Log.d(TAG, "onResult " + requestCode + "," + resultCode);
		if (requestCode == REQ_CODE_MATCH) {
			showNext();
			
		} else if (requestCode == REQ_FILL_USER_INFO){
			getRecommends();
		} else if (requestCode == REQ_MAP) {
			 // Latitude and longitude arrive as millionths of a degree, so 31230000 becomes 31.23.
			 // They are applied only when no location exists yet and neither value is zero, and
			 // then recommendations are fetched.
			 if (resultCode == Activity.RESULT_OK) {
				double lat1E6 = data.getExtras().getDouble("lat1E6");
				double lon1E6 = data.getExtras().getDouble("lon1E6");
				if (mMyLocation == null && lat1E6 != 0 && lon1E6 != 0) {
					mMyLocation = new AMapLocation("gps");
					mMyLocation.setLatitude(lat1E6 / 1E6);
					mMyLocation.setLongitude(lon1E6 / 1E6);
					JApplication.mApp.setLastLocation(mMyLocation);
					getRecommends();
				}
			 }
		} else
			handled = false;
		return handled;
	}

	/**
	 * Tells the server the current batch is finished, passing no callback.
	 */
	private void stale() {
		JApi.sharedAPI().matchStale(myActivity, null);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd(this.getClass().getSimpleName());
	}

	/**
	 * Handles each timer tick on the thread that created the handler. A zero saved completion time
	 * is first set to now. Remaining seconds are five minutes minus the elapsed time, floored at
	 * 0; after 70 s elapsed that is 230 s, shown as 3 minutes 50 seconds.
	 */
	private Handler mHandler = new Handler() {
		@Override    
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);       
	        switch (msg.what) {
	        case 1:
	        	long last = SettingUtils.getInstance().getMatchCompleteTimeInMills();
	        	if (last == 0) {
	        		SettingUtils.getInstance().saveMatchCompleteTimeInMills(System.currentTimeMillis());
	        		last = SettingUtils.getInstance().getMatchCompleteTimeInMills();
	        	}
	        	long seconds = (MATCH_INTERVAL_MILLS - (System.currentTimeMillis() - last)) / 1000L;
	        	if (seconds < 0)
	        		seconds = 0;
	        	mFreshTimeTv.setText("距新配对约剩 " + seconds / 60 + " 分 " + seconds  % 60 + " 秒");
	            break;
	        default:
	            break; 
	        }    
	    }
	};
	
	/**
	 * Keeps the radar up while waiting for users. onPreExecute empties the list and shows the
	 * radar. The background loop polls every 100 ms and, once the list is non-empty, makes 21 more
	 * checks (about 2 s) before ending. It ends at once when mStopTask is set, and with no users
	 * and no stop it keeps polling.
	 */
	class RadarAsyncTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			int count = 0;
			while (true) {
				// count only advances once the list is non-empty, because && skips count++
				// otherwise.
				if (mUsersList.size() != 0 && count++ >= 20 || mStopTask) {
					break;
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return mStopTask;
		}

		@Override
		protected void onPostExecute(Boolean forceStop) {
			if (!forceStop)
				disableRadar();
		}

		@Override
		protected void onPreExecute() {
			mUsersList.clear();
			showRadar();
			
		}
		
	}
}
