package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.adapter.RepliesAdapter;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.msg.ReplyObj;
import com.brilarix.ui.BaseReplyUtils;
import com.brilarix.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A paged list of replies for the item whose id comes from the "id" argument. A "function" of 0
 * loads subject replies, and any other value loads yue replies. Pages start at 1 and advance only
 * after a non-empty page. An empty page sets end, which stops further requests until refresh.
 */
public class ReplyListFragment extends ListFragment {
    private static final String TAG = ReplyListFragment.class.getSimpleName();

    private Activity activity;
    private View view;

    private RepliesAdapter mRepliesAdapter;

    private ListView mInnerListView;

    private String mId;

    private TextView mReplyNumberTv;

    private int mFunction;

    private ProgressDialog mDialog;

    private int mCurrentPage = 1;

    private boolean end = false;

    private ArrayList<ReplyObj> mRepliesList = new ArrayList<ReplyObj>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        // getListView only works once onCreateView has returned a view, which is why init runs
        // here.
        init();
        // Paging is reset before the first load. Only this first load allows the cache, so onHit
        // may fill the list before the network reply.
        end = false;
        mCurrentPage = 1;
        sendGetRepliesRequest(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.brilarix_fragment_forum_replies, container, false);

        mReplyNumberTv = (TextView) view.findViewById(R.id.reply_nubmer_tv);

        // Arguments must be present or this throws. A missing "function" reads as 0, meaning
        // subject replies.
        mId = this.getArguments().getString("id");

        mFunction = this.getArguments().getInt("function");

        return view;
    }

    private void init() {
        mInnerListView = getListView();
        // 设置ListView的选中状态背景色为透明
        mInnerListView.setSelector(new ColorDrawable(0));
        mRepliesAdapter = new RepliesAdapter(activity);
        mInnerListView.setAdapter(mRepliesAdapter);
        mInnerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemClick " + position);
                ReplyObj sro = (ReplyObj) (mRepliesAdapter.getItem(position));
                // Tapping a reply prefills the host's input with "@name: " and the replier id. The
                // host activity must implement BaseReplyUtils.
                if (sro != null) {
                    ((BaseReplyUtils) activity).updateReplyInput("@" + sro.getName() + ": ", sro.getReplierId());
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Restarts at page 1 without the cache. Existing rows stay until a non-empty page 1 arrives
     * and clears them.
     */
    public void refresh() {
        end = false;
        mCurrentPage = 1;
        sendGetRepliesRequest(false);
    }

    private void nextPage() {
        sendGetRepliesRequest(false);
    }

    private void sendGetRepliesRequest(boolean useCache) {
        Log.d(TAG, "sendGetRepliesRequest " + mCurrentPage);
        // Once end is set, nothing is sent and no dialog appears.
        if (end) {
            return;
        }
        // mCurrentPage advances only in the success callback. A call made before that returns asks
        // for the same page again.
        mDialog = ProgressDialog.show(activity, null, null, true, true);
        if (mFunction == 0) {
            JApi.sharedAPI().getSubjectReplies(activity, useCache, mId, mCurrentPage, mReplyResponse);
        } else {
            JApi.sharedAPI().getYueReplies(activity, useCache, mId, mCurrentPage, mReplyResponse);
        }

    }

    /**
     * 滚动到底部的回调
     */
    public void onScrollBottom() {
        nextPage();
    }

    private JApi.JApiResponse mReplyResponse = new JApi.JApiResponse() {
        @Override
        public void onResponseSuccess(String jsonReply) {
            try {
                JSONObject response = new JSONObject(jsonReply);
                JSONArray repliesArray = response.getJSONArray("replies");

                //设置评论数
                int number = response.getInt("total");

                // A total of 0 leaves the previous count and header text unchanged.
                if (number > 0) {
                    mRepliesAdapter.setReplyNumber(number);
                    mReplyNumberTv.setText("全部评论(" + number + ")");
                }

                // On page 1, local unread marks for this id are cleared. The server is told only
                // if at least one mark was cleared locally.
                if (mCurrentPage == 1) {
                    int count = ChatHistoryDbManager.getInstance(activity).clearUnreadSubjectReplies(mId);
                    if (count > 0) {
                        if (mFunction == 0) {
                            JApi.sharedAPI().clearUnreadSubjectReplies(activity, mId,
                                    null);
                        } else {
                            JApi.sharedAPI().clearUnreadYueReplies(activity, mId,
                                    null);
                        }
                    }
                }

                // An empty array marks the end of the list. On page 1 that leaves the rows already
                // shown in place.
                if (repliesArray != null && repliesArray.length() > 0) {
                    //if this is refresh
                    if (mCurrentPage == 1) {
                        mRepliesList.clear();
                        ((BaseReplyUtils) activity).addScrollViewListener();
                    }
                    for (int i = 0; i < repliesArray.length(); i++) {
                        JSONObject obj = repliesArray.getJSONObject(i);
                        ReplyObj replyObj = new ReplyObj(obj);
                        // Relies on ReplyObj equality, so a reply already in the list is not added
                        // a second time.
                        if (!mRepliesList.contains(replyObj)) {
                            mRepliesList.add(replyObj);
                        }
                    }
                    // For example, after page 1 loads, the next onScrollBottom requests page 2.
                    mCurrentPage += 1;
                    mRepliesAdapter.setData(mRepliesList);
                    Utils.setListViewHeightBasedOnChildren(mInnerListView);
                } else {
                    end = true;
                }
            } catch (Exception e) {
            }
            // Reached even when parsing threw, because the catch above swallows every exception.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            // Visibility is based on the whole accumulated list, not just this page.
            if (mRepliesList.size() > 0) {
                ((BaseReplyUtils) activity).showReplies(true);
            } else {
                ((BaseReplyUtils) activity).showReplies(false);
            }
        }

        @Override
        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
            // A failure leaves the page number, end and the list unchanged, so the same page is
            // requested next time.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onRequestFailed(String jsonReply) {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onHit(String jsonReply) {
            // Unlike the success path, this path replaces the list with every entry without the
            // duplicate check and leaves mCurrentPage and end untouched. An empty array leaves the
            // list and its visibility as they were.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            try {
                JSONObject response = new JSONObject(jsonReply);
                JSONArray repliesArray = response.getJSONArray("replies");
                if (repliesArray != null && repliesArray.length() > 0) {
                    mRepliesList.clear();
                    //add all cached replies
                    for (int i = 0; i < repliesArray.length(); i++) {
                        JSONObject obj = repliesArray.getJSONObject(i);
                        ReplyObj replyObj = new ReplyObj(obj);
                        mRepliesList.add(replyObj);
                    }

                    mRepliesAdapter.setData(mRepliesList);
                    if (mRepliesList.size() > 0) {
                        ((BaseReplyUtils) activity).showReplies(true);
                    } else {
                        ((BaseReplyUtils) activity).showReplies(false);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
