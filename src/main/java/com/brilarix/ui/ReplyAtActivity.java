/*
 * Shows a paged list of replies fetched through JApi.getReplyAtMe, with pull-to-refresh and
 * load-more. onCreate, onRefresh and onLoadMore all go through nextPage, which shows a progress
 * dialog and requests page mCurrPage. mReplyResponse then ends the refresh or load-more state
 * chosen by loadType, merges the page into mRepliesList and advances the page. Tapping a row
 * fetches its subject by id, and the second response opens SubjectActivity with that subject's
 * JSON.
 */
package com.brilarix.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.adapter.ReplyAtListAdapter;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.msg.ReplyObj;
import com.brilarix.msg.SubjectObj;
import com.brilarix.view.CustomPullRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplyAtActivity extends Activity implements
		android.view.View.OnClickListener, CustomPullRefreshListView.OnRefreshListener,
		CustomPullRefreshListView.OnLoadMoreListener, AdapterView.OnItemClickListener, BaseReplyUtils {
	private ImageView mBack;
	private CustomPullRefreshListView mListView;
	private ArrayList<ReplyObj> mRepliesList = new ArrayList<ReplyObj>();
	/**
	 * The next page to request; it starts at 1 and rises only after a non-empty page arrives.
	 */
	private int mCurrPage = 1;
	/**
	 * 0 means refresh and 1 means load-more; it starts at 0, so the first load from onCreate ends
	 * as a refresh.
	 */
	private int loadType;
	private ReplyAtListAdapter adapter;
	private ProgressDialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_reply_at);
		
		initView();
		nextPage();
	}

	private void initView() {
		mBack = (ImageView) findViewById(R.id.back);
		mBack.setOnClickListener(this);

		mListView = (CustomPullRefreshListView)findViewById(R.id.reply_list);
		mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		mListView.setOnRefreshListener(this);
		mListView.setOnLoadMoreListener(this);
		mListView.setOnItemClickListener(this);

		adapter = new ReplyAtListAdapter(this);
		mListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}
	
	private JApi.JApiResponse mReplyResponse = new JApi.JApiResponse(){
		@Override
		public void onResponseSuccess(String jsonReply) {
			loadOrRefreshComplete();
			ChatHistoryDbManager.getInstance(ReplyAtActivity.this).updateSystemReadStateBySession(0,114, 114);
			try {
				JSONObject jsonObj = new JSONObject(jsonReply);
				JSONArray repliesArray = jsonObj.getJSONArray("replies");
				// An empty array leaves the list, the page number and the load-more state
				// unchanged; a missing "replies" key makes getJSONArray throw, and the catch below
				// swallows it.
				if (repliesArray != null && repliesArray.length() > 0) {
					// Page 1 replaces the list, so a refresh drops the old rows only once new ones
					// have arrived.
					if (mCurrPage == 1)
						mRepliesList.clear();
					for (int i = 0; i < repliesArray.length(); i++) {
						JSONObject obj = repliesArray.getJSONObject(i);
						ReplyObj replyObj = new ReplyObj(obj);
						// Duplicates are dropped by contains, which goes by ReplyObj's equals.
						if(!mRepliesList.contains(replyObj)){
							mRepliesList.add(replyObj);
						}
					}
					mCurrPage++;
					adapter.setData(mRepliesList);
					// A page shorter than 10 items is taken as the last one, so load-more is
					// switched off; a full page switches it on.
					mListView.setCanLoadMore(repliesArray.length() >= 10);
				}
			} catch (Exception e) {

			}
			// The dialog is closed after parsing, even when parsing threw.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			loadOrRefreshComplete();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			loadOrRefreshComplete();
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}

		@Override
		public void onHit(String jsonReply) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			try {
				JSONObject jsonObj = new JSONObject(jsonReply);

				JSONArray repliesArray = jsonObj.getJSONArray("replies");
				if (repliesArray != null && repliesArray.length() > 0) {

					// Unlike onResponseSuccess, this replaces the whole list, keeps duplicates and
					// leaves mCurrPage unchanged.
					mRepliesList.clear();
					for (int i = 0; i < repliesArray.length(); i++) {
						JSONObject obj = repliesArray.getJSONObject(i);
						ReplyObj replyObj = new ReplyObj(obj);

						mRepliesList.add(replyObj);
					}
					adapter.setData(mRepliesList);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onRefresh() {
		// Resetting to page 1 makes the success handler clear the list before adding.
		mCurrPage = 1;
		loadType = 0;
		nextPage();
	}

	@Override
	public void onLoadMore() {
		loadType = 1;
		nextPage();
	}

	private void nextPage() {
		// A new cancelable dialog is shown for each request and is closed by the response
		// callbacks.
		mDialog = ProgressDialog.show(this, null, null, true, true);
		JApi.sharedAPI().getReplyAtMe(this, mCurrPage, mReplyResponse);
	}
	// ReplyAtListAdapter reports to its activity as a reply host; this list has no input or count to update.
	@Override public void updateApplied(boolean applied) {}
	@Override public void showReplies(boolean forceShow) {}
	@Override public void addScrollViewListener() {}
	@Override public void updateReplyInput(String userName, long uid) {}
	@Override public void updateReplyNumber(int replyNumber) {}

	/**
	 * Ends the indicator that matches loadType, so the refresh or load-more gesture that started
	 * the request is completed.
	 */
	private void loadOrRefreshComplete(){
		if(loadType == 0){
			mListView.onRefreshComplete();
		}else{
			mListView.onLoadMoreComplete();
		}
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// the list's first row is the pull-refresh header
		String subjectId = mRepliesList.get(position-1).getSubjectId();
		JApi.sharedAPI().getSubjectById(this, subjectId, response);
	}

	/**
	 * Only the first subject in the response is opened; the failure and hit callbacks do nothing,
	 * so a failed lookup leaves the user on this list.
	 */
	private JApi.JApiResponse response = new JApi.JApiResponse(){
		@Override
		public void onResponseSuccess(String jsonReply) {
			try {
				JSONObject jsonObj = new JSONObject(jsonReply);
				JSONArray subjectArray = jsonObj.getJSONArray("subjects");
				if (subjectArray != null && subjectArray.length() > 0) {
						JSONObject obj = subjectArray.getJSONObject(0);
						SubjectObj mSubject = new SubjectObj(obj);
						Intent intent = new Intent(ReplyAtActivity.this, SubjectActivity.class);
						// The subject is passed as a JSON string under "json".
						intent.putExtra("json", mSubject.getSubjectObj().toString());
						startActivity(intent);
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
}
