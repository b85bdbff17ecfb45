/*
 * Shows and edits the signed-in user's own profile: photos, received gifts, basic and detailed
 * fields, personal and match tags, and match conditions. onCreateView finds the views, then
 * onActivityCreated fills the basic section from the host activity's user JSON object, draws the
 * photo strip, wires every editor and starts three JApi requests whose callbacks fill the detailed
 * section, the match conditions and the gifts. Most picker editors update their label, and only
 * when the pick differs from the stored value send one updateMyInfo call and write the value back
 * into the local JSONObject through keep. Photos live in mPicturesUrl as a comma-separated list
 * that initPhoto redraws and updateJsonObject copies into the user object. Child screens report
 * back through onActivityResult, keyed by the public request codes.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApi.JApiResponse;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.Tag;
import com.brilarix.adapter.UserPhotoAdapter;
import com.brilarix.adapter.UserPhotoAdapter.IDeleteCallback;
import com.brilarix.dialog.AreaDialog;
import com.brilarix.dialog.ConditionRangePickerDialog;
import com.brilarix.dialog.DateDialog;
import com.brilarix.dialog.DegreePickerDialog;
import com.brilarix.dialog.NumericPickerDialog;
import com.brilarix.dialog.NumericRangePickerDialog;
import com.brilarix.entity.UserGift;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.RegisterTagActivity;
import com.brilarix.ui.ShowLivingPicturesActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.utils.DirtyFilter;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host must be a MyInfoActivity: it owns the user JSON object read throughout, and it receives
 * the filled flags for degree, income and personal tags plus the location and constellation text
 * this fragment sets.
 */
public class MyInfoFragement extends Fragment implements OnClickListener {
	private static final String TAG = MyInfoFragement.class.getSimpleName();

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the five
	 * values must stay distinct or results would reach the wrong case.
	 */
	public static final int GALLERY_REQUEST_CODE = 13;
	public static final int CAMERA_REQUEST_CODE = 14;
	public static final int SHOW_PICS = 15;
	public static final int EDIT_PERSONAL_LABEL = 16;
	public static final int EDIT_MATCH_LABEL = 17;

	/**
	 * Set in onActivityCreated; every listener and callback reads the user object through it, so
	 * none of them may run before that.
	 */
	private MyInfoActivity activity;

	private HorizontalScrollView mGalleryLayout;
	private ImageView mAddPicture;

	private TextView mArea;
	/**
	 * Comma-separated picture URLs, or null or empty when there are none. It is the list that
	 * initPhoto draws; uploads prepend to it, deletions cut from it, and the viewer result
	 * replaces it.
	 */
	private String mPicturesUrl;
	/**
	 * Cache-relative file the camera writes into. It is built once per fragment, read back when
	 * the camera result arrives and deleted in onDestroy, so all three places see the same name.
	 */
	private String CAMERA_FILE_PATH;
	/**
	 * Taken from the "userId" argument and sent with the three load requests; it stays 0 when the
	 * fragment has no arguments.
	 */
	private long mUserId;
	private View mView;
	private ProgressDialog mProgressDialog;
	private TextView mHomeArea;
	private DirtyFilter mFilter;// 敏感词过滤

	/**
	 * Values last picked in the editors. List-backed ones mostly hold v + 1, where v is the picker
	 * position, because those picker lists leave out entry 0 of their Constants array; ethic keeps
	 * v unchanged and height holds centimetres.
	 */
	private String mSchoolValue;
	private int mMarriageValue;
	private int mWeightValue;
	private int mDegreeValue;
	private int mIncomeValue;
	private int mHouseValue;// 是否购买过房
	private int mBuyCarValue;// 是否有车
	private int mSmokeValue;
	private int mDrinkValue;
	private String mHobbyValue;// 兴趣爱好
	private int mEthicValue;
	private int mBusinessValue;
	private int mPositionValue;
	private int mCompanyValue;
	private int mHeightValue;// 身高
	private int mCurrProvince;
	private int mCurrCity;
	private int mOrgProvince;
	private int mOrgCity;

	private TextView mConstellation;
	private TextView mAge;
	private int mYear;
	private int mMonth;
	private int mDay;
	private TextView mWeight;
	private String mSignatureValue;// 主要用于临时保存个人签名
	/**
	 * Last saved nickname, compared with the trimmed text on focus loss so an unchanged name sends
	 * nothing; null stands for an empty name.
	 */
	private String mNickNameValue;
	private TextView mDegree;
	private TextView mIncome;
	private TextView mMarry;
	private TextView mPosition;
	private TextView mCompany;
	private TextView mHight;
	private TextView mEthnic;
	private TextView mBusiness;
	private EditText mSignature;
	private EditText mNickName;
	private EditText mSchool;
	private TextView mbuyCar;
	private TextView mSmoking;
	private TextView mbuyHouse;
	private TextView mDrink;
	private EditText mhobby;
	private TextView mMatchAge;
	private TextView mMatchDegree;
	private TextView mMatchHeight;
	private TextView mMatchIncome;
	private TextView mMatchWeight;
	private TextView mMatchMarry;
	private TextView mMatchLocation;
	private TextView mMatchEthic;
	/**
	 * Values from the match-condition pickers in the form sent to the server; a max of -1 is drawn
	 * with the 不限 label instead of a number.
	 */
	private int mMatchMinAge;
	private int mMatchMaxAge;
	private int mMatchMinDegree;
	private int mMatchMaxDegree;
	private int mMatchMinIncome;
	private int mMatchMaxIncome;
	private int mMatchMinHeight;
	private int mMatchMaxHeight;
	private int mMatchMinWeight;
	private int mMatchMaxWeight;
	private int mMatchMarriageValue;
	private int mMatchProvince;
	private int mMatchCity;
	private int mMatchEthicValue;
	/**
	 * Snapshot of the match conditions taken when the match reply arrives. Only showMatchCondition
	 * reads these; later edits go through mUserMatchObj and the mMatch fields above.
	 */
	private int matchMinAge;
	private int matchMaxAge;
	private int matchMinDegree;
	private int matchMaxDegree;
	private int matchMinIncome;
	private int matchMaxIncome;
	private int matchMinHeight;
	private int matchMaxHeight;
	private int matchMinWeight;
	private int matchMaxWeight;
	private int matchMarriage;
	/**
	 * Match-condition object from the server. It is null until the match reply is parsed, and each
	 * match editor returns early while it is null.
	 */
	private JSONObject mUserMatchObj;
	/**
	 * Additional-info object from the server. It is null until that reply is parsed; the age,
	 * hobby, home area, car, smoking, house and drink editors all check it first.
	 */
	private JSONObject mAdditionalObj;
	private int matchEthic;
	private int matchProvince;
	private int matchCity;

	private ImageView giftNull;
	/**
	 * Whole gift section, hidden by handleGift when the reply lists no gifts.
	 */
	private LinearLayout giftLayout;
	private HorizontalScrollView mGiftLayout;
	/**
	 * Gifts from the last gift reply. Its order must match the gift grid, because a tapped grid
	 * position is looked up here to find the presenter.
	 */
	private ArrayList<UserGift> mUserGifts = new ArrayList<UserGift>();
	private TextView mGiftNum;
	private LinearLayout mPersonalTagLayout;
	private LinearLayout mMatchTagLayout;
	private long matchLabelBit;

	/**
	 * Needs the views from onCreateView. When the host has no user object it returns before any
	 * setup, so no editor gets a listener and no request is sent.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		activity = (MyInfoActivity) getActivity();
		if (activity.getUserObject() == null)
			return;
		mFilter = new DirtyFilter(activity);
		if (getArguments() != null)
			mUserId = getArguments().getLong("userId");
		// Cache-relative camera file name from the user id and the current time with nothing
		// between them; user 42 at time 5000 gives /image/pic_425000.jpg.
		CAMERA_FILE_PATH = "/image/pic_"
				+ SettingUtils.getInstance().getMyUserId()
				+ System.currentTimeMillis() + ".jpg";

		// A JSONException from initUi also skips the picturesUrl read, so mPicturesUrl stays null
		// and the strip then shows only the head photo, if one exists.
		try {
			initUi();
			if (activity.getUserObject().has("picturesUrl")) {
				mPicturesUrl = activity.getUserObject()
						.getString("picturesUrl");
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// Runs after the picturesUrl read so the strip starts from the stored list with the head
		// photo put in front.
		initPhoto(mPicturesUrl);

		// 点击添加图片
		mAddPicture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				addLivingPictures();
			}
		});
		// Listeners are wired before the loads start; the detailed and match editors stay inert
		// until their replies set mAdditionalObj and mUserMatchObj.
		intiEditableListener();
		// Three independent requests; their replies may come back in any order, and each fills its
		// own section only.
		JApi.sharedAPI().getUserAdditionalInfo(activity, mUserId,
				mGetUserAdditionalInfoResponse);
		JApi.sharedAPI().getUserMatchInfo(activity, mUserId,
				mGetUserMatchInfoResponse);
		JApi.sharedAPI().getUserGift(activity, mUserId,mGetUserGiftResponse);
	}

	/**
	 * Offers two sources: item 0 opens a content picker for any image type, item 1 opens the
	 * camera with its output set to CAMERA_FILE_PATH under the cache dir. Both come back through
	 * onActivityResult under their request code.
	 */
	private void addLivingPictures() {
		Log.d(TAG, "addLivingPictures");
		final String items[] = { "选择本地图片", "拍照" };
		new AlertDialog.Builder(activity).setTitle("添加照片")
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							// 从本地选择
							Intent intentFromGallery = new Intent(
									Intent.ACTION_GET_CONTENT, null);
							intentFromGallery.setType("image/*"); // 设置文件类型
							startActivityForResult(intentFromGallery,
									GALLERY_REQUEST_CODE);
							break;
						case 1:
							// 直接拍照
							File cameraFile = new File(JApplication.mApp
									.getCacheManager().getCacheBaseDir(),
									CAMERA_FILE_PATH);
							// Creates the image folder under the cache dir so the camera has a
							// place to write the file it is given.
							cameraFile.getParentFile().mkdirs();
							Intent mStartCameraIntent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE, null);
							mStartCameraIntent.putExtra(
									MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(cameraFile));
							startActivityForResult(mStartCameraIntent,
									CAMERA_REQUEST_CODE);
							break;
						default:
							break;
						}
					}
				})
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).show();
	}

	/**
	 * Fills the basic section from the user object. Keys read with getInt or getLong must exist,
	 * or a JSONException ends the method at that point and leaves later fields unfilled. Stored
	 * values are used directly as indexes into Constants arrays, so each must lie inside its
	 * array.
	 */
	private void initUi() throws JSONException {
		// Text fields are optional and keep their layout text when the key is absent; the loaded
		// value is also kept so the focus listeners can tell whether the text changed.
		if (activity.getUserObject().has("university")) {
			mSchoolValue = activity.getUserObject().getString("university");
			mSchool.setText(mSchoolValue);
		}
		if (activity.getUserObject().has("signature")) {
			mSignatureValue = activity.getUserObject().getString("signature");
			mSignature.setText(mSignatureValue);
		}
		if (activity.getUserObject().has("username")) {
			mNickNameValue = activity.getUserObject().getString("username");
			mNickName.setText(mNickNameValue);
		}
		// 基本信息

		if (activity.getUserObject().getInt("age") == 0) {
			mAge.setText("空");
		} else {
			mAge.setText(String.valueOf(activity.getUserObject().getInt("age")));
		}
		if (Constants.weightArray0[activity.getUserObject().getInt("weight")] == "空") {
			mWeight.setText("空");
		} else {
			mWeight.setText(
					Constants.weightArray0[activity.getUserObject().getInt(
							"weight")] + "Kg");
		}
		// Degree and income also tell the activity whether they are filled, since initView marks
		// both as required.
		if (activity.getUserObject().getInt("degree") == 0) {
			mDegree.setText("空");
			activity.setDegreeFilled(false);
		} else {
			mDegree.setText(Constants.degrees[activity.getUserObject().getInt(
					"degree")].trim());
			activity.setDegreeFilled(true);
		}

		if (activity.getUserObject().getInt("income") == 0) {
			mIncome.setText("空");
			activity.setIncomeFilled(false);
		} else {
			mIncome.setText(Constants.incomeRanges[activity.getUserObject()
					.getInt("income")]);
			activity.setIncomeFilled(true);
		}

		if (activity.getUserObject().getInt("marriage") == 0) {
			mMarry.setText("空");
		} else {
			mMarry.setText(Constants.marriages0[activity.getUserObject()
					.getInt("marriage")]);
		}
		if (activity.getUserObject().getInt("position") == 0) {
			mPosition.setText("空");
		} else {
			mPosition.setText(Constants.postArray0[activity.getUserObject()
					.getInt("position")].trim());
		}
		// company may be missing; has() is tested first so a missing key shows the placeholder
		// instead of throwing.
		if (!activity.getUserObject().has("company")
				|| activity.getUserObject().getInt("company") == 0) {
			mCompany.setText("空");
		} else {
			mCompany.setText(Constants.companyArray0[activity.getUserObject()
					.getInt("company")].trim());
		}
		// Height is shown as the stored number of centimetres with no unset case.
		mHight.setText(activity.getUserObject().getInt("heightcm") + "cm");
		int prov = activity.getUserObject().getInt("currProvince");
		int city = activity.getUserObject().getInt("currCity");
		// Only a province index inside Constants.provinces is drawn. City 0 shows the province
		// alone; with province 3 and city 2 the text becomes provinces[3] + " - " + cities[3][2].
		// A city index outside its row lands in the catch, which shows 未填, passes that to the
		// activity and reports the user id.
		if (prov >= 0)
			try {
				if (prov < Constants.provinces.length) {
					String location = Constants.provinces[prov];
					if (city > 0)
						location += (" - " + Constants.cities[prov][city]);
					mArea.setText(location);
					activity.setLocation(mArea.getText().toString());
				}
			} catch (Exception e) {
				mArea.setText("未填");
				activity.setLocation(mArea.getText().toString());
				MobclickAgent.reportError(JApplication.mContext, "位置有错误! userId:"
						+ mUserId);
			}
		// ethic is used as a 0-based index into Constants.ethics, unlike most fields, and has no
		// unset placeholder.
		int mEthic = activity.getUserObject().getInt("ethic");
		mEthnic.setText(Constants.ethics[mEthic].trim());

		String business = Constants.bizArray[activity.getUserObject().getInt(
				"business")].trim();
		if (business == null)
			mBusiness.setText("空");
		else
			mBusiness.setText(business);

		// 个人标签显示
		long systemLabelBit = activity.getUserObject().getLong("systemLabelBit");
		showLabel(systemLabelBit, true);
	}

	/**
	 * Views must exist before onActivityCreated runs, so they are all looked up here right after
	 * inflation.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.brilarix_fragment_my_info, container,
				false);

		initView();

		return mView;
	}

	private void initView() {

		// A touch that reaches the root hides the keyboard and clears focus. Clearing focus is
		// what fires the text fields' focus listeners with hasFocus false, which is when they
		// save. Returning true consumes the touch.
		mView.findViewById(R.id.parent).setOnTouchListener(
				new OnTouchListener() {

					@Override
					public boolean onTouch(View arg0, MotionEvent arg1) {

						if (activity.getCurrentFocus() != null) {
							InputMethodManager imm = (InputMethodManager) activity
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(activity
									.getCurrentFocus().getWindowToken(), 0);
							activity.getCurrentFocus().clearFocus();

						}
						return true;
					}
				});

		giftLayout = (LinearLayout) mView.findViewById(R.id.giftLayout);
		giftNull = (ImageView) mView.findViewById(R.id.gift_null);
		mGiftNum = (TextView) mView.findViewById(R.id.giftNum);

		TextView addPersonalTag = (TextView) mView
				.findViewById(R.id.add_personal_tag);
		// Html.fromHtml renders the font tag, so the required marker shows in red inside the
		// label.
		addPersonalTag.setText(Html
				.fromHtml("添加个性标签(<font color=\"#ff0000\">必选</font>)"));
		TextView incomeLabel = (TextView) mView.findViewById(R.id.income_label);
		incomeLabel.setText(Html
				.fromHtml("月薪(<font color=\"#ff0000\">必选</font>)"));
		TextView degreeLabel = (TextView) mView.findViewById(R.id.degree_label);
		degreeLabel.setText(Html
				.fromHtml("学历(<font color=\"#ff0000\">必选</font>)"));
		mPersonalTagLayout = (LinearLayout) mView
				.findViewById(R.id.personal_tag_layout);
		mMatchTagLayout = (LinearLayout) mView
				.findViewById(R.id.match_tag_layout);

		// 个人照片
		mGalleryLayout = (HorizontalScrollView) mView
				.findViewById(R.id.gallery_layout);
		mAddPicture = (ImageView) mView.findViewById(R.id.add_picture);

		// 个人礼物
		mGiftLayout = (HorizontalScrollView) mView
				.findViewById(R.id.gift_layout);

		// 基本资料
		mNickName = (EditText) mView.findViewById(R.id.my_NameValue);
		mSignature = (EditText) mView.findViewById(R.id.signature);

		mAge = (TextView) mView.findViewById(R.id.user_center_age);

		mConstellation = (TextView) mView
				.findViewById(R.id.user_center_constellation);
		mWeight = (TextView) mView.findViewById(R.id.user_center_weight);
		mDegree = (TextView) mView.findViewById(R.id.user_center_degree);
		mIncome = (TextView) mView.findViewById(R.id.user_center_income);
		mMarry = (TextView) mView.findViewById(R.id.user_center_marry);
		mPosition = (TextView) mView.findViewById(R.id.user_center_post);
		mCompany = (TextView) mView.findViewById(R.id.user_center_company);
		mHight = (TextView) mView.findViewById(R.id.user_center_height);
		mArea = (TextView) mView.findViewById(R.id.user_center_area);
		mHomeArea = (TextView) mView.findViewById(R.id.user_center_homeArea);
		mEthnic = (TextView) mView.findViewById(R.id.user_center_ethnic);
		mBusiness = (TextView) mView.findViewById(R.id.user_center_business);
		mSchool = (EditText) mView.findViewById(R.id.user_center_school);
		// 详细资料
		mbuyCar = (TextView) mView.findViewById(R.id.user_center_mbuyCar);
		mSmoking = (TextView) mView.findViewById(R.id.user_center_mSmoking);
		mbuyHouse = (TextView) mView.findViewById(R.id.user_center_mbuyHouse);
		mDrink = (TextView) mView.findViewById(R.id.user_center_mDrink);
		mhobby = (EditText) mView.findViewById(R.id.user_center_mhobby);
		// 拣爱条件
		mMatchAge = (TextView) mView.findViewById(R.id.user_match_age);
		mMatchDegree = (TextView) mView.findViewById(R.id.user_match_degree);
		mMatchHeight = (TextView) mView.findViewById(R.id.user_match_height);
		mMatchIncome = (TextView) mView.findViewById(R.id.user_match_income);
		mMatchWeight = (TextView) mView.findViewById(R.id.user_match_weigh);
		mMatchMarry = (TextView) mView.findViewById(R.id.user_match_marry);
		mMatchLocation = (TextView) mView
				.findViewById(R.id.user_match_location);
		mMatchEthic = (TextView) mView.findViewById(R.id.user_match_ethic);

	}

	/**
	 * Rebuilds the photo strip from a comma-separated list: the raw head photo is put in front,
	 * the list is split, and all pictures go into one GridView with a column per picture inside a
	 * row wide enough for the horizontal scroll view to scroll through. Each call clears the
	 * container first, so it can be called again after every change.
	 */
	private void initPhoto(String url) {
		Log.d(TAG, "initPhoto " + url);

		// 将头像原图放到生活照列表的最前面
		if (activity.getUserObject().has("headPhotoUrl")) {
			String rawHpUrl = null;
			try {
				rawHpUrl = Constants.HEADPHOTO_RAW_PREFIX
						+ activity.getUserObject().getString("headPhotoUrl");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The head photo is left out when its raw URL equals HEADPHOTO_CHECKING or is empty.
			if (rawHpUrl != null
					&& !Constants.HEADPHOTO_CHECKING.equals(rawHpUrl)
					&& !"".equals(rawHpUrl)) {
				if (url == null || "".equals(url)) {
					url = rawHpUrl;
				} else if (!url.contains(rawHpUrl)) {
					url = rawHpUrl + "," + url;
				}
			}
		}

		// A null list hides the gallery. An empty string still shows it with one blank entry,
		// because splitting "" yields one element.
		if (url != null) {
			mGalleryLayout.setVisibility(View.VISIBLE);
			final ArrayList<String> mUserPictureUrls = new ArrayList<String>();

			String[] parts = url.split(",");
			if (parts != null) {
				for (String s : parts)
					mUserPictureUrls.add(s);
			}

			mGalleryLayout.setVisibility(View.VISIBLE);
			LinearLayout picContainer = (LinearLayout) mView
					.findViewById(R.id.photo_linearLayout);
			picContainer.removeAllViews();
			GridView gridView = new GridView(activity);
			LinearLayout lineLayout = new LinearLayout(activity);

			// Row width is the picture count times p plus 10 px for each gap between pictures,
			// where p = dipToPixels(80); 3 pictures give 3p + 20.
			int pixels = Utils.dipToPixels(activity, 80);

			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					mUserPictureUrls.size() * pixels + (mUserPictureUrls
							.size() - 1) * 10, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			android.widget.LinearLayout.LayoutParams gridViewParams = new android.widget.LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			lineLayout.setGravity(Gravity.CENTER_VERTICAL);
			lineLayout.setLayoutParams(params);
			gridView.setLayoutParams(gridViewParams);
			// 所选项的背景图片
			gridView.setSelector(R.drawable.list_grid_selector_xml);

			picContainer.addView(lineLayout);
			lineLayout.removeAllViews();
			lineLayout.addView(gridView);

			// One column per picture keeps every picture on a single row.
			gridView.setNumColumns(mUserPictureUrls.size());
			gridView.setHorizontalSpacing(10);
			UserPhotoAdapter mUserPictureAdapter = new UserPhotoAdapter(
					activity, mUserPictureUrls,
					R.layout.brilarix_my_photos_item,
					new IDeleteCallback() {
						public void delete(final String url) {
							// Nothing happens when mPicturesUrl is null. The raw head photo at the
							// very start of the list cannot be deleted and a notice is shown
							// instead. Otherwise the user confirms, removePicture runs, and only
							// on success is the URL cut from mPicturesUrl, the strip redrawn and
							// the user object updated; on failure only the progress dialog closes.
							if (mPicturesUrl != null) {
								if (mPicturesUrl.startsWith(url)
										&& url.startsWith(Constants.HEADPHOTO_RAW_PREFIX)) {
									AlertDialog.Builder builder = new AlertDialog.Builder(
											activity);
									builder.setTitle("提示");
									builder.setIcon(R.drawable.icon_small);
									builder.setMessage("不能删除该生活照");
									builder.setPositiveButton("知道了", null);
									builder.create().show();
									return;
								}

								AlertDialog.Builder builder = new AlertDialog.Builder(
										activity);
								builder.setIcon(R.drawable.icon_small);
								builder.setTitle("提示");
								builder.setMessage("删除这张照片吗");
								builder.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {
												final ProgressDialog dialog = ProgressDialog
														.show(activity, null,
																"正在删除");
												JApi.sharedAPI()
														.removePicture(
																activity,
																url,
																new JApi.JApiResponse() {

																	@Override
																	public void onResponseSuccess(
																			String jsonReply) {
																		dialog.dismiss();
																		// The URL is removed before initPhoto so the redraw
																		// sees the shortened list, then the same list goes
																		// into the user object.
																		mPicturesUrl = removeUrl(
																				mPicturesUrl,
																				url);
																		initPhoto(mPicturesUrl);
																		updateJsonObject(mPicturesUrl);
																	}

																	@Override
																	public void onResponseFail(
																			String jsonReply,
																			int ret,
																			String errorMessage) {
																		dialog.dismiss();
																	}

																	@Override
																	public void onRequestFailed(
																			String jsonReply) {
																		dialog.dismiss();
																	}

																	@Override
																	public void onHit(
																			String jsonReply) {
																	}

																});
											}
										});
								builder.setNegativeButton("取消", null);
								builder.create().show();
							}
						}
					});
			gridView.setAdapter(mUserPictureAdapter);
			// Opens the full-size viewer with the whole list, the tapped position and the isMy
			// flag; its result comes back under SHOW_PICS.
			gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 跳转到大图浏览
					Intent intent = new Intent(activity,
							ShowLivingPicturesActivity.class);
					intent.putStringArrayListExtra("pictures", mUserPictureUrls);
					intent.putExtra("selection", position);
					intent.putExtra("isMy", true);
					startActivityForResult(intent, SHOW_PICS);
				}
			});
		} else {
			mGalleryLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the gift strip from mUserGifts. Gifts without an image URL are removed from the list
	 * while URLs are collected, which keeps list positions equal to grid positions for the tap
	 * handler. An empty list hides the strip.
	 */
	private void updateMyGiftView() {
		Log.d(TAG, "updateMyGiftView ");
		if (mUserGifts.size() != 0) {
			mGiftLayout.setVisibility(View.VISIBLE);

			ArrayList<String> photoUrls = new ArrayList<String>();
			for (Iterator<UserGift> it = mUserGifts.iterator(); it
					.hasNext();) {
				UserGift ug = it.next();
				if (!TextUtils.isEmpty(ug.getGiftUrl())) {
					photoUrls.add(ug.getGiftUrl());
				} else {
					it.remove();
				}
			}

			LinearLayout picContainer = (LinearLayout) mView
					.findViewById(R.id.gift_linearLayout);
			picContainer.removeAllViews();
			GridView gridView = new GridView(activity);
			LinearLayout lineLayout = new LinearLayout(activity);

			// Unlike the photo row, a 10 px gap is counted for every gift; with p =
			// dipToPixels(100), 2 gifts give 2p + 20.
			int pixels = Utils.dipToPixels(activity, 100);

			android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
					photoUrls.size() * pixels + photoUrls.size() * 10,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			android.widget.LinearLayout.LayoutParams gridViewParams = new android.widget.LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			lineLayout.setGravity(Gravity.CENTER_VERTICAL);
			lineLayout.setLayoutParams(params);
			gridView.setLayoutParams(gridViewParams);
			gridView.setSelector(R.drawable.list_grid_selector_xml);

			picContainer.addView(lineLayout);
			lineLayout.removeAllViews();
			lineLayout.addView(gridView);
			gridView.setNumColumns(photoUrls.size());
			gridView.setHorizontalSpacing(10);
			UserPhotoAdapter mUserPictureAdapter = new UserPhotoAdapter(
					activity, photoUrls, R.layout.brilarix_user_photo_item_100x100);
			gridView.setAdapter(mUserPictureAdapter);
			gridView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// 跳转到礼物发送者资料页面
					UserGift ug = mUserGifts.get(position);
					UserInfoActivity.startMe(activity, ug.getPresenterId());
				}
			});
		} else {
			mGiftLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/**
	 * Results are handled only when the child returned RESULT_OK and the host still has a user
	 * object; other results go straight to the superclass.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);

		if (resultCode == Activity.RESULT_OK
				&& activity.getUserObject() != null) {
			switch (requestCode) {
			// The chosen content URI is mapped to a file path; when no path comes back a toast is
			// shown and nothing is uploaded.
			case GALLERY_REQUEST_CODE:
				if (data != null) {
					String path = ImageUtils.getRealPathFromUri(activity,
							data.getData());
					if (path != null) {
						Log.d(TAG, path);
						editPicture(path);
					} else {
						Toast.makeText(activity, "系统无法从此处打开图片",
								Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// The camera wrote to CAMERA_FILE_PATH under the cache dir, so that file is edited and
			// uploaded; with no cache dir nothing happens.
			case CAMERA_REQUEST_CODE:
				if (JApplication.mApp.getCacheManager().getCacheBaseDir() != null) {
					File cameraTmpFile = new File(JApplication.mApp
							.getCacheManager().getCacheBaseDir(),
							CAMERA_FILE_PATH);
					Log.d(TAG, cameraTmpFile.getAbsolutePath());
					editPicture(cameraTmpFile.getAbsolutePath());
				}

				break;
			// The viewer returns its list under "mPictures". Blank entries are dropped and the
			// rest joined with commas, so ["a", " ", "b"] gives "a,b". An empty result leaves
			// mPicturesUrl as an empty string, and the strip is redrawn and written into the user
			// object.
			case SHOW_PICS:
				Log.d(TAG, "return from ShowPicturesActivity.");
				ArrayList<String> rets = new ArrayList<String>();
				ArrayList<String> ret = data
						.getStringArrayListExtra("mPictures");
				if (ret != null) {
					rets.addAll(ret);
				}

				StringBuilder sb = new StringBuilder();
				for (String url : rets) {
					if (url == null || "".equals(url.trim()))
						continue;
					if (sb.length() > 0) {
						sb.append("," + url);
					} else {
						sb.append(url);
					}
				}

				mPicturesUrl = sb.toString();
				initPhoto(mPicturesUrl);
				updateJsonObject(mPicturesUrl);
				break;
			case EDIT_PERSONAL_LABEL:
				// A request goes out only when the returned tag value differs from the stored
				// systemLabelBit. The user object and the tag row change only after the server
				// accepts it; failures just show a toast.
				if (data != null && data.hasExtra("tag")) {
					final long newLabel = data.getExtras().getLong("tag");
					try {
						if (newLabel != activity.getUserObject().getLong(
								"systemLabelBit")) {

							JApi.sharedAPI().updateMyInfo(activity,
									"systemLabelBit", newLabel + "",
									new JApi.JApiResponse() {

										@Override
										public void onResponseSuccess(
												String jsonReply) {
											try {
												activity.getUserObject().put(
														"systemLabelBit",
														newLabel);
												showLabel(newLabel, true);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onResponseFail(
												String jsonReply, int ret,
												String errorMessage) {
											Toast.makeText(activity, "个人标签修改失败",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onRequestFailed(
												String jsonReply) {
											Toast.makeText(activity, "网络不给力",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onHit(String jsonReply) {

										}
									});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case EDIT_MATCH_LABEL:
				// Match tags need the loaded match object. While it is null the method returns
				// here, before super.onActivityResult is called.
				if (data != null && data.hasExtra("tag")) {
					if (mUserMatchObj == null)
						return;

					final long newLabel = data.getExtras().getLong("tag");
					try {
						// Compared against the value in mUserMatchObj, which the success callback
						// updates, so a second identical pick sends nothing.
						if (newLabel != mUserMatchObj.getLong("matchLabelBit")) {

							JApi.sharedAPI().updateMyInfo(activity,
									"matchLabelBit", newLabel + "",
									new JApi.JApiResponse() {

										@Override
										public void onResponseSuccess(
												String jsonReply) {
											try {
												mUserMatchObj.put(
														"matchLabelBit",
														newLabel);
												showLabel(newLabel, false);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onResponseFail(
												String jsonReply, int ret,
												String errorMessage) {
											Toast.makeText(activity, "择偶标签修改失败",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onRequestFailed(
												String jsonReply) {
											Toast.makeText(activity, "网络不给力",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onHit(String jsonReply) {

										}
									});
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
	}

	/**
	 * 从逗号分隔的图片URL列表中删除一个URL
	 */
	private String removeUrl(String urls, String singleUrl) {
		// Removes every copy of the URL, trying "x," then ",x" then x alone so no stray comma is
		// left: removing b from "a,b,c" gives "a,c", and removing the only URL gives null instead
		// of "". A null or empty list gives null; a null or empty URL returns the list unchanged.
		String tmp_url = null;
		if (urls == null || urls.equals(""))
			return tmp_url;
		if (singleUrl == null || "".equals(singleUrl))
			return urls;

		tmp_url = urls.replace(singleUrl + ",", "")
				.replace("," + singleUrl, "").replace(singleUrl, "");
		if ("".equals(tmp_url))
			return null;

		return tmp_url;
	}

	/**
	 * Puts the new URL in front of mPicturesUrl, so "n" with "a,b" gives "n,a,b". A null or empty
	 * URL returns the list unchanged. The caller assigns the result; this method does not change
	 * mPicturesUrl.
	 */
	private String addUrl(String url) {
		String urls = mPicturesUrl;

		if (url == null || "".equals(url))
			return urls;

		if (urls == null) {
			urls = url;
		} else {
			urls = url + "," + urls;
		}
		return urls;
	}

	/**
	 * Writes the list into the user object's picturesUrl so other readers of the host's user
	 * object see the change; returns false only when put throws.
	 */
	private boolean updateJsonObject(String url) {
		boolean rets = false;
		Log.d(TAG, "updateJsonObject() " + url);
		try {
			if (activity.getUserObject().has("picturesUrl")) {
				activity.getUserObject().put("picturesUrl", url);
			} else {
				activity.getUserObject().put("picturesUrl", url);
			}

			rets = true;
		} catch (JSONException e) {
			rets = false;
			e.printStackTrace();
		}

		return rets;
	}

	/**
	 * Gets the orientation angle and a compressed bitmap from ImageUtils, rotates the bitmap when
	 * the angle is non-zero, writes it to a new cache file named with the user id, an underscore
	 * and the time, and uploads that file. When no bitmap can be loaded nothing is uploaded and no
	 * message appears.
	 */
	private void editPicture(String url) {
		Log.d(TAG, "editPicture() " + url);
		Bitmap bm = null;
		int degree = ImageUtils.getPictureOrientation(url);
		bm = ImageUtils.getCompressImage(url);
		if (bm != null) {
			if (degree != 0)
				bm = ImageUtils.rotate(bm, degree);
			String tmpName = "/image/pic_"
					+ SettingUtils.getInstance().getMyUserId() + "_"
					+ System.currentTimeMillis() + ".jpg";
			File tmpFile = new File(JApplication.mApp.getCacheManager()
					.getCacheBaseDir(), tmpName);
			ImageUtils.bitmap2File(bm, tmpFile.getAbsolutePath());
			uploadSinglePicture(tmpFile.getAbsolutePath());
		}
	}

	/**
	 * Pictures that ImageUtils.validPicture rejects stop here with a toast, before any dialog. The
	 * progress dialog is stored in mProgressDialog because uploadResponse closes it; it can also
	 * be cancelled by the user, and the response still runs afterwards.
	 */
	private void uploadSinglePicture(String path) {
		Log.d(TAG, "uploadSinglePicture() " + path);

		if (path != null) {
			Log.d(TAG, "compress " + path);
			if (!ImageUtils.validPicture(path)) {
				Toast.makeText(activity, "图片太小，请另选一张", Toast.LENGTH_SHORT).show();
				return;
			}
			mProgressDialog = ProgressDialog.show(activity, null, "正在上传照片", true,
					true);
			JApi.sharedAPI().uploadLivingPicture(activity, path,
					uploadResponse);
		}
	}

	/**
	 * Shared by every upload. A successful reply must hold a url field, which is put in front of
	 * the list; the strip is redrawn and the user object updated. A reply without url is reported
	 * to analytics and changes nothing.
	 */
	private JApi.JApiResponse uploadResponse = new JApi.JApiResponse() {

		@Override
		public void onHit(String jsonReply) {

		}

		@Override
		public void onResponseSuccess(String jsonReply) {
			Log.d(TAG, "onResponseSuccess() ");
			// Each callback checks isShowing, since the user may already have cancelled the
			// dialog.
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			try {

				JSONObject reply = new JSONObject(jsonReply);
				String url = reply.getString("url");
				mPicturesUrl = addUrl(url);
				initPhoto(mPicturesUrl);
				updateJsonObject(mPicturesUrl);
			} catch (JSONException e) {
				e.printStackTrace();
				MobclickAgent.reportError(activity, "上传图片出现异常!");
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(activity, "上传图片失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
			Toast.makeText(activity, "上传图片失败", Toast.LENGTH_SHORT).show();
		}

	};

	/**
	 * onResume and onPause report page start and end under this class's simple name, so each start
	 * is matched by an end.
	 */
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
	}

	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() ");

		// Only the camera capture file is removed here; the resized copies that editPicture writes
		// have their own names and are not touched.
		if (CAMERA_FILE_PATH != null) {
			File cameraTmpFile = new File(JApplication.mApp.getCacheManager()
					.getCacheBaseDir(), CAMERA_FILE_PATH);
			if (cameraTmpFile != null && cameraTmpFile.exists()) {
				cameraTmpFile.delete();
			}
		}
	}

	/**
	 * Both onHit and onResponseSuccess go through handle, so either reply fills the match section;
	 * failures show nothing.
	 */
	private JApiResponse mGetUserMatchInfoResponse = new JApiResponse() {

		@Override
		public void onHit(String jsonReply) {
			handle(jsonReply);
		}

		public void onResponseSuccess(String jsonReply) {
			Log.d(TAG, jsonReply);
			handle(jsonReply);
		}

		// mUserMatchObj is assigned before the keys are read. Every key listed must exist; a
		// missing one throws before the labels and conditions are drawn and is reported with the
		// user id, yet the match editors still open because the object is already set.
		private void handle(String jsonReply) {
			try {
				JSONObject response = new JSONObject(jsonReply);
				if (response.has("userMatchCondition")) {
					mUserMatchObj = response.getJSONObject("userMatchCondition");
					if (mUserMatchObj != null) {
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
						showLabel(matchLabelBit, false);
						showMatchCondition();
					}
				}
			} catch (JSONException e) {
				MobclickAgent.reportError(activity, "择偶条件资料数据格式出错! Id:" + mUserId);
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
	};

	/**
	 * onHit and onResponseSuccess both go through handleGift; failures leave the gift section as
	 * laid out.
	 */
	private JApiResponse mGetUserGiftResponse = new JApiResponse() {

		public void onHit(String jsonReply) {
			handleGift(jsonReply);
		}

		@Override
		public void onResponseSuccess(String jsonReply) {
			handleGift(jsonReply);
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
	 * Shared by every picker edit. It only shows a toast; the local value written by keep stays as
	 * sent, whatever the server answers.
	 */
	private JApiResponse mGeneralJApiResponse = new JApiResponse() {

		@Override
		public void onResponseSuccess(String jsonReply) {
			Toast.makeText(activity, "修改成功！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onResponseFail(String jsonReply, int ret,
				String errorMessage) {
			Toast.makeText(activity, "修改失败！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			Toast.makeText(activity, "修改失败！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onHit(String jsonReply) {
		}
	};

	/**
	 * Only onResponseSuccess fills the detailed section here; onHit does nothing, unlike the match
	 * and gift handlers.
	 */
	private JApiResponse mGetUserAdditionalInfoResponse = new JApiResponse() {

		@Override
		public void onResponseSuccess(String jsonReply) {
			Log.d(TAG, jsonReply);
			try {
				JSONObject response = new JSONObject(jsonReply);
				if (response.has("userAdditional")) {
					mAdditionalObj = response.getJSONObject("userAdditional");
					// The value is cast from get, so it must be parsed as an Integer; an index
					// outside Constants.constellation shows 星座未填. Either text is passed to the
					// activity.
					if (mAdditionalObj.has("constellation")) {
						int constellation = (Integer) mAdditionalObj
								.get("constellation");
						if (constellation >= 0
								&& constellation < Constants.constellation.length) {
							mConstellation
									.setText(Constants.constellation[constellation]
											.toString());
							activity.setConstellation(mConstellation.getText()
									.toString());
						} else {
							mConstellation.setText("星座未填");
							activity.setConstellation(mConstellation.getText()
									.toString());
						}
					}
					// isbuyCar, isSmoking, isDrink and isbuyHouse index their full Constants
					// arrays, entry 0 included, so each must be a valid index.
					mbuyCar.setText(Constants.carArray0[mAdditionalObj
							.getInt("isbuyCar")].toString());
					mSmoking.setText(Constants.smokeArray0[mAdditionalObj
							.getInt("isSmoking")].toString());
					mDrink.setText(Constants.wineArray0[mAdditionalObj
							.getInt("isDrink")].toString());
					// A missing hobby leaves the text empty and shows 空 as a hint, so the hobby
					// listener sees no change until the user types.
					if (mAdditionalObj.has("hobby")) {
						mHobbyValue = mAdditionalObj.getString("hobby");
						mhobby.setText(mHobbyValue);
					} else {
						mhobby.setHint("空");
					}
					mbuyHouse.setText(Constants.houseArray0[mAdditionalObj
							.getInt("isbuyHouse")].trim());

					// 处理home位置
					int homeProvince = mAdditionalObj.getInt("orgProvince");
					int homeCity = mAdditionalObj.getInt("orgCity");
					if (homeProvince >= 0)
						try {
							if (homeProvince < Constants.provinces.length) {
								String homeLocation = Constants.provinces[homeProvince];
								if (homeCity > 0) {
									homeLocation += (" - " + Constants.cities[homeProvince][homeCity]);
								}
								mHomeArea.setText(homeLocation);
							}
						} catch (Exception e) {
							mHomeArea.setText("空");
							MobclickAgent.reportError(JApplication.mContext,
									"Home位置有错误! userId:" + mUserId);
						}
				}
			} catch (JSONException e) {
				MobclickAgent.reportError(activity, "补充资料数据格式出错! Id:" + mUserId);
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

	};

	/**
	 * Carries the age view and the picked birth date into the reply. On success it disables the
	 * view, recomputes and saves the age, and shows and passes on the constellation for the new
	 * month and day; a failure shows a toast.
	 */
	public class MyAgeJApiResponse implements JApi.JApiResponse {

		private View mV;
		private int mY;
		private int mM;
		private int mD;

		public MyAgeJApiResponse(View v, int year, int month, int day) {
			mV = v;
			mY = year;
			mM = month;
			mD = day;
		}

		@Override
		public void onHit(String jsonReply) {

		}

		@Override
		public void onResponseSuccess(String jsonReply) {
			Toast.makeText(activity, "修改成功！只允许更改一次！", Toast.LENGTH_SHORT)
					.show();
			mV.setEnabled(false);
			// Age is the year difference, minus one when this year's birthday is still ahead. Born
			// in month 8, day 15 of year Y and checked on month 8, day 10 of year Y + 30 gives 30
			// - 1 = 29. Calendar.MONTH is 0-based, hence the + 1 against the 1-based stored month.
			int age = Calendar.getInstance().get(Calendar.YEAR) - mY;
			if (Calendar.getInstance().get(Calendar.MONTH) + 1 < mM) {
				age--;
			} else if (Calendar.getInstance().get(Calendar.MONTH) + 1 == mM
					&& Calendar.getInstance().get(Calendar.DATE) < mD) {
				age--;
			}
			SettingUtils.getInstance().saveMyAge(age);
			// Month and day are narrowed to byte for getConstellation; both fit easily, as months
			// run 1 to 12 and days 1 to 31.
			byte constellation = getConstellation((byte) mM, (byte) mD);
			if (constellation >= 0
					&& constellation < Constants.constellation.length) {
				mConstellation.setText(Constants.constellation[constellation]
						.toString());
				activity.setConstellation(mConstellation.getText().toString());
			} else {
				mConstellation.setText("星座未填");
				activity.setConstellation(mConstellation.getText().toString());
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret,
				String errorMessage) {
			Toast.makeText(activity, "修改失败！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestFailed(String jsonReply) {

		}
	}

	/**
	 * Holds one view and disables it after a successful change, so that field cannot be edited
	 * again from this screen; a failure shows a toast.
	 */
	public class MyJApiResponse implements JApi.JApiResponse {

		private View mV;

		public MyJApiResponse(View v) {
			mV = v;
		}

		@Override
		public void onHit(String jsonReply) {

		}

		@Override
		public void onResponseSuccess(String jsonReply) {

			Toast.makeText(activity, "修改成功！只允许更改一次！", Toast.LENGTH_SHORT)
					.show();
			mV.setEnabled(false);
		}

		@Override
		public void onResponseFail(String jsonReply, int ret,
				String errorMessage) {
			Toast.makeText(activity, "修改失败！", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onRequestFailed(String jsonReply) {

		}

	}

	/**
	 * Draws every match condition from the loaded snapshot. A max of -1 gives the open-ended form,
	 * so minAge 20 and maxAge -1 show "20 - 不限". Degree and income values index the full Constants
	 * arrays, so each must be a valid index.
	 */
	private void showMatchCondition() {

		if (matchMaxDegree != -1) {
			mMatchDegree.setText(Constants.degrees[matchMinDegree].trim()
					+ " - " + Constants.degrees[matchMaxDegree].trim());
		} else {
			mMatchDegree.setText(Constants.degrees[matchMinDegree].trim()
					+ " - 不限");
		}

		if (matchMaxAge != -1) {
			mMatchAge.setText(matchMinAge + " - " + matchMaxAge + "岁");
		} else {
			mMatchAge.setText(matchMinAge + " - 不限");
		}

		// Match marriage uses Constants.marriages, the same list its picker shows in full, so the
		// stored value equals the picker position.
		mMatchMarry.setText(Constants.marriages[matchMarriage]);

		if (matchMaxIncome != -1) {
			showIncome(mMatchIncome, Constants.incomeRanges[matchMinIncome],
					Constants.incomeRanges[matchMaxIncome]);
		} else {
			showIncome(mMatchIncome, Constants.incomeRanges[matchMinIncome]);
		}

		if (matchMaxHeight != -1) {
			mMatchHeight.setText(matchMinHeight + " - " + matchMaxHeight
					+ "cm");
		} else {
			mMatchHeight.setText(matchMinHeight + "cm - 不限");
		}

		if (matchMaxWeight != -1) {
			mMatchWeight.setText(matchMinWeight + " - " + matchMaxWeight + "Kg");
		} else {
			mMatchWeight.setText(matchMinWeight + "Kg - 不限");
		}

		// Here both the province and the city are bounds-checked; an invalid province leaves the
		// layout text in place.
		int prov = matchProvince;
		int city = matchCity;
		if (prov >= 0 && prov < Constants.provinces.length) {
			String location = Constants.provinces[prov];
			if (city > 0 && city < Constants.cities[prov].length)
				location += (" - " + Constants.cities[prov][city]);
			mMatchLocation.setText(location);
		}

		mMatchEthic.setText(Constants.ethics[matchEthic].trim());
	}

	/**
	 * Replaces mUserGifts with the reply's userGifts, each needing giftUrl and benefactorId. The
	 * count label uses the reply length, which counts gifts without an image too. An empty array
	 * hides the gift section; a missing userGifts key throws and leaves it unchanged.
	 */
	protected void handleGift(String jsonReply) {
		try {
			JSONArray giftArray = new JSONObject(jsonReply)
					.getJSONArray("userGifts");

			if (giftArray != null && giftArray.length() > 0) {
				mUserGifts.clear();
				for (int i = 0; i < giftArray.length(); i++) {
					JSONObject giftObj = giftArray.getJSONObject(i);

					UserGift ug = new UserGift();
					ug.setGiftUrl(giftObj.getString("giftUrl"));
					ug.setPresenterId(giftObj.getLong("benefactorId"));
					mUserGifts.add(ug);
				}
				updateMyGiftView();
				mGiftNum.setText("（" + giftArray.length() + "个）");
			}else{
				giftLayout.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 显示个人标签或择偶标签
	 */
	private void showLabel(final long mLabelBit, final boolean personal) {
		// Personal tags use the user's own gender and match tags the other one through 1 - gender,
		// so the stored gender must be 0 or 1.
		Log.d(TAG, "showLabel " + personal);

		Tag myTag;
		LinearLayout currTagLayout;
		if (personal) {
			myTag = new Tag(SettingUtils.getInstance().getMyGender());
			myTag.setCurrTagValue(mLabelBit);
			currTagLayout = mPersonalTagLayout;
		} else {
			myTag = new Tag(1 - SettingUtils.getInstance().getMyGender());
			myTag.setCurrTagValue(mLabelBit);
			currTagLayout = mMatchTagLayout;
		}
		// The row is cleared and its click listener set again on every call, so the editor always
		// opens with the latest tag value.
		currTagLayout.removeAllViews();

		currTagLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (personal) {
					Intent intent = new Intent(activity,
							RegisterTagActivity.class);
					intent.putExtra("systemLabelBit", mLabelBit);
					startActivityForResult(intent, EDIT_PERSONAL_LABEL);
				} else {
					Intent intent = new Intent(activity,
							RegisterTagActivity.class);
					intent.putExtra("matchLabelBit", mLabelBit);
					startActivityForResult(intent, EDIT_MATCH_LABEL);
				}
			}
		});

		View tagContainer = null;
		LayoutInflater inflater = LayoutInflater.from(activity);
		int[] indice = myTag.getValidTagIndice();

		// Only personal tags report whether any tag is set; match tags have no filled flag.
		if (personal) {
			activity.setPersonalLabelFilled(indice.length > 0);
		}

		// Tags fill inflated containers three at a time: tag i goes into container i / 3 at slot i
		// % 3. Five tags use containers 0 and 1, the second holding tags 3 and 4 in tag1 and tag2.
		int i = 0;
		for (; i < indice.length; i++) {
			TextView currTagV = null;
			if (i % 3 == 0) {
				tagContainer = inflater.inflate(
						R.layout.brilarix_tags_container, null);
				currTagLayout.addView(tagContainer, i / 3);

				currTagV = (TextView) tagContainer.findViewById(R.id.tag1);
			} else if (i % 3 == 1) {
				currTagV = (TextView) tagContainer.findViewById(R.id.tag2);
			} else {
				currTagV = (TextView) tagContainer.findViewById(R.id.tag3);
			}

			int labelIndex = indice[i];
			// A negative index or a tag with no text hides its slot instead of showing an empty
			// label.
			if (labelIndex < 0 || myTag.getTagValue(labelIndex) == null) {
				currTagV.setVisibility(View.GONE);
			} else {
				currTagV.setVisibility(View.VISIBLE);
				currTagV.setText(myTag.getTagValue(labelIndex));
			}
		}

		// After the loop i equals the tag count. Unless exactly six tags are shown, the add slot
		// after the last tag becomes visible: with 5 tags it is tag3_add of container 1, with 3
		// tags a new container 1 is inflated for tag1_add.
		if (indice.length != 6) {
			TextView currTagV = null;
			if (i % 3 == 0) {
				tagContainer = inflater.inflate(
						R.layout.brilarix_tags_container, null);
				currTagLayout.addView(tagContainer, i / 3);
				currTagV = (TextView) tagContainer.findViewById(R.id.tag1_add);
			} else if (i % 3 == 1) {
				currTagV = (TextView) tagContainer.findViewById(R.id.tag2_add);
			} else {

				currTagV = (TextView) tagContainer.findViewById(R.id.tag3_add);
			}
			currTagV.setVisibility(View.VISIBLE);
		}
	}

	// 有范围的
	private void showIncome(TextView tv, String minIncome, String maxIncome) {
		minIncome = minIncome.split("-")[0];
		String[] maxs = maxIncome.split("-");
		if(maxIncome != null && maxs.length > 1) {
			maxIncome = maxs[1];
		}
		
		tv.setText(minIncome + " - " + maxIncome);
	}

	// 无上限的
	private void showIncome(TextView tv, String minIncome) {
		minIncome = minIncome.split("-")[0];
		tv.setText(minIncome + " - " + "不限");
	}

	/** 基本信息 可编辑相关监听 */
	private void intiEditableListener() {

		// 毕业院校输入框监听
		mSchool.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Saves only on focus loss, and only when the trimmed text differs from the last
				// saved value; when both are empty nothing is sent. Empty text becomes null before
				// it is filtered and sent.
				if (hasFocus)
					return;
				if (TextUtils.isEmpty(mSchoolValue)
						&& TextUtils.isEmpty(mSchool.getText().toString()
								.trim()))
					return;
				if (!TextUtils.isEmpty(mSchoolValue)
						&& mSchoolValue.equals(mSchool.getText().toString()
								.trim()))
					return;

				mSchoolValue = mSchool.getText().toString().trim();
				if ("".equals(mSchoolValue)) {
					mSchoolValue = null;
				}

				// Text containing a word from the dirty-word filter is not sent, and the toast
				// names the first such word.
				String dirty = mFilter.firstDirtyWord(mSchoolValue);
				if (dirty != null) {
					Toast.makeText(activity,
							"毕业院校不能包含敏感文字" + dirty, Toast.LENGTH_SHORT).show();
					return;
				}
				JApi.sharedAPI().updateMyInfo(activity, "university",
						mSchoolValue, new JApi.JApiResponse() {

							@Override
							public void onHit(String jsonReply) {

							}

							@Override
							public void onResponseSuccess(String jsonReply) {
								try {
									activity.getUserObject().put("university",
											mSchoolValue);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onResponseFail(String jsonReply,
									int ret, String errorMessage) {
								Toast.makeText(activity, "毕业院校修改失败",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onRequestFailed(String jsonReply) {
								Toast.makeText(activity, "网络不给力",
										Toast.LENGTH_SHORT).show();
							}

						});
			}

		});

		// 昵称输入框监听
		mNickName.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Focus gain only shows the once-only notice. Focus loss applies the same change
				// check, then Utils.valid and the dirty-word filter; on success the user object,
				// the saved username and the host's shown nickname are updated.
				if (hasFocus) {
					Toast.makeText(activity, "昵称只能修改一次哦！", Toast.LENGTH_SHORT)
							.show();
				} else {
					if (TextUtils.isEmpty(mNickNameValue)
							&& TextUtils.isEmpty(mNickName.getText().toString()
									.trim()))
						return;
					if (!TextUtils.isEmpty(mNickNameValue)
							&& mNickNameValue.equals(mNickName.getText()
									.toString().trim()))
						return;

					mNickNameValue = mNickName.getText().toString().trim();
					if ("".equals(mNickNameValue)) {
						mNickNameValue = null;
					}
					if (!Utils.valid(mNickNameValue)) {
						Toast.makeText(
								activity,
								"请正确修改昵称(2到8个汉字、数字、字母，不能以下划线开头和结尾)",
								Toast.LENGTH_SHORT).show();
					} else {
						String dirty = mFilter.firstDirtyWord(mNickNameValue);
						if (dirty != null) {
							Toast.makeText(activity,
									"昵称不能包含敏感文字" + dirty, Toast.LENGTH_SHORT)
									.show();
						} else {
							JApi.sharedAPI().updateMyInfo(activity, "username",
									mNickNameValue, new JApi.JApiResponse() {

										@Override
										public void onHit(String jsonReply) {

										}

										@Override
										public void onResponseSuccess(
												String jsonReply) {
											try {
												activity.getUserObject().put(
														"username",
														mNickNameValue);
												SettingUtils.getInstance()
														.saveMyUsename(
																mNickNameValue);
												activity.updateNickname(mNickNameValue);
												Toast.makeText(activity,
														"昵称修改成功",
														Toast.LENGTH_SHORT)
														.show();
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}

										@Override
										public void onResponseFail(
												String jsonReply, int ret,
												String errorMessage) {
											Toast.makeText(activity, "昵称修改失败",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onRequestFailed(
												String jsonReply) {
											Toast.makeText(activity, "网络不给力",
													Toast.LENGTH_SHORT).show();
										}

									});
						}
					}
				}
			}

		});

		// 兴趣爱好输入框监听
		mhobby.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Hobby lives in mAdditionalObj, so nothing is saved before the additional info
				// has loaded.
				if (mAdditionalObj == null)
					return;

				if (hasFocus)
					return;
				if (TextUtils.isEmpty(mHobbyValue)
						&& TextUtils.isEmpty(mhobby.getText().toString().trim()))
					return;
				if (!TextUtils.isEmpty(mHobbyValue)
						&& mHobbyValue.equals(mhobby.getText().toString()
								.trim()))
					return;

				mHobbyValue = mhobby.getText().toString().trim();
				if ("".equals(mHobbyValue)) {
					mHobbyValue = null;
				}

				String dirty = mFilter.firstDirtyWord(mHobbyValue);
				if (dirty != null) {
					Toast.makeText(activity,
							"兴趣爱好不能包含敏感文字" + dirty, Toast.LENGTH_SHORT).show();
					return;
				}
				JApi.sharedAPI().updateMyInfo(activity, "hobby", mHobbyValue,
						new JApi.JApiResponse() {

							@Override
							public void onHit(String jsonReply) {

							}

							@Override
							public void onResponseSuccess(String jsonReply) {
								try {
									mAdditionalObj.put("hobby", mHobbyValue);
									Toast.makeText(activity, "兴趣爱好修改成功",
											Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onResponseFail(String jsonReply,
									int ret, String errorMessage) {
								Toast.makeText(activity, "兴趣爱好修改失败",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onRequestFailed(String jsonReply) {
								Toast.makeText(activity, "网络不给力",
										Toast.LENGTH_SHORT).show();
							}

						});
			}
		});

		// 个人签名输入框监听
		mSignature.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				// Same change check as the school field; the signature is written into the user
				// object only after the server accepts it.
				if (hasFocus)
					return;
				if (TextUtils.isEmpty(mSignatureValue)
						&& TextUtils.isEmpty(mSignature.getText().toString()
								.trim()))
					return;
				if (!TextUtils.isEmpty(mSignatureValue)
						&& mSignatureValue.equals(mSignature.getText()
								.toString().trim()))
					return;

				mSignatureValue = mSignature.getText().toString().trim();
				if ("".equals(mSignatureValue)) {
					mSignatureValue = null;
				}

				String dirty = mFilter.firstDirtyWord(mSignatureValue);
				if (dirty != null) {
					Toast.makeText(activity,
							"内心独白不能包含敏感文字" + dirty,
							Toast.LENGTH_SHORT).show();
					return;
				}
				JApi.sharedAPI().updateMyInfo(activity, "signature",
						mSignatureValue, new JApi.JApiResponse() {

							@Override
							public void onHit(String jsonReply) {

							}

							@Override
							public void onResponseSuccess(String jsonReply) {
								try {
									activity.getUserObject().put("signature",
											mSignatureValue);
									Toast.makeText(activity, "内心独白修改成功",
											Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onResponseFail(String jsonReply,
									int ret, String errorMessage) {
								Toast.makeText(activity, "内心独白修改失败",
										Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onRequestFailed(String jsonReply) {
								Toast.makeText(activity, "网络不给力",
										Toast.LENGTH_SHORT).show();
							}

						});
			}

		});

		/** 基本信息 可选相关监听 */

		// 年龄
		mAge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The birth date comes from mAdditionalObj's year, month and day. The age label
				// changes at once, but the request goes out only when the date differs. setDefault
				// receives month and day minus one, and a stored year of -1 means no date, so no
				// default is set.
				if (mAdditionalObj == null)
					return;
				try {
					final int oldy = mAdditionalObj.getInt("year");
					final int oldm = mAdditionalObj.getInt("month");
					final int oldd = mAdditionalObj.getInt("day");
					DateDialog datePicker = new DateDialog(activity,
							new DateDialog.PickerCallback() {
								@Override
								public void select(int y, int m, int d) {
									mYear = y;
									mMonth = m;
									mDay = d;
									// calcAge reads the fields set just above, so they must be
									// assigned first.
									mAge.setText(calcAge() + "");
									if (y != oldy || m != oldm || d != oldd) {
										JApi.sharedAPI().updateMyInfo(activity,
												"year,month,day",
												mYear + "," + mMonth + ","
														+ mDay,
												new MyAgeJApiResponse(mAge,
														mYear, mMonth, mDay));
									}

								}
							});
					datePicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					datePicker.show();
					if (oldy != -1) {
						datePicker.setDefault(oldy, oldm - 1, oldd - 1);
					}
					// Called after show, once the dialog's views exist.
					datePicker.setModifyOnce();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 体重
		mWeight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// These picker lists leave out entry 0 of their Constants array, so position v
				// stores v + 1: v 4 stores 5 and shows choices[4], which is weightArray0[5].
				try {
					final int oldValue = activity.getUserObject().getInt(
							"weight");
					final String[] choices = Utils
							.skipFirstElement(Constants.weightArray0);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "体重(Kg)", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mWeightValue = v + 1;
									mWeight.setText(choices[v].trim() + "Kg");
									if (mWeightValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"weight", mWeightValue + "",
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "weight", mWeightValue);
									}
								}

							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// 学历
		mDegree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					final int oldValue = activity.getUserObject().getInt(
							"degree");

					final String[] choices = Utils
							.skipFirstElement(Constants.degrees);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "学历", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mDegreeValue = v + 1;
									mDegree.setText(choices[v].trim());
									if (mDegreeValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"degree", mDegreeValue + "",
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "degree", mDegreeValue);
										// Picking any degree marks the required degree field as
										// filled; income does the same below.
										activity.setDegreeFilled(true);
									}
								}

							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 收入
		mIncome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					final int oldValue = activity.getUserObject().getInt(
							"income");

					final String[] choices = Utils
							.skipFirstElement(Constants.incomeRanges);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "收入", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mIncomeValue = v + 1;
									mIncome.setText(choices[v].trim());
									if (mIncomeValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"income", mIncomeValue + "",
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "income", mIncomeValue);
										activity.setIncomeFilled(true);
									}
								}

							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 婚史
		mMarry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					final int oldValue = activity.getUserObject().getInt(
							"marriage");

					final String[] choices = Utils
							.skipFirstElement(Constants.marriages);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "婚史", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mMarriageValue = v + 1;
									mMarry.setText(choices[v].trim());
									if (mMarriageValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"marriage",
												mMarriageValue + "",
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "marriage", mMarriageValue);
									}
								}

							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 职位
		mPosition.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					final int oldValue = activity.getUserObject().getInt(
							"position");

					final String[] choices = Utils
							.skipFirstElement(Constants.postArray0);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "职位", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mPositionValue = v + 1;
									mPosition.setText(choices[v].trim());
									if (mPositionValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"position", mPositionValue
														+ "",
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "position", mPositionValue);
									}

								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 公司
		mCompany.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					final int oldValue = activity.getUserObject().getInt(
							"company");

					final String[] choices = Utils
							.skipFirstElement(Constants.companyArray0);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "工作单位", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mCompanyValue = v + 1;
									mCompany.setText(choices[v].trim());
									if (mCompanyValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"company", mCompanyValue + "",
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "company", mCompanyValue);
									}

								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 身高
		mHight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					final int oldValue = activity.getUserObject().getInt(
							"heightcm");

					// Heights run from 140 to 199 cm and are stored as the cm value itself; a
					// stored -1 means none, so no default is set.
					NumericPickerDialog heightPicker = new NumericPickerDialog(
							activity, "身高", 140, 199, "cm",
							new NumericPickerDialog.NumericCallback() {

								@Override
								public void select(int v) {
									mHeightValue = v;
									mHight.setText(v + "cm");
									if (mHeightValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"heightcm", mHeightValue + "",
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "heightcm", mHeightValue);
									}
								}
							});
					heightPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					heightPicker.show();
					if (oldValue != -1)
						heightPicker.setDefault(oldValue);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// 现居住地
		mArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// After the dialog opens, the label is redrawn from the stored province and city,
				// so until a pick is made it shows the stored place.
				try {
					final int oldProvince = activity.getUserObject().getInt("currProvince");
					final int oldCity = activity.getUserObject().getInt("currCity");

					AreaDialog locationDialog = new AreaDialog(activity,
							new AreaDialog.AreaSelectedCallback() {

								@Override
								public void select(int prov, int city) {
									mCurrProvince = prov;
									mCurrCity = city;
									showLocation(mArea, mCurrProvince, mCurrCity);
									activity.setLocation(mArea.getText()
											.toString());
									if (prov != oldProvince || city != oldCity) {
										// Several fields go in one call as a comma-joined key list
										// with values in the same order, so
										// "currProvince,currCity" pairs with "3,2".
										JApi.sharedAPI().updateMyInfo(
												activity,
												"currProvince,currCity",
												mCurrProvince + ","
														+ mCurrCity,
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "currProvince", mCurrProvince);
										keep(activity.getUserObject(), "currCity", mCurrCity);
									}
								}
							});
					locationDialog
							.requestWindowFeature(Window.FEATURE_NO_TITLE);
					locationDialog.show();
					if (oldProvince != -1) {
						locationDialog.setDefault(oldProvince,oldCity);
					}
					showLocation(mArea, oldProvince, oldCity);
					activity.setLocation(mArea.getText().toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// 老家
		mHomeArea.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAdditionalObj == null) {
					return;
				}
				try {

					final int oldProvince = mAdditionalObj.getInt("orgProvince");
					final int oldCity = mAdditionalObj.getInt("orgCity");
					AreaDialog locationDialog = new AreaDialog(activity,
							new AreaDialog.AreaSelectedCallback() {

								@Override
								public void select(int prov, int city) {
									mOrgProvince = prov;
									mOrgCity = city;
									showLocation(mHomeArea, mOrgProvince,
											mOrgCity);
									if (prov != oldProvince || city != oldCity) {
										JApi.sharedAPI().updateMyInfo(
												activity,
												"orgProvince,orgCity",
												mOrgProvince + ","
														+ mOrgCity,
												mGeneralJApiResponse);
										keep(mAdditionalObj, "orgProvince", mOrgProvince);
										keep(mAdditionalObj, "orgCity", mOrgCity);
									}
								}
							});
					locationDialog
							.requestWindowFeature(Window.FEATURE_NO_TITLE);
					locationDialog.show();
					if (oldProvince != -1) {
						locationDialog.setDefault(oldProvince,oldCity);
					}
					showLocation(mHomeArea, oldProvince, oldCity);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// 民族
		mEthnic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Ethnicity uses the full Constants.ethics list, so the picker position is the
					// stored value and the default needs no shift.
					final int oldValue = activity.getUserObject().getInt(
							"ethic");
					final String[] choices = Constants.ethics;
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "民族", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mEthicValue = v;
									mEthnic.setText(choices[v].trim());
									if (mEthicValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"ethic", mEthicValue + "",
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "ethic", mEthicValue);
									}
								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 行业
		mBusiness.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					final int oldValue = activity.getUserObject().getInt(
							"business");
					final String[] choices = Utils
							.skipFirstElement(Constants.bizArray);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "行业", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mBusinessValue = v + 1;
									mBusiness.setText(choices[v].trim());
									if (mBusinessValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"business", mBusinessValue + "",
												mGeneralJApiResponse);
										keep(activity.getUserObject(), "business", mBusinessValue);
									}

								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		/** 详细资料 可编辑相关监听 */

		// 买车
		mbuyCar.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				if (mAdditionalObj == null) {
					return;
				}
				try {
					final int oldValue = mAdditionalObj.getInt("isbuyCar");
					final String[] choices = Utils
							.skipFirstElement(Constants.carArray0);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "购车", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mBuyCarValue = v + 1;
									mbuyCar.setText(choices[v].trim());
									if (mBuyCarValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"isbuyCar", mBuyCarValue + "",
												mGeneralJApiResponse);
										keep(mAdditionalObj, "isbuyCar", mBuyCarValue);
									}
								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 是否抽烟
		mSmoking.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAdditionalObj == null) {
					return;
				}
				// A missing isSmoking is caught and treated as 0, so the picker still opens, with
				// oldValue 0 and default -1.
				int stored = 0;
				try {
					stored = mAdditionalObj.getInt("isSmoking");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				final int oldValue = stored;
				final String[] choices = Utils
						.skipFirstElement(Constants.smokeArray0);
				DegreePickerDialog dialogPicker = new DegreePickerDialog(
						activity, "抽烟", choices,
						new DegreePickerDialog.DegreePickerCallback() {

							@Override
							public void select(int v) {
								mSmokeValue = v + 1;
								mSmoking.setText(choices[v].trim());
								if (mSmokeValue != oldValue) {
									JApi.sharedAPI().updateMyInfo(activity,
											"isSmoking", mSmokeValue + "",
											mGeneralJApiResponse);
									keep(mAdditionalObj, "isSmoking", mSmokeValue);
								}
							}
						});
				dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogPicker.show();
				dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
			}
		});

		// 是否买房
		mbuyHouse.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAdditionalObj == null) {
					return;
				}
				try {
					final int oldValue = mAdditionalObj.getInt("isbuyHouse");
					final String[] choices = Utils
							.skipFirstElement(Constants.houseArray0);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "购房", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mHouseValue = v + 1;
									mbuyHouse.setText(choices[v].trim());
									if (mHouseValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"isbuyHouse", mHouseValue + "",
												mGeneralJApiResponse);
										keep(mAdditionalObj, "isbuyHouse", mHouseValue);
									}
								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		// 是否喝酒
		mDrink.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mAdditionalObj == null) {
					return;
				}
				try {
					final int oldValue = mAdditionalObj.getInt("isDrink");
					final String[] choices = Utils
							.skipFirstElement(Constants.wineArray0);
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "喝酒", choices,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mDrinkValue = v + 1;
									mDrink.setText(choices[v].trim());
									if (mDrinkValue != oldValue) {
										JApi.sharedAPI().updateMyInfo(activity,
												"isDrink", mDrinkValue + "",
												mGeneralJApiResponse);
										keep(mAdditionalObj, "isDrink", mDrinkValue);
									}
								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue - 1); // oldValue is 1-based, the list skips the first entry
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});

		/** 择偶条件 可编辑相关监听 */

		// 年龄
		mMatchAge.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ages run from 18 to 60; a missing key leaves 0 for that end.
				if (mUserMatchObj == null)
					return;
				int mn = 0, mx = 0;
				try {
					mn = mUserMatchObj.getInt("minAge");
					mx = mUserMatchObj.getInt("maxAge");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final int oldmin = mn;
				final int oldmax = mx;

				NumericRangePickerDialog dialogPicker = new NumericRangePickerDialog(
						activity, "年龄", 18, 60, "岁",
						new NumericRangePickerDialog.NumericRangeCallback() {

							@Override
							public void select(int min, int max) {
								mMatchMinAge = min;
								mMatchMaxAge = max;
								showMatchAge(min, max);
								if (min != oldmin || max != oldmax) {
									JApi.sharedAPI().updateMyInfo(activity,
											"minAge,maxAge",
											mMatchMinAge + "," + mMatchMaxAge,
											mGeneralJApiResponse);
									keep(mUserMatchObj, "minAge", mMatchMinAge);
									keep(mUserMatchObj, "maxAge", mMatchMaxAge);
								}

							}
						});

				dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogPicker.show();
				dialogPicker.setDefault(mn, mx);
			}
		});

		// 学历
		mMatchDegree.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserMatchObj == null)
					return;

				int mn = 0, mx = 0;
				try {
					mn = mUserMatchObj.getInt("minDegree");
					mx = mUserMatchObj.getInt("maxDegree");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Stored degrees are 1-based while picker positions skip entry 0, so one is
				// subtracted and a max of -1 stays -1 for no limit. Stored 3 and -1 become 2 and
				// -1; a pick of 2 and 4 stores 3 and 5.
				mn--;
				if(mx == -1){
					mx = -1;
				}else{
					mx --;
				}
				
				final int oldmin = mn;
				final int oldmax = mx;

				final String[] choices = Utils.skipFirstElement(Constants.degrees);
				ConditionRangePickerDialog dialogPicker = new ConditionRangePickerDialog(
						activity, "学历", choices,
						new ConditionRangePickerDialog.ConditionRangeCallback() {

							@Override
							public void select(int min, int max) {
								mMatchMinDegree = min + 1;
								mMatchMaxDegree = (max == -1) ? max : (max+1);
								// showDegree takes picker positions, while showMatchIncome below
								// takes the stored 1-based values.
								showDegree(min, max);
								if (min != oldmin || max != oldmax) {
									JApi.sharedAPI().updateMyInfo(activity,
											"minDegree,maxDegree",
											mMatchMinDegree + ","
													+ mMatchMaxDegree,
											mGeneralJApiResponse);
									keep(mUserMatchObj, "minDegree", mMatchMinDegree);
									keep(mUserMatchObj, "maxDegree", mMatchMaxDegree);
								}
							}
						});
				dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogPicker.show();
				dialogPicker.setDefault(mn, mx);
			}
		});

		// 身高
		mMatchHeight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserMatchObj == null)
					return;

				int mn = 0, mx = 0;
				try {
					mn = mUserMatchObj.getInt("minHeight");
					mx = mUserMatchObj.getInt("maxHeight");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final int oldmin = mn;
				final int oldmax = mx;

				NumericRangePickerDialog dialogPicker = new NumericRangePickerDialog(
						activity, "身高", 140, 199, "cm",
						new NumericRangePickerDialog.NumericRangeCallback() {

							@Override
							public void select(int min, int max) {
								mMatchMinHeight = min;
								mMatchMaxHeight = max;
								showMatchHeight(min, max);
								if (min != oldmin || max != oldmax) {
									JApi.sharedAPI().updateMyInfo(activity,
											"minHeight,maxHeight",
											mMatchMinHeight + ","
													+ mMatchMaxHeight,
											mGeneralJApiResponse);
									keep(mUserMatchObj, "minHeight", mMatchMinHeight);
									keep(mUserMatchObj, "maxHeight", mMatchMaxHeight);
								}

							}
						});
				dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogPicker.show();
				dialogPicker.setDefault(mn, mx);
			}
		});

		// 月薪
		mMatchIncome.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserMatchObj == null)
					return;

				int mn = 0, mx = 0;
				try {
					mn = mUserMatchObj.getInt("minIncome");
					mx = mUserMatchObj.getInt("maxIncome");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Income ranges use the same shift as degrees: one is subtracted from stored
				// values, and -1 stays as the no-limit max.
				mn--;
				if(mx == -1){
					mx = -1;
				}else{
					mx --;
				}
				
				final int oldmin = mn;
				final int oldmax = mx;

				final String[] choices = Utils
						.skipFirstElement(Constants.incomeRanges);
				ConditionRangePickerDialog dialogPicker = new ConditionRangePickerDialog(
						activity, "收入", choices,
						new ConditionRangePickerDialog.ConditionRangeCallback() {

							@Override
							public void select(int min, int max) {
								mMatchMinIncome = min + 1;
								mMatchMaxIncome = (max == -1) ? max : (max+1);
								showMatchIncome(mMatchMinIncome, mMatchMaxIncome);
								if (min != oldmin || max != oldmax) {
									JApi.sharedAPI().updateMyInfo(
											activity,
											"minIncome,maxIncome",
											mMatchMinIncome + ","
													+ mMatchMaxIncome,
											mGeneralJApiResponse);
									keep(mUserMatchObj, "minIncome", mMatchMinIncome);
									keep(mUserMatchObj, "maxIncome", mMatchMaxIncome);
								}
							}
						});
				dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogPicker.show();
				dialogPicker.setDefault(mn, mx);
			}
		});

		// 体重
		mMatchWeight.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserMatchObj == null)
					return;

				int mn = 0, mx = 0;
				try {
					mn = mUserMatchObj.getInt("minWeight");
					mx = mUserMatchObj.getInt("maxWeight");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final int oldmin = mn;
				final int oldmax = mx;

				// Weights run from 30 to 200 Kg and are stored as the numbers themselves.
				NumericRangePickerDialog dialogPicker = new NumericRangePickerDialog(
						activity, "体重", 30, 200, "Kg",
						new NumericRangePickerDialog.NumericRangeCallback() {

							@Override
							public void select(int min, int max) {
								mMatchMinWeight = min;
								mMatchMaxWeight = max;
								showMatchWeight(min, max);
								if (min != oldmin || max != oldmax) {
									JApi.sharedAPI().updateMyInfo(activity,
											"minWeight,maxWeight",
											mMatchMinWeight + ","
													+ mMatchMaxWeight,
											mGeneralJApiResponse);
									keep(mUserMatchObj, "minWeight", mMatchMinWeight);
									keep(mUserMatchObj, "maxWeight", mMatchMaxWeight);
								}

							}
						});
				dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogPicker.show();
				dialogPicker.setDefault(mn, mx);
			}
		});

		// 婚史
		mMatchMarry.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserMatchObj == null)
					return;

				int stored = 0;
				try {
					stored = mUserMatchObj.getInt("marriage");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				final int oldValue = stored;

				// The full marriages list is shown, so the position is the stored value. The
				// server key is m_marriage while the local key stays marriage.
				DegreePickerDialog dialogPicker = new DegreePickerDialog(
						activity, "婚史", Constants.marriages,
						new DegreePickerDialog.DegreePickerCallback() {

							@Override
							public void select(int v) {
								mMatchMarriageValue = v;
								mMatchMarry.setText(Constants.marriages[v]);

								if (mMatchMarriageValue != oldValue) {
									JApi.sharedAPI().updateMyInfo(activity,
											"m_marriage",
											mMatchMarriageValue + "",
											mGeneralJApiResponse);
									keep(mUserMatchObj, "marriage", mMatchMarriageValue);
								}
							}

						});
				dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialogPicker.show();
				dialogPicker.setDefault(stored);
			}
		});

		// 现居住城市
		mMatchLocation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserMatchObj == null)
					return;

				try {
					// Same open-and-redraw order as the current location editor, written into the
					// match object's province and city.
					final int oldProvince = mUserMatchObj.getInt("province");
					final int oldCity = mUserMatchObj.getInt("city");

					AreaDialog locationDialog = new AreaDialog(activity,
							new AreaDialog.AreaSelectedCallback() {

								@Override
								public void select(int prov, int city) {
									mMatchProvince = prov;
									mMatchCity = city;
									showLocation(mMatchLocation, mMatchProvince,
											mMatchCity);
									if (prov != oldProvince || city != oldCity) {
										JApi.sharedAPI().updateMyInfo(
												activity,
												"province,city",
												mMatchProvince + ","
														+ mMatchCity,
												mGeneralJApiResponse);
										keep(mUserMatchObj, "province", mMatchProvince);
										keep(mUserMatchObj, "city", mMatchCity);
									}
								}
							});
					locationDialog
							.requestWindowFeature(Window.FEATURE_NO_TITLE);
					locationDialog.show();
					if (oldProvince != -1) {
						locationDialog.setDefault(oldProvince, oldCity);
					}
					showLocation(mMatchLocation, oldProvince, oldCity);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		});

		// 民族
		mMatchEthic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mUserMatchObj == null)
					return;

				try {
					final int oldValue = mUserMatchObj.getInt("ethic");
					DegreePickerDialog dialogPicker = new DegreePickerDialog(
							activity, "民族", Constants.ethics,
							new DegreePickerDialog.DegreePickerCallback() {

								@Override
								public void select(int v) {
									mMatchEthicValue = v;
									mMatchEthic.setText(Constants.ethics[v]
											.trim());
									if (mMatchEthicValue != oldValue) {
										// Sent under m_ethic and kept locally under ethic,
										// matching the key the loaded match object uses.
										JApi.sharedAPI().updateMyInfo(activity,
												"m_ethic",
												mMatchEthicValue + "",
												mGeneralJApiResponse);
										keep(mUserMatchObj, "ethic", mMatchEthicValue);
									}
								}
							});
					dialogPicker.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialogPicker.show();
					dialogPicker.setDefault(oldValue);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/* 用于计算年龄 */
	private int calcAge() {
		// Same rule as MyAgeJApiResponse, applied to mYear, mMonth and mDay; mMonth is 1-based
		// while Calendar.MONTH is 0-based.
		int age = Calendar.getInstance().get(Calendar.YEAR) - mYear;
		if (Calendar.getInstance().get(Calendar.MONTH) + 1 < mMonth) {
			age--;
		} else if (Calendar.getInstance().get(Calendar.MONTH) + 1 == mMonth
				&& Calendar.getInstance().get(Calendar.DATE) < mDay) {
			age--;
		}

		return age;
	}

	/** Keeps the local copy in step with what was sent, so the next pick compares against it. */
	private void keep(JSONObject obj, String key, int value) {
		// A failed put is only printed, so callers carry on either way.
		try {
			obj.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showLocation(TextView tv, int province, int city) {
		// Does nothing for a province below 0, leaving the old text; province and city are not
		// bounds-checked here, and city 0 shows the province alone.
		if (province > -1) {
			String location = Constants.provinces[province];
			if (city > 0)
				location += (" - " + Constants.cities[province][city]);

			tv.setText(location);
		}
	}

	private void showMatchAge(int min, int max) {
		// A max of -1 shows 不限; otherwise both ends carry the 岁 unit.
		if (max != -1) {
			mMatchAge.setText(min + "岁 - " + max + "岁");
		} else {
			mMatchAge.setText(min + "岁 - 不限");
		}
	}

	private void showDegree(int min, int max) {
		// Takes picker positions, so min 0 is the entry just after the skipped one. A min below 0
		// shows 未填 and a max below 0 shows 不限.
		String[] degrees = Utils.skipFirstElement(Constants.degrees);
		String minDegree = "未填";
		if (min >= 0) {
			minDegree = degrees[min].trim();
		}

		String maxDegree = "未填";
		if (max < 0) {
			maxDegree = "不限";
		} else {
			maxDegree = degrees[max].trim();
		}

		mMatchDegree.setText(minDegree.trim() + " - " + maxDegree.trim());
	}

	private void showMatchHeight(int min, int max) {
		if (max != -1) {
			mMatchHeight.setText(min + "cm - " + max + "cm");
		} else {
			mMatchHeight.setText(min + "cm - 不限");
		}
	}

	private void showMatchIncome(int min, int max) {
		// Takes stored 1-based values. Example: min 2 uses incomes[1], which is entry 2 of the full
		// incomeRanges, keeping only the part before "-".
		String[] incomes = Utils.skipFirstElement(Constants.incomeRanges);
		// A min of 0 or below shows 未填; a max of -1 shows 不限, while a max of 0 keeps 未填.
		String minIncome = "未填";
		if (min > 0) {
			minIncome = incomes[min-1].trim().split("-")[0];
		}

		String maxIncome = "未填";
		if (max < 0) {
			maxIncome = "不限";
		} else if(max > 0) {
			maxIncome = incomes[max-1].trim();
			String[] maxs = maxIncome.split("-");
			if(maxs.length > 1) {
				maxIncome = maxs[1];
			}
		}

		mMatchIncome
				.setText(minIncome.trim() + " - " + maxIncome.trim());
	}

	private void showMatchWeight(int min, int max) {
		// Weight follows the same -1 rule as age and height, with the Kg unit.
		if (max != -1) {
			mMatchWeight.setText(min + "Kg - " + max + "Kg");
		} else {
			mMatchWeight.setText(min + "Kg - 不限");
		}
	}

	/* 由月、日得到 Constants.constellation 中的下标，月份无效时返回 -1 */
	private byte getConstellation(byte month, byte day) {
		byte index = 0;
		// Each month splits at a fixed day: up to that day gives one index, after it the next one
		// in the table's order. Month 3 day 25 is past 20 and gives 11; month 12 day 25 wraps to
		// 0. Days are not range-checked, so day 0 falls to the later index, and an unknown month
		// gives -1.
		switch (month) {
		case 1: // 1月
			if (day >= 1 && day <= 19) {
				index = 0;
			} else {
				index = 1;
			}
			break;
		case 2: // 2月
			if (day >= 1 && day <= 18) {
				index = 1;
			} else {
				index = 2;
			}
			break;
		case 3: // 3月
			if (day >= 1 && day <= 20) {
				index = 2;
			} else {
				index = 11;
			}
			break;
		case 4: // 4月
			if (day >= 1 && day <= 19) {
				index = 11;
			} else {
				index = 10;
			}
			break;
		case 5: // 5月
			if (day >= 1 && day <= 20) {
				index = 10;
			} else {
				index = 9;
			}
			break;
		case 6: // 6月
			if (day >= 1 && day <= 21) {
				index = 9;
			} else {
				index = 8;
			}
			break;
		case 7: // 7月
			if (day >= 1 && day <= 22) {
				index = 8;
			} else {
				index = 7;
			}
			break;
		case 8: // 8月
			if (day >= 1 && day <= 22) {
				index = 7;
			} else {
				index = 6;
			}
			break;
		case 9: // 9月
			if (day >= 1 && day <= 22) {
				index = 6;
			} else {
				index = 5;
			}
			break;
		case 10: // 10月
			if (day >= 1 && day <= 23) {
				index = 5;
			} else {
				index = 4;
			}
			break;
		case 11: // 11月
			if (day >= 1 && day <= 22) {
				index = 4;
			} else {
				index = 3;
			}
			break;
		case 12: // 12月
			if (day >= 1 && day <= 21) {
				index = 3;
			} else {
				index = 0;
			}
			break;

		default:
			index = -1;
			break;
		}
		return index;
	}
}
