/*
 * Shows another user's profile inside UserInfoActivity. Basic fields come from the activity's user
 * JSON object, while additional info, match conditions and received gifts are fetched through JApi
 * and written to views by three callbacks. onCreateView binds the views in initView before
 * onActivityCreated reads the user id, fills the base fields and starts the requests, so the
 * callbacks find their views already bound. Most integer fields are indices into Constants arrays.
 * The gift list is shared by handleGift, updateUserGiftView and the grid's click handler, and a
 * successful purchase in GiftActivity reloads it.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.Tag;
import com.brilarix.adapter.UserPhotoAdapter;
import com.brilarix.entity.UserGift;
import com.brilarix.ui.GiftActivity;
import com.brilarix.ui.ShowGiftActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener, but the add-gift button uses its own anonymous listener instead.
 */
public class UserInfoFragement extends Fragment implements OnClickListener {

	/**
	 * Personal tags and match tags are drawn into these two layouts by showLabel, chosen by its
	 * boolean argument.
	 */
	private LinearLayout mPersonalTagLayout,mMatchTagLayout;
	private static final String TAG = UserInfoFragement.class.getSimpleName();
	private HorizontalScrollView mGiftLayout;
	private ImageView mAddGift;
	private TextView mGiftNum;
	/**
	 * Passed to startActivityForResult for GiftActivity and matched again in onActivityResult.
	 */
	private static final int BUY_GIFT_REQUEST_CODE = 11;
	private TextView mNickName, mSignature, mSignatureLabel,mAge,mConstellation,mWeight,mDegree,mIncome,mMarry,mPosition,mCompany,mMatchDegree,mMatchIncome, mMatchMarry,mSchool,mHight,mArea,mHomeArea,mEthnic,mBusiness;
	private TextView mbuyCar, mSmoking,mbuyHouse,mDrink,mhobby,mMatchAge,mMatchHeight,mMatchWeight,mMatchLocation,mMatchEthic;
	private TextView giftNull;//没有礼物时提示
	
	private View mView;
	/**
	 * Host activity cast in onActivityCreated, used by every callback as context and as the source
	 * of the user object.
	 */
	private UserInfoActivity activity;
	/**
	 * Stays 0 when the user object lacks a readable id, in which case nothing is filled or
	 * requested.
	 */
	private long mUserId;
	private JSONObject mAdditionalObj,mUserMatchObj;
	/**
	 * Filled by the match-condition callback; a max value of -1 is rendered as "不限" by
	 * showMatchCondition.
	 */
	private int matchMinAge,matchMaxAge,matchMinDegree,matchMaxDegree;
	private	int matchMinIncome,matchMaxIncome,matchMinHeight,matchMaxHeight,matchMinWeight,matchMaxWeight,matchMarriage;
	private	int matchEthic,matchProvince,matchCity;
	/**
	 * Bit set of match labels handed to showLabel for the opposite gender.
	 */
	private long matchLabelBit;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast throws ClassCastException if this fragment is placed in any other activity.
		activity = (UserInfoActivity) getActivity();
		
		if (activity.getUserObject() != null) {
			// If "id" is missing, getLong throws, mUserId keeps 0 and the guard below skips all
			// loading.
			try {
				mUserId = activity.getUserObject().getLong("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (mUserId != 0L) {
				try {
					// A JSONException here stops filling base fields at the failing key, but the
					// three requests below still start.
					initUi();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The three requests are independent; each callback writes only its own views, so
				// replies may arrive in any order.
				JApi.sharedAPI().getUserAdditionalInfo(activity, mUserId, mGetUserAdditionalInfoResponse);
				JApi.sharedAPI().getUserMatchInfo(activity, mUserId, mGetUserMatchInfoResponse);
				JApi.sharedAPI().getUserGift(activity, mUserId, mGetUserGiftResponse);
			}
		}

	}
	
	/**
	 * Fills base fields from the user object; age, degree, income, marriage, position and company
	 * show "空" for 0, otherwise the value or its Constants entry. getInt throws on a missing key,
	 * which ends filling there and propagates to the caller.
	 */
	private void initUi() throws JSONException {
		if (activity.getUserObject() != null) {
			
			//年龄
			if(activity.getUserObject().getInt("age") == 0){
				mAge.setText("空");
			}else{
				mAge.setText(String.valueOf(activity.getUserObject().getInt("age")));
			}
			//体重
			if(Constants.weightArray0[activity.getUserObject().getInt("weight")] == "空"){
				mWeight.setText("空");
			}else{
				mWeight.setText(Constants.weightArray0[activity.getUserObject().getInt("weight")]+"Kg");
			}
			//学历
			if(activity.getUserObject().getInt("degree") == 0){
				mDegree.setText("空");
			}else{
				mDegree.setText(Constants.degrees[activity.getUserObject().getInt("degree")].trim());
			}
			//收入
			if(activity.getUserObject().getInt("income") == 0){
				mIncome.setText("空");
			}else{
				mIncome.setText(Constants.incomeRanges[activity.getUserObject().getInt("income")]);
			}
			//婚况
			if(activity.getUserObject().getInt("marriage") == 0){
				mMarry.setText("空");
			}else{
				mMarry.setText(Constants.marriages0[activity.getUserObject().getInt("marriage")]);
			}
			//职位
			if(activity.getUserObject().getInt("position") == 0){
				mPosition.setText("空");
			}else{
				mPosition.setText(Constants.postArray0[activity.getUserObject().getInt("position")].trim());
			}
			//公司
			if(!activity.getUserObject().has("company") || activity.getUserObject().getInt("company") == 0){
				mCompany.setText("空");
			}else{
				mCompany.setText(Constants.companyArray0[activity.getUserObject().getInt("company")].trim());
			}
			//身高
			mHight.setText(activity.getUserObject().getInt("heightcm")+"cm");
			//现居住地
			int prov = activity.getUserObject().getInt("currProvince");
			int city = activity.getUserObject().getInt("currCity");
			if ((prov >= 0) && (prov < Constants.provinces.length)) {
				String location = Constants.provinces[prov];
				if ((city > 0) && (city < Constants.cities[prov].length)) {
					location += " - " + Constants.cities[prov][city];
				}
				mArea.setText(location);
			}
			//民族
			int mEthic = activity.getUserObject().getInt("ethic");
			mEthnic.setText(Constants.ethics[mEthic].trim());
			//毕业院校
			if(activity.getUserObject().has("university")){
				mSchool.setText(activity.getUserObject().getString("university"));
			}
			//昵称
			mNickName.setText(activity.getUserObject().getString("username"));
			//签名
			if(activity.getUserObject().has("signature")){
				mSignature.setText(activity.getUserObject().getString("signature"));
			}
			else{
				mSignature.setVisibility(View.GONE);
				mSignatureLabel.setVisibility(View.GONE);
			}
			//行业
			String business = Constants.bizArray[activity.getUserObject().getInt("business")].trim();
			if(business == null || business.equals("空"))
				mBusiness.setText("空");
			else
				mBusiness.setText(business);
			//标签
			long systemLabelBit = activity.getUserObject().getLong("systemLabelBit");
			showLabel(systemLabelBit,true);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.brilarix_fragment_user_info, container, false);

		initView();
		
		return mView;
	}

	private void initView() {
		mPersonalTagLayout = (LinearLayout) mView.findViewById(R.id.personal_tag_layout);
		mMatchTagLayout = (LinearLayout) mView.findViewById(R.id.match_tag_layout);
		mGiftLayout = (HorizontalScrollView) mView.findViewById(R.id.gift_layout);
		
		giftNull = (TextView) mView.findViewById(R.id.gift_null);
		mAddGift = (ImageView) mView.findViewById(R.id.add_gift);
		mAddGift.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					if (JApi.sharedAPI().getMyGender() == activity.getUserObject().getInt("gender")) {
						Toast.makeText(activity, "同性之间不能送礼物哦", Toast.LENGTH_SHORT).show();
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				Intent i = new Intent(activity, GiftActivity.class);
				// The fragment's own startActivityForResult routes the result back to this
				// fragment's onActivityResult.
				i.putExtra("userName", mNickName.getText().toString());
				i.putExtra("userId", mUserId);
				startActivityForResult(i, BUY_GIFT_REQUEST_CODE);
			}
		});
		mGiftNum = (TextView) mView.findViewById(R.id.giftNum);

		mNickName = (TextView) mView.findViewById(R.id.my_NameValue);
		mSignature = (TextView) mView.findViewById(R.id.signature);
		mSignatureLabel = (TextView) mView.findViewById(R.id.signature_label);
		mAge = (TextView) mView.findViewById(R.id.user_center_age);
		mConstellation = (TextView) mView.findViewById(R.id.user_center_constellation);
		mWeight = (TextView) mView.findViewById(R.id.user_center_weight);
		mDegree = (TextView) mView.findViewById(R.id.user_center_degree);
		mIncome = (TextView) mView.findViewById(R.id.user_center_income);
		mMarry = (TextView) mView.findViewById(R.id.user_center_marry);
		mPosition = (TextView) mView.findViewById(R.id.user_center_post);
		mCompany = (TextView) mView.findViewById(R.id.user_center_company);
		mHight= (TextView) mView.findViewById(R.id.user_center_height);
		mArea = (TextView) mView.findViewById(R.id.user_center_area);
		mHomeArea = (TextView) mView.findViewById(R.id.user_center_homeArea);
		mEthnic = (TextView) mView.findViewById(R.id.user_center_ethnic);
		mBusiness = (TextView) mView.findViewById(R.id.user_center_business);
		mSchool = (TextView) mView.findViewById(R.id.user_center_school);
		mbuyCar = (TextView) mView.findViewById(R.id.user_center_mbuyCar);
		mSmoking = (TextView) mView.findViewById(R.id.user_center_mSmoking);
		mbuyHouse = (TextView) mView.findViewById(R.id.user_center_mbuyHouse);
		mDrink = (TextView) mView.findViewById(R.id.user_center_mDrink);
		mhobby = (TextView) mView.findViewById(R.id.user_center_mhobby);
		//择偶标准
		mMatchAge = (TextView) mView.findViewById(R.id.user_match_age);
		mMatchDegree = (TextView) mView.findViewById(R.id.user_match_degree);
		mMatchHeight = (TextView) mView.findViewById(R.id.user_match_height);
		mMatchIncome = (TextView) mView.findViewById(R.id.user_match_income);
		mMatchWeight = (TextView) mView.findViewById(R.id.user_match_weigh);
		mMatchMarry = (TextView) mView.findViewById(R.id.user_match_marry);
		mMatchLocation = (TextView) mView.findViewById(R.id.user_match_location);
		mMatchEthic = (TextView) mView.findViewById(R.id.user_match_ethic);
	}
	
	/**
	 * After updateUserGiftView runs, holds only gifts with a non-empty URL, so list positions
	 * equal grid positions.
	 */
	private ArrayList<UserGift> mUserGifts = new ArrayList<UserGift>();
	/**
	 * Builds a single-row grid with one column per gift inside the horizontal scroll view, or
	 * hides the gift area when the list is empty.
	 */
	private void updateUserGiftView() {
		if(mUserGifts.size() != 0) {
			mGiftLayout.setVisibility(View.VISIBLE);
			ArrayList<String> photoUrls = new ArrayList<String>();
			// Iterator.remove drops URL-less gifts during traversal, keeping mUserGifts and
			// photoUrls the same size and order; the click handler relies on this.
			Iterator<UserGift> it = mUserGifts.iterator();
			while(it.hasNext()){
				UserGift ug = it.next();
				if (!TextUtils.isEmpty(ug.getGiftUrl())) {
					photoUrls.add(ug.getGiftUrl());
				}else{
					it.remove();
				}
			}

			LinearLayout giftContainer = (LinearLayout) mView.findViewById(R.id.gift_linearLayout);
			GridView gridView = new GridView(activity);
			// Clearing first stops a reload after a purchase from adding a second row.
			giftContainer.removeAllViews();

			LinearLayout lineLayout = new LinearLayout(activity);
			int pixels = Utils.dipToPixels(activity, 100); //礼物图片大小为100dp
			// Row width is n times (100dp in pixels plus 10); if dipToPixels returns 200, three
			// gifts give 3*200+3*10 = 630, wide enough for every column so the scroll view can
			// scroll.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pixels*photoUrls.size()+10*photoUrls.size(), LinearLayout.LayoutParams.MATCH_PARENT);
			LinearLayout.LayoutParams gridViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lineLayout.setGravity(Gravity.CENTER_VERTICAL);
			lineLayout.setLayoutParams(params);
			gridView.setLayoutParams(gridViewParams);
			gridView.setSelector(R.drawable.list_grid_selector_xml);
			
			giftContainer.addView(lineLayout);
			lineLayout.addView(gridView);
			// One column per URL keeps all gifts on one row; the 10 px spacing below matches the
			// 10 per gift added to the width.
			gridView.setNumColumns(photoUrls.size());
			gridView.setHorizontalSpacing(10);

			UserPhotoAdapter mFolderAdapter = new UserPhotoAdapter(activity, photoUrls, R.layout.brilarix_user_photo_item_100x100);
			gridView.setAdapter(mFolderAdapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The grid position indexes mUserGifts directly, valid because of the removal
					// loop above.
					UserGift ug = mUserGifts.get(position);
					Intent intent = new Intent(activity, ShowGiftActivity.class);
					intent.putExtra("giftUrl", ug.getGiftUrl());
					startActivity(intent);
				}
			});
		}else{
			mGiftLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPageEnd in onPause under the same class-name page id.
		MobclickAgent.onPageStart(getClass().getSimpleName());
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
	}
	
	/**
	 * Only a successful reply is parsed here; onHit, failures and request errors are ignored,
	 * unlike the gift and match callbacks, which also handle onHit.
	 */
	private JApi.JApiResponse mGetUserAdditionalInfoResponse = new JApi.JApiResponse() {

		@Override
		public void onRequestFailed(String jsonReply) {
		}

		@Override
		public void onResponseSuccess(String jsonReply) {
			Log.d(TAG, jsonReply);
			JSONObject response;
			try {
				response = new JSONObject(jsonReply);
				if (response.has("userAdditional")) {
						mAdditionalObj = response.getJSONObject("userAdditional");
						//星座
						if (mAdditionalObj.has("constellation")) {
							int constellation = (Integer) mAdditionalObj.get("constellation");
							// An out-of-range index shows "未填"; whichever text results is also
							// passed to the activity through setConstellation.
							if (constellation >= 0
									&& constellation < Constants.constellation.length)
								mConstellation.setText(Constants.constellation[constellation].toString());
							else
								mConstellation.setText("未填");
							activity.setConstellation(mConstellation.getText().toString());
						}
						// These keys are required; a missing one throws, skips every later field
						// and is reported through reportError.
						mbuyCar.setText(Constants.carArray0[mAdditionalObj.getInt("isbuyCar")].toString());
						mSmoking.setText(Constants.smokeArray0[mAdditionalObj.getInt("isSmoking")].toString());
						mDrink.setText(Constants.wineArray0[mAdditionalObj.getInt("isDrink")].toString());
						if(mAdditionalObj.has("hobby"))
							mhobby.setText(mAdditionalObj.getString("hobby"));
						else	
							mhobby.setText(null);
						mbuyHouse.setText(Constants.houseArray0[mAdditionalObj.getInt("isbuyHouse")].toString());
						//家乡
						int homeProvince = mAdditionalObj.getInt("orgProvince");
						int homeCity = mAdditionalObj.getInt("orgCity");
						// A negative province leaves the home area unchanged; the city index is
						// read without a range check, so an index past the province's city array
						// lands in the catch below, which shows "空" and reports the user id.
						if (homeProvince >= 0) {
							try {
								if (homeProvince < Constants.provinces.length) {
									String homeLocation = Constants.provinces[homeProvince];
									if (homeCity > 0) {
										homeLocation += " - " + Constants.cities[homeProvince][homeCity];
									}	
									mHomeArea.setText(homeLocation);
								}
							} catch(Exception e){
								mHomeArea.setText("空");
								MobclickAgent.reportError(JApplication.mContext, "Home位置有错误! userId:"+mUserId);
							}
						}
						
				}
				
			} catch (JSONException e) {
				// Parse errors are reported with the user id so the faulty record can be found.
				MobclickAgent.reportError(activity, "补充资料数据格式出错! Id:"+mUserId);
				e.printStackTrace();
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
		}

		@Override
		public void onHit(String jsonReply) {
		}

	};

	
	/**
	 * Both a fresh reply and onHit go through handleGift; failures leave the gift area as it is.
	 */
	private JApi.JApiResponse mGetUserGiftResponse = new JApi.JApiResponse() {
		@Override
		public void onHit(String result) {
			handleGift(result);
		}
		
		@Override
		public void onResponseSuccess(String result) {
			handleGift(result);
		}
		
		@Override
		public void onResponseFail(String jsonReply, int ret,
				String errorMessage) {
			
		}
		
		@Override
		public void onRequestFailed(String jsonReply) {
			
		}

	};
	
	/**
	 * Both onResponseSuccess and onHit go through handle; failures are ignored.
	 */
	private JApi.JApiResponse mGetUserMatchInfoResponse = new JApi.JApiResponse() {
		
		@Override
		public void onResponseSuccess(String jsonReply) {
			Log.d(TAG, jsonReply);
			handle(jsonReply);
		}
		// Copies every condition into fields before rendering anything, so a single missing key
		// throws and nothing from this reply is shown.
		private void handle(String jsonReply){
			try {
				JSONObject response = new JSONObject(jsonReply);
				if (response.has("userMatchCondition")) {
					mUserMatchObj = response.getJSONObject("userMatchCondition");
					if(mUserMatchObj != null){
						matchMinAge = mUserMatchObj.getInt("minAge");
						matchMaxAge = mUserMatchObj.getInt("maxAge");
						
						matchMinDegree = mUserMatchObj.getInt("minDegree");
						matchMaxDegree = mUserMatchObj.getInt("maxDegree");
						
						matchMinIncome = mUserMatchObj.getInt("minIncome");
						matchMaxIncome = mUserMatchObj.getInt("maxIncome");
						
						matchMinHeight = mUserMatchObj.getInt("minHeight");
						matchMaxHeight = mUserMatchObj.getInt("maxHeight");
						
						matchMinWeight = mUserMatchObj.getInt("minWeight");
						matchMaxWeight = mUserMatchObj.getInt("maxWeight");
						
						matchMarriage = mUserMatchObj.getInt("marriage");
						
						matchEthic = mUserMatchObj.getInt("ethic");
						
						matchProvince = mUserMatchObj.getInt("province");	
						matchCity = mUserMatchObj.getInt("city");

						matchLabelBit = mUserMatchObj.getLong("matchLabelBit");
						// Match labels are decoded for the opposite gender and drawn into the
						// match tag layout.
						showLabel(matchLabelBit,false);
						showMatchCondition();
					}
				}
				
			} catch (JSONException e) {
				MobclickAgent.reportError(activity, "择偶条件资料数据格式出错! Id:"+mUserId);
				e.printStackTrace();
			}
		}
		
		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			
		}
		
		@Override
		public void onRequestFailed(String jsonReply) {
			
		}
		
		@Override
		public void onHit(String result) {
			handle(result);
			
		}


	};
	
	/**
	 * Renders match conditions from the fields; a max of -1 means no upper bound, so minAge 25
	 * with maxAge -1 shows "25 - 不限". Min values and the marriage and ethic indices are used as
	 * array indices without range checks.
	 */
	private void showMatchCondition() {
		// 学历
		if(matchMaxDegree!=-1)
			mMatchDegree.setText(Constants.degrees[matchMinDegree].trim()+" - "+Constants.degrees[matchMaxDegree].trim());
		else
			mMatchDegree.setText(Constants.degrees[matchMinDegree].trim()+" - 不限");
			
		// 年龄
		if(matchMaxAge!=-1)
			mMatchAge.setText(matchMinAge+" - "+matchMaxAge+"岁");
		else
			mMatchAge.setText(matchMinAge+" - 不限");
		// 婚况
		mMatchMarry.setText(Constants.marriages[matchMarriage]);
		// 月收入
		if(matchMaxIncome!=-1)
			showIncome(mMatchIncome, Constants.incomeRanges[matchMinIncome],Constants.incomeRanges[matchMaxIncome]);
		else
			showIncome(mMatchIncome, Constants.incomeRanges[matchMinIncome]);
		// 身高
		if(matchMaxHeight!=-1)
			mMatchHeight.setText(matchMinHeight + " - " + matchMaxHeight + "cm");
		else
			mMatchHeight.setText(matchMinHeight + "cm - 不限");
		//体重
		if(matchMaxWeight!=-1)
			mMatchWeight.setText(matchMinWeight + " - " + matchMaxWeight + "Kg");
		else
			mMatchWeight.setText(matchMinWeight + "Kg - 不限");
		// 居住城市
		int prov = matchProvince;
		// Uses the same province and city rule as the current-area code in initUi.
		int city=matchCity;
		if ((prov >= 0) && (prov < Constants.provinces.length)) {
			String location = Constants.provinces[prov];
			if ((city > 0) && (city < Constants.cities[prov].length)) {
				location += " - " + Constants.cities[prov][city];
			}
			mMatchLocation.setText(location);
		}
		// 民族
		mMatchEthic.setText(Constants.ethics[matchEthic].trim());
	}
	
	/**
	 * Replaces the gift list only when the reply has at least one gift; an empty array leaves
	 * earlier gifts in place and only sets the hint. A missing "userGifts" key throws and changes
	 * nothing.
	 */
	protected void handleGift(String jsonReply) {
		try {
			JSONObject response = new JSONObject(jsonReply);
			JSONArray giftArray = response.getJSONArray("userGifts");
			
			if (giftArray != null&&giftArray.length()>0) {
				// Cleared before refilling so a reload after a purchase does not duplicate
				// entries.
				mUserGifts.clear();
				for(int i=0;i<giftArray.length();i++){
					JSONObject giftObj = giftArray.getJSONObject(i);
					UserGift ug = new UserGift();
					ug.setGiftUrl(giftObj.getString("giftUrl"));
					ug.setPresenterId(giftObj.getLong("benefactorId"));
					mUserGifts.add(ug);
				}
				updateUserGiftView();
				// The count uses the array length, which can exceed the number of grid items when
				// gifts without a URL were dropped.
				mGiftNum.setText("（"+giftArray.length()+"个）");
				giftNull.setVisibility(View.GONE);
			}else{//没有礼物，显示提示语句
				giftNull.setText("TA还没有收到礼物哦，快送一个吧!");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a Tag for the user's gender (personal) or 1 - gender (match), sets the bits, then
	 * lays out the valid tag indices three per row, using the tag1 to tag3 slots of each inflated
	 * container.
	 */
	private void showLabel(long systemLabelBit,boolean bPersonalLabel) throws JSONException {
		Tag myTag;
		LinearLayout currTagLayout;
		Log.d(TAG, "showLabel " + bPersonalLabel);
		if (activity.getUserObject() != null){
			if(bPersonalLabel == true)
			{
				myTag = new Tag(activity.getUserObject().getInt("gender"));
				myTag.setCurrTagValue(systemLabelBit);
				currTagLayout = mPersonalTagLayout;
			}
			else 
			{
				// For a gender of 0 or 1, 1 - gender gives the other value.
				myTag = new Tag(1 - activity.getUserObject().getInt("gender"));
				myTag.setCurrTagValue(systemLabelBit);
				currTagLayout = mMatchTagLayout;
			}

			// Clearing stops repeated calls from stacking rows and keeps i / 3 a valid insertion
			// index for addView.
			currTagLayout.removeAllViews();
			TextView currTagV = null;
			View tagContainer = null;
			LayoutInflater inflater = LayoutInflater.from(activity);
			int[] indice = myTag.getValidTagIndice();
			int labelIndex;
			for (int i = 0; i < indice.length; i++) {
				// 每行最多三个标签
				if (i % 3 == 0) {
					tagContainer = inflater.inflate(
							R.layout.brilarix_tags_container, null);
					currTagLayout.addView(tagContainer, (i / 3));
					currTagV = (TextView) tagContainer.findViewById(R.id.tag1);
				} else if (i % 3 == 1) {
					currTagV = (TextView) tagContainer.findViewById(R.id.tag2);
				} else {
					currTagV = (TextView) tagContainer.findViewById(R.id.tag3);
				}
				labelIndex = indice[i];
				// A negative index or a null tag value hides the slot instead of showing empty
				// text.
				if (labelIndex < 0|| myTag.getTagValue(labelIndex) == null) {
					currTagV.setVisibility(View.GONE);

				} else {
					currTagV.setVisibility(View.VISIBLE);
					currTagV.setText(myTag.getTagValue(labelIndex));
				}
			}
		}
	}
	
	/**
	 * For "3000-5000" and "8000-10000" shows "3000 - 10000"; if the max string has no "-", it is
	 * shown whole.
	 */
	private void showIncome(TextView tv,String minIncome,String maxIncome){
		String minValue = minIncome.split("-")[0];
		String[] maxParts = maxIncome.split("-");
		String maxValue = maxIncome;
		if(maxValue != null&&maxParts.length>1)
			maxValue = maxParts[1];
		tv.setText(minValue+" - "+maxValue);
	}
	
	/**
	 * For "3000-5000" shows "3000 - 不限".
	 */
	private void showIncome(TextView tv,String minIncome){
		String minValue = minIncome.split("-")[0];
		tv.setText(minValue+" - 不限");
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);
		// Cancelled results or a null intent go to super, and gifts are not reloaded.
		if (resultCode != Activity.RESULT_OK || data == null) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch(requestCode){
		case BUY_GIFT_REQUEST_CODE:
			// Reloads gifts so the new one appears; the toast shows before the reply arrives.
			JApi.sharedAPI().getUserGift(activity, mUserId, mGetUserGiftResponse);
			Toast.makeText(activity, "送礼成功", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}
}
