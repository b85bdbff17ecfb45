/*
 * Shows one date posting parsed from the intent's "json" extra, and lets the viewer reply to it
 * with text and QQ face emoticons or sign up for it. onCreate parses the posting, binds and fills
 * every view in initView, builds the paged emoticon panel, and places a ReplyListFragment and a
 * BaomingFragment keyed by the posting id. Reply and sign-up requests go through JApi callbacks;
 * on success they dismiss the progress dialog, refresh the matching fragment and raise a counter
 * on mYueObj. Any such change sets bUpdated, so leaving by back key or back button returns the id,
 * sign-up count and reply count with RESULT_OK. The fragments call back through the BaseReplyUtils
 * methods, and mTimeoutHandler delays both the bottom-of-list load and the jump to chat after a
 * sign-up.
 */
package com.brilarix.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.Tag;
import com.brilarix.adapter.FaceAdapter;
import com.brilarix.adapter.FacePageAdeapter;
import com.brilarix.entity.FaceQQ;
import com.brilarix.msg.HttpCode;
import com.brilarix.msg.SubjectObj;
import com.brilarix.msg.YueObj;
import com.brilarix.ui.Fragment.BaomingFragment;
import com.brilarix.ui.Fragment.ReplyListFragment;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.DirtyFilter;
import com.brilarix.utils.GeoPoint;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.BorderScrollView;
import com.brilarix.view.CirclePageIndicator;
import com.brilarix.view.JazzyViewPager;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

//约会详情
public class YueActivity extends BaseFragmentActivity implements View.OnClickListener, BaseReplyUtils {
	/**
	 * What codes for mTimeoutHandler: MSG_SCROLL asks the reply list to load more at the bottom,
	 * and MSG_CHAT opens a chat with the poster.
	 */
	protected static final int  MSG_SCROLL 		= 0;
    protected static final int  MSG_CHAT   		= 1;
    
	private final static String TAG = YueActivity.class.getSimpleName();
	
	private EditText mMsgEt;
	private ImageView mReplyIv;
	private ImageView mBack;
	private LinearLayout mReplyLayout;
	private LinearLayout mInfoLayout;
	private LinearLayout mCatingInfoLayout;
	private LinearLayout mBaomingBtn;
	private TextView mBaomingTv;
	private LinearLayout mReplyInputLayout;
	private BorderScrollView mScrollView; 
	private LinearLayout mImageLayout;
	private View mBottomLayout;
    private ImageView mCantingPicture;
    
	/**
	 * Posting on display; replyYue and baoming raise its reply and sign-up counts locally after a
	 * success, and the back handlers return those counts to the caller.
	 */
	private YueObj mYueObj;
	private boolean bMyYue;
	/**
	 * Set only after a successful reply or sign-up; it decides between RESULT_OK with counts and
	 * RESULT_CANCELED on exit.
	 */
	private boolean bUpdated = false;
	private InputMethodManager imm;
	
	private ImageButton mFaceBtn;
	/**
	 * Emoticon codes in the face map's key order; getGridView indexes this list and the map's
	 * values() array with the same index, so both must follow one iteration order of the same map.
	 */
	private List<String> keys;
	private FaceQQ mFace;
    private JazzyViewPager faceViewPager;
    private LinearLayout faceLinearLayout;
    /**
     * Page showing in the emoticon pager, kept current by the indicator listener and used to turn
     * a grid position into an index across all emoticons.
     */
    private int currentPage = 0;
	
	private FragmentManager mFm;
	private ReplyListFragment mReplyListFragment;
	private BaomingFragment   mBaomingListFragment;
	private DirtyFilter mFilter;
	
	private ImageView headPhotoIv;
	private TextView nameTv;
	private TextView ageTv;
	private ImageView genderIv;
	private TextView starTv;
	private LinearLayout labelsLayout;
	private TextView label1;
	private TextView label2;
	private TextView label3;
	private TextView medalTv;
	private LinearLayout medalLayout;
	private TextView cantingName;
	private TextView cantingDistance;
	private TextView cantingAddress;
	private TextView timeTv;
	private TextView payTv;
	private TextView whoTv;
	private TextView beizhuTv;
	private ImageView mRatingIv;
	private TextView  mCostPer;
	private TextView  mKouwei;
	private TextView  mHuanjing;
	private TextView  mService;
	
	/**
	 * Runs delayed work on the main thread; callers remove any pending message of the same code
	 * before sending again, so bursts collapse into one run.
	 */
	private Handler mTimeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) 
        {
        	switch(msg.what) {
        	case MSG_SCROLL:
        		if (mReplyListFragment != null) {
        			mReplyListFragment.onScrollBottom();
        		}
        		break;
        	case MSG_CHAT:
				// Sent one second after a successful sign-up; it opens a chat with the poster
				// using the id, name and photo from mYueObj.
				ChatActivity.startMe(YueActivity.this, mYueObj.getUserId(), mYueObj.getUsername(), mYueObj.getHeadPhotoUrl());
        		break;
        	}
        }
    };
	
	/**
	 * Sends the posting as a JSON string under "json"; the "my" flag is never set here, so an
	 * activity opened this way treats the posting as someone else's.
	 */
	public static void start(Context context, SubjectObj fs) {
		Intent intent = new Intent(context, YueActivity.class);
		intent.putExtra("json", fs.getSubjectObj().toString());
		context.startActivity(intent);
	}
	
	private static final String BUNDLE_KEY_REPLY = "mReplyInput";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_yue);
		Log.d(TAG, "onCreate");
		// With "my" true, the poster's info panel and the sign-up button are hidden, and
		// BaomingFragment is told so through its "my" argument.
		bMyYue = getIntent().getBooleanExtra("my", false);
		mFm = getSupportFragmentManager();
		if (getIntent().hasExtra("json")) {
			try {
				// Rebuilds the posting from the JSON text; every later step in onCreate reads
				// mYueObj.
				JSONObject obj = new JSONObject(getIntent().getExtras().getString("json"));
				mYueObj = new YueObj(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		mFilter = new DirtyFilter(this);
		initView();
		// Comes after initView because that is where mReplyInputLayout and mBaomingBtn get bound;
		// an expired posting accepts no replies and no sign-ups.
		if (mYueObj.isExpired()) {
			mReplyInputLayout.setVisibility(View.GONE);
			mBaomingBtn.setVisibility(View.GONE);
		}
		// Needs faceViewPager and faceLinearLayout, which initView binds, so it must run after
		// initView.
		initQQFace();
		updateReplyFragment();
		updateBaomingFragment();
		// This runs after the expiry check and sets the sign-up button's visibility again in both
		// branches, keeping it hidden for an expired date.
		if (bMyYue) {
			mInfoLayout.setVisibility(View.GONE);
			mBaomingBtn.setVisibility(View.GONE);	
		} else {
			mInfoLayout.setVisibility(View.VISIBLE);
			mBaomingBtn.setVisibility(mYueObj.isExpired() ? View.GONE : View.VISIBLE);
		}
	}
	
	@Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //当屏幕转动生成新的activity时，将mReplyInput的值保存下来
        Log.d(TAG, "onSaveInstanceState");
        // Only non-empty text is stored, and restore checks for null, so an empty box is left
        // untouched on both sides.
        if(mMsgEt.getText().length() > 0)
            savedInstanceState.putString(BUNDLE_KEY_REPLY, mMsgEt.getText().toString());
    }
    //重写onRestoreInstanceState，当有保存的mReplyInput值，我们就把它读取出来
    //再显示在EditText上
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        if(savedInstanceState.getString(BUNDLE_KEY_REPLY) != null)
            mMsgEt.setText(savedInstanceState.getString(BUNDLE_KEY_REPLY));
    }
	
    private void initQQFace() {
    	mFace = new FaceQQ();
    	Set<String> keySet =  mFace.getFaceMap().keySet();
        keys = new ArrayList<String>();
        keys.addAll(keySet);
        List<View> mList = new ArrayList<View>();
    	// Twenty emoticons per page, rounding up; for example 105 faces give 105 / 20 + 1 = 6
    	// pages and 100 faces give exactly 5.
    	int size = mFace.getFaceMap().size() % 20 == 0 ?mFace.getFaceMap().size()/20 : mFace.getFaceMap().size()/20+1;
        for (int i = 0; i < size; i++) {
            mList.add(getGridView(i));
        }
        FacePageAdeapter adapter = new FacePageAdeapter(mList, faceViewPager);
        faceViewPager.setAdapter(adapter);
        faceViewPager.setCurrentItem(currentPage);
        faceViewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);
        CirclePageIndicator indicator = (CirclePageIndicator)findViewById(R.id.indicator);
        indicator.setViewPager(faceViewPager);
        adapter.notifyDataSetChanged();
        // Emoticon panel starts hidden; the face button shows and hides it through faceWordChange.
        faceLinearLayout.setVisibility(View.GONE);
        // Keeps currentPage in step with the page the user swipes to; the other two callbacks are
        // not needed.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) { }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
    }
    
    private GridView getGridView(int i) {
        GridView gv = new GridView(this);
        // Seven columns: positions 0 to 19 are emoticons and position 20 is the delete key, so a
        // full page fills three rows.
        gv.setNumColumns(7);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setBackgroundColor(Color.TRANSPARENT);
        gv.setCacheColorHint(Color.TRANSPARENT);
        gv.setHorizontalSpacing(0);
        gv.setVerticalSpacing(0);
        gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        gv.setGravity(Gravity.CENTER);
        gv.setAdapter(new FaceAdapter(this, i));
        // Consumes move events, so the grid never scrolls on its own.
        gv.setOnTouchListener(forbidenScroll());
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// the last cell of each page is the delete key
        		if (position == 20) {
        			// tail runs from one character before the cursor to the end of the text, so a
        			// whole code is removed only when the cursor sits at the end of text ending in
        			// ']'. For example, "hi[smile]" with the cursor at 9 gives tail "]" and start
        			// 2, leaving "hi". Any other case removes one character before the cursor, and
        			// at position 0 nothing is removed.
        			int selection = mMsgEt.getSelectionStart();
                    String text = mMsgEt.getText().toString();
                    if (selection > 0) {
                        String tail = text.substring(selection - 1);
                        if ("]".equals(tail) && text.lastIndexOf("[") >= 0) {
                            int start = text.lastIndexOf("[");
                            int end = selection;
                            mMsgEt.getText().delete(start, end);
                        } else {
                            mMsgEt.getText().delete(selection - 1, selection);
                        }
                    }
        			return;
        		}
        		// Index across all pages; for example, position 5 on page 2 gives 2 * 20 + 5 = 45,
        		// which picks both the drawable and the code.
        		int count = currentPage * 20 + position;
        		// Takes the drawable resource id at the same index from the face map's values and
        		// decodes it; the reference may be empty, which leads to the plain-text branch
        		// below.
        		WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(YueActivity.this, mFace.getFaceMap().values().toArray(new Integer[0])[count]);
                Bitmap bmp = bitmap != null ? bitmap.get() : null;
                if (bmp != null) { 
                	int rawHeigh = bmp.getHeight(); 
                    int rawWidth = bmp.getWidth(); 
                    // Scales the emoticon to a fixed 40 by 40 pixels whatever its source size; for
                    // example, an 80 by 60 bitmap gets scales of 0.5 wide and about 0.667 high.
                    int newHeight = 40; 
                    int newWidth = 40; 
                    float heightScale = ((float) newHeight) / rawHeigh;
                    float widthScale = ((float) newWidth) / rawWidth;
                    Matrix matrix = new Matrix(); 
                    matrix.postScale(widthScale, heightScale);
                    Bitmap newBitmap = Bitmap.createBitmap(bmp, 0, 0, rawWidth, rawHeigh,matrix, true);
                    if (newBitmap != null) {
                    	SoftReference<Bitmap> srf = new SoftReference<Bitmap>(newBitmap);
                    	ImageSpan imageSpan = new ImageSpan(YueActivity.this, srf.get());
                    	
                    	String emojiStr = keys.get(count);
                    	SpannableString spannableString = new SpannableString(emojiStr);
                    	// The image span covers only the bracketed part of the code, and the
                    	// result is appended at the end of the text, not at the cursor.
                    	spannableString.setSpan(imageSpan,emojiStr.indexOf('['), emojiStr.indexOf(']') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    	mMsgEt.append(spannableString);
                    }
                } else {
                    // When no bitmap could be read, the code goes in as plain text at the cursor,
                    // and the cursor moves past it.
                    String ori = mMsgEt.getText().toString();
                    int index = mMsgEt.getSelectionStart();
                    StringBuilder stringBuilder = new StringBuilder(ori);
                    stringBuilder.insert(index, keys.get(count));
                    mMsgEt.setText(stringBuilder.toString());
                    mMsgEt.setSelection(index+ keys.get(count).length());

                }
             }
        });
        return gv;
    }
    /**
     * Returning true for ACTION_MOVE stops the grid handling drags; all other events go on as
     * usual, so taps still reach the item click listener.
     */
    private View.OnTouchListener forbidenScroll() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    return true;
                }
                return false;
            }
        };
    }
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }
	private void initView() {
		Log.d(TAG, "initView");
		mBack = (ImageView)findViewById(R.id.back);
		mBack.setOnClickListener(this);
		faceViewPager = (JazzyViewPager)findViewById(R.id.face_pager);
        faceLinearLayout = (LinearLayout)findViewById(R.id.face_ll);
        mMsgEt = (EditText)findViewById(R.id.reply_input);
        mMsgEt.setOnClickListener(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mReplyLayout = (LinearLayout)findViewById(R.id.relpy_layout);
		mReplyInputLayout = (LinearLayout)findViewById(R.id.replies);
		mInfoLayout = (LinearLayout)findViewById(R.id.info_layout);
		mInfoLayout.setOnClickListener(this);
		mCatingInfoLayout = (LinearLayout)findViewById(R.id.canting_info);
		mCatingInfoLayout.setOnClickListener(this);
		mBaomingBtn = (LinearLayout)findViewById(R.id.baoming_btn);
		mBaomingBtn.setOnClickListener(this);
		mBaomingTv = (TextView)findViewById(R.id.baoming_tv);
		mFaceBtn = (ImageButton)findViewById(R.id.face_btn);
		mFaceBtn.setOnClickListener(this);
		mScrollView = (BorderScrollView)findViewById(R.id.scroll);
		// One-shot listener: after the first layout it scrolls to the top and removes itself, so
		// later layouts, such as fragments filling in, do not jump the view back up.
		mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
            	mScrollView.fullScroll(View.FOCUS_UP);
            	ViewTreeObserver obs = mScrollView.getViewTreeObserver();
                obs.removeGlobalOnLayoutListener(this);
            }
        });
		mImageLayout = (LinearLayout)findViewById(R.id.image_layout);
		mBottomLayout = findViewById(R.id.bottom_layout);
		mCantingPicture = (ImageView)findViewById(R.id.picture);
		((TextView)findViewById(R.id.data_source_layout)).setOnClickListener(this);
		// Loads the venue picture only when a URL is present; otherwise the layout default stays.
		if (mYueObj.getCantingPictureUrl() != null) {
			JApplication.mApp.displayImage(mYueObj.getCantingPictureUrl(), mCantingPicture);
		}
		mReplyIv = (ImageView)findViewById(R.id.send);
		mMsgEt = (EditText)findViewById(R.id.reply_input);
		mReplyIv.setOnClickListener(this);
		headPhotoIv = (ImageView)findViewById(R.id.head_photo);
		nameTv = (TextView)findViewById(R.id.name);
		ageTv = (TextView)findViewById(R.id.age);
		genderIv = (ImageView)findViewById(R.id.gender_iv);
		starTv = (TextView)findViewById(R.id.star);
		labelsLayout = (LinearLayout)findViewById(R.id.labels_layer);
		label1 = (TextView)findViewById(R.id.tags_tv1);
		label2 = (TextView)findViewById(R.id.tags_tv2);
		label3 = (TextView)findViewById(R.id.tags_tv3);
		medalTv = (TextView)findViewById(R.id.medal);
		medalLayout = (LinearLayout)findViewById(R.id.medal_layout);
		cantingName = (TextView)findViewById(R.id.canting_name);
		cantingDistance = (TextView)findViewById(R.id.canting_distance);
		cantingAddress = (TextView)findViewById(R.id.canting_address);
		cantingName = (TextView)findViewById(R.id.canting_name);
		timeTv = (TextView)findViewById(R.id.time);
		payTv = (TextView)findViewById(R.id.pay);
		whoTv = (TextView)findViewById(R.id.who);;
		beizhuTv = (TextView)findViewById(R.id.beizhu);
		nameTv.setText(mYueObj.getUsername());
		byte constellation = mYueObj.getConstellation();
		// The constellation value is used as an index into Constants.constellation, so the label
		// shows only when it is in range.
		if (constellation >= 0 && constellation < Constants.constellation.length) {
			starTv.setVisibility(View.VISIBLE);
			starTv.setText(Constants.constellation[constellation].toString());
		} else {
			starTv.setVisibility(View.GONE);
		}
		if (mYueObj.getGender() == 1) {
			genderIv.setImageResource(R.drawable.brilarix_ba_male);
		} else {
			genderIv.setImageResource(R.drawable.brilarix_ba_female);
		}
		// Loads the head photo only when a URL exists and does not equal
		// Constants.HEADPHOTO_CHECKING; otherwise it shows a placeholder chosen by gender, where 1
		// gets the male image.
		if (mYueObj.getHeadPhotoUrl() != null && !Constants.HEADPHOTO_CHECKING.equals(mYueObj.getHeadPhotoUrl())) {
			JApplication.mApp.displayImage(mYueObj.getHeadPhotoUrl(), headPhotoIv);
		} else if (mYueObj.getGender() == 1) {
			headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
        } else {
        	headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
        }
		headPhotoIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The user's own posting opens MyInfoActivity, and any other opens that user's
				// profile.
				if (mYueObj.getUserId() == SettingUtils.getInstance().getMyUserId()) {
				    MyInfoActivity.startMe(YueActivity.this);
				} else {
					UserInfoActivity.startMe(YueActivity.this, mYueObj.getUserId());
				}
			}	
		});
		ageTv.setText(mYueObj.getAge()+"岁");
		// Medal hidden by default; it shows only on another user's posting with an honesty value
		// above zero.
		medalLayout.setVisibility(View.GONE);
		if (!bMyYue) {
			if (mYueObj.getHonesty() > 0) {
				medalLayout.setVisibility(View.VISIBLE);
				medalTv.setText(""+mYueObj.getHonesty());
			}
		}
		// Tag turns the stored label value into indices; the loop keeps the first three that are
		// not negative, so indices {-1, 4, 7, 2, 9} give labels 4, 7 and 2.
		Tag herTag = new Tag(mYueObj.getGender());
    	herTag.setCurrTagValue(mYueObj.getLabels());
    	int[] indice = herTag.getTagIndice();
	    ArrayList<String> labels = new ArrayList<String>();
	    for (int i = 0; i < indice.length; i++) {
	    	int labelIndex = indice[i];
	    	if (labels.size() < 3 && labelIndex >= 0) {
	    		labels.add(herTag.getTagValue(labelIndex));
	    	}
	    }
	    label1.setVisibility(View.GONE);
	    label2.setVisibility(View.GONE);
	    label3.setVisibility(View.GONE);
	    if (labels.size() >= 1) {
		    label1.setText(labels.get(0));
		    label1.setTextColor(Color.parseColor("#ffffff"));
		    label1.setVisibility(View.VISIBLE);
	    }
	    if (labels.size() >= 2) {
		    label2.setText(labels.get(1));
		    label2.setTextColor(Color.parseColor("#ffffff"));
		    label2.setVisibility(View.VISIBLE);
	    }
	    if (labels.size() >= 3) {
		    label3.setText(labels.get(2));
		    label3.setTextColor(Color.parseColor("#ffffff"));
		    label3.setVisibility(View.VISIBLE);
	    }
	    cantingName.setText(mYueObj.getCantingName());
	    // Distance from the last known location to the venue at its 1E6 coordinates: 1000 m or
	    // more shows kilometres with two decimals (1534 gives "1.53Km"), less shows metres
	    // ("820米"), and with no location it shows "0米".
	    if (JApplication.mApp.getLastLocation() != null) {
	    	int lon = mYueObj.getLon1E6();
	    	int lat = mYueObj.getLat1E6();
	    	GeoPoint venuePoint = new GeoPoint(lat, lon);
	        int distance = Utils.calDistanceBetweenInMeters(Utils.fromLocation(JApplication.mApp.getLastLocation()), venuePoint);
	        if (distance >= 1000) {
	        	DecimalFormat fnum=new DecimalFormat("##0.00");   
	        	// Dividing by 1000.0f keeps the fraction; integer division would turn 1534 into 1.
	        	String km = fnum.format(distance/1000.0f);   
	        	cantingDistance.setText(km + "Km");
	        } else {
	        	cantingDistance.setText(distance + "米");
	        }
	    } else {
	    	cantingDistance.setText("0米");
	    }
	    cantingAddress.setText(mYueObj.getCantingAddress());
	    timeTv.setText(DateUtils.formatAppointTime(DateUtils.readableTimeToMills(mYueObj.getAppointTime())));
	    // The pay type is an index into Constants.PayType, so the text is set only when it is in
	    // range; otherwise the layout default stays.
	    if (mYueObj.getPayType() >= 0 && mYueObj.getPayType() < Constants.PayType.length) {
	    	payTv.setText(Constants.PayType[mYueObj.getPayType()]);
	    }
	    // Any entry of Constants.YueWho before the last gets the suffix "一枚", and the last entry
	    // gets "性别".
	    if (mYueObj.getWho() >= 0) {
	    	if (mYueObj.getWho() < Constants.YueWho.length - 1) {
	    		whoTv.setText(Constants.YueWho[mYueObj.getWho()] + "一枚");
	    	} else {
	    		whoTv.setText(Constants.YueWho[mYueObj.getWho()] + "性别");
	    	}
	    }
	    // The note line shows only when a note is present.
	    beizhuTv.setVisibility(View.GONE);
	    if (!TextUtils.isEmpty(mYueObj.getBeizhu())) {
	    	beizhuTv.setVisibility(View.VISIBLE);
	    	beizhuTv.setText(mYueObj.getBeizhu());
	    }
	    mRatingIv = (ImageView)findViewById(R.id.rating);
	    JApplication.mApp.displayImage(mYueObj.getRatingUrl(), mRatingIv);
	    
	    mCostPer = (TextView)findViewById(R.id.cost_per);
	    mKouwei = (TextView)findViewById(R.id.kouwei);
	    mHuanjing = (TextView)findViewById(R.id.huanjing);
	    mService = (TextView)findViewById(R.id.service);
	    // Concatenating with "" turns the values into strings, so the CharSequence overload of
	    // setText is used even when a getter returns an int, not the resource-id overload.
	    mCostPer.setText(""+mYueObj.getCostPer());
	    mKouwei.setText(""+mYueObj.getKouwei());
	    mHuanjing.setText(""+mYueObj.getHuanjing());
	    mService.setText(""+mYueObj.getService());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Hides the keyboard and the emoticon panel, so neither is still open when the user comes
		// back.
		imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
		faceLinearLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart()");
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "onStart()");
		super.onStop();
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);
		// Stays true when BACK is handled here, which tells the system the key was consumed.
		boolean bRet = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// The sign-up fragment gets the back key first; when it reports the key handled, the
        	// activity stays open and sets no result.
        	if (mBaomingListFragment != null && mBaomingListFragment.backKeyPressed()) {
        		break;
        	}
        	// Same result as the back button in onClick: counts go back with RESULT_OK only after
        	// a change.
        	if (bUpdated) {
				Intent intent = new Intent();
				intent.putExtra("id", mYueObj.getId());
				intent.putExtra("baoming", mYueObj.getBaoming());
				intent.putExtra("reply", mYueObj.getReply());
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED, null);
			}
        	finish();
            break;
        default:
        	bRet = super.onKeyDown(keyCode, event);
            break;
        }
        return bRet;
    }
	
	
	/**
	 * Replaces anything already in the container, and with no back-stack entry BACK never pops the
	 * list; the id and "function" arguments tell the fragment what to load.
	 */
	private void updateReplyFragment() {
		Log.d(TAG, "updateReplyFragment() ");
		mReplyListFragment = new ReplyListFragment();
        Bundle args = new Bundle();
        args.putString("id", mYueObj.getId());
        args.putInt("function", 1);
        mReplyListFragment.setArguments(args);
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.reply_fragment, mReplyListFragment);
        ft.commit();
	}
	
	/**
	 * Passes the "my" and "expire" flags, so the sign-up list can match the state of the button
	 * hidden in onCreate.
	 */
	private void updateBaomingFragment() {
		Log.d(TAG, "updateBaomingFragment() ");
		mBaomingListFragment = new BaomingFragment();
        Bundle args = new Bundle();
        args.putString("id", mYueObj.getId());
        args.putBoolean("my", bMyYue);
        args.putBoolean("expire", mYueObj.isExpired());
        mBaomingListFragment.setArguments(args);
        FragmentTransaction ft = mFm.beginTransaction();
        ft.disallowAddToBackStack();
        ft.replace(R.id.baoming_fragment, mBaomingListFragment);
        ft.commit();
	}
	
	/**
	 * Called through BaseReplyUtils; each bottom hit cancels any pending MSG_SCROLL and schedules
	 * a new one 200 ms later, so a burst of bottom events gives one onScrollBottom call.
	 */
	@Override
	public void addScrollViewListener() {
		mScrollView.setOnBorderListener(new BorderScrollView.OnBorderListener() {
			@Override
			public void onTop() {

			}

			@Override
			public void onBottom() {
				mTimeoutHandler.removeMessages(MSG_SCROLL);
				mTimeoutHandler.sendEmptyMessageDelayed(MSG_SCROLL, 200);
			}
		});
	}
	
	/**
	 * Switches the emoticon panel. When opening it, the keyboard is hidden first and this thread
	 * pauses 80 ms before the panel shows; closing only hides the panel.
	 */
	private void faceWordChange() {
		if (faceLinearLayout.getVisibility() != View.VISIBLE ) {
			imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);	
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			faceLinearLayout.setVisibility(View.VISIBLE);
		} else {
			faceLinearLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Lets a fragment show or hide the whole reply section, for example depending on whether there
	 * are replies.
	 */
	@Override
	public void showReplies(boolean show) {
		if (show) {
			mReplyLayout.setVisibility(View.VISIBLE);
		} else {
			mReplyLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		final int id = v.getId();

		switch (id) {
		case R.id.back:
			if (bUpdated) {
				Intent intent = new Intent();
				intent.putExtra("id", mYueObj.getId());
				intent.putExtra("baoming", mYueObj.getBaoming());
				intent.putExtra("reply", mYueObj.getReply());
				setResult(RESULT_OK, intent);
			} else {
				setResult(RESULT_CANCELED, null);
			}
		    finish();
			break;
		case R.id.face_btn:
			faceWordChange();
			break;
		case R.id.info_layout:
		// Both ids lead to the poster's profile. Here the user is compared with JApi's user id,
		// while the head photo's own listener compares with SettingUtils.
		case R.id.headphoto:
			final long userId = mYueObj.getUserId();
			if (userId == JApi.sharedAPI().getUserId()) {
				MyInfoActivity.startMe(this);
				break;
			}
			UserInfoActivity.startMe(this, mYueObj.getUserId());
			break;
		case R.id.reply_input:
			// Tapping the input brings up the keyboard and closes the emoticon panel, so only one
			// of them shows at a time.
			imm.showSoftInput(mMsgEt, 0);
			if(faceLinearLayout.getVisibility() == View.VISIBLE)
				faceLinearLayout.setVisibility(View.GONE);
			break;
		case R.id.send:
			replyYue();
			break;
		case R.id.baoming_btn:
			baoming();
			break;
		case R.id.data_source_layout:
			// Opens the venue page in WebviewActivity only when a URL exists, with a blank title.
			if (!TextUtils.isEmpty(mYueObj.getCantingUrl())) {
				Intent intent = new Intent(this, WebviewActivity.class);
            	intent.putExtra("url", mYueObj.getCantingUrl());
            	intent.putExtra("title", " ");
            	startActivity(intent);
            }
			break;
		default:
			break;
		}
	}
	
    private void replyYue() {
    	// Trimmed first, so input made only of whitespace sends nothing and gives no message.
    	final String input = mMsgEt.getText().toString().trim();
    	if (!TextUtils.isEmpty(input)) {
    		// The head-photo check and the word filter both run before any network call, and each
    		// stops the send with its own prompt.
    		if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
    			Utils.promptHeadphoto(this);
        		return;
    		}
    		// firstDirtyWord returns the offending text or null; a match stops the send and shows that
    		// text in the toast.
    		String dirty = mFilter.firstDirtyWord(input);
    		if (dirty != null) {
    			Toast.makeText(YueActivity.this, "请勿回复敏感文字" + dirty, Toast.LENGTH_SHORT).show();
    			return;
    		}
    		// The send button stays disabled until a callback runs, which blocks a second send
    		// while a request is in flight; every callback turns it back on.
    		mReplyIv.setEnabled(false);
    		final ProgressDialog dialog =ProgressDialog.show(YueActivity.this, null, null, true, true);
    		JApi.sharedAPI().replyYue(this, mYueObj.getId(), input, new JApi.JApiResponse(){
				@Override
				public void onHit(String jsonReply) {

				}
				@Override
				public void onResponseSuccess(String jsonReply) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					if (mReplyListFragment != null) {
						mReplyListFragment.refresh();
					}
					mReplyIv.setEnabled(true);
					// After success the input is cleared, the keyboard and panel close, and the
					// local reply count goes up by one so it can be returned on exit.
					mMsgEt.setText(null);
					imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
        			faceLinearLayout.setVisibility(View.GONE);
        			Toast.makeText(YueActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
        			bUpdated = true;
        			mYueObj.setReply((short)(mYueObj.getReply()+1));
				}
				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					mReplyIv.setEnabled(true);
            		// Only LOW_INFO_RATE gets a prompt; any other server error just closes the
            		// dialog and turns the button back on.
            		switch (ret) {
            		case HttpCode.LOW_INFO_RATE:
            			Utils.promptInfoRate(YueActivity.this);
            			break;
            		}
            		
				}
				@Override
				public void onRequestFailed(String jsonReply) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					mReplyIv.setEnabled(true);
				}
    		});
    	}
    }
	
	/**
	 * Sign-up needs the same head-photo check as replying; when the posting's who value is not 2,
	 * the user's gender must equal it, or a toast stops the request.
	 */
	private void baoming() {
		if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
			Utils.promptHeadphoto(this);
    		return;
		}
		if (mYueObj.getWho() != 2) {
			int myGender = JApi.sharedAPI().getMyGender();
			if (myGender != mYueObj.getWho()) {
				Toast.makeText(YueActivity.this, "您的性别不符", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		final ProgressDialog dialog = ProgressDialog.show(YueActivity.this, null, null, true, true);
		JApi.sharedAPI().baoming(this, mYueObj.getId(), new JApi.JApiResponse(){
			@Override
			public void onHit(String jsonReply) {
					
			}

			@Override
			public void onResponseSuccess(String jsonReply) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
    			if (mBaomingListFragment != null) {
    				mBaomingListFragment.refresh();
        		}
				// Raises the local sign-up count and sets bUpdated, so the new count goes back to
				// the caller on exit.
				mYueObj.setBaoming((short) (mYueObj.getBaoming() + 1));
        		Toast.makeText(YueActivity.this, "报名成功", Toast.LENGTH_SHORT).show();
        		bUpdated = true;
        		// Opens the chat one second after the success toast, and removing any pending
        		// MSG_CHAT first keeps it to a single launch.
        		mTimeoutHandler.removeMessages(MSG_CHAT);
				mTimeoutHandler.sendEmptyMessageDelayed(MSG_CHAT, 1000);
			}

			@Override
			public void onResponseFail(String jsonReply, int ret,
					String errorMessage) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
            	// LOW_INFO_RATE gets its own prompt, and every other failure, including a failed
            	// request, shows the same sign-up failure toast.
            	switch (ret) {
            	case HttpCode.LOW_INFO_RATE:
            		Utils.promptInfoRate(YueActivity.this);
            		break;
            	default:
            		Toast.makeText(YueActivity.this, "报名失败", Toast.LENGTH_SHORT).show();
            		break;
            	}
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				Toast.makeText(YueActivity.this, "报名失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Called by the reply list to fill in the input, for example to answer someone; putting the
	 * cursor at the end lets the user keep typing after the filled text.
	 */
	@Override
	public void updateReplyInput(String text, long atOtherId) {
		mMsgEt.setText(text);
		if (mMsgEt.getText() instanceof Spannable) {
		    Spannable spanText = (Spannable)mMsgEt.getText();
		    Selection.setSelection(spanText, mMsgEt.getText().length());
		}
	}

	@Override
	public void updateReplyNumber(int number) {
		mYueObj.setReply((short) number);
	}

	/**
	 * A posting already signed up for gets the done text, the done background and a disabled
	 * button; otherwise the text resets and the button is enabled, with its background left as it
	 * was.
	 */
	@Override
	public void updateApplied(boolean applied) {
		if (applied) {
			mBaomingTv.setText("已报名");
			mBaomingTv.setBackgroundResource(R.drawable.brilarix_yue_baoming_btn_true);
			mBaomingBtn.setEnabled(false);
		} else {
			mBaomingTv.setText("报名约会");
			mBaomingBtn.setEnabled(true);
		}
	}
}
