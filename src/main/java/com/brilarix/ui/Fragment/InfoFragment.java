/*
 * Shows a paged feed of user states that two header buttons switch between everyone's states and
 * those of followed users, with pull-to-refresh, load-more, publishing and deleting your own
 * states. Both feeds share mCurrentPage, end, loadType and the single mResponse callback.
 * mResponse parses the states array into mStates and passes that same list to the adapter.
 * firstPage and refresh reset the page to 1 and nextPage continues from it, while both senders
 * skip the request once end is set or the page passes 50. A successful publish comes back through
 * onResult, which reloads the current feed.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.adapter.AllStatesAdapter;
import com.brilarix.msg.ExUserState;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.PublishStateDialogActivity;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.CustomPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoFragment extends Fragment implements CustomPullRefreshListView.OnRefreshListener,
		CustomPullRefreshListView.OnLoadMoreListener, IPreLoadFragmentUtils {

	private static final String TAG = InfoFragment.class.getSimpleName();

	private CustomPullRefreshListView mInnerListView;

	private View view;

	/**
	 * false shows all users' states and true shows followed users' states. Only the header buttons
	 * change it.
	 */
	protected boolean bShowMyFollowsUserStateFlag = false;

	private Activity activity;

	private AllStatesAdapter mStatesAdapter;

	/**
	 * Next page to request. firstPage and refresh set it to 1, and it advances only after a
	 * non-empty page.
	 */
	private int mCurrentPage = 1;

	/**
	 * 0 for pull-to-refresh and 1 for load-more. It picks which indicator loadOrRefreshComplete
	 * stops, and it defaults to 0.
	 */
	private int loadType;

	private boolean end = false;

	private ArrayList<ExUserState> mStates = new ArrayList<ExUserState>();

	private static final int REQUEST_CODE_PUBLISH_STATE = 10;

	private LinearLayout mPublishBtn;

	private LinearLayout mAllBtn;

	private LinearLayout mMyBtn;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d(TAG, "onActivityCreated");
		activity = getActivity();
		// init needs mInnerListView, which onCreateView has already inflated by the time this
		// runs.
		init();
		end = false;
		firstPage();
	}

	@Override
	public void setUserVisible(boolean isUserVisible) {
		Log.d(TAG, "setUserVisible " + isUserVisible);
		// Registers onResult with HomeActivity each time the fragment becomes visible. Analytics
		// page start and end follow visibility here rather than onResume and onPause.
		if (isUserVisible) {
			if (getActivity() instanceof HomeActivity)
				((HomeActivity) getActivity()).registerOnActivityResultListener(this::onResult);
			MobclickAgent.onPageStart(this.getClass().getSimpleName());
		} else {
			MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.brilarix_fragment_info, container,
				false);

		mInnerListView = (CustomPullRefreshListView) view
				.findViewById(R.id.quan_info_list);

		return view;
	}

	private void init() {
		final LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View header = inflater.inflate(
				R.layout.brilarix_user_states_header, null);
		// The header comes before setAdapter, and it shifts every item position by
		// getHeaderViewsCount().
		mInnerListView.addHeaderView(header);

		mPublishBtn = (LinearLayout) header.findViewById(R.id.publish_layout);
		mAllBtn = (LinearLayout) header.findViewById(R.id.all_layout);
		mMyBtn = (LinearLayout) header.findViewById(R.id.my_layout);

		mPublishBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A head-photo pass value below 2 brings up the head-photo prompt instead of the
				// publish screen.
				if(SettingUtils.getInstance().getHeadPhotoPass() < 2){
					Utils.promptHeadphoto(activity);
				}else{
					Intent intent = new Intent(activity,
							PublishStateDialogActivity.class);
					intent.putExtra("category",1);
					// Started on the host activity, so the result reaches the activity rather than
					// this fragment. The activity passes it to onResult, registered in setUserVisible.
					activity.startActivityForResult(intent,
							REQUEST_CODE_PUBLISH_STATE);
				}
			}
		});
		mAllBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Acts only when switching away from the followed feed: it reloads from page 1
				// with end cleared and highlights the pressed button. loadType keeps whatever the
				// last gesture set.
				if (bShowMyFollowsUserStateFlag) {
					bShowMyFollowsUserStateFlag = false;
					end = false;
					firstPage();
					mAllBtn.setBackgroundColor(Color.parseColor("#F3F3F3"));
					mMyBtn.setBackgroundColor(Color.parseColor("white"));
				}
			}
		});
		mMyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Mirror of the all-states button, and it switches to the followed feed only if
				// that feed isn't already shown.
				if (!bShowMyFollowsUserStateFlag) {
					bShowMyFollowsUserStateFlag = true;
					end = false;
					firstPage();
					mAllBtn.setBackgroundColor(Color.parseColor("white"));
					mMyBtn.setBackgroundColor(Color.parseColor("#F3F3F3"));
				}
			}
		});

		mStatesAdapter = new AllStatesAdapter(activity);
		mInnerListView.setSelector(new ColorDrawable(0x00000000));
		mInnerListView.setAdapter(mStatesAdapter);
		mInnerListView.setOnRefreshListener(this);
		mInnerListView.setCanLoadMore(false);

		mInnerListView.setOnLScrollingListener(new CustomPullRefreshListView.OnScrollingListener() {
			public void onScroll(boolean scrolling) {
				mStatesAdapter.setScrolling(scrolling);
			}
		});

		mInnerListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(
					final AdapterView<?> parent,
					final View view,
					final int pos,
					final long id) {
				// Turns the list position into an index into mStates, and a header row gives a
				// negative index that is rejected.
				final int position = pos - mInnerListView.getHeaderViewsCount();
				if (mStates == null || position < 0 || mStates.size() <= position) {
					return false;
				}
				final ExUserState state = mStates.get(position);
				// Only your own states offer deletion. Returning true consumes the long click,
				// while false lets other rows fall through.
				if (state.getUserId() == JApi.sharedAPI().getUserId()) {
					final AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setIcon(R.drawable.icon_small);
					builder.setTitle("提示");
					builder.setMessage("删除动态吗？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										final DialogInterface arg0,
										final int arg1) {
									JApi.sharedAPI().removeUserState(activity, state.getId(), new JApi.JApiResponse() {

										@Override
										public void onResponseSuccess(
												final String jsonReply) {
											Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
											// Removes the state long-clicked, and only after the
											// server confirms. The adapter gets the same list
											// object, not a copy.
											mStates.remove(state);
											mStatesAdapter.setData(mStates);
										}

										@Override
										public void onResponseFail(
												final String jsonReply,
												final int ret,
												final String errorMessage) {
											// Both failure paths only show a toast and leave the
											// feed as it is.
											Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onRequestFailed(
												final String jsonReply) {
											Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onHit(String jsonReply) {
										}
									});
								}
							});
					builder.setNegativeButton("取消", null);
					builder.create().show();
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onRefresh() {
		end = false;
		loadType = 0;
		firstPage();
	}

	@Override
	public void onLoadMore() {
		// Continues from mCurrentPage without resetting it, in whichever feed is active.
		loadType = 1;
		nextPage();
	}

	/**
	 * firstPage differs from nextPage only by resetting mCurrentPage to 1. It does not clear end,
	 * so its callers do that.
	 */
	private void firstPage() {
		mCurrentPage = 1;
		if (!bShowMyFollowsUserStateFlag) {
			sendGetAllUserStateRequest();
		} else {
			sendGetMyFollowsUserStates();
		}
	}

	private void nextPage() {
		if (!bShowMyFollowsUserStateFlag) {
			sendGetAllUserStateRequest();
		} else {
			sendGetMyFollowsUserStates();
		}
	}

	private JApi.JApiResponse mResponse = new JApi.JApiResponse() {

		@Override
		public void onHit(String jsonReply) {
			// Replaces mStates when the states array is non-empty but leaves the page, end and
			// load-more untouched. Parse errors are ignored.
			try {
				JSONObject jsonObj = new JSONObject(jsonReply);
				JSONArray stateArray = jsonObj.getJSONArray("states");
				if (stateArray != null && stateArray.length() > 0) {
					mStates.clear();
					for (int i = 0; i < stateArray.length(); i++) {
						final JSONObject obj = stateArray.getJSONObject(i);
						final ExUserState exUserState = new ExUserState(obj);
						mStates.add(exUserState);
					}
					mStatesAdapter.setData(mStates);
				}
			} catch (JSONException e) {
			}
		}

		@Override
		public void onResponseSuccess(String jsonReply) {
			loadOrRefreshComplete();
			try {
				JSONObject jsonObj = new JSONObject(jsonReply);
				JSONArray stateArray = jsonObj.getJSONArray("states");

				// Cleared before the empty check, so an empty page 1, such as after switching to a
				// feed with no states, leaves the list empty instead of showing the previous feed.
				if (mCurrentPage == 1) {
					mStates.clear();
				}
				if (stateArray != null && stateArray.length() > 0) {
					for (int i = 0; i < stateArray.length(); i++) {
						final JSONObject obj = stateArray.getJSONObject(i);
						final ExUserState exUserState = new ExUserState(obj);
						mStates.add(exUserState);
					}
					// Advances only on a non-empty page. For example, after page 3 returns states,
					// the next load-more asks for page 4.
					mCurrentPage++;

					setLoadMore();
				} else {
					// end stays set until onRefresh, refresh or a feed switch clears it. Both
					// senders then only turn load-more off.
					end = true;
					mInnerListView.setCanLoadMore(false);
				}

				// Runs on both branches, so the adapter shows the cleared or extended list.
				mStatesAdapter.setData(mStates);
			} catch (JSONException e) {
				MobclickAgent.reportError(activity, "动态数据格式出错!");
				e.printStackTrace();
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret,
				String errorMessage) {
			loadOrRefreshComplete();
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			loadOrRefreshComplete();
		}

	};

	private void sendGetAllUserStateRequest() {
		Log.d(TAG, "sendGetAllUserStateRequest " + mCurrentPage);
		// At most 50 pages are requested per feed. Once page 50 succeeds, mCurrentPage is 51 and
		// load-more is turned off instead of sending a request.
		if (!end && mCurrentPage <= 50) {
			JApi.sharedAPI().getAllUserStates(activity, mCurrentPage, mResponse);
		} else {
			mInnerListView.setCanLoadMore(false);
		}
	}

	/**
	 * 设置可以获取更多
	 */
	private void setLoadMore() {
		// Acts only when load-more is off, so the listener is registered when paging turns back
		// on, not on every page.
		if (!mInnerListView.isCanLoadMore()) {
			mInnerListView.setCanLoadMore(true);
			mInnerListView.setOnLoadMoreListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void loadOrRefreshComplete() {
		// Every reply path calls this first, so the indicator stops on success and on failure.
		if (loadType == 0) {
			mInnerListView.onRefreshComplete();
		} else {
			mInnerListView.onLoadMoreComplete();
		}
	}

	public boolean onResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onResult " + requestCode + "," + resultCode);

		// Returns true only for a successful publish result, after reloading the current feed from
		// page 1. Any other result is left to other handlers.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == REQUEST_CODE_PUBLISH_STATE) {
				refresh();
				return true;
			}

		}

		return false;
	}

	/**
	 * Unlike onRefresh, this leaves loadType unchanged.
	 */
	public void refresh() {
		Log.d(TAG, "refresh");
		end = false;
		mCurrentPage = 1;
		if (!bShowMyFollowsUserStateFlag) {
			sendGetAllUserStateRequest();
		} else {
			sendGetMyFollowsUserStates();
		}
	}

	/**
	 * 拉取我关注的人的动态
	 */
	private void sendGetMyFollowsUserStates() {
		Log.d(TAG, "sendGetMyFollowsUserStates");
		// Same end and 50-page checks as sendGetAllUserStateRequest, using the same counters and
		// mResponse.
		if (!end && mCurrentPage <= 50) {
			JApi.sharedAPI().getMyFollowStates(activity, mCurrentPage, mResponse);
		} else {
			mInnerListView.setCanLoadMore(false);
		}
	}
}
