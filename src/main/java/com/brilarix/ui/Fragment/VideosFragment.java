/*
 * Shows a pull-to-refresh list of newest videos and opens the uploader's profile when a row is
 * tapped. Pages are fetched from JApi one at a time, starting at 1, and mCurrPage, end and
 * loadType track the paging between calls. A request can start in three ways: the page becoming
 * visible, pull-to-refresh or load-more. It cannot start until onActivityCreated has built the
 * adapter; if the page becomes visible earlier, a flag defers the load until then. Each reply goes
 * to mVideoResponse, which ends the list indicator, parses the page into mVideoList and hides the
 * first-page dialog.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.adapter.VideosListAdapter;
import com.brilarix.msg.Videos;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.view.CustomPullRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosFragment extends Fragment implements AdapterView.OnItemClickListener, CustomPullRefreshListView.OnRefreshListener, CustomPullRefreshListView.OnLoadMoreListener{
	private static final String TAG = VideosFragment.class.getSimpleName();
	
	private View view;

	private CustomPullRefreshListView mListView;
	
	private ArrayList<Videos> mVideoList = new ArrayList<Videos>();
	
	/**
	 * 0 means refresh and 1 means load-more; loadOrRefreshComplete uses it to pick which list
	 * indicator to end.
	 */
	int loadType;
	
	private Activity myActivity;
    private VideosListAdapter mVideosAdapter;
    private ProgressDialog mDialog;

    /**
     * Set when the server returns an empty page, which stops further requests until onRefresh
     * clears it.
     */
    private boolean end = false;
    /** Set when the page became visible before its view existed; the load then waits for it. */
    private boolean mLoadWhenCreated = false;
	/**
	 * Next page to request, starting at 1; only a non-empty reply advances it.
	 */
	private int mCurrPage = 1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        myActivity = getActivity();
        end = false;
        initUi();
        // setUserVisibleHint can run before the view exists, while the adapter is still null, so
        // the load waits until initUi has run.
        if (mLoadWhenCreated) {
            mLoadWhenCreated = false;
            nextPage();
        }
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.brilarix_activity_vip_user_list_fragment, container, false);
		mListView = (CustomPullRefreshListView) view.findViewById(R.id.vip_user_listView);
		return view;
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// A non-null adapter shows that initUi has run; each later switch to visible asks for the
		// next page.
		if (isVisibleToUser && mVideosAdapter != null) {
			nextPage();
		} else if (isVisibleToUser) {
			mLoadWhenCreated = true;
		}
	}
    
    private void initUi(){
        mVideosAdapter = new VideosListAdapter(myActivity);
        mListView.setSelector(new ColorDrawable(0));
        mListView.setAdapter(mVideosAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshListener(this);
        // Load-more stays off until the first non-empty page arrives, when setLoadMore turns it
        // on.
        mListView.setCanLoadMore(false);
        
        mListView.setOnLScrollingListener(new CustomPullRefreshListView.OnScrollingListener() {
			@Override
			public void onScroll(boolean scrolling) {
				// Lets the adapter know whether the list is scrolling.
				mVideosAdapter.setScrolling(scrolling);
			}
		});
    }
   
    private void nextPage(){
        sendRequest(mCurrPage);
    }

	@Override
	public void onRefresh() {
		end = false;
		// With the page back at 1, getVideos clears the old list before adding the new rows.
		mCurrPage = 1;
		loadType = 0;
		nextPage();		
	}

	@Override
	public void onLoadMore() {
		loadType = 1;
		nextPage();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Log.d(TAG, "onItemClick " + position);
		
		// Row positions are one ahead of adapter items, so tapping row 1 opens item 0.
		Videos usr = (Videos)mVideosAdapter.getItem(position - 1);
		if (usr != null) {
			long userId = usr.getUserId();
			// Tapping one of the signed-in user's own videos opens their own profile instead of
			// another user's.
			if(userId == JApi.sharedAPI().getUserId()){
				MyInfoActivity.startMe(myActivity);
			}else{
				UserInfoActivity.startMe(myActivity, userId);
			}
		}
	}
	
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onPageStart(getClass().getSimpleName()); //统计页面
	}
	
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPageEnd(getClass().getSimpleName());
	}

    private void sendRequest(int page){
    	// The cap is checked on mCurrPage, not on page: after 50 non-empty pages mCurrPage is 51
    	// and no further request is sent.
    	if(!end && mCurrPage <= 50){
            // Only a first-page load shows the blocking dialog; it can be cancelled, and later
            // pages rely on the list's own indicator.
            if(page == 1){
                mDialog = ProgressDialog.show(myActivity, null, "请稍候...", true, true);
            }
            JApi.sharedAPI().getNewestVideo(myActivity, page, mVideoResponse);
    	}else{
    		mListView.setCanLoadMore(false);
    	}
    }

    /**
     * handle the returned json object here
     * 
     * @param jsonReply
     */
    private void getVideos(String jsonReply) {
        try {
            JSONArray videoArray = new JSONObject(jsonReply).getJSONArray("videos");
            if (videoArray != null && videoArray.length() > 0) {
            	// A first-page reply replaces the list, and later pages append to it.
            	if(mCurrPage == 1){
            		mVideoList.clear();
            	}
            	
                for(int i = 0; i < videoArray.length(); i++){
                	JSONObject obj = videoArray.getJSONObject(i);
                	Videos videoObj = new Videos(obj);
                		
                    mVideoList.add(videoObj);
                }
                
                // For example, a non-empty reply to page 3 sets mCurrPage to 4, and an empty reply
                // leaves it unchanged.
                mCurrPage++;
                mVideosAdapter.update(mVideoList);
                
                setLoadMore();
            } else {
                end = true;
                mListView.setCanLoadMore(false);   
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

	private void setLoadMore(){
        // The guard makes sure the load-more listener is registered only once.
        if(!mListView.isCanLoadMore()){
			mListView.setCanLoadMore(true);
			mListView.setOnLoadMoreListener(this);
        }
	}
	
	private void loadOrRefreshComplete(){
		if (loadType == 0) {
			mListView.onRefreshComplete();
		} else {
			mListView.onLoadMoreComplete();
		}	
	}

    private JApi.JApiResponse mVideoResponse = new JApi.JApiResponse() {
        @Override
        public void onResponseSuccess(String jsonReply) {
        	// Ends the refresh or load-more indicator before parsing the reply; both failure
        	// callbacks do the same.
        	loadOrRefreshComplete();
            getVideos(jsonReply);
            
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
        }

        @Override
        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
        	loadOrRefreshComplete();
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
        }

        @Override
        public void onRequestFailed(String jsonReply) {
        	loadOrRefreshComplete();
            
            if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
        }

		@Override
		public void onHit(String jsonReply) {
			if(mDialog != null && mDialog.isShowing()){
                mDialog.dismiss();
            }
			
	        try {
	            JSONArray videoArray = new JSONObject(jsonReply).getJSONArray("videos");
	            if (videoArray != null && videoArray.length() > 0) {
	                for(int i = 0; i < videoArray.length(); i++){
	                	JSONObject obj = videoArray.getJSONObject(i);
	                	Videos videoObj = new Videos(obj);
	                		
	                    mVideoList.add(videoObj);
	                }
	                
	                mVideosAdapter.update(mVideoList);
	            }
			} catch (JSONException e) {
			
			}
		}
    };
}
