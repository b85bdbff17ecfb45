/*
 * Shows one subject post with its publisher's profile details, text, images or video, and voice
 * clip. Below the post it hosts a reply list fragment and a reply box that has an emoticon picker,
 * and it offers likes and sharing to Weibo, WeChat and QQ. The subject arrives as a JSON string
 * extra and is parsed into a SubjectObj in onCreate. fillData pushes that object into the views,
 * and updateReplyFragment attaches the reply list for its id. Reply, like and share actions go
 * through JApi and SDK callbacks that change mSubject and the views. When the screen closes after
 * a successful reply, the changed subject is returned to the caller as the activity result, along
 * with the position it was given.
 */
package com.brilarix.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.LayoutInflater;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.adapter.FaceAdapter;
import com.brilarix.adapter.FacePageAdeapter;
import com.brilarix.entity.FaceQQ;
import com.brilarix.msg.HttpCode;
import com.brilarix.msg.SubjectObj;
import com.brilarix.ui.Fragment.ReplyListFragment;
import com.brilarix.utils.CharismaLevel;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.DirtyFilter;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.BorderScrollView;
import com.brilarix.view.CirclePageIndicator;
import com.brilarix.view.JazzyViewPager;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.wole56.sdk.Video;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also implements BaseReplyUtils, so the hosted ReplyListFragment can call back into it to fill
 * the reply box, update the reply count and toggle the reply area.
 */
public class SubjectActivity extends BaseFragmentActivity implements  View.OnClickListener, BaseReplyUtils {
    private final static String TAG = SubjectActivity.class.getSimpleName();
    private BorderScrollView mScrollView;

    private RelativeLayout mHeadLayout;
    private ImageView mHeadSeperateLineIv;
    private ImageView mHotFlagBtn;
    private ImageButton mFaceBtn;
    private ImageView mPlayBtn;
    private TextView mSubjectTitleTv;
    private TextView mContentTv;
    private ImageView mHeadPhotoIv;
    private FragmentManager mFm;
    private ReplyListFragment mReplyListFragment;
    private DirtyFilter mFilter;
    /**
     * Set to true only after a reply is sent successfully. On back, a true value makes the
     * activity return RESULT_OK with the modified subject JSON instead of RESULT_CANCELED.
     */
    private boolean bUpdated = false;

    private LinearLayout faceLinearLayout;
    private JazzyViewPager faceViewPager;
    /**
     * Index of the emoticon page in view, kept current by the indicator's page listener. The grid
     * click handler uses it to turn a cell position into a global emoticon index.
     */
    private int currentPage = 0;
    private FaceQQ mFace;
    private View mVoiceLo;
    private View mAgeLayout;
    private View mLocationLayout;
    private LinearLayout mVipLayout;
    private TextView mTimeTv;
    private TextView mNameTv;
    private TextView mHeightTv;
    private View mBottomLayout;
    private LinearLayout mImageLayout;
    private SeekBar mSeekBar;
    private ImageView mPlayView;
    private TextView mVoiceLen;
    private ImageView mPersonalIdVerifiedIv;
    private ImageView mWeiboBoundIv;
    private ImageView svipIv;
    private ImageView mMobileIv;
    private TextView mAgeTv;
    private TextView mLocationTv;
    private TextView mIncomeTv;
    private TextView mLikesTv;
    private ImageView mReplyIv;
    private EditText mMsgEt;
    private RelativeLayout mShareIv;
    private ImageView mBack;
    private RelativeLayout mShareLayout;
    private SubjectObj mSubject;
    /**
     * Id of the user being answered, set by updateReplyInput and sent with the next reply. It
     * stays 0 until set and is reset to 0 after a successful send.
     */
    private long atOthersId;
    private IWeiboShareAPI mWeiboShareAPI;
    private IWXAPI mWXApi;
    private Tencent mTencent;
    private TextView shareWechat;
    private TextView shareFriend;
    private TextView shareWeibo;
    private TextView shareQzone;

    /**
     * Each flag makes its SDK register lazily on the first share tap of that kind, so an SDK is
     * never created unless the user shares through it.
     */
    private boolean mWeiboInited = false;
    private boolean mQQInited = false;
    private boolean mWeChatInited = false;
    private RelativeLayout video_Thumb_Layout;
    private ImageView video_Thumb_Img;
    /**
     * Playback address read from the video lookup in fillData and used by the thumbnail's click
     * handler.
     */
    private String videoUrl;

    private InputMethodManager imm;
    private VoicePlayer mVoicePlayer;
    private String mSubjectId;
    /**
     * Caller-supplied list position, or -1 when absent, echoed back in the result intent so the
     * caller can tell which row changed.
     */
    private int mPosition = -1;
    /**
     * Snapshot of the emoticon map's keys in its iteration order. Grid cell indexes select from
     * this list and from the map's values by the same number, so the two orders must match.
     */
    private List<String> keys;
    private TextView mUserLevel;
    private ProgressBar mUserLevelProgBar;
    private LinearLayout mReplyLayout;
    private LinearLayout mReplyInputLayout;

    /**
     * The whole subject is serialized with getSubjectObj().toString() into the "json" extra, and
     * onCreate rebuilds it with new SubjectObj(JSONObject).
     */
    public static void start(Context context, SubjectObj fs) {
        Log.d(TAG, "start SubjectActivity, subjectId" + fs.getSubjectId());
        Intent intent = new Intent(context, SubjectActivity.class);
        intent.putExtra("json", fs.getSubjectObj().toString());
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brilarix_activity_subject);
        Log.d(TAG, "onCreate");

        mFm = getSupportFragmentManager();
        mFilter = new DirtyFilter(this);
        mVoicePlayer = new VoicePlayer(this);

        // initView must run first because initQQFace and fillData use the views it looks up, such
        // as faceViewPager, faceLinearLayout and mMsgEt.
        initView();

        initQQFace();

        // If parsing fails, the exception is only printed, so mSubject stays null and neither the
        // views nor the reply list are filled.
        if (getIntent().hasExtra("json")) {
            try {
                JSONObject obj = new JSONObject(getIntent().getExtras().getString("json"));
                mSubject = new SubjectObj(obj);
                fillData();
                updateReplyFragment();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (getIntent().hasExtra("mSubjectId")) {
            mSubjectId = getIntent().getExtras().getString("mSubjectId");
        }

        // getInt returns 0, not -1, if the extra exists but holds no int. mPosition keeps -1 only
        // when the key is missing.
        if (getIntent().hasExtra("position")) {
            mPosition = getIntent().getExtras().getInt("position");
        }

        // On recreation the launching intent is handed to the Weibo SDK, but only if its API
        // object already exists at this point.
        if (savedInstanceState != null) {
            if (mWeiboShareAPI != null) {
                mWeiboShareAPI.handleWeiboResponse(getIntent(), mWeiboResponse);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Log.d(TAG, "onSaveInstanceState");
        // Only a non-empty draft is saved, so onRestoreInstanceState finds null and leaves the box
        // untouched when nothing was typed.
        if (mMsgEt.getText().length() > 0) {
            savedInstanceState.putString("mReplyInput", mMsgEt.getText().toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "onRestoreInstanceState");
        if (savedInstanceState.getString("mReplyInput") != null) {
            mMsgEt.setText(savedInstanceState.getString("mReplyInput"));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A share result from the Weibo SDK comes back as a new intent to this existing activity.
        // setIntent replaces the stored intent so later getIntent calls see it, and then WeChat
        // gets its chance to read it.
        super.onNewIntent(intent);

        // Receive data from weibo android sdk
        if (mWeiboShareAPI != null) mWeiboShareAPI.handleWeiboResponse(intent, mWeiboResponse);

        // wechat 
        setIntent(intent);
        if (mWXApi != null) mWXApi.handleIntent(intent, wxEventHandler);
    }

    /**
     * Creates and registers the Weibo share API. onClick calls it at most once, guarded by
     * mWeiboInited, before shareSinaWeibo uses mWeiboShareAPI.
     */
    private void registerWeiBo() {
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");
        mWeiboShareAPI.registerApp();
    }

    /**
     * Creates and registers the WeChat API, then has it check the current intent at once, so a
     * pending WeChat response reaches wxEventHandler.
     */
    private void registerWeChat() {
        mWXApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        mWXApi.registerApp("YOUR_WECHAT_APP_ID");
        mWXApi.handleIntent(getIntent(), wxEventHandler);
    }

    /**
     * Builds the paged emoticon picker, with 20 faces per page and one GridView per page in a
     * JazzyViewPager plus a page indicator, then hides the panel until the face button opens it.
     */
    private void initQQFace() {

        mFace = new FaceQQ();

        Set<String> keySet = mFace.getFaceMap().keySet();

        keys = new ArrayList<String>();
        keys.addAll(keySet);

        List<View> mList = new ArrayList<View>();
        int size = 0;
        // The page count is the ceiling of faces / 20. For example, 45 faces gives 45 / 20 = 2
        // with remainder 5, so 3 pages, and exactly 40 gives 2.
        if (mFace.getFaceMap().size() % 20 == 0) {
            size = mFace.getFaceMap().size() / 20;
        } else {
            size = mFace.getFaceMap().size() / 20 + 1;
        }

        for (int i = 0; i < size; i++) {
            mList.add(getGridView(i));
        }

        FacePageAdeapter adapter = new FacePageAdeapter(mList, faceViewPager);
        faceViewPager.setAdapter(adapter);
        faceViewPager.setCurrentItem(currentPage);
        faceViewPager.setTransitionEffect(JazzyViewPager.TransitionEffect.Standard);

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.indicator);
        indicator.setViewPager(faceViewPager);
        adapter.notifyDataSetChanged();


        // The picker starts hidden. faceWordChange toggles it, and tapping the input, onPause or a
        // successful send hides it again.
        faceLinearLayout.setVisibility(View.GONE);

        // The listener is set on the indicator, which is linked to the pager, and it keeps
        // currentPage in step with the visible page for the index math in getGridView.
        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                currentPage = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Makes one 7-column page of the picker. FaceAdapter supplies the cells for page i, and the
     * click handler inserts the chosen emoticon into mMsgEt or, for cell 20, deletes text.
     */
    @SuppressWarnings("deprecation")
    private GridView getGridView(int i) {
        GridView gv = new GridView(this);
        gv.setNumColumns(7);
        gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        gv.setBackgroundColor(Color.TRANSPARENT);
        gv.setCacheColorHint(0);
        gv.setHorizontalSpacing(0);
        gv.setVerticalSpacing(0);
        gv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        gv.setGravity(Gravity.CENTER);
        gv.setAdapter(new FaceAdapter(SubjectActivity.this, i));
        // Consumes ACTION_MOVE so the grid itself never scrolls and horizontal swipes can be left
        // to the pager.
        gv.setOnTouchListener(forbidenScroll());
        gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // the 21st cell of each page is the delete button
                if (position == 20) {
                    // Deleting works at the cursor, and nothing happens when the cursor is at
                    // position 0.
                    int selection = mMsgEt.getSelectionStart();
                    String text = mMsgEt.getText().toString();
                    if (selection > 0) {
                        String tail = text.substring(selection - 1);
                        // tail is everything from one character before the cursor to the end, so
                        // it equals "]" only when the cursor is at the very end just after a "]".
                        // Then the text from the last "[" up to the cursor is removed as one
                        // emoticon key. For "hi[smile]" with the cursor at 9, this deletes 2..9
                        // and leaves "hi". In every other case one character is removed.
                        if ("]".equals(tail) && text.lastIndexOf("[") >= 0) {
                            int start = text.lastIndexOf("[");
                            int end = selection;
                            mMsgEt.getText().delete(start, end);
                        } else {
                            mMsgEt.getText().delete(selection - 1, selection);
                        }
                    }
                } else {
                    // Global emoticon index: page 2, cell 5 gives 2 * 20 + 5 = 45. It selects both
                    // the resource id, from the map's values, and the key text, from keys.
                    int count = currentPage * 20 + position;
                    WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(SubjectActivity.this,
                            (Integer) mFace.getFaceMap().values().toArray()[count]);
                    Bitmap bmp = bitmap != null ? bitmap.get() : null;
                    if (bmp != null) {
                        int rawHeigh = bmp.getHeight();
                        int rawWidth = bmp.getWidth();
                        // The bitmap is scaled to 40 x 40 pixels whatever its size. A 80 x 60
                        // source gets widthScale 0.5 and heightScale about 0.667.
                        int newHeight = 40;
                        int newWidth = 40;
                        float heightScale = ((float) newHeight) / rawHeigh;
                        float widthScale = ((float) newWidth) / rawWidth;
                        Matrix matrix = new Matrix();
                        matrix.postScale(widthScale, heightScale);
                        Bitmap newBitmap = Bitmap.createBitmap(bmp, 0, 0, rawWidth,
                                rawHeigh, matrix, true);
                        if (newBitmap != null) {
                            SoftReference<Bitmap> srf = new SoftReference<Bitmap>(newBitmap);
                            // The span covers the key from its "[" to just past its "]", so the
                            // image replaces the key's bracketed text while the underlying text
                            // still holds the key for sending.
                            ImageSpan imageSpan = new ImageSpan(SubjectActivity.this, srf.get());
                            String emojiStr = keys.get(count);
                            SpannableString spannableString = new SpannableString(emojiStr);
                            spannableString.setSpan(imageSpan,
                                    emojiStr.indexOf('['),
                                    emojiStr.indexOf(']') + 1,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            // append adds the emoticon at the end of the text, not at the cursor,
                            // unlike the fallback branch below.
                            mMsgEt.append(spannableString);

                        }
                    } else {
                        // When no bitmap can be loaded, the plain key text is inserted at the
                        // cursor instead, and the cursor is moved just past it. Inserting "[ok]"
                        // at index 3 leaves the selection at 7.
                        String ori = mMsgEt.getText().toString();
                        int index = mMsgEt.getSelectionStart();
                        StringBuilder stringBuilder = new StringBuilder(ori);
                        stringBuilder.insert(index, keys.get(count));
                        mMsgEt.setText(stringBuilder.toString());
                        mMsgEt.setSelection(index + keys.get(count).length());
                    }
                }
            }
        });
        return gv;
    }

    /**
     * Returns a listener that swallows only move events. Down and up events still pass, so item
     * clicks keep working.
     */
    private View.OnTouchListener forbidenScroll() {
        return new View.OnTouchListener() {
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
        mVoicePlayer.release();
    }

    /**
     * Looks up every view, wires all clickable ones to this activity's onClick, and adds two
     * one-shot layout listeners.
     */
    private void initView() {
        Log.d(TAG, "initView");

        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        mScrollView = (BorderScrollView) findViewById(R.id.scroll);
        // After the first layout pass the scroll view is scrolled to the top, and the listener
        // then removes itself so this happens once.
        mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mScrollView.fullScroll(View.FOCUS_UP);
                mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

        });

        mBack = (ImageView) findViewById(R.id.back);

        mHeadLayout = (RelativeLayout) findViewById(R.id.head_layout);
        mHeadSeperateLineIv = (ImageView) findViewById(R.id.head_seperate_line_iv);
        mHotFlagBtn = (ImageView) findViewById(R.id.hot_flag);
        faceViewPager = (JazzyViewPager)findViewById(R.id.face_pager);
        faceLinearLayout = (LinearLayout) findViewById(R.id.face_ll);
        mReplyLayout = (LinearLayout) findViewById(R.id.relpy_layout);
        mReplyInputLayout = (LinearLayout) findViewById(R.id.replies);
        mFaceBtn = (ImageButton) findViewById(R.id.face_btn);
        mPlayBtn = (ImageView) findViewById(R.id.play_btn);
        mSubjectTitleTv = (TextView) findViewById(R.id.subject_title);
        mContentTv = (TextView) findViewById(R.id.content);
        mHeadPhotoIv = (ImageView) findViewById(R.id.headphoto);
        mVoiceLo = findViewById(R.id.voice_layout);

        video_Thumb_Layout = (RelativeLayout) findViewById(R.id.video_Thumb_layout);
        video_Thumb_Img = (ImageView)findViewById(R.id.video_Thumbnail_img);
        ViewTreeObserver vto = video_Thumb_Img.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) video_Thumb_Img.getLayoutParams();
                // The thumbnail is sized from the display width: width is 0.75 of it and height is
                // 0.5625 of that width. A 1080-pixel display gives 810 x 455, since 810 * 0.5625 =
                // 455.625 is truncated.
                param.width = (int) (Utils.getDisplayWidth() * 0.75);
                param.height = (int) (param.width * 0.75 * 0.75);
                video_Thumb_Img.setLayoutParams(param);
                video_Thumb_Img.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        mTimeTv = (TextView) findViewById(R.id.time);
        mNameTv = (TextView) findViewById(R.id.name_tv);
        mHeightTv = (TextView) findViewById(R.id.height_tv);
        mAgeLayout = findViewById(R.id.age_lay);
        mLocationLayout = findViewById(R.id.location_lay);
        mVipLayout = (LinearLayout) findViewById(R.id.vip_lay);
        mBottomLayout = findViewById(R.id.bottom_layout);
        mImageLayout = (LinearLayout) findViewById(R.id.image_layout);
        mSeekBar = (SeekBar) findViewById(R.id.seekBar);
        mPlayView = (ImageView) findViewById(R.id.play);
        mVoiceLen = (TextView) findViewById(R.id.voice_len_tv);
        mPersonalIdVerifiedIv = (ImageView) findViewById(R.id.personalId_verified_iv);
        mWeiboBoundIv = (ImageView) findViewById(R.id.weibo_bound_iv);
        svipIv = (ImageView) findViewById(R.id.svip_flag);
        mMobileIv = (ImageView) findViewById(R.id.mobile_flag_iv);
        mAgeTv = (TextView) findViewById(R.id.age_tv);
        mLocationTv = (TextView) findViewById(R.id.location_tv);
        mIncomeTv = (TextView) findViewById(R.id.income);
        mLikesTv = (TextView) findViewById(R.id.likes_iv);
        mReplyIv = (ImageView) findViewById(R.id.send);
        mMsgEt = (EditText) findViewById(R.id.reply_input);
        mShareIv = (RelativeLayout) findViewById(R.id.share_subject_lay);
        mShareLayout = (RelativeLayout) findViewById(R.id.share_blank_layout);
        // The share panel starts hidden. The share button toggles it, and back, a tap on its blank
        // area or any share callback closes it.
        mShareLayout.setVisibility(View.GONE);

        shareWechat = (TextView) findViewById(R.id.share_wechat);
        shareFriend = (TextView) findViewById(R.id.share_friend);
        shareWeibo = (TextView) findViewById(R.id.share_weibo);
        shareQzone = (TextView) findViewById(R.id.share_qzone);

        mShareLayout.setOnClickListener(this);
        mShareIv.setOnClickListener(this);
        shareWechat.setOnClickListener(this);
        shareFriend.setOnClickListener(this);
        shareWeibo.setOnClickListener(this);
        shareQzone.setOnClickListener(this);
        mHeadPhotoIv.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mPlayView.setOnClickListener(this);
        mLikesTv.setOnClickListener(this);
        mFaceBtn.setOnClickListener(this);
        mMsgEt.setOnClickListener(this);
        mReplyIv.setOnClickListener(this);
    }

    /**
     * Copies mSubject into the views. It needs mSubject to be non-null and is run both from
     * onCreate and from the reload response.
     */
    private void fillData() {
        // Emoticon keys in the post text are drawn as images by
        // convertNormalStringToSpannableString.
        mContentTv.setText(convertNormalStringToSpannableString(mSubject.getContent()),
                TextView.BufferType.SPANNABLE);

        if (!TextUtils.isEmpty(mSubject.getSubject())) {
            mSubjectTitleTv.setVisibility(View.VISIBLE);
            mSubjectTitleTv.setText(mSubject.getSubject());
        }

        // A null URL or the HEADPHOTO_CHECKING marker shows a placeholder picked by the viewer's
        // own gender setting from SettingUtils, not the publisher's.
        if (mSubject.getPublisherHeadPhotoUrl() != null
                && !Constants.HEADPHOTO_CHECKING.equals(mSubject.getPublisherHeadPhotoUrl())) {
            JApplication.mApp.displayImage(mSubject.getPublisherHeadPhotoUrl(),
                    mHeadPhotoIv);
        } else {
            if (SettingUtils.getInstance().getMyGender() == 0) {
                mHeadPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
            } else {
                mHeadPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
            }
        }

        // The stored time string is converted to milliseconds and then formatted for display.
        mTimeTv.setText(DateUtils.formatDate(DateUtils.readableTimeToMills(mSubject.getTime())));
        mNameTv.setText(mSubject.getName());
        mHeightTv.setText(mSubject.getHeight() + "cm");

        // Video.getVideoAddress is called on the calling thread here. A null result or one with an
        // "err" key shows a disabled placeholder thumbnail without a play button.
        if (mSubject.getVideoId() != null) {
            JSONObject result = Video.getVideoAddress(SubjectActivity.this, mSubject.getVideoId());
            if (result != null && !result.has("err")) {
                try {
                    JSONObject info = result.getJSONObject("info");
                    String thumbImgUrl = info.getString("bimg");
                    // The playback URL is taken from the second entry, index 1, of "rfiles". A
                    // missing key or a shorter array throws a JSONException, which is only
                    // printed, so the thumbnail layout still becomes visible below.
                    videoUrl = info.getJSONArray("rfiles").getJSONObject(1).getString("url");
                    video_Thumb_Layout.setVisibility(View.VISIBLE);
                    video_Thumb_Img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Playback errors are swallowed, and a recent visit to the publisher
                            // is recorded whether or not play succeeds.
                            try {
                                Video.play(getApplicationContext(), videoUrl);
                            } catch (Exception e) {

                            }
                            JApi.sharedAPI().recentVisit(SubjectActivity.this,  mSubject.getPublisherId());
                        }
                    });
                    JApplication.mApp.displayImage(thumbImgUrl, video_Thumb_Img);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                video_Thumb_Img.setImageResource(R.drawable.brilarix_video_checking_bg);
                mPlayBtn.setVisibility(View.INVISIBLE);
                findViewById(R.id.play_btn_tv).setVisibility(View.INVISIBLE);
                video_Thumb_Img.setEnabled(false);
            }
            video_Thumb_Layout.setVisibility(View.VISIBLE);
        }

        // The length text is set even when the voice section is hidden.
        if (mSubject.getVoiceUrl() != null) {
            mVoiceLo.setVisibility(View.VISIBLE);
        }else{
            mVoiceLo.setVisibility(View.GONE);
        }
        mVoiceLen.setText(mSubject.getVoiceLength() + "");

        // A single URL ending in .gif, with no comma and compared in lowercase, uses the GIF view.
        // Anything else is split on commas into a grid.
        if (mSubject.getImageUrl() != null) {
            mImageLayout.setVisibility(View.VISIBLE);
            //only one gif
            if (!mSubject.getImageUrl().contains(",") && mSubject.getImageUrl().toLowerCase().endsWith(".gif")) {
                showGif();
            } else {
                showImages();
            }
        }else{
            mImageLayout.setVisibility(View.GONE);
        }

        // The verified, Weibo-bound and mobile badges are each shown when the matching flag is
        // set, and always for publisher id 998.
        if (mSubject.getPublisherId() != 998L
                && !mSubject.isPersonalIdVerified()) {
            mPersonalIdVerifiedIv.setVisibility(View.GONE);
        }else{
            mPersonalIdVerifiedIv.setVisibility(View.VISIBLE);
        }

        if (mSubject.getPublisherId() != 998L
                && !mSubject.isWeiboBound()) {
            mWeiboBoundIv.setVisibility(View.GONE);
        }else{
            mWeiboBoundIv.setVisibility(View.VISIBLE);
        }

        // sVip 1 and 2 choose between two logos. For any other value the badge's visibility is
        // left as the layout set it.
        if (mSubject.getSVip() == 1) {
            svipIv.setVisibility(View.VISIBLE);
            svipIv.setImageResource(R.drawable.brilarix_zhuanshi_corner_vip_logo_small);
        } else if (mSubject.getSVip() == 2) {
            svipIv.setVisibility(View.VISIBLE);
            svipIv.setImageResource(R.drawable.brilarix_zhuanshi_corner_svip_logo_small);
        }

        if (mSubject.getPublisherId() != 998L
                && !mSubject.isMobileVerified()) {
            mMobileIv.setVisibility(View.GONE);
        }else{
            mMobileIv.setVisibility(View.VISIBLE);
        }

        mAgeTv.setText(mSubject.getAge() + "");

        // The province index is bounds-checked before use. The city name is appended only for a
        // non-zero city, and the city index itself is not checked against cities[prov].
        int prov = mSubject.getCurrProvince();
        int city = mSubject.getCurrCity();
        if (prov>=0 && prov<Constants.provinces.length) {
            String location = Constants.provinces[prov];
            if (city != 0)
                location = location + Constants.cities[prov][city];
            mLocationTv.setText(location);
        }

        // Income 0 shows a fixed "not filled" text, and any other value indexes
        // Constants.incomeRanges directly.
        if (mSubject.getIncome() == 0) {
            mIncomeTv.setText("收入未填");
        } else {
            mIncomeTv.setText(Constants.incomeRanges[mSubject.getIncome()]);
        }

        mLikesTv.setText("" + mSubject.getZanNumber());
        updateZanDrawable();

        // Publisher id 998 hides the profile header, the separator line, the bottom bar and the
        // reply input.
        if (mSubject.getPublisherId() == 998L) {
            mBottomLayout.setVisibility(View.GONE);
            mReplyInputLayout.setVisibility(View.GONE);
            mHeadLayout.setVisibility(View.GONE);
            mHeadSeperateLineIv.setVisibility(View.GONE);
        }

        // Any publisher id up to 998 hides age and location and makes the VIP row invisible.
        if (mSubject.getPublisherId() <= 998) {
            mAgeLayout.setVisibility(View.GONE);
            mLocationLayout.setVisibility(View.GONE);
            mVipLayout.setVisibility(View.INVISIBLE);
        }

        // The hot flag shows for any positive quality value.
        if (mSubject.getQuality() > 0) {
            mHotFlagBtn.setVisibility(View.VISIBLE);
        }
        else {
            mHotFlagBtn.setVisibility(View.GONE);
        }

        mUserLevelProgBar = (ProgressBar) findViewById(R.id.progress_bar);
        mUserLevel = (TextView) findViewById(R.id.level_tv);
        int levelScore = mSubject.getUserLevel();
        mUserLevel.setText(CharismaLevel.getName(CharismaLevel.score2Level(levelScore)));
        // The bar's maximum is the minimum score of the next level and its progress is the raw
        // score, so the fill shows how close the score is to that next threshold.
        mUserLevelProgBar.setMax(CharismaLevel.getMinScore(CharismaLevel.nextLevel(levelScore)));
        mUserLevelProgBar.setProgress(levelScore);
    }

    /**
     * Lays out the comma-separated image URLs three to a row. Each row is a brilarix_pictures view
     * with slots image_iv0..image_iv2, and a tap opens the full-screen viewer at that image.
     */
    private void showImages() {
        String[] parts = mSubject.getImageUrl().split(",");
        LayoutInflater inflater = LayoutInflater.from(this);
        View picContainer = null;
        ImageView iv = null;
        // idx % 3 picks the slot and idx / 3 the row index. Five URLs give row 0 with slots 0, 1,
        // 2 and row 1 with slots 0, 1, and unused slots keep the layout's own visibility.
        for (int idx=0; idx<parts.length; idx++) {
            if (idx%3 == 0) {
                picContainer = inflater.inflate(R.layout.brilarix_pictures, null);
                mImageLayout.addView(picContainer, idx/3);
                iv = (ImageView) picContainer.findViewById(R.id.image_iv0);
            } else if (idx%3 == 1) {
                iv = (ImageView) picContainer.findViewById(R.id.image_iv1);
            } else if (idx%3 == 2) {
                iv = (ImageView) picContainer.findViewById(R.id.image_iv2);
            }

            iv.setVisibility(View.VISIBLE);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            JApplication.mApp.displayImage(parts[idx], iv);
            // The image index is stored as a tag, so the shared click logic knows which picture
            // the viewer should start on.
            iv.setTag(R.id.tag_first, idx);
            iv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSubject.getImageUrl()!=null) {
                        String[] parts = mSubject.getImageUrl().split(",");
                        // The click handler splits the URL string again. It opens GifActivity for
                        // a single .gif URL, compared case-sensitively here, and otherwise opens
                        // ShowLivingPicturesActivity with the full list and the tapped index.
                        if (parts.length == 1 && mSubject.getImageUrl().endsWith(".gif")) {
                            Intent intent = new Intent(SubjectActivity.this, GifActivity.class);
                            intent.putExtra("url", mSubject.getImageUrl());
                            startActivity(intent);
                        } else {
                            ArrayList<String> pictures = new ArrayList<String>();
                            for (String part : parts) {
                                pictures.add(part);
                            }

                            int curr = (Integer) v.getTag(R.id.tag_first);
                            Intent intent = new Intent(SubjectActivity.this,
                                    ShowLivingPicturesActivity.class);
                            intent.putStringArrayListExtra("pictures", pictures);
                            intent.putExtra("selection", curr);
                            intent.putExtra("isMy", false);
                            startActivity(intent);
                        }

                        // A recent visit to the publisher is recorded after either viewer is
                        // launched.
                        JApi.sharedAPI().recentVisit(SubjectActivity.this,  mSubject.getPublisherId());
                    }
                }
            });
        }
    }

    /**
     * Adds one GIF container at the top of the image layout. Tapping it opens GifActivity with the
     * same URL.
     */
    private void showGif() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View picContainer = inflater.inflate(R.layout.brilarix_gif, null);
        mImageLayout.addView(picContainer, 0);
        ImageView gifView = (ImageView) picContainer.findViewById(R.id.gif);
        JApplication.mApp.displayImage(mSubject.getImageUrl(), gifView);
        picContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SubjectActivity.this, GifActivity.class);
                intent.putExtra("url", mSubject.getImageUrl());
                startActivity(intent);
            }
        });
    }

    /**
     * The like button's background shows whether the viewer has already liked this subject, and is
     * refreshed after each optimistic change or rollback.
     */
    private void updateZanDrawable() {
        if (mSubject.isZan()) {
            mLikesTv.setBackgroundResource(R.drawable.brilarix_video_zan_true);
        } else {
            mLikesTv.setBackgroundResource(R.drawable.brilarix_video_zan_false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    /**
     * Leaving the screen hides the keyboard and the emoticon panel and stops any voice playback.
     * onDestroy later releases the player.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
        faceLinearLayout.setVisibility(View.GONE);
        if (mVoicePlayer != null) {
            mVoicePlayer.stop();
        }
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

    /**
     * Back first closes an open share panel. Only a second back sets the result and finishes,
     * using the same bUpdated logic as the on-screen back button.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bRet = true;
        Log.d(TAG, "onKeyDown " + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mShareLayout.getVisibility()==View.VISIBLE) {
                mShareLayout.setVisibility(View.GONE);
            } else {
                if (bUpdated) {
                    Intent intent = new Intent();
                    intent.putExtra("subject", mSubject.getSubjectObj().toString());
                    intent.putExtra("modify", true);
                    intent.putExtra("position", mPosition);
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    setResult(Activity.RESULT_CANCELED, null);
                }
                finish();
            }
            break;

        default:
            bRet = super.onKeyDown(keyCode, event);
            break;
        }
        return bRet;
    }

    /**
     * Each call builds a new ReplyListFragment for this subject id with function 0 and replaces
     * whatever occupies R.id.reply_fragment. mReplyListFragment always points at the newest one.
     */
    private void updateReplyFragment() {
        Log.d(TAG, "updateReplyFragment() ");
        mReplyListFragment = new ReplyListFragment();
        Bundle args = new Bundle();
        args.putString("id", mSubject.getSubjectId());
        args.putInt("function", 0);
        mReplyListFragment.setArguments(args);
        FragmentTransaction ft = mFm.beginTransaction();
        // The swap is kept off the back stack, so the back key never returns to an earlier reply
        // list.
        ft.disallowAddToBackStack();
        ft.replace(R.id.reply_fragment, mReplyListFragment);
        ft.commit();
    }

    /**
     * When the scroll view hits bottom, a delayed message asks the reply list to load more.
     */
    @Override
    public void addScrollViewListener() {
        mScrollView.setOnBorderListener(new BorderScrollView.OnBorderListener() {
            @Override
            public void onTop() {
            }

            @Override
            public void onBottom() {
                // laod more when last is visible.
                mTimeoutHandler.removeMessages(0);
                // Removing any pending message before posting a new one debounces repeated bottom
                // events. Only the last one within 200 ms triggers onScrollBottom.
                mTimeoutHandler.sendEmptyMessageDelayed(0, 200);
            }
        });
    }

    // 0: reply more
    private Handler mTimeoutHandler=new Handler() {
        // Message 0 forwards the bottom-of-scroll event to the current reply fragment, if one
        // exists.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: //reply
                if (mReplyListFragment != null) {
                    mReplyListFragment.onScrollBottom();
                }
                break;
            }
        }
    };

    /**
     * Toggles the emoticon panel. When opening, the keyboard is hidden first and the thread waits
     * 80 ms before the panel is shown.
     */
    private void faceWordChange() {
        if (faceLinearLayout.getVisibility() != View.VISIBLE) {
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
     * Required by BaseReplyUtils and intentionally left empty on this screen.
     */
    @Override public void updateApplied(boolean applied) {
        // N/A
    }

    /**
     * Lets the reply fragment show or hide the reply area, using GONE so it takes no space when
     * hidden.
     */
    @Override public void showReplies(boolean show) {
        if (show){
            mReplyLayout.setVisibility(View.VISIBLE);
        }else{
            mReplyLayout.setVisibility(View.GONE);
        }
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.back:
            // Like the back key, this returns the changed subject and mPosition only after a
            // successful reply, and otherwise RESULT_CANCELED.
            if (bUpdated) {
                Intent intent = new Intent();
                intent.putExtra("subject", mSubject.getSubjectObj().toString());
                intent.putExtra("modify", true);
                intent.putExtra("position", mPosition);
                setResult(Activity.RESULT_OK, intent);
            } else {
                setResult(Activity.RESULT_CANCELED, null);
            }
            finish();
            break;

        case R.id.face_btn:
            faceWordChange();
            break;

        case R.id.play:
            if (mVoicePlayer != null && mSubject.getVoiceUrl()!=null) {
                // The play button toggles: it stops if this URL is playing, and otherwise starts
                // playback that drives mSeekBar. The completion listener resets the icon and the
                // seek bar.
                if (mVoicePlayer.isPlaying(mSubject.getVoiceUrl())) {
                    mVoicePlayer.stop();
                    mPlayView.setBackgroundResource(R.drawable.brilarix_main_play_up);
                } else {
                    mVoicePlayer.play(mSubject.getVoiceUrl(), mSeekBar);
                    mPlayView.setBackgroundResource(R.drawable.brilarix_main_pause_up);
                    mVoicePlayer.setCompletionListener(new VoicePlayer.VoicePlayerCompletionListener() {

                        @Override
                        public void onComplete() {
                            if (mPlayView != null) {
                                mPlayView.setBackgroundResource(R.drawable.brilarix_main_play_up);
                            }

                            if (mSeekBar != null) {
                                mSeekBar.setProgress(0);
                            }
                        }
                    });
                }
            }
            break;

        case R.id.share_subject_lay:
            if (mShareLayout.getVisibility()==View.VISIBLE) {
                mShareLayout.setVisibility(View.GONE);
            } else {
                mShareLayout.setVisibility(View.VISIBLE);
            }
            break;

        // Tapping the input shows the keyboard and closes the emoticon panel, so only one of them
        // covers the screen.
        case R.id.reply_input:
            imm.showSoftInput(mMsgEt, 0);
            if (faceLinearLayout.getVisibility() == View.VISIBLE)
                faceLinearLayout.setVisibility(View.GONE);
            break;


        case R.id.send:
            replySubject();
            break;

        case R.id.headphoto:
            // The avatar opens the viewer's own profile when they are the publisher, and otherwise
            // that user's profile.
            if (mSubject.getPublisherId() == JApi.sharedAPI().getUserId()) {
                MyInfoActivity.startMe(this);
            } else {
                UserInfoActivity.startMe(this, mSubject.getPublisherId());
            }
            break;

        // The publisher tapping their own likes sees the list of who liked the subject. Anyone
        // else goes through the like checks below.
        case R.id.likes_iv:
            if (mSubject.getPublisherId() == SettingUtils.getInstance().getMyUserId()) {
                UserListActivity.startZanSubject(this, mSubject.getSubjectId());
            } else {
                // For publisher ids above 999, liking between users of the same gender is refused
                // with a toast.
                if (mSubject.getPublisherId() > 999
                        && mSubject.getGender() == SettingUtils.getInstance().getMyGender()) {
                    Toast.makeText(this, "不支持同性之间互赞", Toast.LENGTH_SHORT).show();
                } else {
                    // A head-photo pass value below 2 prompts for a head photo instead of liking.
                    if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                        Utils.promptHeadphoto(this);
                    } else {
                        if (mSubject.isZan()) {
                            Toast.makeText(this, "您已经赞过", Toast.LENGTH_SHORT).show();
                        } else {
                            // The like is applied locally before the request: flag set, count plus
                            // one and drawable updated. The button is disabled until mZanResponse
                            // re-enables it, which blocks double taps.
                            mSubject.setZan(true);
                            mSubject.setZanNumber((short) (mSubject.getZanNumber() + 1));
                            mLikesTv.setText("" + mSubject.getZanNumber());
                            updateZanDrawable();
                            mLikesTv.setEnabled(false);
                            JApi.sharedAPI().zanSubject(this, mSubject.getSubjectId(), mZanResponse);
                        }
                    }
                }
            }
            break;

        case R.id.share_blank_layout:
            mShareLayout.setVisibility(View.GONE);
            break;

        case R.id.share_wechat:
            // The flag is set before registering, so each SDK is created at most once per activity
            // even if sharing is tapped again.
            if (!mWeChatInited) {
                mWeChatInited = true;
                registerWeChat();
            }
            sendWeChatCata("wechat");
            break;

        case R.id.share_friend:
            if (!mWeChatInited) {
                mWeChatInited = true;
                registerWeChat();
            }
            sendWeChatCata("friend");
            break;

        case R.id.share_weibo:
            if (!mWeiboInited) {
                mWeiboInited = true;
                registerWeiBo();
            }
            shareSinaWeibo();
            break;

        // The Tencent instance is created on first use and reused for later QQ shares.
        case R.id.share_qzone:
            if (!mQQInited) {
                mQQInited = true;
                mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
            }
            shareQzone();
            break;
        }
    }

    /**
     * Reload handler: it replaces mSubject with the first entry of the "subjects" array, keeping
     * the old one on parse errors or an empty array, then refills the views and rebuilds the reply
     * list. Every outcome shows the raw reply in a toast.
     */
    private JApi.JApiResponse response = new JApi.JApiResponse() {
        @Override
        public void onResponseSuccess(String jsonReply) {
            try {
                JSONArray subjectArray = new JSONObject(jsonReply).getJSONArray("subjects");
                if (subjectArray != null && subjectArray.length() > 0) {
                    JSONObject obj = subjectArray.getJSONObject(0);
                    mSubject = new SubjectObj(obj);
                }
            } catch (JSONException e) {
            }
            Toast.makeText(SubjectActivity.this, jsonReply, Toast.LENGTH_LONG).show();
            fillData();
            updateReplyFragment();
        }

        @Override
        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
            Toast.makeText(SubjectActivity.this, jsonReply, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onRequestFailed(String jsonReply) {
            Toast.makeText(SubjectActivity.this, jsonReply, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onHit(String jsonReply) {
            Toast.makeText(SubjectActivity.this, jsonReply, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Completes the optimistic like. Success only re-enables the button, while a failed response
     * or request rolls the flag and count back before re-enabling it.
     */
    JApi.JApiResponse mZanResponse = new JApi.JApiResponse() {
        @Override
        public void onResponseSuccess(String jsonReply) {
            mLikesTv.setEnabled(true);
        }

        @Override
        public void onResponseFail(String jsonReply, int ret, String errorMessage) {
            // Rolls back exactly the +1 made in onClick, so the count returns to its value before
            // the tap.
            mSubject.setZan(false);
            mSubject.setZanNumber((short) (mSubject.getZanNumber() - 1));
            mLikesTv.setText("" + mSubject.getZanNumber());
            updateZanDrawable();
            mLikesTv.setEnabled(true);
        }

        @Override
        public void onRequestFailed(String jsonReply) {
            mSubject.setZan(false);
            mSubject.setZanNumber((short) (mSubject.getZanNumber() - 1));
            mLikesTv.setText("" + mSubject.getZanNumber());
            updateZanDrawable();
            mLikesTv.setEnabled(true);
        }

        @Override
        public void onHit(String jsonReply) {
        	
        }
    };
    /**
     * Sends the trimmed reply text. Empty input does nothing, and a missing head photo or a word
     * from the filter stops the send with a prompt or toast.
     */
    private void replySubject() {
        String input = mMsgEt.getText().toString().trim();

        if (!TextUtils.isEmpty(input)) {
            if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
                Utils.promptHeadphoto(this);
                return;
            }
            // firstDirtyWord returns the first offending word, which is shown in the toast, or null when
            // the text passes.
            String dirty = mFilter.firstDirtyWord(input);
            if (dirty != null) {
                Toast.makeText(this, "请勿回复敏感文字" + dirty, Toast.LENGTH_SHORT).show();
            } else {
                // Sending is disabled and a cancelable progress dialog shown until one of the
                // callbacks runs. Each callback dismisses the dialog and re-enables the button.
                mReplyIv.setEnabled(false);
                final ProgressDialog dialog = ProgressDialog
                        .show(this, null, null, true, true);

                // atOthersId is whatever updateReplyInput last set, 0 if it was never called. A
                // successful send clears it.
                JApi.sharedAPI().replySubject(this, mSubject.getSubjectId(), input,
                        null, null, (short) 0, atOthersId, new JApi.JApiResponse() {
                    @Override
                    public void onHit(String jsonReply) {
                    }

                    @Override
                    public void onResponseSuccess(String jsonReply) {
                        // Success refreshes the reply list, clears the input and the reply target,
                        // hides the keyboard and the face panel, then reads "earnIb" from the
                        // reply and shows a bonus toast only when it is positive.
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        if (mReplyListFragment != null) {
                            mReplyListFragment.refresh();
                        }
                        mReplyIv.setEnabled(true);
                        mMsgEt.setText(null);
                        atOthersId = 0;
                        imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
                        faceLinearLayout.setVisibility(View.GONE);
                        try {
                            Toast.makeText(SubjectActivity.this, "回复成功", Toast.LENGTH_SHORT).show();
                            JSONObject jRet = new JSONObject(jsonReply);
                            int n = jRet.getInt("earnIb");
                            if (n > 0) {
                                Toast.makeText(SubjectActivity.this,
                                        "首次评论异性主题，赠送您" + n + "个爱币", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // This is outside the try, so the subject counts as changed even when
                        // "earnIb" is missing and the parse throws.
                        bUpdated = true;
                    }

                    @Override
                    public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        mReplyIv.setEnabled(true);
                        // Among failure codes, only LOW_INFO_RATE gets a specific prompt, and the
                        // others just re-enable sending.
                        switch (ret) {
                        case HttpCode.LOW_INFO_RATE:
                            Utils.promptInfoRate(SubjectActivity.this);
                            break;
                        }
                    }

                    @Override
                    public void onRequestFailed(String jsonReply) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        mReplyIv.setEnabled(true);
                    }
                });
            }
        }
    }

    /*
     * cata: "friend" - moments, otherwise - chat session
     */
    private void sendWeChatCata(String cata){
        // Shares a web page link whose description is the subject text and whose thumbnail comes
        // from the icon_small resource, converted to bytes for the message.
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "http://app.qq.com/#id=detail&appid=YOUR_APPSTORE_APP_ID";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "心动相遇";
        msg.description = mSubject.getContent();

        Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.icon_small);
        msg.thumbData = ImageUtils.Bitmap2Bytes(thumb);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        // The "friend" category posts to the WeChat timeline, and any other value sends to a chat
        // session.
        req.scene = (cata == "friend") ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        mWXApi.sendReq(req);
    }

    /* Receive share respose from weibo android sdk  
     * BaseResponse.errCode
     *  -- SUCCESS 0
     *  -- CANCEL 1
     *  -- ERROR 2
     */
    private IWeiboHandler.Response mWeiboResponse = new IWeiboHandler.Response() {
        // Weibo share result: the share panel is closed, and a success also reports the share task
        // to the server as "weibo".
        @Override
        public void onResponse(BaseResponse baseResp) {
            mShareLayout.setVisibility(View.GONE);
            switch (baseResp.errCode) {
            case WBConstants.ErrorCode.ERR_OK:
                Toast.makeText(SubjectActivity.this, "微博成功分享", Toast.LENGTH_LONG).show();
                JApi.sharedAPI().shareTaskURL(SubjectActivity.this, "weibo");
                Toast.makeText(SubjectActivity.this, R.string.weibosdk_demo_toast_share_success, Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_CANCEL:
                Toast.makeText(SubjectActivity.this, R.string.weibosdk_demo_toast_share_canceled, Toast.LENGTH_LONG).show();
                break;
            case WBConstants.ErrorCode.ERR_FAIL:
                Toast.makeText(SubjectActivity.this,
                        getString(R.string.weibosdk_demo_toast_share_failed) + "Error Message: " + baseResp.errMsg,
                        Toast.LENGTH_LONG).show();
                break;
            }
        }
    };

    /* Receive respose from wechat sdk 
     * errCode:
     *  -- success 0
     *  -- error_cancel -2
     *  -- error_deny -4
     */
    private IWXAPIEventHandler wxEventHandler = new IWXAPIEventHandler() {

        @Override
        public void onReq(BaseReq req) {
        }

        // WeChat result: the panel is closed and each error code is mapped to a string resource,
        // with unknown codes getting errcode_unknown. Exactly one result toast always follows,
        // plus an extra toast and a "weixin" task report on success.
        @Override
        public void onResp(BaseResp resp) {
            mShareLayout.setVisibility(View.GONE);
            int result = 0;
            switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                Toast.makeText(SubjectActivity.this, "微信成功分享", Toast.LENGTH_LONG).show();
                JApi.sharedAPI().shareTaskURL(SubjectActivity.this, "weixin");
                result = R.string.errcode_success;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                result = R.string.errcode_cancel;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                result = R.string.errcode_deny;
                break;
            default:
                result = R.string.errcode_unknown;
                break;
            }

            Toast.makeText(SubjectActivity.this, result, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Makes a transaction id from the type prefix and the current time in milliseconds, or from
     * the time alone for a null type. "webpage" gives "webpage" followed by the millisecond count.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Posts the subject text with an appended credit line as a Weibo text message. mWeiboShareAPI
     * must already be registered, which onClick ensures.
     */
    private void shareSinaWeibo() {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        TextObject textObject = new TextObject();
        textObject.text = mSubject.getContent() + "(分享自 @心动网 心动相遇 客户端。下载地址 http://www.heartbeat-dating.example )";
        weiboMessage.textObject = textObject;
        
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        mWeiboShareAPI.sendRequest(request);
    }

    /**
     * Shares to QQ through the Tencent SDK with a fixed title, the subject text as summary, and
     * fixed target and image URLs.
     */
    private void shareQzone(){
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", "心动相遇");
        params.putString("summary", mSubject.getContent());
        params.putString("targetUrl", "http://www.heartbeat-dating.example");
        params.putString("imageUrl", "http://www.heartbeat-dating.example/share_logo.png");
        params.putString("appName", "心动相遇");
        params.putInt("cflag", 1);
        // All three outcomes close the share panel. Only onComplete reports the share task, as
        // "qzone".
        mTencent.shareToQQ(SubjectActivity.this, params, new IUiListener() {
            @Override
            public void onError(UiError e) {
                Toast.makeText(SubjectActivity.this,e.errorMessage,Toast.LENGTH_SHORT).show();
                mShareLayout.setVisibility(View.GONE);
            }

            @Override
            public void onCancel() {
                Toast.makeText(SubjectActivity.this,"取消分享",Toast.LENGTH_SHORT).show();   
                mShareLayout.setVisibility(View.GONE);
            }

            @Override
            public void onComplete(Object response) {
                Toast.makeText(SubjectActivity.this,"分享成功",Toast.LENGTH_SHORT).show();
                JApi.sharedAPI().shareTaskURL(SubjectActivity.this, "qzone");
                mShareLayout.setVisibility(View.GONE);
            }

        });
    }

    /**
     * Called by the reply fragment to answer someone: it stores their id for the next send, fills
     * the box with the given text and moves the cursor to the end.
     */
    @Override public void updateReplyInput(String text, long replyerId) {
        atOthersId = replyerId;
        mMsgEt.setText(text);
        Spannable spanText = (Spannable)mMsgEt.getText();
        if (mMsgEt.getText() instanceof Spannable) {
            Selection.setSelection(spanText, mMsgEt.getText().length());
        }
    }

    /**
     * Keeps the cached subject's reply count in step with the fragment. The cast to short keeps
     * only the low 16 bits of larger numbers.
     */
    @Override public void updateReplyNumber(int num) {
        mSubject.setReplyNumber((short)num);
    }
    
    /**
     * Turns emoticon keys in a message into inline images. Any bracketed run of non-space
     * characters that is a key in the face map and at most 7 characters long, brackets included,
     * gets an ImageSpan.
     */
    private CharSequence convertNormalStringToSpannableString(String message) {
        Pattern FACE_KEY = Pattern.compile("\\[(\\S+?)\\]");

        String hackTxt;
        // A message that both starts with "[" and ends with "]" gets one trailing space, so the
        // last matched key is no longer the final character of the text.
        if (message.startsWith("[") && message.endsWith("]")) {
            hackTxt = message + " ";
        } else {
            hackTxt = message;
        }
        SpannableString value = SpannableString.valueOf(hackTxt);

        Matcher matcher = FACE_KEY.matcher(value);
        while (matcher.find()) {
            String key = matcher.group(0);
            int keyStart = matcher.start();
            int keyEnd = matcher.end();
            // The length check uses the whole match: "[smile]" is 7 characters and qualifies,
            // while "[abcdefg]" is 9 and stays plain text.
            if (keyEnd - keyStart < 8) {
                if (mFace.getFaceMap().containsKey(key)) {
                    int face = mFace.getFaceMap().get(key);
                    WeakReference<Bitmap> weak = ImageUtils.readBitMapFromResource(this, face);
                    // Keys whose bitmap cannot be loaded are left as plain text, and the loop goes
                    // on to the next match.
                    Bitmap bmp = weak != null ? weak.get() : null;
                    if (bmp != null) {
                        ImageSpan span = new ImageSpan(this, bmp,
                                ImageSpan.ALIGN_BASELINE);
                        value.setSpan(span, keyStart, keyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }
        return value;
    }
       
}
