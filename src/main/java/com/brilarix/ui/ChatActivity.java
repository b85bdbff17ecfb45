/*
 * Runs a one-to-one chat screen. It loads the conversation from the local chat database one page
 * at a time. It sends text, face emoticons, hold-to-record voice clips and pictures through JApi,
 * then saves each accepted outgoing message locally and appends it to the list. The menu popup
 * toggles follow, block and screen state and files reports with a screenshot. The fields set by
 * handleIntent (accepterUserId, name, head URL) drive every request. RECODE_STATE is shared
 * between the touch handler on the UI thread and the recording thread. Because getIntentInf
 * touches views, initView must run before handleIntent, and initData must build the face maps
 * before the face pages are created.
 */
package com.brilarix.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.JApi.JApiResponse;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.adapter.FaceAdapter;
import com.brilarix.adapter.FaceBigAdapter;
import com.brilarix.adapter.FacePageAdeapter;
import com.brilarix.adapter.MessageAdapter;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.entity.ChatHistory;
import com.brilarix.entity.FaceAi;
import com.brilarix.entity.FaceDa;
import com.brilarix.entity.FaceQQ;
import com.brilarix.msg.HttpCode;
import com.brilarix.utils.AudioRecorder;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.DirtyFilter;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.MusicPlayer;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.CirclePageIndicator;
import com.brilarix.view.JazzyViewPager;
import com.brilarix.view.JazzyViewPager.TransitionEffect;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私聊页面
 */
public class ChatActivity extends BaseActivity implements OnClickListener, OnTouchListener, TextWatcher,
		OnDismissListener, OnCheckedChangeListener {

	private final static String TAG = "ChatAcitvity";
	/**
	 * Path, relative to the cache base directory, of the most recent camera capture. It is set
	 * when the camera is launched, read back in onActivityResult and deleted in onDestroy. Because
	 * it is static, every instance of the activity sees the last value written.
	 */
	private static String CAMERA_FILE_PATH;
	/**
	 * Marks the gift screen's result in onActivityResult; a RESULT_OK there reloads the first
	 * history page.
	 */
	private static final int BUY_GIFT_REQUEST_CODE = 1;

	/**
	 * Packs the three extras that getIntentInf reads back. A userId of 0 hides the input area, and
	 * ids up to 999 hide the menu and gift buttons.
	 */
	public static void startMe(Activity context, long userId, String userName, String userHeadPhotoUrl) {
		Log.d(TAG, "startMe");
		Intent intent = new Intent(context, ChatActivity.class);
		intent.putExtra("accepterUserId", userId);
		intent.putExtra("accepterName", userName);
		intent.putExtra("accepterHeadPhotoUrl", userHeadPhotoUrl);
		context.startActivity(intent);
	}

	// 私聊录音
	private Thread mRecThread;
	/**
	 * Recording dialog, created anew on each press by showVoiceDialog and dismissed either on
	 * release or when the recording thread reaches the time limit.
	 */
	private Dialog mDialog;

	private MessageAdapter mAdapter;
	private InputMethodManager imm;
	private long accepterUserId;
	private String accepterName;
	private String accepterHeadPhotoUrl;
	/**
	 * Timestamp of the current press. It names both the AudioRecorder target ("ChatVoice/<ts>")
	 * and the file that getAmrFile rebuilds, so both must read the same value.
	 */
	private long mRecName_byTime;
	/**
	 * Upper limit in seconds checked by the recording thread; a value of 0 disables the limit
	 * because of the maxSeconds != 0 test.
	 */
	private int maxSeconds = 30;
	/**
	 * Shortest accepted recording in seconds; releases before this show the warning toast instead
	 * of sending.
	 */
	private int minSeconds = 1;
	/**
	 * Holds one of RECORD_NO, RECORD_ING or RECODE_ED. It is written on the UI thread by onTouch
	 * and the handler, and polled by the recording thread's loop.
	 */
	private int RECODE_STATE = 0;

	private int RECORD_NO = 0; // 不在录音

	private int RECORD_ING = 1; // 正在录音

	private int RECODE_ED = 2; // 完成录音

	/**
	 * Grows by 0.2 every 200 ms in the recording thread. sendVoice also sets it to -1 when it
	 * uploads a picture.
	 */
	private float recodeTime = 0.0f; // 录音时长，如果录音时间太短则录音失败

	/**
	 * Last amplitude sampled by the recording thread; setDialogImage maps it to one of the volume
	 * images.
	 */
	private double voiceValue = 0.0; // 录音的音量值

	// 表情
	private int mQQCurrentPage = 0;

	/**
	 * Page shown in the second face pager, updated by its indicator listener. A grid click turns a
	 * position into a map index as page * 8 + position.
	 */
	private int mAiCurrentPage = 0;

	/**
	 * Same role as mAiCurrentPage, for the third face pager, with 8 faces per page.
	 */
	private int mDaCurrentPage = 0;

	// 视图
	private ImageView mSendImg;
	private ImageView checkGallery;
	private ImageView checkPhoto;
	private ImageView checkMore;
	private ImageView mMoreSend;
	private ImageView mRecVolImg;
	private ImageButton mFaceBtn;
	private ImageButton mCheckVoiceBtn;
	private ImageButton mCheckWordBtn;
	/**
	 * Hold-to-record button. Its touch events go to onTouch, where down starts recording, moving
	 * above the button arms cancel, and up stops recording.
	 */
	private Button mRec_Btn;
	private JazzyViewPager qqFaceViewPager;
	private JazzyViewPager aiFaceViewPager;
	private JazzyViewPager daFaceViewPager;
	private CirclePageIndicator mIndicatorQQ;
	private CirclePageIndicator mIndicatorAi;
	private CirclePageIndicator mIndicatorDa;
	private ListView mListView;
	private LinearLayout faceLinearLayout;
	private LinearLayout moreLayout;
	private EditText mMsgEt;
	private ImageView qqFace;
	private ImageView aiFace;
	private ImageView daFace;
	private ImageView mMenu;
	/**
	 * Used only as the anchor view for showing the menu popup centred.
	 */
	private ImageView mNull;
	private ImageView mGift;
	private TextView mChatUserName;

	// 表情数据
	private FaceQQ mFaceQQ;
	private FaceAi mFaceAi;
	private FaceDa mFaceDa;
	/**
	 * Keys of each face map in iteration order. The click handlers pair index i of these lists
	 * with values().toArray()[i] of the same map, which relies on one unchanged map listing keys
	 * and values in the same order.
	 */
	private List<String> mQQKeys;
	private List<String> mAiKeys;
	private List<String> mDaKeys;

	/**
	 * Track whether the face panel and the more-options panel are open. The back key closes them
	 * before it leaves the screen.
	 */
	private boolean isFaceShow = false;
	private boolean isMoreCheckShow = false;

	// PopupWindow
	private PopupWindow mChatPop;
	/**
	 * Rows of the menu popup; each is routed through onClick by its view id.
	 */
	private RelativeLayout mAttention;
	private RelativeLayout mPingbi;
	private RelativeLayout mBlack;
	private RelativeLayout mReport;

	private TextView mAttentionTv;
	private TextView mPingbiTv;
	private TextView mBlackTv;
	private TextView mReportTv;

	// 录音
	private AudioRecorder mAudioRecorder;
	/**
	 * Recorded clip handed to sendVoice after a successful release or after the time limit is
	 * reached.
	 */
	private File voiceFile;
	/**
	 * Report dialog controls. They are re-bound each time showReportDialog opens a dialog, and
	 * onCheckedChanged compares their ids.
	 */
	private RadioGroup mRadioGroup;
	private RadioButton mReportOne;
	private RadioButton mReportTwo;
	private RadioButton mReportThree;
	/**
	 * Reason text sent with a report. It starts as the first option and is not reset when a new
	 * dialog opens, so it keeps the last choice made.
	 */
	private String reportReason = "发布色情信息";

	/**
	 * Flags that are 1 or 0 and mirror the server-side relation to the other user.
	 * checkUserRelation sets them, each successful toggle request flips them, and they decide
	 * which API call the matching menu row makes.
	 */
	private int isFollow = 0;
	private int isBlack = 0;
	private int isScreened = 0;
	private DirtyFilter mFilter;
	private MusicPlayer mPlayer;

	/**
	 * The "load more" header row. It is hidden when a history query returns null or fewer than 10
	 * rows.
	 */
	private View mHeaderContainer;
	/**
	 * Page of local history currently shown, starting at 1. It is reset to 1 on a new intent, on
	 * any activity result and on a matching push.
	 */
	private int mCurrPage = 1;
	
	/**
	 * Set after any text or voice message the server accepts. On back it turns the result into
	 * RESULT_OK and triggers the tx_msg broadcast.
	 */
	private boolean bTx = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.brilarix_activity_chat);

		mFilter = new DirtyFilter(this);
		mPlayer = new MusicPlayer();
		// initView comes first because handleIntent, through getIntentInf, changes visibility on
		// the views it looks up. handleIntent also builds the face maps that the three
		// init*FacePage calls read.
		initView();
		handleIntent();
		initQQFacePage();
		initAiFacePage();
		initDaFacePage();
		// Asks the server for follow, block and screen state; this is skipped for ids up to 999.
		checkUserRelation();
		clearUnreadMessages();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.d(TAG, "onNewIntent");
		// Without setIntent, getIntent would still return the old extras and getIntentInf would
		// reload the previous user.
		setIntent(intent);
		handleIntent();
		isFollow = 0;
		isBlack = 0;
		isScreened = 0;
		mAttentionTv.setTextColor(Color.parseColor("#000000"));
		mAttentionTv.setText("关注");
		mBlackTv.setTextColor(Color.parseColor("#000000"));
		mBlackTv.setText("拉黑");
		mPingbiTv.setTextColor(Color.parseColor("#000000"));
		mPingbiTv.setText("屏蔽");
		checkUserRelation();
		clearUnreadMessages();
	}

	/**
	 * Rebuilds all per-user state in order: it reads the extras, refreshes the face data (creating
	 * the adapter only once), then replaces the list with page 1.
	 */
	private void handleIntent() {
		Log.d(TAG, "handleIntent");
		getIntentInf();
		initData();
		mCurrPage = 1;
		showHistoryMessage(mCurrPage);
	}

	/**
	 * The push receiver is registered here and unregistered in onPause, so incoming pushes refresh
	 * the list only while the screen is visible.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		downloadHeadphoto();
		registerMsgBroadcast();
	}

	/**
	 * Builds one grid per 20 faces, rounding up. For example, 105 faces give 105 / 20 = 5 with
	 * remainder 5, so 6 pages; 100 faces give exactly 5.
	 */
	private void initQQFacePage() {
		List<View> mList = new ArrayList<View>();
		int size;
		if (mFaceQQ.getFaceMap().size() % 20 == 0) {
			size = mFaceQQ.getFaceMap().size() / 20;
		} else {
			size = mFaceQQ.getFaceMap().size() / 20 + 1;
		}
		for (int i = 0; i < size; i++) {
			GridView gv = getQQFaceGridView(i);
			mList.add(gv);
		}
		FacePageAdeapter adapter = new FacePageAdeapter(mList, qqFaceViewPager);
		qqFaceViewPager.setAdapter(adapter);
		qqFaceViewPager.setCurrentItem(mQQCurrentPage);
		qqFaceViewPager.setTransitionEffect(TransitionEffect.Standard);
		mIndicatorQQ = (CirclePageIndicator) findViewById(R.id.indicator_qq);
		mIndicatorQQ.setViewPager(qqFaceViewPager);
		adapter.notifyDataSetChanged();
		// The page index stored here is what the grid click handler multiplies by 20 to find the
		// selected face.
		mIndicatorQQ.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mQQCurrentPage = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Same paging as the first face set but with 8 faces per page; for example, 17 faces give 17 /
	 * 8 = 2 with remainder 1, so 3 pages.
	 */
	private void initAiFacePage() {
		List<View> mList = new ArrayList<View>();
		int size;
		if (mFaceAi.getFaceMap().size() % 8 == 0) {
			size = mFaceAi.getFaceMap().size() / 8;
		} else {
			size = mFaceAi.getFaceMap().size() / 8 + 1;
		}
		for (int i = 0; i < size; i++) {
			GridView gv = getAiFaceGridView(i);
			mList.add(gv);
		}
		FacePageAdeapter adapter = new FacePageAdeapter(mList, aiFaceViewPager);
		aiFaceViewPager.setAdapter(adapter);
		aiFaceViewPager.setCurrentItem(mAiCurrentPage);
		aiFaceViewPager.setTransitionEffect(TransitionEffect.Standard);
		mIndicatorAi = (CirclePageIndicator) findViewById(R.id.indicator_ai);
		mIndicatorAi.setViewPager(aiFaceViewPager);
		adapter.notifyDataSetChanged();
		mIndicatorAi.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mAiCurrentPage = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Paging for the third face set, also 8 per page and rounded up; the page index stored by its
	 * listener feeds the grid click handler.
	 */
	private void initDaFacePage() {
		List<View> mList = new ArrayList<View>();
		int size;
		if (mFaceDa.getFaceMap().size() % 8 == 0) {
			size = mFaceDa.getFaceMap().size() / 8;
		} else {
			size = mFaceDa.getFaceMap().size() / 8 + 1;
		}
		for (int i = 0; i < size; i++) {
			GridView gv = getDaFaceGridView(i);
			mList.add(gv);
		}
		FacePageAdeapter adapter = new FacePageAdeapter(mList, daFaceViewPager);
		daFaceViewPager.setAdapter(adapter);
		daFaceViewPager.setCurrentItem(mDaCurrentPage);
		daFaceViewPager.setTransitionEffect(TransitionEffect.Standard);
		mIndicatorDa = (CirclePageIndicator) findViewById(R.id.indicator_da);
		mIndicatorDa.setViewPager(daFaceViewPager);
		adapter.notifyDataSetChanged();
		mIndicatorDa.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				mDaCurrentPage = position;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void getIntentInf() {
		Intent intent = getIntent();
		// A missing id reads as 0, which later hides the whole input area and skips the head-photo
		// retry.
		accepterUserId = intent.getLongExtra("accepterUserId", 0);
		accepterName = intent.getStringExtra("accepterName");
		if (intent.hasExtra("accepterHeadPhotoUrl")) {
			accepterHeadPhotoUrl = intent.getStringExtra("accepterHeadPhotoUrl");
		} else {
			// A null URL makes downloadHeadphoto fetch the photo from the server on resume.
			accepterHeadPhotoUrl = null;
		}
		// 系统消息不显示:菜单、礼物
		if (accepterUserId <= 999) {
			mMenu.setVisibility(View.GONE);
			mGift.setVisibility(View.GONE);
		} else {
			mMenu.setVisibility(View.VISIBLE);
			mGift.setVisibility(View.VISIBLE);
		}
		// 系统消息不显示输入模式切换和更多按钮，直接显示发送按钮
		if (accepterUserId == 999) {
			mCheckWordBtn.setVisibility(View.GONE);
			mCheckVoiceBtn.setVisibility(View.GONE);
			mMoreSend.setVisibility(View.GONE);
			mSendImg.setVisibility(View.VISIBLE);
		} else if (mCheckWordBtn.getVisibility() == View.GONE && mCheckVoiceBtn.getVisibility() == View.GONE) {
			mCheckVoiceBtn.setVisibility(View.VISIBLE);
			afterTextChanged(mMsgEt.getText());
		}
		// Without a recipient id nothing can be sent, so the whole input area is hidden.
		if (accepterUserId == 0) {
			findViewById(R.id.chat_inputArea).setVisibility(View.GONE);
		} else {
			findViewById(R.id.chat_inputArea).setVisibility(View.VISIBLE);
		}
		mChatUserName.setText(accepterName);
	}

	private void checkUserRelation() {
		// The request runs asynchronously. getInt throws when a key is missing, so a reply without
		// isMyFollow stops the remaining two fields from being read; the exception is only
		// printed.
		if (accepterUserId > 999) {
			JApi.sharedAPI().checkUserRelation(this, accepterUserId, new JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					try {
						JSONObject response = new JSONObject(jsonReply);
						if (response.getInt("isMyFollow") == 1) {// 已关注
							isFollow = 1;
							mAttentionTv.setTextColor(Color.parseColor("#FF3335"));
							mAttentionTv.setText("取消关注");
						} else {
							isFollow = 0;
						}
						if (response.getInt("isBlock") == 1) {// 已拉黑
							isBlack = 1;
							mBlackTv.setTextColor(Color.parseColor("#FF3335"));
							mBlackTv.setText("取消拉黑");
						} else {
							isBlack = 0;
						}
						if (response.getInt("isScreened") == 1) {// 是否屏蔽
							isScreened = 1;
							mPingbiTv.setTextColor(Color.parseColor("#FF3335"));
							mPingbiTv.setText("取消屏蔽");
						} else {
							isScreened = 0;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Failures leave the flags and labels as they were, which after onNewIntent means
				// the reset defaults.
				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				}

				@Override
				public void onRequestFailed(String jsonReply) {
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		}
	}

	/**
	 * Asks the server to clear unread state for this conversation. It runs for every id, including
	 * 0 and system ids.
	 */
	private void clearUnreadMessages() {
		JApi.sharedAPI().clearUnReaderMsg(this, accepterUserId);
	}

	/**
	 * Id 999 reads up to 100 rows of the system session for the given page and marks them read.
	 * Other ids query by session with mCurrPage; every caller passes mCurrPage as page, so the two
	 * agree. Page 1 replaces the adapter's list and later pages go to updateMessageList.
	 */
	private void showHistoryMessage(int page) {
		Log.d(TAG, "showHistoryMessage");
		ArrayList<ChatHistory> history;
		if (accepterUserId == 999) {
			history = ChatHistoryDbManager.getInstance(this).findSessionByAdmin(999, 0, 100, page);
			ChatHistoryDbManager.getInstance(this).updateSystemReadStateBySession(999, -1, 100);
		} else {
			history = ChatHistoryDbManager.getInstance(this).findBySession(accepterUserId, mCurrPage);
			ChatHistoryDbManager.getInstance(this).updateReadStateBySession(accepterUserId);
		}
		if (history == null || history.size() < 10) {
			mHeaderContainer.setVisibility(View.GONE);
		} else {
			mHeaderContainer.setVisibility(View.VISIBLE);
		}

		if (page == 1) {
			mAdapter.setMessageList(history);
		} else {
			mAdapter.updateMessageList(history);
		}
	}

	private void initData() {
		// The face objects and key lists are rebuilt on every call, including from onNewIntent,
		// while the adapter and header below are created only once.
		mFaceQQ = new FaceQQ();
		mFaceAi = new FaceAi();
		mFaceDa = new FaceDa();
		Set<String> qqkeySet = mFaceQQ.getFaceMap().keySet();
		mQQKeys = new ArrayList<String>();
		mQQKeys.addAll(qqkeySet);

		Set<String> aiKeySet = mFaceAi.getFaceMap().keySet();
		mAiKeys = new ArrayList<String>();
		mAiKeys.addAll(aiKeySet);

		Set<String> daKeySet = mFaceDa.getFaceMap().keySet();
		mDaKeys = new ArrayList<String>();
		mDaKeys.addAll(daKeySet);

		// Returning here keeps a second intent from adding a second header row or replacing the
		// adapter.
		if (mAdapter != null) {
			return;
		}

		// 加入日志头,点击加载更多
		View header = getLayoutInflater().inflate(R.layout.brilarix_chat_history_header, null);
		TextView moreTv = (TextView) header.findViewById(R.id.more);
		mHeaderContainer = header.findViewById(R.id.header_container);
		moreTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap on the header loads the next page and hands it to the adapter's update
				// path.
				mCurrPage++;
				showHistoryMessage(mCurrPage);
			}
		});
		// The header is added before setAdapter; on older Android versions ListView throws if
		// addHeaderView is called after an adapter is set.
		mListView.addHeaderView(header);

		mAdapter = new MessageAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * Looks up all views and makes this activity their click listener. The text field gets both
	 * click and touch callbacks, and both hide the face panel and show the keyboard.
	 */
	private void initView() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mListView = (ListView) findViewById(R.id.chat_listview);
		mChatUserName = (TextView) findViewById(R.id.chat_userName);
		mCheckVoiceBtn = (ImageButton) findViewById(R.id.voice_btn);
		mFaceBtn = (ImageButton) findViewById(R.id.face_btn);
		mMsgEt = (EditText) findViewById(R.id.msg_et);
		mMoreSend = (ImageView) findViewById(R.id.more);
		mSendImg = (ImageView) findViewById(R.id.send_img);
		checkGallery = (ImageView) findViewById(R.id.check_gallery);
		checkPhoto = (ImageView) findViewById(R.id.check_photo);
		checkMore = (ImageView) findViewById(R.id.check_more);
		mGift = (ImageView) findViewById(R.id.chat_gift);
		mMenu = (ImageView) findViewById(R.id.chat_menu);
		mNull = (ImageView) findViewById(R.id.chat_null);
		mCheckWordBtn = (ImageButton) findViewById(R.id.word_btn);
		mRec_Btn = (Button) findViewById(R.id.chat_rec_btn);
		qqFaceViewPager = (JazzyViewPager) findViewById(R.id.qq_face_pager);
		aiFaceViewPager = (JazzyViewPager) findViewById(R.id.ai_face_pager);
		daFaceViewPager = (JazzyViewPager) findViewById(R.id.da_face_pager);
		faceLinearLayout = (LinearLayout) findViewById(R.id.face_ll);
		moreLayout = (LinearLayout) findViewById(R.id.more_check_layout);
		qqFace = (ImageView) findViewById(R.id.qqFace);
		aiFace = (ImageView) findViewById(R.id.aiFace);
		daFace = (ImageView) findViewById(R.id.daFace);

		mListView.setOnTouchListener(this);
		mMsgEt.setOnClickListener(this);
		mMsgEt.addTextChangedListener(this);
		mCheckVoiceBtn.setOnClickListener(this);
		mFaceBtn.setOnClickListener(this);
		mCheckWordBtn.setOnClickListener(this);
		mSendImg.setOnClickListener(this);
		mMoreSend.setOnClickListener(this);
		checkGallery.setOnClickListener(this);
		checkPhoto.setOnClickListener(this);
		checkMore.setOnClickListener(this);
		mMenu.setOnClickListener(this);
		qqFace.setOnClickListener(this);
		aiFace.setOnClickListener(this);
		daFace.setOnClickListener(this);
		mGift.setOnClickListener(this);

		mRec_Btn.setOnTouchListener(this);
		mMsgEt.setOnTouchListener(this);

		initPopupWindow();
	}

	private void initPopupWindow() {
		View view_chatPop = LayoutInflater.from(this).inflate(R.layout.brilarix_chat_popupwindow, null);
		mChatPop = new PopupWindow(view_chatPop, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		// A background drawable is set so that touches outside the popup dismiss it, which older
		// PopupWindow versions require. onDismiss then restores the menu icon.
		mChatPop.setBackgroundDrawable(new BitmapDrawable());
		mChatPop.setOutsideTouchable(true);
		mChatPop.setAnimationStyle(android.R.style.Animation_Dialog);
		mChatPop.update();
		mChatPop.setTouchable(true);
		mChatPop.setFocusable(true);
		mChatPop.setOnDismissListener(this);
		initPopView(view_chatPop);
	}

	private void initPopView(View view_chatPop) {
		mAttention = (RelativeLayout) view_chatPop.findViewById(R.id.lay_Attention);
		mAttentionTv = (TextView) view_chatPop.findViewById(R.id.attention_tv);

		mPingbi = (RelativeLayout) view_chatPop.findViewById(R.id.lay_Pingbi);
		mPingbiTv = (TextView) view_chatPop.findViewById(R.id.pingbi_tv);

		mBlack = (RelativeLayout) view_chatPop.findViewById(R.id.lay_Black);
		mBlackTv = (TextView) view_chatPop.findViewById(R.id.black_tv);
		
		mReport = (RelativeLayout) view_chatPop.findViewById(R.id.lay_Report);
		mReportTv = (TextView) view_chatPop.findViewById(R.id.report_tv);
		mAttention.setOnClickListener(this);
		mPingbi.setOnClickListener(this);
		mBlack.setOnClickListener(this);
		mReport.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.more:
			faceWordMoreChange();
			break;
		case R.id.chat_menu:
			// The popup is only shown when not already open; the menu icon switches to its pressed
			// image until onDismiss switches it back.
			if (!mChatPop.isShowing()) {
				mChatPop.showAtLocation(mNull, Gravity.CENTER, 0, 0);
				mMenu.setBackgroundResource(R.drawable.brilarix_chat_menu_down);
			}
			break;
		case R.id.chat_gift:
			// The gift screen gets the name and id, and its RESULT_OK reloads the history in
			// onActivityResult.
			Intent mIntent = new Intent(this, GiftActivity.class);
			mIntent.putExtra("userName", accepterName);
			mIntent.putExtra("userId", accepterUserId);
			startActivityForResult(mIntent, BUY_GIFT_REQUEST_CODE);
			break;
		case R.id.voice_btn:
			// Switches to voice mode: the text field gives way to the record button and the
			// keyboard and face panel close. The more panel is left as it is.
			mCheckWordBtn.setVisibility(View.VISIBLE);
			mCheckVoiceBtn.setVisibility(View.GONE);
			mMsgEt.setVisibility(View.GONE);
			mRec_Btn.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
			if (isFaceShow) {
				faceLinearLayout.setVisibility(View.GONE);
				isFaceShow = false;
			}
			break;
		case R.id.word_btn:
			mCheckWordBtn.setVisibility(View.GONE);
			mCheckVoiceBtn.setVisibility(View.VISIBLE);
			mMsgEt.setVisibility(View.VISIBLE);
			mRec_Btn.setVisibility(View.GONE);
			break;
		case R.id.face_btn:
			faceWordChange();
			break;
		case R.id.msg_et:
			imm.showSoftInput(mMsgEt, 0);
			if (isFaceShow) {
				faceLinearLayout.setVisibility(View.GONE);
				isFaceShow = false;
			}
			moreLayout.setVisibility(View.GONE);
			break;
		case R.id.send_img:
			sendMessage();
			break;
		// Each face tab shows its own pager and indicator and hides the other two, and sets the
		// tab background images to match.
		case R.id.qqFace:
			qqFace.setBackgroundResource(R.drawable.brilarix_chat_face_qq);
			aiFace.setBackgroundResource(R.drawable.brilarix_chat_face_xiaoai_n);
			daFace.setBackgroundResource(R.drawable.brilarix_chat_face_daben_n);
			qqFaceViewPager.setVisibility(View.VISIBLE);
			aiFaceViewPager.setVisibility(View.GONE);
			daFaceViewPager.setVisibility(View.GONE);
			mIndicatorQQ.setVisibility(View.VISIBLE);
			mIndicatorAi.setVisibility(View.GONE);
			mIndicatorDa.setVisibility(View.GONE);
			break;
		case R.id.aiFace:
			qqFace.setBackgroundResource(R.drawable.brilarix_chat_face_qq);
			aiFace.setBackgroundResource(R.drawable.brilarix_chat_face_xiaoai_y);
			daFace.setBackgroundResource(R.drawable.brilarix_chat_face_daben_n);
			qqFaceViewPager.setVisibility(View.GONE);
			aiFaceViewPager.setVisibility(View.VISIBLE);
			daFaceViewPager.setVisibility(View.GONE);
			mIndicatorQQ.setVisibility(View.GONE);
			mIndicatorAi.setVisibility(View.VISIBLE);
			mIndicatorDa.setVisibility(View.GONE);
			break;
		case R.id.daFace:
			qqFace.setBackgroundResource(R.drawable.brilarix_chat_face_qq);
			aiFace.setBackgroundResource(R.drawable.brilarix_chat_face_xiaoai_n);
			daFace.setBackgroundResource(R.drawable.brilarix_chat_face_daben_y);
			qqFaceViewPager.setVisibility(View.GONE);
			aiFaceViewPager.setVisibility(View.GONE);
			daFaceViewPager.setVisibility(View.VISIBLE);
			mIndicatorQQ.setVisibility(View.GONE);
			mIndicatorAi.setVisibility(View.GONE);
			mIndicatorDa.setVisibility(View.VISIBLE);
			break;
		case R.id.check_photo:
			// The file name is built from the user id and the current time. Creating the parent
			// directory lets the camera app write to the file, and onActivityResult later reads it
			// through the same CAMERA_FILE_PATH.
			CAMERA_FILE_PATH = "/image/pic_" + SettingUtils.getInstance().getMyUserId() + System.currentTimeMillis() + ".jpg";
			File cameraFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
			cameraFile.getParentFile().mkdirs();
			Intent mStartCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
			mStartCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
			startActivityForResult(mStartCameraIntent, CAMERA_REQUEST_CODE);
			break;
		case R.id.check_gallery:
			// Lets the user pick any image; the result arrives in onActivityResult under
			// GALLERY_REQUEST_CODE.
			Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT, null);
			intentFromGallery.setType("image/*");
			startActivityForResult(intentFromGallery, GALLERY_REQUEST_CODE);
			break;
		case R.id.check_more:
			Toast.makeText(this, "更多功能敬请期待", Toast.LENGTH_SHORT).show();
			break;
		case R.id.lay_Attention:
			followUser();
			break;
		case R.id.lay_Pingbi:
			showPingBiDialog();
			break;
		case R.id.lay_Black:
			blackUser();
			break;
		case R.id.lay_Report:
			// The screenshot is taken before the dialog is built, so the captured image shows the
			// conversation; it is only uploaded if the report is confirmed.
			snapScreen();
			showReportDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Last screenshot from snapScreen, read by the report dialog's OK handler.
	 */
	private Bitmap mSnapSceenBitmap;

	/**
	 * Draws the window's decor view into a bitmap sized to the display, using RGB_565.
	 */
	private void snapScreen() {
		View cv = this.getWindow().getDecorView();
		mSnapSceenBitmap = Bitmap.createBitmap(Utils.getDisplayWidth(), Utils.getDisplayHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(mSnapSceenBitmap);
		cv.draw(canvas);
	}

	// 关注
	private void followUser() {
		// With isFollow 1 this unfollows. Otherwise it follows, but only when getHeadPhotoPass()
		// is at least 2; below that the head-photo prompt appears and no request is sent. Labels
		// and flags change only in the success callbacks.
		if (isFollow == 1) {
			JApi.sharedAPI().defollow(this, accepterUserId, new JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					mAttentionTv.setTextColor(Color.parseColor("#000000"));
					mAttentionTv.setText("关注");
					Toast.makeText(ChatActivity.this, "取消关注成功", Toast.LENGTH_SHORT).show();
					isFollow = 0;
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "取消关注失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		} else {
			if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
				Utils.promptHeadphoto(this);
			} else {
				JApi.sharedAPI().follow(this, accepterUserId, new JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						mAttentionTv.setTextColor(Color.parseColor("#FF3335"));
						mAttentionTv.setText("取消关注");
						Toast.makeText(ChatActivity.this, "关注成功", Toast.LENGTH_SHORT).show();
						isFollow = 1;
					}

					@Override
					public void onResponseFail(String jsonReply, int ret, String errorMessage) {
						Toast.makeText(ChatActivity.this, "关注失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onRequestFailed(String jsonReply) {
						Toast.makeText(ChatActivity.this, "关注失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onHit(String jsonReply) {
					}
				});
			}
		}
	}

	// 拉黑
	private void blackUser() {
		// Toggles blocking by sending the own id, the other id and the other head URL. isBlack and
		// the label flip only after the server accepts the request.
		if (isBlack == 1) {
			JApi.sharedAPI().cancelFforbidViolationUser(this, JApi.sharedAPI().getUserId(), accepterUserId, accepterHeadPhotoUrl, new JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					isBlack = 0;
					mBlackTv.setTextColor(Color.parseColor("#000000"));
					mBlackTv.setText("拉黑");
					Toast.makeText(ChatActivity.this, "取消拉黑成功", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "取消拉黑失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "取消拉黑失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		} else {
			JApi.sharedAPI().forbidViolationUser(this, JApi.sharedAPI().getUserId(), accepterUserId, accepterHeadPhotoUrl, new JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					isBlack = 1;
					mBlackTv.setTextColor(Color.parseColor("#FF3335"));
					mBlackTv.setText("取消拉黑");
					Toast.makeText(ChatActivity.this, "拉黑成功", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "拉黑失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "拉黑失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		}
	}

	/**
	 * show() is called before the window's content is replaced with the custom layout. The prompt
	 * text is chosen by isScreened, and OK runs pingbiUser before it dismisses.
	 */
	private void showPingBiDialog() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		View mView = LayoutInflater.from(this).inflate(R.layout.brilarix_dialog_put_black, null);
		final AlertDialog dialog = new Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(mView);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogStyle);
		TextView prompt = (TextView) window.findViewById(R.id.text);
		if (isScreened == 1) {
			prompt.setText(R.string.cancelPingBi);
		} else {
			prompt.setText(R.string.pingBiUser);
		}
		window.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		window.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pingbiUser();
				dialog.dismiss();
			}
		});
	}

	/**
	 * Same toggle pattern as following: the call chosen by isScreened decides the request, and the
	 * flag and label flip only on success.
	 */
	private void pingbiUser() {
		if (isScreened == 1) {
			JApi.sharedAPI().cancelPingbiUser(this, accepterUserId, new JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					Toast.makeText(ChatActivity.this, "取消成功", Toast.LENGTH_SHORT).show();
					mPingbiTv.setTextColor(Color.parseColor("#000000"));
					mPingbiTv.setText("屏蔽");
					isScreened = 0;
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "取消失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "取消失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		} else {
			JApi.sharedAPI().pingbiUser(this, accepterUserId, new JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					Toast.makeText(ChatActivity.this, "屏蔽成功", Toast.LENGTH_SHORT).show();
					mPingbiTv.setTextColor(Color.parseColor("#FF3335"));
					mPingbiTv.setText("取消屏蔽");
					isScreened = 1;
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					Toast.makeText(ChatActivity.this, "屏蔽失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					Toast.makeText(ChatActivity.this, "屏蔽失败", Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		}
	}

	/**
	 * Builds the report dialog the same way as the screen dialog and binds this activity as the
	 * radio group's listener, so a choice updates reportReason.
	 */
	private void showReportDialog() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		View mView = LayoutInflater.from(this).inflate(R.layout.brilarix_dialog_report, null);
		final AlertDialog dialog = new Builder(this).create();
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(mView);
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.DialogStyle);
		mRadioGroup = (RadioGroup) window.findViewById(R.id.report_RadioGroup);
		mReportOne = (RadioButton) window.findViewById(R.id.report_one);
		mReportTwo = (RadioButton) window.findViewById(R.id.report_two);
		mReportThree = (RadioButton) window.findViewById(R.id.report_three);
		mRadioGroup.setOnCheckedChangeListener(this);
		window.findViewById(R.id.cancel).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		window.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// When a screenshot exists, it is written as a jpg in the cache, uploaded, and the
				// returned url is sent with the report. Upload failures are silent, and without a
				// screenshot OK only closes the dialog.
				if (mSnapSceenBitmap != null) {
					String tmpName = "/image/snap_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".jpg";
					File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);
					ImageUtils.bitmap2File(mSnapSceenBitmap, tmpFile.getAbsolutePath());
					JApi.sharedAPI().uploadPicture(ChatActivity.this, tmpFile.getAbsolutePath(), new JApiResponse() {

						@Override
						public void onResponseSuccess(String jsonReply) {
							try {
								JSONObject reply = new JSONObject(jsonReply);
								String url = reply.getString("url");
								JApi.sharedAPI().tipViolationUser(ChatActivity.this, JApi.sharedAPI().getUserId(), accepterUserId, accepterHeadPhotoUrl, reportReason, url, mJuBaoResponse);
							} catch (JSONException e) {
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
						public void onHit(String jsonReply) {
						}
					});
				}
				dialog.dismiss();
			}
		});
	}

	/**
	 * Toggles the face panel. When opening, it hides the keyboard and then sleeps 80 ms on the UI
	 * thread before showing the panel. Either way it returns to text mode and closes the more
	 * panel.
	 */
	private void faceWordChange() {
		if (!isFaceShow) {// 显示表情
			imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
			try {
				Thread.sleep(80);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			faceLinearLayout.setVisibility(View.VISIBLE);
			isFaceShow = true;
		} else {// 隐藏表情
			faceLinearLayout.setVisibility(View.GONE);
			isFaceShow = false;
		}
		mCheckWordBtn.setVisibility(View.GONE);
		mCheckVoiceBtn.setVisibility(View.VISIBLE);
		mMsgEt.setVisibility(View.VISIBLE);
		mRec_Btn.setVisibility(View.GONE);
		moreLayout.setVisibility(View.GONE);
		isMoreCheckShow = false;

	}

	/**
	 * The more panel and the face panel are never left open together: opening more closes faces
	 * and the keyboard.
	 */
	private void faceWordMoreChange() {
		if (!isMoreCheckShow) {// 显示
			faceLinearLayout.setVisibility(View.GONE);
			isFaceShow = false;
			moreLayout.setVisibility(View.VISIBLE);
			imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
			isMoreCheckShow = true;
		} else {// 隐藏
			moreLayout.setVisibility(View.GONE);
			isMoreCheckShow = false;
		}
	}

	/**
	 * The checks run in order: empty text, head-photo status for ids above 999, then the first
	 * banned word. Any failure returns with a toast or prompt. The send button stays disabled
	 * until a callback in sendMsg enables it again.
	 */
	private void sendMessage() {
		String txMsg = mMsgEt.getText().toString();
		if (txMsg.length() <= 0) {
			Toast.makeText(this, "消息内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}

		if (accepterUserId > 999 && SettingUtils.getInstance().getHeadPhotoPass() < 2) {
			Utils.promptHeadphoto(this);
			return;
		}

		String dirty;
		if ((dirty = mFilter.firstDirtyWord(txMsg)) != null) {
			Toast.makeText(ChatActivity.this, "禁止发敏感词" + dirty, Toast.LENGTH_SHORT).show();
			return;
		}

		mSendImg.setEnabled(false);
		sendMsg(txMsg);
	}

	/**
	 * Also called directly by the second and third face grids with a face key, so those sends skip
	 * the checks in sendMessage.
	 */
	private void sendMsg(final String txMsg) {
		JApi.sharedAPI().sendPrivateTextMessage(this, accepterUserId, txMsg, new JApiResponse() {

			@Override
			public void onResponseSuccess(String jsonReply) {
				mSendImg.setEnabled(true);
				try {
					JSONObject obj = new JSONObject(jsonReply);
					// A timestamp of 0 means none was returned, and savaOutcomingTextMessage then
					// falls back to the device clock.
					long readableTime = 0;
					if (obj.has("timestamp")) {
						readableTime = obj.getLong("timestamp");
					}
					// The message is stored and the field cleared, when it still holds the sent
					// text, only after the server accepts it. On failure the text stays for
					// another try.
					savaOutcomingTextMessage(txMsg, readableTime);
					if (txMsg.equals(mMsgEt.getText().toString())) {
						mMsgEt.setText("");
					}
					bTx = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onResponseFail(String jsonReply, int ret, String errorMessage) {
				mSendImg.setEnabled(true);
				showChatError(ret);
			}

			@Override
			public void onRequestFailed(String jsonReply) {
				mSendImg.setEnabled(true);
				Toast.makeText(ChatActivity.this, "发送失败，请检查网络连接是否正常.", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onHit(String jsonReply) {
			}
		});
	}

	/**
	 * A ret of 404 shows that the other user no longer takes private messages, and
	 * NO_CHAT_CAPABILITY opens the share prompt. Any other code shows a generic toast and reports
	 * both user ids to analytics.
	 */
	protected void showChatError(int ret) {
		if (ret == 404) {
			Toast.makeText(ChatActivity.this, "对方已潜水，不再接收私聊消息.", Toast.LENGTH_SHORT).show();
		} else if (ret == HttpCode.NO_CHAT_CAPABILITY) {// 需要先分享
			Utils.promptShare4Chat(ChatActivity.this);
		} else {
			Toast.makeText(ChatActivity.this, "发送失败，请重试或重新登录.", Toast.LENGTH_SHORT).show();
			MobclickAgent.reportError(JApplication.mContext, "消息发送失败：" + ret + ",userId:" + accepterUserId + " vs " + JApi.sharedAPI().getUserId());
		}
	}

	/**
	 * Y of the last ACTION_MOVE on the record button, relative to its top. A value below -50 means
	 * the finger moved more than 50 px above the button, which arms cancel; for example, y = -80
	 * cancels.
	 */
	private float height;

	/**
	 * Always returns false, so the views still handle the event themselves; the text field still
	 * gets focus and the button still shows its press.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		Log.d(TAG, "onTouch " + event.getAction());
		int id = v.getId();
		switch (id) {
		case R.id.msg_et:
			imm.showSoftInput(mMsgEt, 0);
			if (isFaceShow) {
				faceLinearLayout.setVisibility(View.GONE);
				isFaceShow = false;
			}
			break;
		case R.id.chat_listview:
			imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
			faceLinearLayout.setVisibility(View.GONE);
			isFaceShow = false;
			break;
		case R.id.chat_rec_btn:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				height = 0; // a new press starts outside the cancel zone
				// A new recorder is made only when none is running. The dialog is shown before the
				// recorder and thread start so that mRecVolImg exists before the thread posts
				// volume updates.
				if (RECODE_STATE != RECORD_ING) {
					mRecName_byTime = System.currentTimeMillis();
					mAudioRecorder = new AudioRecorder("ChatVoice/" + mRecName_byTime);
					RECODE_STATE = RECORD_ING;
					showVoiceDialog();
					try {
						mAudioRecorder.start();
						startRecordThread();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				mRec_Btn.setBackgroundResource(R.drawable.brilarix_chat_record_down);
				break;
			case MotionEvent.ACTION_MOVE:
				Log.v("高度值", event.getY() + ":" + height);
				height = event.getY();
				// setDialogImage skips its updates while height is at or below -50, so this cancel
				// icon stays until release.
				if (height < -50f) {
					mRecVolImg.setImageResource(R.drawable.brilarix_rcd_cancel_icon);
				}
				break;
			case MotionEvent.ACTION_UP:
				// If the thread already ended the recording at the time limit, the state is
				// RECODE_ED and release only resets the button image.
				if (RECODE_STATE == RECORD_ING) {
					RECODE_STATE = RECODE_ED;
					if (mDialog.isShowing()) {
						mDialog.dismiss();
					}
					try {
						mAudioRecorder.stop();
					} catch (IOException e) {
						e.printStackTrace();
					}
					voiceValue = 0.0;
					// Recordings under minSeconds (1 s) are rejected. Otherwise height, which
					// holds the y of this press's last ACTION_MOVE, decides between sending and
					// cancelling.
					if (recodeTime < minSeconds) {
						showWarnToast();
						RECODE_STATE = RECORD_NO;
					} else if (height > -50f) {
						voiceFile = getAmrFile();
						sendVoice(voiceFile, 0);
					} else {
						Toast.makeText(this, "已取消发送", Toast.LENGTH_SHORT).show();
					}
				}
				mRec_Btn.setBackgroundResource(R.drawable.brilarix_chat_record_up);
				break;
			}
		}
		return false;
	}

	/**
	 * Rebuilds the clip's path from mRecName_byTime under the cache base directory with the .amr
	 * extension.
	 */
	private File getAmrFile() {
		return new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "ChatVoice/" + mRecName_byTime + ".amr");
	}

	private void registerMsgBroadcast() {
		// The filter has priority 1000 for this ordered broadcast, and the receiver aborts it, so
		// lower-priority receivers do not get pushes while the chat is visible.
		IntentFilter intentFilter = new IntentFilter("com.brilarix.intent.action.push_message");
		intentFilter.setPriority(1000);
		registerReceiver(broadcastRec, intentFilter);
	}

	/**
	 * The server timestamp, when non-zero, is converted by DateUtils.readableTimeToMills;
	 * otherwise the device time is used.
	 */
	private void savaOutcomingTextMessage(String message, long readableTime) {
		long messageTime = System.currentTimeMillis();
		if (readableTime != 0) {
			messageTime = DateUtils.readableTimeToMills(readableTime);
		}
		savaMessage(message, false, false, 0, messageTime);
	}

	/**
	 * For voice, message is the uploaded url and the length is the server's voiceLength, not the
	 * local recodeTime.
	 */
	private void savaOutcomingVoiceMessage(String message, int voiceMessagLength, long readableTime) {
		long messageTime = System.currentTimeMillis();
		if (readableTime != 0) {
			messageTime = DateUtils.readableTimeToMills(readableTime);
		}
		savaMessage(message, false, true, voiceMessagLength, messageTime);
	}

	/**
	 * Both callers pass false for incomingMessage, so rows are stored as outgoing (isCome 0) and
	 * already read. The row is appended to the adapter and the list scrolls to its last position,
	 * where the count includes the header, before the row is saved to the database.
	 */
	private void savaMessage(String message, boolean incomingMessage, boolean voiceMessage, int len, long messageTime) {
		ChatHistory mHistory = new ChatHistory();
		mHistory.setUserId(accepterUserId);
		mHistory.setUserName(accepterName);
		mHistory.setUserHeadUrl(accepterHeadPhotoUrl);
		mHistory.setMyHeadUrl(SettingUtils.getInstance().getMyHeaderUrl());
		mHistory.setMessage(message);
		mHistory.setVoiceLen(len);
		mHistory.setMessageTime(messageTime);
		mHistory.setIsCome(incomingMessage ? 1 : 0);
		mHistory.setIsRead(1);

		mAdapter.updateMsg(mHistory);
		mListView.setSelection(mListView.getCount() - 1);

		ChatHistoryDbManager.getInstance(this).save(mHistory);
	}

	/**
	 * Used for voice clips and pictures alike; pictures pass time -1, which sets recodeTime to -1
	 * and sends -1 as the length. A null file does nothing, and a file that cannot be opened
	 * returns after printing the error.
	 */
	private void sendVoice(File voiceFile, int time) {
		if (time == -1) {
			recodeTime = -1;
		}
		if (voiceFile != null) {

			if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
				Utils.promptHeadphoto(this);
				return;
			}

			InputStream is = null;
			try {
				is = new FileInputStream(voiceFile);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return;
			}
			final InputStream fis = is;

			// The length is truncated, so 4.8 s is sent as 4. The stream opened above is closed in
			// each callback except onHit.
			JApi.sharedAPI().sendVoiceMessage(this, accepterUserId, fis, voiceFile.getName(), (int) (recodeTime), new JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					try {
						JSONObject obj = new JSONObject(jsonReply);
						// getString and getInt throw when a key is missing. The catch then reports
						// the bad format, and finally still closes the stream.
						String url = obj.getString("url");
						int length = obj.getInt("voiceLength");
						long readableTime = 0;
						if (obj.has("timestamp")) {
							readableTime = obj.getLong("timestamp");
						}
						savaOutcomingVoiceMessage(url, length, readableTime);
						bTx = true;
					} catch (Exception e) {
						e.printStackTrace();
						MobclickAgent.reportError(ChatActivity.this, "发送语音消息的响应数据格式出错!");
					} finally {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					showChatError(ret);
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		}
	}

	// 开始录音线程
	private void startRecordThread() {
		// Each recording gets a new thread running ImgThread; its loop ends as soon as
		// RECODE_STATE leaves RECORD_ING.
		mRecThread = new Thread(ImgThread);
		mRecThread.start();
	}

	/**
	 * Request codes that onActivityResult uses to tell gallery picks from camera captures.
	 */
	private final static int GALLERY_REQUEST_CODE = 20;
	private final static int CAMERA_REQUEST_CODE = 21;

	/**
	 * Builds a fresh full-screen, untitled dialog on each press and re-binds mRecVolImg to its
	 * image view, which setDialogImage updates.
	 */
	private void showVoiceDialog() {
		mDialog = new Dialog(this, R.style.DialogStyle);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		mDialog.setContentView(R.layout.brilarix_record_dialog);
		mRecVolImg = (ImageView) mDialog.findViewById(R.id.record_dialog_img);
		mDialog.show();
	}

	/**
	 * Builds the "too short" toast in code from an icon and white 14 sp text, centred on screen.
	 */
	private void showWarnToast() {
		Toast toast = new Toast(this);
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(20, 20, 20, 20);

		// 定义一个ImageView
		ImageView imageView = new ImageView(this);
		imageView.setImageResource(R.drawable.brilarix_voice_short);// 图标

		TextView mTv = new TextView(this);
		mTv.setText("时间太短   录音失败");// 提示文字
		mTv.setTextSize(14);
		mTv.setTextColor(Color.WHITE);// 字体颜色
		// 将ImageView和TextView加入Layout中
		linearLayout.addView(imageView);
		linearLayout.addView(mTv);
		linearLayout.setGravity(Gravity.CENTER);// 内容居中
		linearLayout.setBackgroundResource(R.drawable.brilarix_record_bg);// 设置自定义toast的背景

		toast.setView(linearLayout);
		toast.setGravity(Gravity.CENTER, 0, 0);// 起点位置为中间
		toast.show();
	}

	// 获取说话状态
	private Runnable ImgThread = new Runnable() {

		// Created during activity construction on the main thread, so its messages run on the UI
		// thread. Message 0 means the time limit was reached and repeats the release path without
		// the cancel check; message 1 refreshes the volume image.
		@SuppressLint("HandlerLeak")
		Handler imgHandle = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					if (RECODE_STATE == RECORD_ING) {
						RECODE_STATE = RECODE_ED;
						if (mDialog.isShowing()) {
							mDialog.dismiss();
						}
						try {
							mAudioRecorder.stop();
							voiceValue = 0.0;
						} catch (IOException e) {
							e.printStackTrace();
						}
						// Uses the literal 1, the same as minSeconds, for the shortest accepted
						// clip.
						if (recodeTime < 1) {
							showWarnToast();
							RECODE_STATE = RECORD_NO;
						} else {
							voiceFile = getAmrFile();
							sendVoice(voiceFile, 0);
						}
					}
					break;
				case 1:
					setDialogImage();
					break;
				default:
					break;
				}
			};
		};

		@Override
		public void run() {
			recodeTime = 0.0f;
			while (RECODE_STATE == RECORD_ING) {
				if (recodeTime >= maxSeconds && maxSeconds != 0) {
					imgHandle.sendEmptyMessage(0);
				} else {
					try {
						Thread.sleep(200);
						recodeTime += 0.2;
						// The state is rechecked after the sleep because ACTION_UP may have
						// stopped the recorder during it.
						if (RECODE_STATE == RECORD_ING) {
							voiceValue = mAudioRecorder.getAmplitude();
							imgHandle.sendEmptyMessage(1);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						MobclickAgent.reportError(JApplication.mContext, "录音线程出错");
					}
				}
			}
		}
	};

	/**
	 * Maps voiceValue to one of 14 images by bands that double at first; for example, 900 falls in
	 * 800–1600 and shows image 04. Values exactly on a boundary such as 200 or 400 match no branch
	 * and keep the previous image. Nothing changes while the finger is in the cancel zone.
	 */
	private void setDialogImage() {
		if (height > -50f) {
			if (voiceValue < 200.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_01);
			} else if (voiceValue > 200.0 && voiceValue < 400) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_02);
			} else if (voiceValue > 400.0 && voiceValue < 800) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_03);
			} else if (voiceValue > 800.0 && voiceValue < 1600) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_04);
			} else if (voiceValue > 1600.0 && voiceValue < 3200) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_05);
			} else if (voiceValue > 3200.0 && voiceValue < 5000) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_06);
			} else if (voiceValue > 5000.0 && voiceValue < 7000) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_07);
			} else if (voiceValue > 7000.0 && voiceValue < 10000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_08);
			} else if (voiceValue > 10000.0 && voiceValue < 14000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_09);
			} else if (voiceValue > 14000.0 && voiceValue < 17000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_10);
			} else if (voiceValue > 17000.0 && voiceValue < 20000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_11);
			} else if (voiceValue > 20000.0 && voiceValue < 24000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_12);
			} else if (voiceValue > 24000.0 && voiceValue < 28000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_13);
			} else if (voiceValue > 28000.0) {
				mRecVolImg.setImageResource(R.drawable.brilarix_record_animate_14);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");

		// Stops and releases the shared player, then deletes the last camera capture, if any.
		// Because the path is static, this is the last capture made by any instance.
		if(mPlayer.isPlaying()){
			mPlayer.stop();
		}
		mPlayer.release();
		
		if (CAMERA_FILE_PATH != null) {
			File cameraTmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
			if (cameraTmpFile != null && cameraTmpFile.exists()) {
				cameraTmpFile.delete();
			}
		}
	}

	/**
	 * True while a head-photo request is in flight; every callback except onHit clears it, so a
	 * later resume can retry.
	 */
	private boolean downlongingUserHeadphotoFlag = false;

	/**
	 * Only ids above 999 have a head photo to show. A known URL goes straight to the adapter;
	 * otherwise it is fetched from the server.
	 */
	private void downloadHeadphoto() {
		Log.d(TAG, "downloadHeadphoto " + accepterHeadPhotoUrl);
		if (accepterUserId > 999) {
			if (accepterHeadPhotoUrl != null) {
				mAdapter.updateUserHeaderUrl(accepterHeadPhotoUrl);
			} else {
				retryDownoadUserHeadPhoto();
			}
		}
	}

	/**
	 * Reverses onResume by unregistering the push receiver. It also hides the keyboard and face
	 * panel and stops any playback.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		imm.hideSoftInputFromWindow(mMsgEt.getWindowToken(), 0);
		faceLinearLayout.setVisibility(View.GONE);
		isFaceShow = false;
		unregisterReceiver(broadcastRec);
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
	}

	/**
	 * Builds a 4-column grid for page i of the second face set. A click maps to map index page * 8
	 * + position; for example, page 2, position 3 gives 19. The face's key is then sent right away
	 * as a text message.
	 */
	private GridView getAiFaceGridView(int i) {
		GridView gv = new GridView(this);
		gv.setNumColumns(4);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setCacheColorHint(Color.TRANSPARENT);
		gv.setHorizontalSpacing(0);
		gv.setVerticalSpacing(0);
		gv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		gv.setGravity(Gravity.CENTER);
		gv.setAdapter(new FaceBigAdapter(this, i, 0));
		// 禁止GridView滚动
		gv.setOnTouchListener(forbidenScroll());
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int count = mAiCurrentPage * 8 + position;
				WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(ChatActivity.this, (Integer) mFaceAi.getFaceMap().values().toArray()[count]);
				if (bitmap != null) {
					String emojiStr = mAiKeys.get(count);
					sendMsg(emojiStr);
				}
			}
		});
		return gv;
	}

	/**
	 * Same as the second face grid, but the adapter is given 1 as its last argument and the
	 * indexes come from the third face set's map and keys.
	 */
	private GridView getDaFaceGridView(int i) {
		GridView gv = new GridView(this);
		gv.setNumColumns(4);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setCacheColorHint(Color.TRANSPARENT);
		gv.setHorizontalSpacing(0);
		gv.setVerticalSpacing(0);
		gv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		gv.setGravity(Gravity.CENTER);
		gv.setAdapter(new FaceBigAdapter(this, i, 1));
		// 禁止GridView滚动
		gv.setOnTouchListener(forbidenScroll());
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				int count = mDaCurrentPage * 8 + position;
				WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(ChatActivity.this, (Integer) mFaceDa.getFaceMap().values().toArray()[count]);

				if (bitmap != null) {
					String emojiStr = mDaKeys.get(count);
					sendMsg(emojiStr);
				}
			}
		});
		return gv;
	}

	/**
	 * Builds a 7-column grid for page i of the first face set. Position 20 acts as delete; any
	 * other position picks face index page * 20 + position, for example page 1, position 5 gives
	 * 25. The face is inserted into the text field, not sent.
	 */
	private GridView getQQFaceGridView(int i) {
		GridView gv = new GridView(this);
		gv.setNumColumns(7);
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setCacheColorHint(Color.TRANSPARENT);
		gv.setHorizontalSpacing(0);
		gv.setVerticalSpacing(0);
		gv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		gv.setGravity(Gravity.CENTER);
		gv.setAdapter(new FaceAdapter(this, i));
		gv.setOnTouchListener(forbidenScroll());
		gv.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// With the cursor at 0 nothing is deleted.
				if (position == 20) {
					int selection = mMsgEt.getSelectionStart();
					String text = mMsgEt.getText().toString();
					if (selection > 0) {
						// substring runs to the end of the text, so it equals "]" only when the
						// cursor is at the end right after a ']'. In that case, if the text holds a
						// '[', everything from the last '[' up to the cursor is removed as one face
						// token. Otherwise one character before the cursor is removed.
						String tail = text.substring(selection - 1);
						if ("]".equals(tail) && text.lastIndexOf("[") >= 0) {
							int start = text.lastIndexOf("[");
							int end = selection;
							mMsgEt.getText().delete(start, end);
						} else {
							mMsgEt.getText().delete(selection - 1, selection);
						}
					}
				} else {
					int count = mQQCurrentPage * 20 + position;
					WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(ChatActivity.this, (Integer) mFaceQQ.getFaceMap().values().toArray()[count]);
					Bitmap bmp = bitmap != null ? bitmap.get() : null;
					if (bmp != null) {
						// Scales the face to 40 x 40 px with separate axis factors; a 60 x 60
						// source gets 0.667 on both axes.
						int rawHeigh = bmp.getHeight();
						int rawWidth = bmp.getWidth();
						int newHeight = 40;
						int newWidth = 40;
						float heightScale = ((float) newHeight) / rawHeigh;
						float widthScale = ((float) newWidth) / rawWidth;
						Matrix matrix = new Matrix();
						matrix.postScale(widthScale, heightScale);
						Bitmap newBitmap = Bitmap.createBitmap(bmp, 0, 0, rawWidth, rawHeigh, matrix, true);
						if (newBitmap != null) {
							SoftReference<Bitmap> srf = new SoftReference<Bitmap>(newBitmap);
							ImageSpan imageSpan = new ImageSpan(ChatActivity.this, srf.get());
							String emojiStr = mQQKeys.get(count);
							SpannableString spannableString = new SpannableString(emojiStr);
							// The image covers the key from its first '[' to its first ']'
							// inclusive. append always adds at the end of the text, not at the
							// cursor.
							spannableString.setSpan(imageSpan, emojiStr.indexOf('['), emojiStr.indexOf(']') + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							mMsgEt.append(spannableString);
						}
					} else {
						// When no bitmap is available, the key is inserted as plain text at the
						// cursor and the cursor moves past it; a cursor at 3 with a 4-character
						// key ends at 7.
						String ori = mMsgEt.getText().toString();
						int index = mMsgEt.getSelectionStart();
						StringBuilder stringBuilder = new StringBuilder(ori);
						stringBuilder.insert(index, mQQKeys.get(count));
						mMsgEt.setText(stringBuilder.toString());
						mMsgEt.setSelection(index + mQQKeys.get(count).length());
					}
				}
			}
		});
		return gv;
	}

	/**
	 * Consumes only ACTION_MOVE so the grid cannot scroll, while down and up still reach it and
	 * item clicks keep working.
	 */
	private OnTouchListener forbidenScroll() {
		return new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					return true;
				}
				return false;
			}
		};
	}

	/**
	 * Returns the activity's single player, which is stopped in onPause and released in onDestroy.
	 */
	public MusicPlayer getMPlayer() {
		return mPlayer;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * Shows the send button while there is text and the more button when the field is empty.
	 * getIntentInf also calls this directly to restore the right button.
	 */
	@Override
	public void afterTextChanged(Editable s) {
		if (s.length() > 0) {
			mSendImg.setVisibility(View.VISIBLE);
			mMoreSend.setVisibility(View.GONE);
		} else {
			mSendImg.setVisibility(View.GONE);
			mMoreSend.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Skipped while a request is in flight or when there is no recipient. A reply that contains
	 * url updates both the field and the adapter; a reply without it leaves both as they were.
	 */
	public void retryDownoadUserHeadPhoto() {
		if (!downlongingUserHeadphotoFlag && accepterUserId != 0) {
			downlongingUserHeadphotoFlag = true;
			JApi.sharedAPI().getUserHeadphoto(this, accepterUserId, new JApiResponse() {

				@Override
				public void onResponseSuccess(String jsonReply) {
					Log.d(TAG, jsonReply);
					JSONObject response;
					try {
						response = new JSONObject(jsonReply);
						if (response.has("url")) {
							accepterHeadPhotoUrl = response.getString("url");
							mAdapter.updateUserHeaderUrl(accepterHeadPhotoUrl);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						MobclickAgent.reportError(ChatActivity.this, "retryDownoadUserHeadPhoto个人基本资料数据格式出错! Id:" + accepterUserId);
					}
					downlongingUserHeadphotoFlag = false;
				}

				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					downlongingUserHeadphotoFlag = false;
				}

				@Override
				public void onRequestFailed(String jsonReply) {
					downlongingUserHeadphotoFlag = false;
				}

				@Override
				public void onHit(String jsonReply) {
				}
			});
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// History is reloaded from page 1 for every result, including cancelled ones, before the
		// request code is checked.
		mCurrPage = 1;
		showHistoryMessage(mCurrPage);
		if (requestCode == GALLERY_REQUEST_CODE) {// 图库
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri thisUri = data.getData();
				String path = ImageUtils.getRealPathFromUri(this, thisUri);
				if (path != null) {
					// The extension check is done on the lowercased path, so ".GIF" also counts.
					// GIFs are copied unchanged, while other images are compressed, rotated by
					// their stored orientation and written as jpg. Either kind is then uploaded
					// through sendVoice with -1.
					if (path.toLowerCase().endsWith(".gif")) {
						String tmpName = "/image/gif_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".gif";
						File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);
						Utils.copyFile(path, tmpFile.getAbsolutePath());
						sendVoice(tmpFile, -1);
					} else {
						int degree = ImageUtils.getPictureOrientation(path);
						Bitmap bm = ImageUtils.getCompressImage(path);
						if (bm != null) {
							if (degree != 0) {
								bm = ImageUtils.rotate(bm, degree);
							}
							String tmpName = "/image/pic_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".jpg";
							File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);
							ImageUtils.bitmap2File(bm, tmpFile.getAbsolutePath());
							sendVoice(tmpFile, -1);
						}
					}
				} else {
					Toast.makeText(this, "图片出错", Toast.LENGTH_SHORT).show();
				}
			}
		} else if (requestCode == CAMERA_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				// Reads the capture from the path saved when the camera was launched; a missing
				// file shows the image-error toast.
				File file = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), CAMERA_FILE_PATH);
				if (file.exists()) {
					int degree = ImageUtils.getPictureOrientation(file.getAbsolutePath());
					Bitmap bm = ImageUtils.getCompressImage(file.getAbsolutePath());
					if (bm != null) {
						if (degree != 0) {
							bm = ImageUtils.rotate(bm, degree);
						}
						String tmpName = "/image/pic_" + SettingUtils.getInstance().getMyUserId() + "_" + System.currentTimeMillis() + ".jpg";
						File tmpFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), tmpName);
						ImageUtils.bitmap2File(bm, tmpFile.getAbsolutePath());
						sendVoice(tmpFile, -1);
					}
				} else {
					Toast.makeText(this, "图片出错", Toast.LENGTH_SHORT).show();
				}
			}
		}else if(requestCode == BUY_GIFT_REQUEST_CODE){
			// A successful purchase reloads page 1 again, after the unconditional reload above.
			if (resultCode == RESULT_OK) {//购买成功
				mCurrPage = 1;
				showHistoryMessage(mCurrPage);
			}
		}

	}

	@Override
	public void onDismiss() {
		// Restores the menu icon whenever the popup closes, including on outside touches.
		mMenu.setBackgroundResource(R.drawable.brilarix_chat_menu_up);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Stores the report reason for the checked radio button; ids that match none of the three
		// leave the previous reason.
		if (mReportOne.getId() == checkedId) {
			reportReason = "发布色情信息";
		} else if (mReportTwo.getId() == checkedId) {
			reportReason = "骗子、婚托";
		} else if (mReportThree.getId() == checkedId) {
			reportReason = "进行人身攻击";
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back first closes an open face or more panel and consumes the key. Only then does it
			// set the result from bTx, send tx_msg if anything was sent, and finish.
			if (isFaceShow || isMoreCheckShow) {
				faceLinearLayout.setVisibility(View.GONE);
				moreLayout.setVisibility(View.GONE);
				isFaceShow = false;
				isMoreCheckShow = false;
				return true;
			}
			if(bTx){
				setResult(Activity.RESULT_OK, null);
				txSentSuccessBroadcast();
			}else{
				setResult(Activity.RESULT_CANCELED, null);
			}
			finish();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void txSentSuccessBroadcast(){
		// Carries the other user's id as herId so that listeners know which conversation had a
		// message sent.
		Intent i = new Intent("tx_msg");
		i.putExtra("herId", accepterUserId);
		sendBroadcast(i);
	}

	/**
	 * Shared callback for every report. Success marks the report row as done in the highlight
	 * colour; failures toast and report to analytics.
	 */
	private JApiResponse mJuBaoResponse = new JApiResponse() {

		@Override
		public void onResponseSuccess(String jsonReply) {
			Toast.makeText(ChatActivity.this, "举报成功", Toast.LENGTH_SHORT).show();
			mReportTv.setTextColor(Color.parseColor("#FF3335"));
			mReportTv.setText("举报（不可取消）");
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			MobclickAgent.reportError(JApplication.mContext, "举报返回错误!");
			Toast.makeText(ChatActivity.this, "举报失败", Toast.LENGTH_SHORT).show();

		}

		@Override
		public void onRequestFailed(String jsonReply) {
			MobclickAgent.reportError(JApplication.mContext, "举报发送出错!");
			Toast.makeText(ChatActivity.this, "举报失败", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onHit(String jsonReply) {
		}
	};

	private final BroadcastReceiver broadcastRec = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a push from the user in this conversation reloads page 1, but every push with
			// this action is aborted while the screen is registered.
			if (intent.getAction().equals("com.brilarix.intent.action.push_message")) {
				long senderId = intent.getLongExtra("extra.user.id", 0);
				if (senderId == accepterUserId) {
					mCurrPage = 1;
					showHistoryMessage(mCurrPage);
				}
				abortBroadcast();
			}
			Log.v("baidu", "activity收到个推发送的有序广播广播：" + intent.getStringExtra("extra.message"));
		}
	};

}
