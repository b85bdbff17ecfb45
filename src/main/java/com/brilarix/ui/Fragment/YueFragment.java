/*
 * Shows a paged, pull-to-refresh list of appointment items (YueObj): either those near the last
 * stored location, or the user's own when the "my" argument is true. onCreateView reads that flag.
 * onActivityCreated then builds the header and adapter in init and starts loading page 1, at once
 * for the own list and only once a location is known for the nearby list. sendGetYues sends each
 * page request through JApi with the shared mResponse callback, which merges the items into
 * mYuesList, advances mCurrentPage and turns load-more on or off. Results from the publish, detail
 * and map screens come back through handleOnResult, which is registered on the hosting activity
 * each time the fragment becomes visible.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.adapter.MyYuesAdapter;
import com.brilarix.adapter.YuesAdapter;
import com.brilarix.msg.HttpCode;
import com.brilarix.msg.YueObj;
import com.brilarix.ui.GdMapActivity;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.MyYuesActivity;
import com.brilarix.ui.PublishYueActivity;
import com.brilarix.ui.YueActivity;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.CustomPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YueFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, CustomPullRefreshListView.OnRefreshListener,
        CustomPullRefreshListView.OnLoadMoreListener, IPreLoadFragmentUtils {
    private static final String TAG = YueFragment.class.getSimpleName();
    /**
     * Request codes passed to startActivityForResult; handleOnResult chooses its branch by
     * matching them.
     */
    private static final int RET_PUBLISH = 14;
    private static final int RET_YUE = 13;
    protected static final int REQ_MAP = 16;
    private ProgressDialog mDialog;
    private Activity activity;
    private BaseAdapter mYuesAdapter;
    private TextView mNoneTv;
    private CustomPullRefreshListView mPullRefreshListView;
    
    /**
     * Next page to request. It starts at 1, is reset by firstPage and onRefresh, and is
     * incremented only after a successful reply that holds at least one item.
     */
    private int mCurrentPage = 1;
    private ArrayList<YueObj> mYuesList = new ArrayList<YueObj>();
    /**
     * Set from the "my" argument in onCreateView, before init runs. It picks the adapter class, so
     * every cast to MyYuesAdapter or YuesAdapter below depends on it matching the adapter created
     * in init.
     */
    private boolean bMyYues = false;
    private LinearLayout mEditYue;
    private LinearLayout mNearbyYues;
    private LinearLayout mMyYues;
    private View mPublishLayer;
    private View mUnreadIv;
    /**
     * 0 for a pull refresh, 1 for load-more; loadOrRefreshComplete uses it to choose which
     * completion call the list gets. It stays 0 until the first load-more.
     */
    private int loadType;
    /**
     * Once true, sendGetYues sends nothing until firstPage or onRefresh clears it.
     */
    private boolean end = false;
    private AMapLocation mMyLocation;
    private View view;

    /**
     * Runs after onCreateView, so the list view and bMyYues are ready. init must run before
     * loading because it installs the adapter that the response handler writes into.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated ");
        
        activity = getActivity();

        end = false;
        init();
        if (!bMyYues) {
            locating();
        } else {
            firstPage();
        }
    }

    /**
     * With no stored location nothing is requested here; setUserVisible then offers the map
     * picker, and the chosen point starts the load in handleOnResult.
     */
    private void locating() {
        mMyLocation = JApplication.mApp.getLastLocation();
        if (mMyLocation != null) 
            firstPage();
    }

    /**
     * Called by the host through IPreLoadFragmentUtils, and from onResume and onPause when the
     * host is MyYuesActivity. The result listener is registered again each time the fragment
     * becomes visible.
     */
    @Override
    public void setUserVisible(boolean visible) {
        Log.d(TAG, "setUserVisible " + visible);
        if (visible) {
            if(HomeActivity.class.isInstance(activity))
                ((HomeActivity)activity).checkUnreadQuan();
            registerOnActivityResultListener();
            MobclickAgent.onPageStart(getClass().getSimpleName());
            // A nearby list with no location cannot be requested, so the user is asked to pick a
            // position on a map.
            if (!bMyYues && mMyLocation == null) {
                locatingFail();
            }
        } else {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(
                R.layout.brilarix_fragment_yue, container, false);
        mPullRefreshListView = (CustomPullRefreshListView) view.findViewById(R.id.quan_forum_list);
        // Without arguments, or without the "my" key, the fragment shows the nearby list.
        if(getArguments()!=null)
            bMyYues = getArguments().getBoolean("my",false);
        mNoneTv = (TextView)view.findViewById(R.id.none_yue);
        return view;
    }

    private void init() {
        LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header is inflated in both modes so that the lookups below always find their views.
        // In own-list mode it is simply never added to the list.
        View header = inflater.inflate(R.layout.brilarix_yues_header, null);
        if (!bMyYues)
            mPullRefreshListView.addHeaderView(header);
        mEditYue = (LinearLayout)header.findViewById(R.id.edit_yue);
        mNearbyYues = (LinearLayout)header.findViewById(R.id.nearby_yues);
        mMyYues = (LinearLayout)header.findViewById(R.id.my_yues);
        mPublishLayer = header.findViewById(R.id.publish_layer);
        mUnreadIv = header.findViewById(R.id.my_unread_iv);
        
        mEditYue.setOnClickListener(this);
        mMyYues.setOnClickListener(this);
        
        
        if (bMyYues) {
            mEditYue.setVisibility(View.GONE);
            mPublishLayer.setVisibility(View.GONE);
            mNearbyYues.setVisibility(View.GONE);
            
            mYuesAdapter = new MyYuesAdapter(activity);
            
            mPullRefreshListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                
                @Override
                public boolean onItemLongClick(AdapterView parent, View view, int pos,
                        long id) {
                    // List positions count header rows, so the header count is subtracted. For
                    // example, with one header a press at position 3 maps to list index 2. In
                    // own-list mode no header is added, so the offset is 0.
                    final int position = pos - mPullRefreshListView.getHeaderViewsCount();
                    if(mYuesList!= null && position >= 0 && mYuesList.size() > position) {
                        final YueObj yue = mYuesList.get(position);
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                activity);
                        builder.setIcon(R.drawable.icon_small);
                        builder.setTitle("提示");
                        builder.setMessage("删除约会吗？");
                        builder.setPositiveButton("确定",
                                new android.content.DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0,
                                            int arg1) {
                                        // The item is captured when the dialog is built and
                                        // removed by itself after the server replies, even if the
                                        // list has been reloaded in between.
                                        JApi.sharedAPI().removeYue(activity, yue.getId(), new JApi.JApiResponse() {
                                            @Override
                                            public void onResponseSuccess(String jsonReply) {
                                                Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
                                                // Removing by object rather than by index keeps this
                                                // correct even if the list shifted while the request
                                                // was running.
                                                mYuesList.remove(yue);
                                                ((MyYuesAdapter)mYuesAdapter).setData(mYuesList);
                                            }
                                            @Override
                                            public void onResponseFail(
                                                    String jsonReply, int ret,
                                                    String errorMessage) {
                                                switch(ret){
                                                // The server refuses to delete an appointment that
                                                // has not yet expired; this code gets its own
                                                // message.
                                                case HttpCode.APPOINT_ONGOING:
                                                    Toast.makeText(activity, "约会未到期，不能删除", Toast.LENGTH_SHORT).show();
                                                    break;
                                                default:
                                                Toast.makeText(activity, "删除失败", Toast.LENGTH_SHORT).show();
                                                }
                                            }
                                            @Override
                                            public void onRequestFailed(
                                                    String jsonReply) {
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
                        // Returning true consumes the long press; false is returned for header
                        // rows or out-of-range positions.
                        return true;
                    }
                    return false;
                }
            });
        } else {
            mEditYue.setVisibility(View.VISIBLE);
            mPublishLayer.setVisibility(View.VISIBLE);
            mNearbyYues.setVisibility(View.VISIBLE);
            mYuesAdapter = new YuesAdapter(activity);
        }
        mPullRefreshListView.setAdapter(mYuesAdapter);
        // A transparent selector hides the default highlight on pressed rows.
        mPullRefreshListView.setSelector(new ColorDrawable(0));
        mPullRefreshListView.setOnItemClickListener(this);
        mPullRefreshListView.setOnRefreshListener(this);
        // Load-more stays off until a successful non-empty reply calls setLoadMore.
        mPullRefreshListView.setCanLoadMore(false);
        // Forwards the scrolling state to whichever adapter bMyYues selected, so the adapter can
        // react while the list moves.
        mPullRefreshListView.setOnLScrollingListener(new CustomPullRefreshListView.OnScrollingListener() {
            @Override
            public void onScroll(boolean scrolling) {
                if(bMyYues){
                    ((MyYuesAdapter)mYuesAdapter).setScrolling(scrolling);
                }else{
                    ((YuesAdapter)mYuesAdapter).setScrolling(scrolling);
                }
            }
        });
    }
    
    /**
     * Both known host activities take a result listener that routes results to handleOnResult.
     * Under any other host, no listener is registered.
     */
    private void registerOnActivityResultListener() {
        if(HomeActivity.class.isInstance(activity)) {
            ((HomeActivity)activity).registerOnActivityResultListener(new HomeActivity.OnActivityResultListener() {
                @Override
                public boolean onResult(int requestCode, int resultCode, Intent data) {
                    return handleOnResult(requestCode, resultCode, data);
                }
            });
        } else if(MyYuesActivity.class.isInstance(activity)) {
            ((MyYuesActivity)activity).registerOnActivityResultListener(new MyYuesActivity.OnActivityResultListener() {
                @Override
                public boolean onResult(int requestCode, int resultCode, Intent data) {
                    return handleOnResult(requestCode, resultCode, data);
                }
            });
        }
    }

    /**
     * Resets paging state. Setting loadType to 0 makes the reply finish with onRefreshComplete.
     */
    @Override
    public void onRefresh() {
        end = false;
        loadType = 0;
        mCurrentPage = 1;
        firstPage();
    }

    /**
     * Requests mCurrentPage, which the previous successful reply has already advanced.
     */
    @Override
    public void onLoadMore() {
        loadType = 1;
        nextPage();
    }

    /**
     * Also used for the initial load and after the publish and map results. It leaves loadType as
     * it is.
     */
    public void firstPage() {
        end = false;
        mCurrentPage = 1;
        sendGetYues(mCurrentPage);
    }

    public void nextPage() {
        sendGetYues(mCurrentPage);
    }

    private void sendGetYues(final int page) {
        // Paging stops at the end flag or after 50 pages. Either way load-more is disabled and no
        // request is sent.
        if(end || page > 50) {
            mPullRefreshListView.setCanLoadMore(false);
            return;
        }
        // The blocking progress dialog appears only for page 1 and can be cancelled by the user
        // (last argument true).
        if (page == 1) {
            String text = "请稍候...";

            mDialog = ProgressDialog.show(activity, null, text, true,
                    true);
        }
        if(bMyYues){
            JApi.sharedAPI().getMyYues(activity, page, mResponse);
        } else {
            // The nearby request sends mMyLocation, which reaches this point only through locating
            // or the map result.
            JApi.sharedAPI().getNearbyYues(activity, mMyLocation, page, mResponse);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.edit_yue:
            // A head-photo pass value below 2 shows a prompt instead of opening the publish
            // screen.
            if(SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                Utils.promptHeadphoto(activity);
                return;
            }
            Intent intent = new Intent(activity,PublishYueActivity.class);
            // A successful publish returns as RET_PUBLISH and reloads page 1.
            startActivityForResult(intent, RET_PUBLISH);
            break;
        case R.id.my_yues:
            Intent i = new Intent(activity, MyYuesActivity.class);
            // Opened without a result code, so nothing here refreshes when it closes.
            startActivity(i);
            break;
        }
    }

    /**
     * Shared by the nearby and own-list requests; bMyYues decides which adapter each reply feeds.
     */
    private JApi.JApiResponse mResponse = new JApi.JApiResponse() {
        @Override
        public void onHit(String jsonReply) {
            // onHit replaces the whole list with the reply's items. It does not change
            // mCurrentPage, end or the load-more state, and an empty array leaves the list as it
            // was.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            try {
                JSONObject jObj = new JSONObject(jsonReply);
                JSONArray yueArray = jObj
                        .getJSONArray("appointmentInfos");
                if (yueArray != null && yueArray.length() > 0) {
                    mYuesList.clear();
                    for (int i = 0; i < yueArray.length(); i++) {
                        JSONObject obj = yueArray.getJSONObject(i);
                        YueObj yueObj = new YueObj(obj);
                        mYuesList.add(yueObj);
                    }
                    if(bMyYues) {
                        ((MyYuesAdapter)mYuesAdapter).setData(mYuesList);
                    } else {
                        ((YuesAdapter)mYuesAdapter).setData(mYuesList);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        @Override
        public void onResponseSuccess(String jsonReply) {
            loadOrRefreshComplete();
            try {
                JSONObject jObj = new JSONObject(jsonReply);
                JSONArray yueArray = jObj
                            .getJSONArray("appointmentInfos");
                if (yueArray != null && yueArray.length() > 0) {
                    // Page 1 replaces the list and later pages append to it. For example, 10 items
                    // followed by 8 more gives 18 items, and mCurrentPage moves from 1 to 3.
                    if(mCurrentPage == 1) 
                        mYuesList.clear();
                    for (int i = 0; i < yueArray.length(); i++) {
                        JSONObject obj = yueArray.getJSONObject(i);
                        YueObj yueObj = new YueObj(obj);
                        // Items already in the list, as judged by YueObj.equals, are skipped, so
                        // overlapping pages do not duplicate rows.
                        if(!mYuesList.contains(yueObj))
                            mYuesList.add(yueObj);
                    }
                    ++mCurrentPage;
                    if(bMyYues) {
                        ((MyYuesAdapter)mYuesAdapter).setData(mYuesList);
                        // For the own list, a page with fewer than 10 items counts as the last
                        // one; for example, 7 items sets end. The nearby list ends only on an
                        // empty reply or at the page cap.
                        if(yueArray.length() < 10) {
                            end = true;
                            mPullRefreshListView.setCanLoadMore(false);
                        } else
                            setLoadMore();
                    } else {
                        ((YuesAdapter)mYuesAdapter).setData(mYuesList);
                        setLoadMore();
                    }
                } else {
                    // An empty reply ends paging but keeps the items already loaded.
                    end = true;
                    mPullRefreshListView.setCanLoadMore(false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            finally{
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                // The empty-state text is shown when nothing is loaded after a successful reply,
                // and hidden otherwise.
                if(mYuesList.size()==0){
                    mNoneTv.setVisibility(View.VISIBLE);
                } else {
                    mNoneTv.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
            // Failures leave the list, page and end flag unchanged, so a later refresh or
            // load-more retries the same page.
            loadOrRefreshComplete();
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }

        @Override
        public void onRequestFailed(String jsonReply){
            loadOrRefreshComplete();
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
        }
    };

    /**
     * Returns true only for a RESULT_OK publish result, which reloads page 1; every other case
     * returns false. In own-list mode the adapter is handed the list again on every result,
     * including cancelled ones.
     */
    private boolean handleOnResult(int requestCode, int resultCode, Intent data){
        Log.d(TAG, "handleOnResult " + requestCode + "," + resultCode);
        if(bMyYues)
            ((MyYuesAdapter)mYuesAdapter).setData(mYuesList);
        if (resultCode != Activity.RESULT_OK){
            return false;
        }
        boolean handle = true;
        switch(requestCode){
            case RET_YUE:
                // Updates the sign-up and reply counts of the matching item in place instead of
                // fetching the list again.
                if (data.hasExtra("id")) {
                    yueUpdated(data.getStringExtra("id"),data.getIntExtra("baoming",0),data.getIntExtra("reply",0));
                }
                handle = false;
                break;
            case RET_PUBLISH:
                firstPage();
                break;
            case REQ_MAP:
                // Coordinates arrive scaled by one million; for example, 39904200 becomes 39.9042
                // after the division below. The point is used only when no location is known yet
                // and both values are non-zero. It is also stored in the application so later
                // screens can reuse it.
                double lat1E6 = data.getExtras().getDouble("lat1E6");
                double lon1E6 = data.getExtras().getDouble("lon1E6");
                if(mMyLocation == null && lat1E6!=0 && lon1E6 !=0) {
                    mMyLocation = new AMapLocation("gps");
                    mMyLocation.setLatitude(lat1E6/1e6);
                    mMyLocation.setLongitude(lon1E6/1e6);
                    JApplication.mApp.setLastLocation(mMyLocation);
                    firstPage();
                }
            // The map branch has no break, so execution continues here and the method returns
            // false for it too.
            default:
                handle = false;
                break;
        }
        return handle;
    }

    /**
     * Searches by id, updates only the first match and refreshes the adapter. If the id is not in
     * the list, nothing changes.
     */
    public void yueUpdated(String id, int baoming, int reply) {
        for(YueObj obj :mYuesList) {
            if(obj.getId().equals(id)) {
                obj.setBaoming(baoming);
                obj.setReply(reply);

                if(bMyYues) {
                    ((MyYuesAdapter)mYuesAdapter).setData(mYuesList);
                } else {
                    ((YuesAdapter)mYuesAdapter).setData(mYuesList);
                }
                break;
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d(TAG, "onItemClick " + position);
        // Removes the header offset, then checks the index against the adapter's count so that
        // taps on header rows are ignored.
        int i = position - mPullRefreshListView.getHeaderViewsCount();
        if(i<0 || i>=mYuesAdapter.getCount())
            return;
        YueObj yue = (YueObj)mYuesAdapter.getItem(i);
        Intent intent = new Intent(activity,YueActivity.class);
        intent.putExtra("id", yue.getId());
        // Tells the detail screen whether the current user created the appointment.
        intent.putExtra("my", yue.getUserId() == JApi.sharedAPI().getUserId());
        intent.putExtra("json", yue.getYueObj().toString());
        // When the detail screen returns a result, RET_YUE routes it to yueUpdated.
        startActivityForResult(intent, RET_YUE);
    }

    /**
     * Under MyYuesActivity, resume and pause stand in for the host's visibility calls; under
     * HomeActivity the host calls setUserVisible itself.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(MyYuesActivity.class.isInstance(activity))
            setUserVisible(true);
    }

    /**
     * The unread marker sits in the header, so it appears on screen only in nearby mode, where the
     * header is added to the list.
     */
    public void setUnreadReply(boolean unread){
        if(unread)
            mUnreadIv.setVisibility(View.VISIBLE);
        else
            mUnreadIv.setVisibility(View.GONE);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        if(MyYuesActivity.class.isInstance(activity))
            setUserVisible(false);
    }

    @Override
    public void onDestroy() {
        // Dismissing first keeps a showing progress dialog from outliving the fragment's activity
        // window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Ends whichever list animation the last user action started, based on loadType.
     */
    private void loadOrRefreshComplete(){
        if(loadType == 0){
            mPullRefreshListView.onRefreshComplete();
        }
        else {
            mPullRefreshListView.onLoadMoreComplete();
        }
    }

    /**
     * Turns load-more on and registers this fragment as its listener only when it is currently
     * off, so repeated pages do not register it again.
     */
    private void setLoadMore() {
        if(!mPullRefreshListView.isCanLoadMore()){
            mPullRefreshListView.setCanLoadMore(true);
            mPullRefreshListView.setOnLoadMoreListener(this);
        }
    }

    /**
     * The confirm button opens the map picker with REQ_MAP; the result arrives in handleOnResult.
     * The cancel button closes the dialog and leaves the nearby list empty.
     */
    private void locatingFail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("位置未知");
        builder.setMessage("请打开地图，选择您您的当前位置");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent i = new Intent(activity, GdMapActivity.class);
                startActivityForResult(i, REQ_MAP);
            }
        });
        builder.setNegativeButton("放弃", null);
        builder.create().show();
    }
}
