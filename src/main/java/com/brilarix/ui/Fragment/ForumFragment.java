/*
 * Shows a paged, pull-to-refresh list of forum subjects: either all subjects or only the user's
 * own, depending on the boolean "my" argument. onCreateView reads that flag, then
 * onActivityCreated runs init to build the header and the matching adapter and asks for page 1.
 * Every page request goes through sendGetSubjects to the shared mResponse callback, which fills
 * mSubjectsList, advances mCurrentPage and passes the list to the adapter. Results from the
 * publish and subject-detail screens come back through a listener registered with the host
 * activity and either reload or patch the list; own-subject mode also adds long-press delete.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.adapter.MySubjectsAdapter;
import com.brilarix.adapter.SubjectsAdapter;
import com.brilarix.msg.SubjectObj;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.MySubjectActivity;
import com.brilarix.ui.PublishSubjectActivity;
import com.brilarix.ui.SubjectActivity;
import com.brilarix.ui.WebviewActivity;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.CustomPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click, item-click, refresh and load-more listener for its own list and header, and
 * implements setUserVisible, which onResume and onPause also call when hosted by
 * MySubjectActivity.
 */
public class ForumFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener, CustomPullRefreshListView.OnRefreshListener, CustomPullRefreshListView.OnLoadMoreListener, IPreLoadFragmentUtils {
    private static final String TAG = ForumFragment.class.getSimpleName();

    /**
     * Request codes handleOnResult branches on: RET_PUBLISH for PublishSubjectActivity,
     * RET_SUBJECT for SubjectActivity.
     */
    private static final int RET_PUBLISH = 12;
    private static final int RET_SUBJECT = 11;

    private View view;
    private View mPublishLayer;
    private Activity activity;
    private CustomPullRefreshListView mPullRefreshListView;
    private BaseAdapter mSubjectsAdapter;
    /**
     * Page number the next request asks for; reset to 1 by firstPage and raised only after a
     * non-empty successful response, so once page 1 has loaded it holds 2 and nextPage asks for
     * page 2.
     */
    private int mCurrentPage = 1;
    private LinearLayout mEditForum;
    private LinearLayout mForumRuleIv;
    /**
     * Taken from any received subject whose title contains "版规" and kept out of mSubjectsList; the
     * forum_rules click opens it and does nothing while it is still null.
     */
    private SubjectObj mForumRuleSubject;
    private LinearLayout mMySubjectsIv;
    /**
     * Single list shared by both adapters through setData; every change is followed by a setData
     * call so the list view redraws.
     */
    private ArrayList<SubjectObj> mSubjectsList = new ArrayList<SubjectObj>();
    /**
     * Set in onCreateView, which runs before onActivityCreated, so it is known by the time init
     * picks the header handling and adapter type.
     */
    private boolean bMySubjects = false;
    private View mUnreadIv;
    /**
     * Once true, sendGetSubjects sends nothing; cleared by onActivityCreated, onRefresh and a
     * successful publish result.
     */
    private boolean end = false;
    /**
     * 0 for pull-to-refresh and 1 for load-more; loadOrRefreshComplete uses it to end the right
     * indicator, and its default of 0 covers the first load.
     */
    private int loadType;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated ");
        activity = getActivity();
        // end is cleared and init runs before firstPage because the response handler needs the
        // adapter and list view that init sets up.
        end = false;
        init();
        firstPage();
    }

    @Override
    public void setUserVisible(boolean isVisibleToUser) {
        Log.d(TAG, "setUserVisible " + isVisibleToUser);
        // Each time the fragment becomes visible it re-registers its result listener, and inside
        // HomeActivity it also triggers the unread check; the analytics page start and end calls
        // are paired on show and hide.
        if (isVisibleToUser) {
            if (HomeActivity.class.isInstance(activity)) {
                ((HomeActivity)activity).checkUnreadQuan();
            }
            registerOnActivityResultListener();
            MobclickAgent.onPageStart(getClass().getSimpleName());
        } else {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.brilarix_fragment_forum, container, false);
        mPullRefreshListView = (CustomPullRefreshListView)view.findViewById(R.id.quan_forum_list);
        if (getArguments() != null) {
            bMySubjects = getArguments().getBoolean("my", false); //是否是我的话题
        }
        return view;
    }

    private void init() {
        // The header is always inflated so that all its fields exist, but it is only added to the
        // list in all-subjects mode; in own mode its views are hidden and never attached.
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View header = inflater.inflate(R.layout.brilarix_show_header, null);
        if (!bMySubjects) {
            mPullRefreshListView.addHeaderView(header);
        }
        mEditForum = (LinearLayout)header.findViewById(R.id.edit_forum);
        mForumRuleIv = (LinearLayout)header.findViewById(R.id.forum_rules);
        mMySubjectsIv = (LinearLayout)header.findViewById(R.id.my_subjects);
        mPublishLayer = header.findViewById(R.id.publish_layer);
        mUnreadIv = header.findViewById(R.id.my_unread_iv);
        mEditForum.setOnClickListener(this);
        mForumRuleIv.setOnClickListener(this);
        mMySubjectsIv.setOnClickListener(this);
        if (bMySubjects) {
            mEditForum.setVisibility(View.GONE);
            mPublishLayer.setVisibility(View.GONE);
            mForumRuleIv.setVisibility(View.GONE);
            mSubjectsAdapter = new MySubjectsAdapter(activity);
            mPullRefreshListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView parent, View view, final int pos, long id) {
                    boolean result = true;
                    // List positions include header rows, so the header count is subtracted to
                    // turn the position into an index into mSubjectsList.
                    final int position = pos - mPullRefreshListView.getHeaderViewsCount();
                    // A position outside the list, such as a header or footer row, returns false
                    // so the long press is not consumed.
                    if (mSubjectsList != null && position >= 0 && mSubjectsList.size() > position) {
                        final SubjectObj subject = mSubjectsList.get(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setIcon(R.drawable.icon_small);
                        builder.setTitle("提示");
                        builder.setMessage("删除此贴吗？");
                        builder.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                // The progress dialog stays up until the success or failure
                                // callbacks dismiss it.
                                final ProgressDialog dialog = ProgressDialog.show(activity, null, "正在删除");
                                JApi.sharedAPI().deleteSubject(activity, subject.getSubjectId(), new JApi.JApiResponse() {
                                    
                                    @Override
                                    public void onResponseSuccess(String jsonReply) {
                                        dialog.dismiss();
                                        // Removes by object rather than by index, then passes the
                                        // list to the adapter again so the deleted row disappears.
                                        mSubjectsList.remove(subject);
                                        ((MySubjectsAdapter)mSubjectsAdapter).setData(mSubjectsList);
                                        Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
                                    }
                                    
                                    @Override
                                    public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                                        dialog.dismiss();
                                        Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                                    }
                                    
                                    @Override
                                    public void onRequestFailed(String jsonReply) {
                                        dialog.dismiss();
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
                    } else {
                        result = false;
                    }
                    return result;
                }
            });
        } else {
            mEditForum.setVisibility(View.VISIBLE);
            mPublishLayer.setVisibility(View.VISIBLE);
            mForumRuleIv.setVisibility(View.VISIBLE);
            mSubjectsAdapter = new SubjectsAdapter(activity, null);
        }
        mPullRefreshListView.setAdapter(mSubjectsAdapter);
        // Color 0 is fully transparent, so pressed rows get no selector highlight.
        mPullRefreshListView.setSelector(new ColorDrawable(0));
        mPullRefreshListView.setOnItemClickListener(this);
        mPullRefreshListView.setOnRefreshListener(this);
        // Load-more stays off until a page loads successfully, and then setLoadMore turns it on.
        mPullRefreshListView.setCanLoadMore(false);
        // Scroll state is passed to whichever adapter init created, using the same bMySubjects
        // test for the cast.
        mPullRefreshListView.setOnLScrollingListener(new CustomPullRefreshListView.OnScrollingListener() {

            @Override
            public void onScroll(boolean scrolling) {
                if (bMySubjects) {
                    ((MySubjectsAdapter)mSubjectsAdapter).setScrolling(scrolling);
                } else {
                    ((SubjectsAdapter)mSubjectsAdapter).setScrolling(scrolling);
                }
            }
        });
    }

    /**
     * Turns on load-more and attaches this fragment as its listener only on the first call; later
     * calls find it already on and do nothing.
     */
    private void setLoadMore() {
        if (!mPullRefreshListView.isCanLoadMore()) {
            mPullRefreshListView.setCanLoadMore(true);
            mPullRefreshListView.setOnLoadMoreListener(this);
        }
    }

    /**
     * Only HomeActivity and MySubjectActivity hosts get a listener; in any other host, results are
     * not passed to handleOnResult, whose return value reports whether the result was handled.
     */
    private void registerOnActivityResultListener() {
        if (HomeActivity.class.isInstance(activity)) {
            ((HomeActivity)activity).registerOnActivityResultListener(new HomeActivity.OnActivityResultListener() {
                @Override
                public boolean onResult(int requestCode, int resultCode, Intent data) {
                    return handleOnResult(requestCode, resultCode, data);
                }
            });
        } else if (MySubjectActivity.class.isInstance(activity)) {
            ((MySubjectActivity)activity).registerOnActivityResultListener(new MySubjectActivity.OnActivityResultListener() {
                @Override
                public boolean onResult(int requestCode, int resultCode, Intent data) {
                    return handleOnResult(requestCode, resultCode, data);
                }
            });
        }
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh clears end so the request is really sent, and marks loadType 0 so the
        // refresh indicator is ended.
        end = false;
        loadType = 0;
        mCurrentPage = 1;
        firstPage();
    }

    @Override
    public void onLoadMore() {
        // mCurrentPage already points past the last loaded page, so nextPage asks for the
        // following page without changing it here.
        loadType = 1;
        nextPage();
    }

    
    public void firstPage() {
        mCurrentPage = 1;
        sendGetSubjects(mCurrentPage);
    }
    
    public void nextPage() {
        sendGetSubjects(mCurrentPage);
    }

    private void sendGetSubjects(int page) {
        // Stops once end is set or the page passes 50: after 50 pages mCurrentPage is 51, so no
        // request is sent and load-more is switched off.
        if (end || page > 50) {
            mPullRefreshListView.setCanLoadMore(false);
        } else {
            if (bMySubjects) {
                // Both modes share mResponse, so page handling is the same apart from the
                // end-of-list rule.
                JApi.sharedAPI().getMySubjects(activity, page, mResponse);
            } else {
                JApi.sharedAPI().getAllSubjects(activity, page, mResponse);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_forum:
                // A head-photo pass value below 2 shows the head-photo prompt instead of the
                // publish screen.
                if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                    Utils.promptHeadphoto(activity);
                } else {
                    Intent intent = new Intent(activity, PublishSubjectActivity.class);
                    // Started with RET_PUBLISH so that an OK result makes handleOnResult reload
                    // from page 1.
                    startActivityForResult(intent, RET_PUBLISH);
                }
                break;
            case R.id.forum_rules:
                if (mForumRuleSubject != null) {
                    SubjectActivity.start(activity, mForumRuleSubject);
                }
                break;
            case R.id.my_subjects:
                Intent i = new Intent(activity, MySubjectActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    private boolean handleOnResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        Log.d(TAG, "handleOnResult " + requestCode + "," + resultCode);
        // In own mode the list is passed to the adapter on every returned result, before the
        // result code is checked, so even a cancelled return redraws it.
        if (bMySubjects) {
            ((MySubjectsAdapter)mSubjectsAdapter).setData(mSubjectsList);
        }
        // A non-OK result is reported as unhandled.
        if (resultCode != Activity.RESULT_OK) {
            return result;
        }
        if (requestCode == RET_PUBLISH) {
            // A new publish reloads from page 1, with end cleared so the request is sent.
            end = false;
            firstPage();
            result = true;
        } else if (requestCode == RET_SUBJECT) {
            // RET_SUBJECT expects the "subject" JSON and the "position" that onItemClick sent; the
            // old entry is removed and, unless "delete" is present, the parsed subject is put back
            // at the same index. For example, with 10 items and position 3, removal leaves 9 and
            // the insert at 3 gives 10 again.
            if (data != null && data.hasExtra("subject")) {
                try {
                    int pos = data.getIntExtra("position", -1);
                    if (pos > -1 && mSubjectsList != null && pos < mSubjectsList.size()) {
                        mSubjectsList.remove(pos);
                        if (!data.hasExtra("delete")) {
                            SubjectObj sp = new SubjectObj(new JSONObject(data.getStringExtra("subject")));
                            mSubjectsList.add(pos, sp);
                        }
                        if (bMySubjects) {
                            ((MySubjectsAdapter)mSubjectsAdapter).setData(mSubjectsList);
                        } else {
                            ((SubjectsAdapter)mSubjectsAdapter).setData(mSubjectsList);
                        }
                    }
                    // Reported as handled even if the position was out of range; a JSON parse
                    // error leaves the result false.
                    result = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } 
        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick " + position);
        // In all-subjects mode the header takes position 0, so tapping the first subject row gives
        // position 1, which becomes index 0.
        position = position - mPullRefreshListView.getHeaderViewsCount();
        if (position >= 0 && position < mSubjectsAdapter.getCount()) {
            SubjectObj fs = (SubjectObj)mSubjectsAdapter.getItem(position);
            String adUrl = fs.getAdUrl();
            // A subject with a non-empty ad URL opens the web view instead of the detail screen,
            // and no result is expected back from it.
            if (!TextUtils.isEmpty(adUrl)) {
                Intent mIntent = new Intent(activity, WebviewActivity.class);
                mIntent.putExtra("url", adUrl);
                mIntent.putExtra("title", "将爱活动");
                startActivity(mIntent);
            } else {
                Intent intent = new Intent(activity, SubjectActivity.class);
                intent.putExtra("json", fs.getSubjectObj().toString());
                // This index comes back in the result so handleOnResult can replace or remove the
                // same entry.
                intent.putExtra("position", position);
                startActivityForResult(intent, RET_SUBJECT);
            }
        }
    }

    /**
     * Shared callback for every page request in both modes; page position is tracked by
     * mCurrentPage and loadType rather than by the callback itself.
     */
    private JApi.JApiResponse mResponse = new JApi.JApiResponse() {

        @Override
        public void onResponseSuccess(String jsonReply) {
            // The refresh or load-more indicator is ended first, whether or not the reply parses.
            loadOrRefreshComplete();
            try {
                JSONObject json = new JSONObject(jsonReply);
                JSONArray subjectArray = json.getJSONArray("subjects");
                if (subjectArray != null && subjectArray.length() > 0) {
                    // mCurrentPage still holds the page just requested at this point, so page 1
                    // replaces the list while later pages are appended.
                    if (mCurrentPage == 1) {
                        mSubjectsList.clear();
                    }
                    for (int i = 0; i < subjectArray.length(); i++) {
                        JSONObject subjectObj = subjectArray.getJSONObject(i);
                        SubjectObj sp = new SubjectObj(subjectObj);
                        if (sp.getSubject() != null && sp.getSubject().contains("版规")) { //版规
                            mForumRuleSubject = sp;
                        } else {
                            // Subjects already in the list, compared with SubjectObj equality, are
                            // skipped so that overlapping pages do not add duplicates.
                            if (!mSubjectsList.contains(sp)) {
                                mSubjectsList.add(sp);
                            }
                        }
                    }
                    // Raised only here, after a non-empty page, so a failed or empty reply asks
                    // for the same page again.
                    mCurrentPage ++;
                    if (bMySubjects) {
                        ((MySubjectsAdapter)mSubjectsAdapter).setData(mSubjectsList);
                        // Only in own mode does a short page end loading; in all-subjects mode
                        // only an empty page does.
                        if (subjectArray.length() < 10){ //当前页未满10条，则此为最后一页
                            end = true;
                            mPullRefreshListView.setCanLoadMore(false);
                        } else {
                            setLoadMore();
                        }
                    } else {
                        ((SubjectsAdapter)mSubjectsAdapter).setData(mSubjectsList);
                        setLoadMore();
                    }
                } else {
                    // An empty subjects array marks the end and turns off load-more; a reply
                    // without a subjects array throws and changes nothing.
                    end = true;
                    mPullRefreshListView.setCanLoadMore(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
            loadOrRefreshComplete();
        }

        @Override
        public void onRequestFailed(String jsonReply) {
            loadOrRefreshComplete();
        }

        // Replaces the whole list with the reply, with no duplicate check, and leaves
        // mCurrentPage, end and the loading indicators unchanged.
        @Override
        public void onHit(String jsonReply) {
            try {
                JSONObject json = new JSONObject(jsonReply);
                JSONArray subjectArray = json.getJSONArray("subjects");
                if (subjectArray != null && subjectArray.length() > 0) {
                    mSubjectsList.clear();
                    for (int i = 0; i < subjectArray.length(); i++) {
                        JSONObject subjectObj = subjectArray.getJSONObject(i);
                        SubjectObj sp = new SubjectObj(subjectObj);
                        if (sp.getSubject() != null && sp.getSubject().contains("版规")) { //版规
                            mForumRuleSubject = sp;
                        } else {
                            mSubjectsList.add(sp);
                        }
                    }
                    if (bMySubjects) {
                        ((MySubjectsAdapter)mSubjectsAdapter).setData(mSubjectsList);
                    } else {
                        ((SubjectsAdapter)mSubjectsAdapter).setData(mSubjectsList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }};

        @Override
        public void onResume() {
            super.onResume();
            // Inside MySubjectActivity the fragment drives its own visibility from resume and
            // pause, which also registers its result listener.
            if (MySubjectActivity.class.isInstance(activity)) {
                setUserVisible(true);
            }
        }

        /**
         * mUnreadIv comes from the header, so this must run after init; it only shows in
         * all-subjects mode, where the header is attached.
         */
        public void setUnreadReply(boolean unread) {
            if (unread) {
                mUnreadIv.setVisibility(View.VISIBLE);
            } else {
                mUnreadIv.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (MySubjectActivity.class.isInstance(activity)) {
                setUserVisible(false);
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        private void loadOrRefreshComplete() {
            // Ends the indicator that matches the last user action, so a load-more reply does not
            // end a refresh that is still running.
            if (loadType == 0) {
                mPullRefreshListView.onRefreshComplete();
            } else {
                mPullRefreshListView.onLoadMoreComplete();
            }
        }

}
