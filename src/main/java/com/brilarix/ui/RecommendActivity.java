/*
 * Shows up to nine users fetched by getGroupHiMember in fixed slots, each with a photo, an
 * age-and-name label and a check mark. All slots start checked, and tapping a photo toggles its
 * mark. OK sends a hi to every checked user who is on screen and closes the screen. Cancel and
 * back both return RESULT_OK. initViewSiz keeps the photo slots square.
 */
package com.brilarix.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.JApi.JApiResponse;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.msg.UserSearchResult;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends BaseActivity implements
		OnClickListener {

	/**
	 * Slot i uses recommHeadId[i], recommCheckId[i], recommAgeId[i] and isChecked[i] together, so
	 * all four arrays must stay nine long and in the same order.
	 */
	private int recommHeadId [] = {R.id.recommend_photo1,R.id.recommend_photo2,
			R.id.recommend_photo3,R.id.recommend_photo4,R.id.recommend_photo5,
			R.id.recommend_photo6,R.id.recommend_photo7,R.id.recommend_photo8,
			R.id.recommend_photo9};

	private ImageView [] photoIvs = new ImageView[9];

	private int recommCheckId [] = {R.id.recommend_check1,R.id.recommend_check2,
			R.id.recommend_check3,R.id.recommend_check4,R.id.recommend_check5,
			R.id.recommend_check6,R.id.recommend_check7,R.id.recommend_check8,
			R.id.recommend_check9};
	
	private int recommAgeId [] = {R.id.recommend_age1,R.id.recommend_age2,
			R.id.recommend_age3,R.id.recommend_age4,R.id.recommend_age5,R.id.recommend_age6,
			R.id.recommend_age7,R.id.recommend_age8,R.id.recommend_age9};

	/**
	 * Because every slot starts true, tapping OK with no toggles greets every user shown.
	 */
	private boolean [] isChecked = {true,true,true,true,true,true,true,true,true};

	private ArrayList<UserSearchResult> mBrillUsersList = new ArrayList<UserSearchResult>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_recommend);
		
		initView();
		
		getInfo();
	}

	private void initView(){
		for (int i = 0 ; i < 9 ; i++){
			photoIvs[i] = (ImageView)findViewById(recommHeadId[i]);
			photoIvs[i].setOnClickListener(this);
			photoIvs[i].setClickable(true);
		}
		initViewSiz();
		findViewById(R.id.recommend_cancel).setOnClickListener(this);
		findViewById(R.id.recommend_ok).setOnClickListener(this);
	}
	
	/**
	 * The list is replaced only when "usrs" has entries; an empty array leaves the earlier list
	 * and views as they were. A missing key throws and lands in the catch, and server or request
	 * failures are ignored.
	 */
	private void getInfo(){
		JApi.sharedAPI().getGroupHiMember(this, new JApiResponse(){

			@Override
			public void onResponseSuccess(String jsonReply) {
				try{
					JSONObject obj = new JSONObject(jsonReply);
					JSONArray userArray = obj.getJSONArray("usrs");
					if ( (userArray != null) &&
							(userArray.length() > 0))
					{
						ArrayList<UserSearchResult> users = new ArrayList<UserSearchResult>();
						for ( int i =0; i < userArray.length(); i++){
							obj = userArray.getJSONObject(i);
							UserSearchResult ursObj = new UserSearchResult(obj);
							users.add(ursObj);
						}
						mBrillUsersList.clear();
						mBrillUsersList.addAll(users);
						showBrillUsers();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				
			}

			@Override
			public void onHit(String jsonReply) {
				
			}
			
		});
	}
	
	/**
	 * With five users, slots 0 to 4 are filled and slots 5 to 8 keep their layout contents.
	 */
	private void showBrillUsers(){
		final int MaxCount = Math.min(9, mBrillUsersList.size());
		for (int i = 0 ; i < MaxCount ; i++){
			final ImageView brillHead = photoIvs[i];
			brillHead.setClickable(true);
			TextView recommAge = (TextView) findViewById(recommAgeId[i]);
			JApplication.mApp.displayImage(mBrillUsersList.get(i).getHeadPhotoUrl(),
					brillHead);
			recommAge.setText(mBrillUsersList.get(i).getAge() + "岁  "
					+ mBrillUsersList.get(i).getUsername());
		}
	}
	
	private void initViewSiz(){
		// Makes every photo square. The first photo's measured width is applied as width and
		// height to all nine before a draw when it changed (setting them anew each draw would
		// lay out again without end). The listener is never removed, and returning true lets the
		// draw go ahead.
		final ImageView brillHead = (ImageView) findViewById(R.id.recommend_photo1);
		brillHead.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {
						int width = brillHead.getMeasuredWidth();
						if (brillHead.getLayoutParams().width == width) return true;
						RelativeLayout.LayoutParams squareParams = new RelativeLayout.LayoutParams(
								width, width);
						for (int i = 0; i < 9; i++) {
							photoIvs[i].setLayoutParams(squareParams);
						}
						return true;
					}
				});
	}

	@Override
	public void onClick(View v) {
		// Photo n maps to index n - 1 in check().
		switch (v.getId()) {
		case R.id.recommend_photo1:
			check(0);
			break;
		case R.id.recommend_photo2:
			check(1);
			break;
		case R.id.recommend_photo3:
			check(2);
			break;
		case R.id.recommend_photo4:
			check(3);
			break;
		case R.id.recommend_photo5:
			check(4);
			break;
		case R.id.recommend_photo6:
			check(5);
			break;
		case R.id.recommend_photo7:
			check(6);
			break;
		case R.id.recommend_photo8:
			check(7);
			break;
		case R.id.recommend_photo9:
			check(8);
			break;
		case R.id.recommend_ok:
			sayHi();
			break;
		case R.id.recommend_cancel:
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * Only the first min(9, size) users are considered, so checked marks on empty slots send
	 * nothing. Each hi passes a null callback, and the toast and finish happen without waiting for
	 * any reply.
	 */
	private void  sayHi(){
		final int MaxCount = Math.min(9, mBrillUsersList.size());
		for (int i = 0 ; i < MaxCount ; i++){
			if (isChecked[i])
				JApi.sharedAPI().hi(this,mBrillUsersList.get(i).getUserId(),null);
		}
		Toast.makeText(this, "抵达成功，静待佳音！", Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * The up background marks a slot unchecked and the down background marks it checked; each call
	 * flips both the image and the flag.
	 */
	private void check(int num){
		if (isChecked[num]){
			findViewById(recommCheckId[num]).setBackgroundResource(
					R.drawable.brilarix_recommend_dialog_check_up);
			isChecked[num] = false;
		}else {
			findViewById(recommCheckId[num]).setBackgroundResource(
					R.drawable.brilarix_recommend_dialog_check_down);
			isChecked[num] = true;
		}
	}
}
