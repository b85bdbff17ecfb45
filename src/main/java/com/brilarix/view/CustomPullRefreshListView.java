package com.brilarix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilarix.R;

/**
 * A ListView with pull-to-refresh and load-more.<br/>
 * Pulling the list down at its top shows the header (always the list's one header view); released
 * far enough, it calls OnRefreshListener.onRefresh and stays until onRefreshComplete.<br/>
 * While load-more is on (setCanLoadMore), a footer ends the list; scrolling to it or tapping it
 * calls OnLoadMoreListener.onLoadMore, and it shows progress until onLoadMoreComplete.
 */
public class CustomPullRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	/**
	 * Told true when the list starts scrolling and false when it comes to rest.
	 */
	public interface OnScrollingListener {
		void onScroll(boolean scrolling);
	}

	// header states
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;

	// the header moves a third of the finger's way, so it feels held back
	private static final int RATIO = 3;

	private View mHeadView;
	private ImageView mArrowIv;
	private ProgressBar mHeadProgress;
	private TextView mTipsTv;
	private int mHeadHeight;
	private int mHeadState = DONE;
	private RotateAnimation mArrowUpAnim;
	private RotateAnimation mArrowDownAnim;

	private View mFootView;
	private ProgressBar mFootProgress;
	private TextView mFootTv;
	private boolean mCanLoadMore;
	private boolean mLoadingMore;

	// whether the current touch began (or reached) the top, and where
	private boolean mIsRecord;
	private int mStartY;

	private OnRefreshListener mOnRefreshListener;
	private OnLoadMoreListener mOnLoadMoreListener;
	private OnScrollingListener mOnScrollingListener;

	public CustomPullRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public CustomPullRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomPullRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeadView = inflater.inflate(R.layout.pull_to_refresh_listview_head, this, false);
		mArrowIv = (ImageView) mHeadView.findViewById(R.id.head_arrowImageView);
		mHeadProgress = (ProgressBar) mHeadView.findViewById(R.id.head_progressBar);
		mTipsTv = (TextView) mHeadView.findViewById(R.id.head_tipsTextView);
		mHeadHeight = getResources().getDimensionPixelSize(R.dimen.refresh_header_height);
		// hidden above the list until pulled
		mHeadView.setPadding(0, -mHeadHeight, 0, 0);
		addHeaderView(mHeadView, null, false);

		mFootView = inflater.inflate(R.layout.pull_to_refresh_listview_footer, this, false);
		mFootProgress = (ProgressBar) mFootView.findViewById(R.id.pull_to_refresh_progress);
		mFootTv = (TextView) mFootView.findViewById(R.id.load_more);
		mFootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});

		mArrowUpAnim = new RotateAnimation(0, -180, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mArrowUpAnim.setInterpolator(new LinearInterpolator());
		mArrowUpAnim.setDuration(250);
		mArrowUpAnim.setFillAfter(true);
		mArrowDownAnim = new RotateAnimation(-180, 0, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mArrowDownAnim.setInterpolator(new LinearInterpolator());
		mArrowDownAnim.setDuration(200);
		mArrowDownAnim.setFillAfter(true);

		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	public void setOnLoadMoreListener(OnLoadMoreListener listener) {
		mOnLoadMoreListener = listener;
	}

	public void setOnLScrollingListener(OnScrollingListener listener) {
		mOnScrollingListener = listener;
	}

	/**
	 * Turns load-more on (the footer is added) or off (the footer is removed, ending any load
	 * still showing).
	 */
	public void setCanLoadMore(boolean canLoadMore) {
		if (canLoadMore && !mCanLoadMore) {
			addFooterView(mFootView, null, false);
		} else if (!canLoadMore && mCanLoadMore) {
			removeFooterView(mFootView);
			onLoadMoreComplete();
		}
		mCanLoadMore = canLoadMore;
	}

	public boolean isCanLoadMore() {
		return mCanLoadMore;
	}

	/**
	 * Hides the header again after a refresh.
	 */
	public void onRefreshComplete() {
		setHeadState(DONE);
	}

	/**
	 * Puts the footer back to its idle text after a load.
	 */
	public void onLoadMoreComplete() {
		mLoadingMore = false;
		mFootProgress.setVisibility(View.GONE);
		mFootTv.setText(R.string.p2refresh_end_click_load_more);
	}

	private void startLoadMore() {
		if (!mCanLoadMore || mLoadingMore || mHeadState == REFRESHING || mOnLoadMoreListener == null) {
			return;
		}
		mLoadingMore = true;
		mFootProgress.setVisibility(View.VISIBLE);
		mFootTv.setText(R.string.p2refresh_doing_end_refresh);
		mOnLoadMoreListener.onLoadMore();
	}

	private void setHeadState(int state) {
		int oldState = mHeadState;
		if (state == oldState) {
			return;
		}
		mHeadState = state;
		switch (state) {
		case RELEASE_TO_REFRESH:
			mHeadProgress.setVisibility(View.GONE);
			mArrowIv.setVisibility(View.VISIBLE);
			mArrowIv.clearAnimation();
			mArrowIv.startAnimation(mArrowUpAnim);
			mTipsTv.setText(R.string.p2refresh_release_refresh);
			break;
		case PULL_TO_REFRESH:
			mHeadProgress.setVisibility(View.GONE);
			mArrowIv.setVisibility(View.VISIBLE);
			mArrowIv.clearAnimation();
			// pushed back up from "release": the arrow turns down again
			if (oldState == RELEASE_TO_REFRESH) {
				mArrowIv.startAnimation(mArrowDownAnim);
			}
			mTipsTv.setText(R.string.p2refresh_pull_to_refresh);
			break;
		case REFRESHING:
			mHeadView.setPadding(0, 0, 0, 0);
			mArrowIv.clearAnimation();
			mArrowIv.setVisibility(View.GONE);
			mHeadProgress.setVisibility(View.VISIBLE);
			mTipsTv.setText(R.string.p2refresh_doing_head_refresh);
			break;
		case DONE:
		default:
			mHeadView.setPadding(0, -mHeadHeight, 0, 0);
			mArrowIv.clearAnimation();
			mArrowIv.setVisibility(View.VISIBLE);
			mHeadProgress.setVisibility(View.GONE);
			mTipsTv.setText(R.string.p2refresh_pull_to_refresh);
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mOnRefreshListener != null) {
			switch (ev.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				if (getFirstVisiblePosition() == 0) {
					mIsRecord = true;
					mStartY = (int) ev.getY();
				}
				break;
			case MotionEvent.ACTION_MOVE:
				int y = (int) ev.getY();
				if (!mIsRecord && getFirstVisiblePosition() == 0) {
					mIsRecord = true;
					mStartY = y;
				}
				if (mIsRecord && mHeadState != REFRESHING && !mLoadingMore) {
					int offset = (y - mStartY) / RATIO;
					if (offset >= mHeadHeight) {
						setHeadState(RELEASE_TO_REFRESH);
					} else if (offset > 0) {
						setHeadState(PULL_TO_REFRESH);
					} else if (mHeadState != DONE) {
						setHeadState(DONE);
					}
					if (offset > 0) {
						mHeadView.setPadding(0, offset - mHeadHeight, 0, 0);
						setSelection(0);
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mHeadState == RELEASE_TO_REFRESH) {
					setHeadState(REFRESHING);
					mOnRefreshListener.onRefresh();
				} else if (mHeadState == PULL_TO_REFRESH) {
					setHeadState(DONE);
				}
				mIsRecord = false;
				break;
			}
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		boolean scrolling = scrollState != OnScrollListener.SCROLL_STATE_IDLE;
		if (mOnScrollingListener != null) {
			mOnScrollingListener.onScroll(scrolling);
		}
		// come to rest with the footer in sight
		if (!scrolling && mCanLoadMore && getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
