/*
 * Shows a paged, pull-to-refresh list of hot members from JApi.getHotMembers and opens a profile
 * on tap. Refresh and load-more both go through nextPage, which requests mCurrPage. On success,
 * handle appends the parsed users to mUsersList, advances the page and gives the adapter a copy.
 * loadType records which gesture started the request, so loadOrRefreshComplete stops the matching
 * indicator. Paging stops on an empty page, after page 50, or, when getMySVip() is zero or less,
 * once 100 users are loaded; at that point the footer is shown.
 */
package com.brilarix.ui.Fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.adapter.HotMemberListAdapter;
import com.brilarix.msg.HotMemberSearchResult;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.MySpecialActivity;
import com.brilarix.ui.SearchActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.utils.SettingUtils;
import com.brilarix.view.CustomPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热门会员
 */
public class HotMemberFragment extends Fragment implements AdapterView.OnItemClickListener,
		CustomPullRefreshListView.OnRefreshListener, CustomPullRefreshListView.OnLoadMoreListener {

	private static final String TAG = HotMemberFragment.class.getSimpleName();

	/**
	 * Users gathered across pages. handle clears it only when page 1 arrives, and onHit clears it
	 * on a non-empty reply. Both callers pass the adapter a copy, never this list itself.
	 */
	private ArrayList<HotMemberSearchResult> mUsersList = new ArrayList<HotMemberSearchResult>();

	private CustomPullRefreshListView mListView;

	private HotMemberListAdapter mListAdapter;

	private View view;

	private Activity myActivity;

	/**
	 * Set when a page comes back empty, and it blocks onLoadMore until onRefresh clears it.
	 */
	private boolean end = false;

	private TextView mFooterView;

	/**
	 * Next page to request, starting at 1. It goes up only after a non-empty page is parsed.
	 */
	private int mCurrPage = 1;

	/**
	 * 0 for refresh, 1 for load-more. It defaults to 0, so the first load completes as a refresh.
	 */
	private int loadType;

	private ImageView mSearchIv;

	private AlertDialog aiBiDialog;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		myActivity = getActivity();
		// onCreateView has already run by now, so mListView exists when initUi uses it.
		end = false;
		initUi();
		nextPage();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(
				R.layout.brilarix_activity_vip_user_list_fragment, container,
				false);
		mListView = (CustomPullRefreshListView) view
				.findViewById(R.id.vip_user_listView);

		mFooterView = (TextView) view.findViewById(R.id.more);
		mFooterView.setVisibility(View.GONE);

		// Gender 1 picks the first prompt and any other value the second. The footer stays hidden
		// until handle reaches the 100-user limit.
		if (JApi.sharedAPI().getMyGender() == 1) {
			mFooterView.setText("挖掘更多妹子需开通会员");
		} else {
			mFooterView.setText("挖掘更多帅锅需开通会员");
		}
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(myActivity, MySpecialActivity.class);
				startActivity(intent);
			}
		});

		mSearchIv = (ImageView) view.findViewById(R.id.brilarix_top_search);
		mSearchIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(myActivity, SearchActivity.class);
				startActivity(intent);
			}
		});
		return view;
	}

	private void initUi() {
		mListAdapter = new HotMemberListAdapter(myActivity);
		mListView.setSelector(new ColorDrawable(0x00000000));
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(this);
		// Load-more starts off. setLoadMore turns it on after the first non-empty page and
		// registers this fragment as its listener at the same time.
		mListView.setCanLoadMore(false);
		mListView.setOnLScrollingListener(new CustomPullRefreshListView.OnScrollingListener() {
			public void onScroll(boolean scrolling) {
				mListAdapter.setScrolling(scrolling);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Resets paging so the next reply counts as page 1 and replaces the list in handle.
		end = false;
		mCurrPage = 1;
		loadType = 0;
		nextPage();
	}

	@Override
	public void onLoadMore() {
		loadType = 1;
		// At most 50 pages are fetched: once page 50 succeeds, mCurrPage is 51, so the next
		// load-more only turns loading off.
		if (!end && mCurrPage <= 50) {
			nextPage();
		} else {
			mListView.setCanLoadMore(false);
		}
	}

	private void nextPage() {
		getHotMember(mCurrPage);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "onItemClick " + position);
		// Positions include header rows. With one header, for example, a tap at position 3 maps to
		// adapter item 2, and a tap on the header gives a negative index that is ignored.
		position -= mListView.getHeaderViewsCount();

		if (position < 0 || position >= mListAdapter.getCount()) {
			return;
		}

		HotMemberSearchResult usr = (HotMemberSearchResult) mListAdapter
				.getItem(position);
		// 点击自己头像，转到我的信息编辑界面
		if (usr != null) {
			long userId = usr.getUserId();
			if (userId == JApi.sharedAPI().getUserId()) {
				MyInfoActivity.startMe(myActivity);
			} else {
				UserInfoActivity.startMe(myActivity, userId);
			}
		}
	}

	private void loadOrRefreshComplete() {
		// Runs before any parsing, on success and on both failure paths, so the indicator always
		// stops.
		if (loadType == 0) {
			mListView.onRefreshComplete();
		} else {
			mListView.onLoadMoreComplete();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
	}

	/**
	 * 获取热门会员
	 */
	private void getHotMember(int page) {

		JApi.sharedAPI().getHotMembers(myActivity, mCurrPage,
				new JApi.JApiResponse() {

					@Override
					public void onHit(String jsonReply) {
						try {
							// Replaces the list with this reply's users but leaves mCurrPage, end
							// and load-more alone. A missing usrs array throws and is caught, and
							// an empty one leaves the list as it was.
							JSONObject jsonObj = new JSONObject(jsonReply);
							JSONArray userArray = jsonObj.getJSONArray("usrs");
							if (userArray != null && userArray.length() > 0) {

								mUsersList.clear();
								for (int i = 0; i < userArray.length(); i++) {
									JSONObject obj = userArray.getJSONObject(i);
									final HotMemberSearchResult ursObj = new HotMemberSearchResult(
											obj);
									mUsersList.add(ursObj);
								}
								mListAdapter.setData(new ArrayList<HotMemberSearchResult>(
										mUsersList));
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onResponseSuccess(final String jsonReply) {
						loadOrRefreshComplete();
						handle(jsonReply);
					}

					@Override
					public void onResponseFail(final String jsonReply, int ret,
							String errorMessage) {
						loadOrRefreshComplete();
					}

					@Override
					public void onRequestFailed(final String jsonReply) {
						loadOrRefreshComplete();
					}
				});
	}

	private void handle(String jsonReply) {
		try {
			JSONObject jsonObj = new JSONObject(jsonReply);
			// getJSONArray throws if usrs is absent. The catch below then leaves the list, the
			// page and end unchanged.
			JSONArray userArray = jsonObj.getJSONArray("usrs");
			if (userArray != null && userArray.length() > 0) {

				// Page 1 (the first load or a refresh) replaces the list, and later pages append
				// to it.
				if (mCurrPage == 1) {
					mUsersList.clear();
				}
				for (int i = 0; i < userArray.length(); i++) {
					JSONObject obj = userArray.getJSONObject(i);
					final HotMemberSearchResult ursObj = new HotMemberSearchResult(
							obj);
					mUsersList.add(ursObj);
				}
				mCurrPage++;
				mListAdapter.setData(new ArrayList<HotMemberSearchResult>(
						mUsersList));
				setLoadMore();

				// When getMySVip() is 0 or less, paging stops at 100 entries: load-more is turned
				// off right after setLoadMore turned it on, and the footer opening
				// MySpecialActivity appears.
				if (SettingUtils.getInstance().getMySVip() <= 0
						&& mUsersList.size() >= 100) {
					mListView.setCanLoadMore(false);
					mFooterView.setVisibility(View.VISIBLE);
				}

			} else {
				// An empty page marks the end, and load-more stays off until a refresh returns
				// data.
				end = true;
				mListView.setCanLoadMore(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void setLoadMore() {
		// Acts only when load-more is off, so the listener is registered when paging turns back
		// on, not on every page.
		if (!mListView.isCanLoadMore()) {
			mListView.setCanLoadMore(true);
			mListView.setOnLoadMoreListener(this);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (aiBiDialog.isShowing()) {
				aiBiDialog.dismiss();
			}
		}
	};
}
