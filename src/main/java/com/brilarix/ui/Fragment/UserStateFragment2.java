/*
 * Shows the states posted by the user named in the "userId" argument, loads them one page at a
 * time, and opens the linked subject or appointment when a state is tapped. onActivityCreated sets
 * up the list and the publish button, which is visible only when that user is the signed-in one,
 * then loads page 1 through firstPage. nextPage can be called from outside and moves to the
 * following page until a reply comes back empty and sets end. firstPage clears end and starts
 * over, which also happens after a successful publish. Replies fill mStates, which is handed to
 * the adapter, and the list's height is refit after each update.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.adapter.UserStatesAdapter;
import com.brilarix.msg.ExUserState;
import com.brilarix.msg.SubjectObj;
import com.brilarix.msg.YueObj;
import com.brilarix.ui.PublishStateDialogActivity;
import com.brilarix.ui.SubjectActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.ui.YueActivity;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.ForumReplyListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserStateFragment2 extends ListFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = UserStateFragment2.class.getSimpleName();
    private TextView mPublishBtn;
    private Activity activity;
    private UserStatesAdapter mStatesAdapter;
    private View view;
    private ForumReplyListView mInnerListView;
    private SubjectObj mSubject;
    private YueObj mYueObj;
    /**
     * 当前请求的页次
     */
    private int mCurrentPage = 1;
    /**
     * Set when a reply has no states. nextPage then does nothing until firstPage clears it.
     */
    private boolean end = false;
    /**
     * Stays 0 when no arguments are given. It is compared with the signed-in user's id to decide
     * on own-profile behaviour.
     */
    private long mUserId;
    /**
     * Shared by both reply paths and indexed directly by onItemClick.
     */
    private ArrayList<ExUserState> mStates = new ArrayList<ExUserState>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        end = false;
        if( getArguments() != null ) {
            mUserId = getArguments().getLong("userId");
        }
        init();
        if (mUserId != SettingUtils.getInstance().getMyUserId()) {
            mPublishBtn.setVisibility(View.GONE);
        } else {
            mPublishBtn.setVisibility(View.VISIBLE);
        }
        mPublishBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A head-photo pass value below 2 prompts for a head photo and doesn't open the
                // publish screen.
                if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                    Utils.promptHeadphoto(activity);
                    return;
                }
                Intent intent = new Intent(activity, PublishStateDialogActivity.class);
                // Opens the publish screen with category 1. Its OK result comes back to
                // onActivityResult under REQUEST_CODE_PUBLISH.
                intent.putExtra("category", 1);
                startActivityForResult(intent, REQUEST_CODE_PUBLISH);

            }
        });
        firstPage();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.brilarix_fragment_user_state2, container,false);
        mPublishBtn = (TextView) view.findViewById(R.id.publish_btn);
        return view;
    }

    private static final int REQUEST_CODE_PUBLISH = 19;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        // Any result other than OK is only passed on to the base class.
        if (resultCode != Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_PUBLISH:
                // 成功发表动态后,可以直接刷新当前的动态列表
                firstPage();
                break;
        }
        // Also reached for OK results with other request codes, which need no action here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    // 第1次需要进行listView的设置
    private void init() {
        // The list comes from ListFragment, so the layout must supply it. The cast requires it to
        // be a ForumReplyListView.
        mInnerListView = (ForumReplyListView) getListView();
        mInnerListView.setOnItemClickListener(this);
        // The second argument tells the adapter whether these are the signed-in user's own states.
        mStatesAdapter = new UserStatesAdapter(activity, mUserId == SettingUtils.getInstance().getMyUserId());
        mInnerListView.setAdapter(mStatesAdapter);
    }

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

    /**
     * Starts again from page 1. Used for the first load and after a successful publish.
     */
    private void firstPage() {
        end = false;
        mCurrentPage = 1;
        sendGetUserStateRequest(mCurrentPage);
    }

    /**
     * 获取更多用户的动态信息
     */
    public void nextPage() {
        Log.d(TAG, "nextPage()");
        // The page counter moves before the request, so the request goes out for the new page.
        if (!end) {
            mCurrentPage++;
            sendGetUserStateRequest(mCurrentPage);
        }
    }

    private void sendGetUserStateRequest(final int page) {
        Log.d(TAG, "sendGetUserStateRequest " + page);
        // For example, after page 50 has loaded, nextPage raises mCurrentPage to 51 and this check
        // skips the request, while the counter keeps 51.
        if (end || mCurrentPage > 50) {
            return;
        }
        // mCurrentPage equals the page argument here, since both callers pass it.
        JApi.sharedAPI().getUserStates(activity, mUserId, mCurrentPage, new JApi.JApiResponse() {
            @Override
            public void onResponseSuccess(String jsonReply) {
                // Drops a reply for a page above the current one. For example, a page-3 reply that
                // arrives after firstPage has reset mCurrentPage to 1 is ignored.
                if (page > mCurrentPage) {
                    return;
                }
                try {
                    JSONObject reply = new JSONObject(jsonReply);
                    JSONArray stateArray = reply.getJSONArray("states");
                    if (stateArray != null && stateArray.length() > 0) {
                        // Page 1 replaces the list and later pages append to it. The clear happens
                        // only inside the non-empty branch, so an empty page-1 reply leaves the
                        // old states in place.
                        if (mCurrentPage == 1) {
                            mStates.clear();
                        }
                        for (int i = 0; i < stateArray.length(); i++) {
                            JSONObject obj = stateArray.getJSONObject(i);
                            ExUserState exUserState = new ExUserState(obj);
                            mStates.add(exUserState);
                        }

                        mStatesAdapter.setData(mStates);

                        /**
                         * 修改List的高度
                         */
                        Utils.setListViewHeightBasedOnChildren(mInnerListView);

                        // 成功获取了第一页数据,移除布局监听
                        if (mCurrentPage == 1 && UserInfoActivity.class.isInstance(activity)) {
                            ((UserInfoActivity) activity).removeGlobalOnLayoutListener();
                        }
                    } else {
                        //没有数据了，结束
                        end = true;
                    }
                } catch (JSONException e) {
                    // Reports a malformed reply to analytics under a fixed message, then prints
                    // the trace.
                    MobclickAgent.reportError(activity, "动态数据格式出错!");
                    e.printStackTrace();
                }
            }

            // Failures change nothing. The page counter keeps its value, so a later nextPage moves
            // on to the page after it.
            @Override
            public void onResponseFail(String jsonReply, int ret, String errorMessage) {
            }

            @Override
            public void onRequestFailed(String jsonReply) {

            }

            @Override
            public void onHit(String jsonReply) {
                // Replaces the whole list with the reply's states regardless of page. Unlike
                // onResponseSuccess, it doesn't set end when the array is empty.
                try {
                    JSONObject reply = new JSONObject(jsonReply);
                    JSONArray stateArray = reply.getJSONArray("states");
                    if (stateArray != null && stateArray.length() > 0) {
                        mStates.clear();
                        for (int i = 0; i < stateArray.length(); i++) {
                            JSONObject obj = stateArray.getJSONObject(i);
                            ExUserState exUserState = new ExUserState(obj);
                            mStates.add(exUserState);
                        }

                        mStatesAdapter.setData(mStates);

                        /** 修改List的高度 */
                        Utils.setListViewHeightBasedOnChildren(mInnerListView);
                    }
                } catch (JSONException e) {
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions index mStates directly, with no offset for extra rows.
        ExUserState state = mStates.get(position);
        // Category 2 opens a subject and category 3 opens an appointment. Taps on any other
        // category do nothing.
        if (state.getCategory() == 2)
        {
            JApi.sharedAPI().getSubjectById(activity, state.getSubjectId(), subjectResponse);
        }
        else if (state.getCategory() == 3) {
            JApi.sharedAPI().getAppointmentById(activity, state.getYueHuiId(), dateResponse);
        }

    }

    /**
     * Takes the first entry of "subjects" and opens SubjectActivity with its JSON as the "json"
     * extra. Parse errors and failures are ignored.
     */
    private JApi.JApiResponse subjectResponse = new JApi.JApiResponse() {

        @Override
        public void onResponseSuccess(String jsonReply) {

            try {
                JSONObject reply = new JSONObject(jsonReply);
                JSONArray subjectArray = reply.getJSONArray("subjects");
                if (subjectArray != null && subjectArray.length() > 0) {

                    JSONObject obj = subjectArray.getJSONObject(0);
                    mSubject = new SubjectObj(obj);
                    Intent intent = new Intent(activity, SubjectActivity.class);
                    intent.putExtra("json", mSubject.getSubjectObj().toString());
                    activity.startActivity(intent);

                }
            } catch (JSONException e) {
            }

        }

        @Override
        public void onResponseFail(String jsonReply, int ret, String errorMessage) {

        }

        @Override
        public void onRequestFailed(String jsonReply) {

        }

        @Override
        public void onHit(String jsonReply) {

        }
    };

    /**
     * Follows the same pattern for appointments: the first entry of "appointmentInfos" goes to
     * YueActivity with "my" set to false. Failures are only logged.
     */
    private JApi.JApiResponse dateResponse = new JApi.JApiResponse() {

        @Override
        public void onResponseSuccess(String jsonReply) {

            try {
                JSONObject reply = new JSONObject(jsonReply);
                JSONArray yueArray = reply.getJSONArray("appointmentInfos");
                if (yueArray != null && yueArray.length() > 0) {

                    JSONObject obj = yueArray.getJSONObject(0);
                    mYueObj = new YueObj(obj);
                    Intent intent = new Intent(activity, YueActivity.class);
                    intent.putExtra("json", mYueObj.getYueObj().toString());
                    intent.putExtra("my", false);
                    activity.startActivity(intent);

                }

            } catch (JSONException e) {
            }

        }

        @Override
        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
            Log.d(TAG, "getAppointmentById() ");
        }

        @Override
        public void onRequestFailed(String jsonReply) {
            Log.d(TAG, "getAppointmentById() ");
        }

        @Override
        public void onHit(String jsonReply) {
            Log.d(TAG, "getAppointmentById() ");
        }
    };

}
