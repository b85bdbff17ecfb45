/*
 * Shows a list of users one page at a time, picking the server call from the "category" argument,
 * and opens a user's profile on tap. onCreateView reads the arguments, and onActivityCreated
 * builds the adapter and asks for the current page. Every reply lands in mResponse, which appends
 * the users to mUsersList, advances mCurrPage and turns load-more on or off. Pull-to-refresh
 * starts again from page 1, while load-more asks for mCurrPage again. loadType records which of
 * the two gestures must be marked complete when the reply arrives. An empty user array sets end,
 * and no further request goes out until a refresh.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.adapter.SearchListAdapter;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.msg.FavoriteUserSearchResult;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.ui.UserListActivity;
import com.brilarix.view.CustomPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点击用户头像或底部"谁,你谁,关注你的用户等数字可列出.<br/>
 */
public class UserListFragment extends Fragment implements AdapterView.OnItemClickListener,
        CustomPullRefreshListView.OnRefreshListener, CustomPullRefreshListView.OnLoadMoreListener {

    private View view;
    private CustomPullRefreshListView mListView;
    private SearchListAdapter mListAdapter;
    private static final String TAG = UserListFragment.class.getSimpleName();
    private Activity myActivity;

    /**
     * Next page to ask for. It only advances after a reply with at least one user, so a failed or
     * empty load-more asks for the same page again.
     */
    private int mCurrPage = 1;

    // 数据
    private ArrayList<FavoriteUserSearchResult> mUsersList = new ArrayList<FavoriteUserSearchResult>();

    /**
     * Read from the "category" argument and defaults to 0. It chooses the server action in
     * sendRequest and is also passed to the adapter.
     */
    private int mCategory;
    /**
     * Set once a reply carries no users. sendRequest then returns early until onRefresh clears it.
     */
    private boolean end = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, and with it mUsersList and mCurrPage, across configuration changes.
        // initUi then hands the kept users to the new adapter.
        setRetainInstance(true);
        myActivity = getActivity();
        initUi();
        end = false;
        // First request. loadType is still 0 here, so its completion is reported as a refresh.
        sendRequest(mCurrPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.brilarix_activity_search_list_fragment, container, false);
        mListView = (CustomPullRefreshListView) view.findViewById(R.id.search_result_list);
        mNothing = (TextView) view.findViewById(R.id.nothing);

        // admin stays 0 when the "admin" argument is missing or -1, so the read-state update in
        // onResponseSuccess also runs in that case.
        if( getArguments() != null ) {
            if (getArguments().getInt("admin", -1) != -1) {
                admin = getArguments().getInt("admin", -1);
            }

            mCategory = getArguments().getInt("category", 0);
        }
        return view;
    }

    private void initUi() {

        mListAdapter = new SearchListAdapter(myActivity, mCategory);
        if (!mUsersList.isEmpty()) {
            mListAdapter.setData(mUsersList);
        }

        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        // Load-more stays off until the first non-empty page arrives; see setLoadMore.
        mListView.setCanLoadMore(false);

        mListView.setOnLScrollingListener(new CustomPullRefreshListView.OnScrollingListener(){

            @Override
            public void onScroll(boolean scrolling) {
                // Forwards every change in scroll state to the adapter.
                mListAdapter.setScrolling(scrolling);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        FavoriteUserSearchResult usr = null;
        Log.d(TAG, "onItemClick " + position);
        // The adapter index is one less than the list position, so row 1 maps to item 0.
        usr = (FavoriteUserSearchResult)mListAdapter.getItem(position - 1);
        if (usr != null) {
            long userId = usr.getUserId();

            // Tapping your own entry opens the own-profile screen instead of the general user
            // screen.
            if (userId == JApi.sharedAPI().getUserId()) {
                MyInfoActivity.startMe(myActivity);
            }
            else {
                UserInfoActivity.startMe(myActivity, userId);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Starts paging again from page 1. The page-1 reply clears mUsersList before it adds the
        // fresh users.
        end = false;
        mCurrPage = 1;
        loadType = 0;
        nextPage();
    }

    @Override
    public void onLoadMore() {
        // Asks for mCurrPage again, which onResponseSuccess has already moved past the last page
        // it loaded.
        loadType = 1;
        nextPage();
    }

    private void nextPage() {
        sendRequest(mCurrPage);
    }

    /**
     * 只有在一次数据返回后才需要设置,这样不用当第一页数据长度没有到达屏幕时提示"加载更多".<br/>
     */
    private void setLoadMore() {
        // The check makes this a one-time switch: later pages find load-more already on and skip
        // it.
        if (!mListView.isCanLoadMore()) {
            mListView.setCanLoadMore(true);
            mListView.setOnLoadMoreListener(this);
        }
    }

    private void sendRequest(int page) {
        String url = null;
        // Stops when the data has run out or after page 50. For example, once fifty non-empty
        // pages have pushed mCurrPage to 51, no more requests are sent.
        if (end || mCurrPage > 50) {
            mListView.setCanLoadMore(false);
            return;
        }
        // Shown before the request is sent. Each callback of mResponse dismisses it.
        mDialog = ProgressDialog.show(myActivity, null, "正在搜索", true, true);
        switch (mCategory) {
            case UserListActivity.FAVORITORS:
                url = "/favorite_getMyFavoritors.action";
                break;
            case UserListActivity.FAVORITES:
                url = "/favorite_getMyFavorites.action";
                break;
            case UserListActivity.FOLLOWERS:
                url = "/favorite_getMyFollowers.action";
                break;
            case UserListActivity.FOLLOWS:
                url = "/favorite_getMyFollows.action";
                break;
            case UserListActivity.VISITORS:
                url = "/favorite_getMyVisitors.action";
                break;
            case UserListActivity.ZAN_ME:
                url = "/userstate_getZanMe.action";
                break;
            // These categories use the general search call with their own action path and hide the
            // login time. They send mCurrPage rather than the page parameter, but both callers
            // pass mCurrPage, so the two values agree.
            case 7:     // 邂逅
                mListAdapter.showLoginTime(false);
                JApi.sharedAPI().search(myActivity, "/search_bydefault.action", mCurrPage, mResponse);
                return;
            case 8:    // 在线
                mListAdapter.showLoginTime(false);
                JApi.sharedAPI().search(myActivity, "/search_online.action", mCurrPage, mResponse);
                return;
            case UserListActivity.ZAN_STATE:
                // Needs a "stateId" string argument.
                JApi.sharedAPI().getUserStateZans(myActivity, getArguments().getString("stateId"), mCurrPage, mResponse);
                return;
            case UserListActivity.HI_ME:
                url = "/user_sayHi2Me.action";
                break;
            // 赞这个文章
            case UserListActivity.ZAN_SUBJECT:
                JApi.sharedAPI().getSubjectZans(myActivity, getArguments().getString("stateId"), mCurrPage, mResponse);
                return;
            default:
                return;
        }
        // Only the cases that set url and break reach this shared call.
        JApi.sharedAPI().sendFollowGetAction(myActivity, url, page, mResponse);
    }

    /**
     * 0 means the pending request came from a refresh or the first load, and 1 means it came from
     * load-more.
     */
    int loadType;
    private ProgressDialog mDialog;
    private TextView mNothing;

    /**
     * Ends whichever list animation the pending request started, chosen by loadType.
     */
    private void loadOrRefreshComplete() {
        if (loadType == 0)
            mListView.onRefreshComplete();
        else
            mListView.onLoadMoreComplete();
    }
    private int admin;

    private JApi.JApiResponse mResponse = new JApi.JApiResponse() {

        @Override
        public void onHit(String jsonReply) {
            // do nothing
        }

        @Override
        public void onResponseSuccess(String jsonReply) {
            mDialog.dismiss();
            // Marks completion right away, since the reply ends the gesture whether or not it
            // holds users.
            loadOrRefreshComplete();

            // 收到数据后,取消系统消息的提醒
            if (mCurrPage == 1 && admin >= 0) {
                ChatHistoryDbManager.getInstance(myActivity).updateSystemReadStateBySession(0L, admin, admin);
            }
            try {
                JSONObject reply = new JSONObject(jsonReply);
                JSONArray usrArray = reply.getJSONArray("usrs");
                boolean hasNext = false;
                // Page 1 replaces the list. It clears the old users first so a refresh doesn't
                // keep them, and passes the empty list so the view empties even if the reply has
                // no users.
                if (mCurrPage == 1) {
                    mUsersList.clear();
                    mListAdapter.setData(mUsersList);
                }
                if (usrArray != null && usrArray.length() > 0) {
                    hasNext = true;

                    // 获取开始页数的数据
                    FavoriteUserSearchResult result;
                    for (int i = 0; i < usrArray.length(); i++) {
                        JSONObject obj = usrArray.getJSONObject(i);
                        result = new FavoriteUserSearchResult(obj);
                        mUsersList.add(result);
                    }

                    // For example, after page 1 returns 20 users, mCurrPage becomes 2, which is
                    // the page the next load-more requests.
                    mCurrPage++;

                    // 更新显示列表界面
                    mListAdapter.setData(mUsersList);
                    // Called a second time after the data is shown. loadType hasn't changed, so
                    // the same completion call fires again.
                    loadOrRefreshComplete();
                    setLoadMore();
                }

                // An empty user array ends paging and hides load-more.
                if (!hasNext) {
                    end = true;
                    mListView.setCanLoadMore(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs even after a parse error, so the empty notice matches whatever mUsersList
                // now holds.
                if (mUsersList.size() == 0) {
                    mNothing.setVisibility(View.VISIBLE);
                    mNothing.setText(R.string.nothing);
                } else {
                    mNothing.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
            mDialog.dismiss();
            loadOrRefreshComplete();
            if (mUsersList.size() == 0) {
                mNothing.setVisibility(View.VISIBLE);
                mNothing.setText(R.string.nothing);
            } else {
                mNothing.setVisibility(View.GONE);
            }
        }

        @Override
        public void onRequestFailed(String jsonReply) {
            // Works like onResponseFail, but leaves the notice text as it was.
            mDialog.dismiss();
            loadOrRefreshComplete();
            if (mUsersList.size() == 0) {
                mNothing.setVisibility(View.VISIBLE);
            } else {
                mNothing.setVisibility(View.GONE);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

}
