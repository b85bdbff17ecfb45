/*
 * Composes a new subject from a title, body text with inline face codes, and at most one kind of
 * attachment: pictures from the gallery or camera, a GIF, a voice recording, or a picked or
 * recorded video. Adding one kind hides the buttons for the other kinds, and deleting it shows
 * them again. Publishing runs validate(), shows mPublishDalog, then onPublish(), which uploads the
 * voice, or the pictures one per call, or the video. Each upload's success callback fills
 * mUploadedVoiceUrl, mUploadedPicUrl or videoId and then calls publish() or onPublish(). Failure
 * callbacks dismiss the dialog; the publish response dismisses it and, on success, finishes with
 * RESULT_OK.
 */
package com.brilarix.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.adapter.FaceAdapter;
import com.brilarix.adapter.FacePageAdeapter;
import com.brilarix.entity.FaceQQ;
import com.brilarix.msg.HttpCode;
import com.brilarix.utils.DirtyFilter;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.CirclePageIndicator;
import com.brilarix.view.JazzyViewPager;
import com.umeng.analytics.MobclickAgent;
import com.wole56.sdk.Uploader;

import java.io.File;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnClickListener so that one onClick switch on view id serves every button that
 * initView registers with this.
 */
public class PublishSubjectActivity extends BaseActivity implements
		View.OnClickListener {
	private static final String TAG = PublishSubjectActivity.class
			.getSimpleName();

	private TextView mEmotionTv;

	private MyVoiceRecorder mRecorderListener;

	/**
	 * Request codes given to startActivityForResult; onActivityResult switches on them, so each
	 * value must differ from the others.
	 */
	private static final int RECORD_VIDEO = 1;

	private static final int GALLERY_REQUEST_CODE = 2;
	private static final int CAMERA_REQUEST_CODE = 3;

	private static final int VIDEO_REQUEST_CODE = 4;

	private static final int SHOW_PICS = 5;

	/**
	 * Path under the cache base dir. The camera writes here through EXTRA_OUTPUT and
	 * CAMERA_REQUEST_CODE reads it back, so each capture overwrites the last one; editPicture
	 * keeps a uniquely named copy.
	 */
	private static final String CAMERA_FILE_PATH = "/image/camera_temp.jpg";
	/**
	 * Target file for an in-app recording. It is deleted before each new recording, and the
	 * delete-video dialog removes only this file.
	 */
	private static final String videoPath = Environment
			.getExternalStorageDirectory().getPath() + "/BrilaRix/temple.3gp";

	private EditText mSubjectEt;
	private EditText mContentEt;

	private TextView mCheckCamera;

	private RelativeLayout mPublishTV;

	/**
	 * Local paths of pictures still to upload, in display order. An entry's index matches its
	 * thumbnail's child index in mImageLayout, and the upload chain consumes entries from index 0.
	 */
	private ArrayList<String> mImageUrls = new ArrayList<String>();
	/**
	 * Remote picture URLs in upload order; publish() joins them with commas.
	 */
	private ArrayList<String> mUploadedPicUrl = new ArrayList<String>();
	/**
	 * Remote voice URL set by the voice upload; it stays null, and is sent as null, when there is
	 * no voice.
	 */
	private String mUploadedVoiceUrl = null;
	private String mVoiceUrl = null;// 本地录音文件

	private LayoutInflater mInflater;
	private HorizontalScrollView mHsv;

	private LinearLayout mImageLayout;

	/**
	 * Side length of each square picture thumbnail, computed once in onCreate.
	 */
	private int mImageWidth;

	private TextView mRecorderVideo;

	private TextView mVoiceLenTV;

	private RelativeLayout mPlayLayout;

	private SeekBar mSeekBar;

	protected ProgressDialog mPublishDalog;

	private DirtyFilter mFilter;

	private RelativeLayout mThumb_layout;

	private ImageView mDeleteVideoView;// 删除视频的ImageView

	/**
	 * Video id from the video upload response; it stays null unless that response parses.
	 */
	private String videoId;

	private ImageView mDeleteVoiceView;// 删除录音的ImageView

	/**
	 * Length reported by the recorder. It is shown with a trailing quote mark and sent to
	 * publishSubject cast to short.
	 */
	protected int mVoiceLen;

	private Drawable drawableTopUp;

	private Drawable drawableTopDown;

	private ImageView mPlayView;

	protected VoicePlayer mPlayer;

	private InputMethodManager imm;

	/**
	 * Set when a video is recorded or picked. It selects the video branch of onPublish and the
	 * video wording of the success toast.
	 */
	private boolean isHasVideo;

	private TextView mRecordTime;

	private TextView mRecorderAudio;

	private Intent intent;

	private FaceQQ mFace;

	private LinearLayout faceLinearLayout;
	/**
	 * Face codes in key-set order. The item click handler indexes these keys and
	 * getFaceMap().values() with the same number, so both must list the map in the same order.
	 */
	private List<String> keys;
	private JazzyViewPager faceViewPager;

	/**
	 * initView must run first: calImageWidth walks the parents of mImageLayout, and initQQFace
	 * uses faceViewPager and faceLinearLayout. mFilter must exist before validate can be called.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_publish_subject);
		Log.d(TAG, "onCreate");

		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initView();
		mImageWidth = calImageWidth();
		mContentEt.setHint("内容至少10字");

		mFilter = new DirtyFilter(this);
		initQQFace();
	}

	/**
	 * Adds the left and right margins of mImageLayout and of each ancestor whose layout params are
	 * margin params, subtracts the total from the display width and splits the rest into four
	 * columns. Example: display 720, margins 10+10 and 20+20 give (720 - 60) / 4 = 165. Ancestors
	 * without margin params, and the non-ViewGroup root, add nothing. The loop stops when
	 * getParent returns null.
	 */
	private int calImageWidth() {
		int margin = 0;
		ViewParent v = mImageLayout;
		ViewGroup.MarginLayoutParams lp;
		while (v != null) {
			if (ViewGroup.class.isInstance(v)
					&& ViewGroup.MarginLayoutParams.class
							.isInstance(((ViewGroup) v).getLayoutParams())) {
				lp = (ViewGroup.MarginLayoutParams) ((ViewGroup) v)
						.getLayoutParams();
				margin += lp.leftMargin + lp.rightMargin;
			}
			v = v.getParent();
		}
		int columnWidth = (Utils.getDisplayWidth() - margin) / 4;

		return columnWidth;
	}

	/**
	 * Releases the player here because onPause only stops it.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Only non-empty title and content and the local voice path go into the bundle; picture and
	 * video choices live in fields only.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState");
		if (mSubjectEt.getText().length() > 0) {
			savedInstanceState.putString("mSubjectEt", mSubjectEt.getText()
					.toString());
		}
		if (mContentEt.getText().length() > 0) {
			savedInstanceState.putString("mContentEt", mContentEt.getText()
					.toString());
		}
		if (mVoiceUrl != null) {
			savedInstanceState.putString("mVoiceUrl", mVoiceUrl);
		}
	}

	/**
	 * Restores the saved texts and voice path, then updateVoiceBtn shows the play row when a voice
	 * path came back.
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");
		if (savedInstanceState.getString("mSubjectEt") != null) {
			mSubjectEt.setText(savedInstanceState.getString("mSubjectEt"));
		}
		if (savedInstanceState.getString("mContentEt") != null) {
			mContentEt.setText(savedInstanceState.getString("mContentEt"));
		}
		if (savedInstanceState.getString("mVoiceUrl") != null) {
			mVoiceUrl = savedInstanceState.getString("mVoiceUrl");
		}
		updateVoiceBtn();
	}

	/**
	 * The play row follows mVoiceUrl. The camera and video buttons are always shown, which
	 * restores them after a voice is deleted.
	 */
	private void updateVoiceBtn() {
		if (mVoiceUrl != null) {
			mPlayLayout.setVisibility(View.VISIBLE);
		} else {
			mPlayLayout.setVisibility(View.GONE);
		}
		mCheckCamera.setVisibility(View.VISIBLE);
		mRecorderVideo.setVisibility(View.VISIBLE);
	}

	private void initView() {
		Log.d(TAG, "initView");

		faceViewPager = (JazzyViewPager) findViewById(R.id.face_pager);
		faceLinearLayout = (LinearLayout) findViewById(R.id.face_ll);

		mContentEt = (EditText) findViewById(R.id.content);
		// The listener reads imm when clicked, so imm being assigned a few lines below is fine.
		// Tapping the body brings back the keyboard and hides the face panel.
		mContentEt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				imm.showSoftInput(mContentEt, 0);
				if (faceLinearLayout.getVisibility() == View.VISIBLE) {
					faceLinearLayout.setVisibility(View.GONE);
				}
			}
		});

		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mCheckCamera = (TextView) findViewById(R.id.camera_img);
		mRecorderVideo = (TextView) findViewById(R.id.video_img);
		mEmotionTv = (TextView) findViewById(R.id.emotion_img);
		mCheckCamera.setOnClickListener(this);
		mRecorderVideo.setOnClickListener(this);
		mEmotionTv.setOnClickListener(this);

		mSubjectEt = (EditText) findViewById(R.id.subject);
		// Faces are inserted only into the body, so the face panel closes when the title gets
		// focus.
		mSubjectEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					faceLinearLayout.setVisibility(View.GONE);
				}
			}
		});
		
		mPublishTV = (RelativeLayout) findViewById(R.id.publish_lay);
		// Publish starts enabled. Recording onStart disables it, and onComplete with a path
		// enables it again.
		mPublishTV.setEnabled(true);
		mPublishTV.setOnClickListener(this);

		mHsv = (HorizontalScrollView) findViewById(R.id.HorizontalScrollView);

		mImageLayout = (LinearLayout) findViewById(R.id.image_layout);
		mImageLayout.setVisibility(View.GONE);
		mPlayLayout = (RelativeLayout) findViewById(R.id.play_layout);
		mPlayLayout.setVisibility(View.GONE);

		mVoiceLenTV = (TextView) findViewById(R.id.voice_len);

		mDeleteVideoView = (ImageView) findViewById(R.id.delete_video);
		mDeleteVideoView.setOnClickListener(this);

		mDeleteVoiceView = (ImageView) findViewById(R.id.delete_voice);
		mDeleteVoiceView.setOnClickListener(this);

		mPlayView = (ImageView) findViewById(R.id.play);

		mSeekBar = (SeekBar) findViewById(R.id.voice_seekBar);

		mPlayLayout.setVisibility(View.GONE);

		mPlayView.setOnClickListener(this);

		mThumb_layout = (RelativeLayout) findViewById(R.id.video_Thumb_layout);
		mThumb_layout.setOnClickListener(this);

		mRecordTime = (TextView) findViewById(R.id.record_time);
		mRecordTime.setVisibility(View.GONE);

		mRecorderAudio = (TextView) findViewById(R.id.record);
		drawableTopUp = this.getResources().getDrawable(
				R.drawable.brilarix_ba_publish_voice);
		drawableTopDown = this.getResources().getDrawable(
				R.drawable.brilarix_ba_publish_voice_press);

		// Recorder callbacks: onStart shows the timer and blocks publishing, onProgress shows the
		// elapsed time rounded to two places, and onComplete with a non-null path stores the voice
		// and hides the picture and video buttons.
		mRecorderListener = new MyVoiceRecorder(this,
				new MyVoiceRecorderListener() {

					@Override
					public void onComplete(String pathInName, int timeLength) {
						if (pathInName != null) {
							mVoiceUrl = pathInName;
							mVoiceLen = timeLength;

							// The player is built on the first completed recording and reused. Its
							// completion listener resets the play icon and moves the seek bar back
							// to 0.
							if (mPlayer == null) {
								// 创建播放器
								mPlayer = new VoicePlayer(
										PublishSubjectActivity.this);

								mPlayer.setCompletionListener(new VoicePlayer.VoicePlayerCompletionListener() {
									@Override
									public void onComplete() {
										if (mPlayView != null) {
											mPlayView
													.setBackgroundResource(R.drawable.brilarix_main_play_up);
										}
										if (mSeekBar != null) {
											mSeekBar.setProgress(0);
										}
									}
								});

							}
							mVoiceLenTV.setText(mVoiceLen + "\"");
							mRecorderAudio.setCompoundDrawablesWithIntrinsicBounds(
									null, drawableTopUp, null, null);
							updateVoiceBtn();
							mRecordTime.setVisibility(View.GONE);
							mPublishTV.setEnabled(true);
							mCheckCamera.setVisibility(View.INVISIBLE);
							mRecorderVideo.setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onStart() {
						mRecordTime.setVisibility(View.VISIBLE);
						mPublishTV.setEnabled(false);
						mRecorderAudio
								.setCompoundDrawablesWithIntrinsicBounds(null,
										drawableTopDown, null, null);
					}

					@Override
					public void onProgress(float sumTime) {
						mRecordTime.setText(Utils.round(sumTime, 2) + "'");
					}

				});
		// The recorder object is itself the click listener of the record button, so it starts and
		// stops recording on taps.
		mRecorderAudio.setOnClickListener(mRecorderListener);
	}

	/**
	 * Callers add fn to mImageUrls first, so count is at least 1 here. Inflates a square thumbnail
	 * with a delete button whose tag holds fn, appends it, and hides the video and audio buttons.
	 */
	private void updateImageHolder(Bitmap bm, String fn) {
		int count = mImageUrls.size();
		if (count > 0) {
			RelativeLayout rl = (RelativeLayout) mInflater.inflate(
					R.layout.brilarix_picture_with_del_btn, null);
			ImageView currPicture = (ImageView) rl
					.findViewById(R.id.image_iv0);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) currPicture
					.getLayoutParams();
			params.height = params.width = mImageWidth;
			currPicture.setLayoutParams(params);
			mImageLayout.addView(rl);
			currPicture.setScaleType(ImageView.ScaleType.CENTER_CROP);
			currPicture.setImageBitmap(bm);

			mRecorderVideo.setVisibility(View.INVISIBLE);
			mRecorderAudio.setVisibility(View.INVISIBLE);

			ImageView delPictureBtn = (ImageView) rl.findViewById(R.id.del_btn);
			delPictureBtn.setTag(fn);
			delPictureBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String filename = (String) v.getTag();
					// The index is looked up at click time, so deletions made earlier shift it
					// correctly. It relies on the thumbnail views and the list staying in the same
					// order.
					final int idx = mImageUrls.indexOf(filename);
					new AlertDialog.Builder(PublishSubjectActivity.this)
							.setTitle("提示")
							.setIcon(R.drawable.icon_small)
							.setMessage("删除这张图片？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Removes the view and then the path. When the list
											// becomes empty, the strip is hidden and the video and
											// audio buttons come back.
											if (mImageLayout.getChildAt(idx) != null) {
												mImageLayout.removeViewAt(idx);
											}
											mImageUrls.remove(filename);
											if (mImageUrls.size() == 0) {
												mImageLayout
														.setVisibility(View.GONE);
												mRecorderVideo
														.setVisibility(View.VISIBLE);
												mRecorderAudio
														.setVisibility(View.VISIBLE);
											}
										}
									}).setNegativeButton("取消", null).create()
							.show();
				}
			});
		}

		if (count > 0) {
			mImageLayout.setVisibility(View.VISIBLE);
			// Scrolls after a 5 ms delay so the new child has been laid out and the scroll can
			// reach it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					mHsv.fullScroll(View.FOCUS_RIGHT);
				}
			}, 5);
		}
	}

	// 发布主题
	private void onPublish() {
		// 如果上述都没有直接发布
		if (mVoiceUrl == null && mImageUrls.size() == 0 && !isHasVideo) {
			// With nothing attached, every branch below is false, so this publish is the only
			// request.
			publish();
		}

		// Voice, pictures and video are uploaded one kind at a time. Each upload's success
		// callback either publishes or calls this method again. Pictures go one per call:
		// the picture success callback removes the uploaded one, so after the last picture the
		// empty-list check above calls publish().
		if (mVoiceUrl != null) {
			// The voice success callback calls publish() directly rather than coming back here.
			JApi.sharedAPI().uploadVoice(PublishSubjectActivity.this,
					new File(mVoiceUrl), mVoiceLen, uploadVoiceResponse);
		} else if (mImageUrls.size() > 0) {
			// Example: with three pictures, three calls upload index 0 in turn. Once the list is
			// empty, publish() sends "u1,u2,u3".
			JApi.sharedAPI().uploadPicture(this, mImageUrls.get(0),
					uploadPictureResponse);
		} else if (isHasVideo) {
			// The video success callback stores videoId and calls publish().
			uploadVideo();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);
		// A result other than OK keeps the video flag only while a video thumbnail is shown.
		if (resultCode != RESULT_OK) {
			isHasVideo = isHasVideo
					&& mThumb_layout.getVisibility() == View.VISIBLE;
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
		// The recorder wrote to videoPath. Clearing is4SdCard makes preview and upload use that
		// file.
		case RECORD_VIDEO:
			isHasVideo = true;

			is4SdCard = false;

			mCheckCamera.setVisibility(View.INVISIBLE);
			mRecorderAudio.setVisibility(View.INVISIBLE);

			showThumbnail(videoPath);

			break;
		case GALLERY_REQUEST_CODE:
			if (data != null) {
				String path = ImageUtils.getRealPathFromUri(this, data.getData());
				if (path != null) {
					Log.d(TAG, path);
					// The path is trimmed before it is used, and lowercased only for the
					// extension test.
					path = path.trim();
					// A GIF replaces every selected picture and skips rotation and re-encoding.
					if (path.toLowerCase().endsWith(".gif")) {
						showGif(path);
						break;
					}

					// showGif names its copy with a lowercase .gif suffix. A .gif first entry
					// therefore means the list holds a lone GIF, which a new still picture
					// replaces.
					if (mImageUrls.size() > 0) {
						if (mImageUrls.get(0).endsWith(".gif")) {
							mImageUrls.clear();
							mImageLayout.removeAllViews();
						}
					}

					editPicture(path);

				}
			}
			break;
		case CAMERA_REQUEST_CODE:
			// The camera saved the full image to the fixed temp file given as EXTRA_OUTPUT, so the
			// result intent's data is not read.
			File cameraTmpFile = new File(JApplication.mApp.getCacheManager()
					.getCacheBaseDir(), CAMERA_FILE_PATH);
			Log.d(TAG, cameraTmpFile.getAbsolutePath());
			editPicture(cameraTmpFile.getAbsolutePath());
			break;
		case VIDEO_REQUEST_CODE:
			isHasVideo = true;

			if (data != null) {
				// The resolved path of the picked video is kept. Setting is4SdCard makes preview
				// and upload use it instead of videoPath.
				videoPath4SdCard = ImageUtils.getVideoRealPathFromUri(this,
						data.getData());
				is4SdCard = true;

				mCheckCamera.setVisibility(View.INVISIBLE);
				mRecorderAudio.setVisibility(View.INVISIBLE);

				showThumbnail(videoPath4SdCard);
			}

			break;
		case SHOW_PICS:
			Log.d(TAG, "return from ShowPicturesActivity.");
			// Replaces the list with the paths returned under the "mPictures" extra; a null extra
			// leaves the list empty.
			mImageUrls.clear();
			ArrayList<String> ret = data.getStringArrayListExtra("mPictures");
			if (ret != null) {
				mImageUrls.addAll(ret);
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Takes a video frame at kind 1 (MINI_KIND) and crops it to 90x90. OPTIONS_RECYCLE_INPUT lets
	 * extractThumbnail recycle the full frame.
	 */
	private void showThumbnail(String mVideoPath) {
		Bitmap frame = ThumbnailUtils.createVideoThumbnail(mVideoPath, 1);
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(frame, 90, 90,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

		ImageView thumbnailView = (ImageView) findViewById(R.id.video_Thumbnail);
		thumbnailView.setImageBitmap(thumbnail);
		mThumb_layout.setVisibility(View.VISIBLE);
	}

	/**
	 * Copies the GIF unchanged into the cache under a name built from the user id and the time, so
	 * the upload sends the original bytes. Only the thumbnail is a compressed still.
	 */
	private void showGif(String path) {
		Log.d(TAG, "showGif() " + path);
		if (path != null) {
			mImageUrls.clear();
			mImageLayout.removeAllViews();
			String tmpName = "/image/gif_"
					+ SettingUtils.getInstance().getMyUserId() + "_"
					+ System.currentTimeMillis() + ".gif";
			File tmpFile = new File(JApplication.mApp.getCacheManager()
					.getCacheBaseDir(), tmpName);
			Utils.copyFile(path, tmpFile.getAbsolutePath());
			mImageUrls.add(tmpFile.getAbsolutePath());

			updateImageHolder(
					ImageUtils.getCompressImage(tmpFile.getAbsolutePath()),
					tmpFile.getAbsolutePath());
		}
	}

	/**
	 * Reads the picture's orientation, compresses it, rotates it when the degree is nonzero, and
	 * saves it as a uniquely named JPEG in the cache. The upload therefore sends this upright
	 * copy. If no bitmap can be decoded, nothing is added.
	 */
	private void editPicture(String url) {
		int degree = ImageUtils.getPictureOrientation(url);
		Bitmap bm = ImageUtils.getCompressImage(url);
		if (bm != null) {
			if (degree != 0) {
				bm = ImageUtils.rotate(bm, degree);
			}

			String tmpName = "/image/pic_"
					+ SettingUtils.getInstance().getMyUserId() + "_"
					+ System.currentTimeMillis() + ".jpg";
			File tmpFile = new File(JApplication.mApp.getCacheManager()
					.getCacheBaseDir(), tmpName);
			ImageUtils.bitmap2File(bm, tmpFile.getAbsolutePath());
			mImageUrls.add(tmpFile.getAbsolutePath());

			updateImageHolder(bm, tmpFile.getAbsolutePath());
		}
	}

	/**
	 * The title is optional: an empty title skips its checks. A non-empty title must pass the word
	 * filter and be 5 to 12 characters long, so "abcd" fails. The trimmed body must then have at
	 * least 10 characters and the untrimmed body must pass the filter. Each failure shows one
	 * toast, and true is returned only when every check passes.
	 */
	private boolean validate() {
		Log.d(TAG, "validate() ");
		boolean ret = false;
		String title = mSubjectEt.getText().toString();
		String dirty;
		if (title != null && !"".equals(title)) {
			dirty = mFilter.firstDirtyWord(title);
			if (dirty != null) {
				Toast.makeText(this, "主题禁止发敏感词" + dirty, Toast.LENGTH_SHORT)
						.show();
				return ret;
			}
			if (title.length() < 5 || title.length() > 12) {
				Toast.makeText(this, "请输入5 ~ 12字的标题", Toast.LENGTH_SHORT)
						.show();
				return ret;
			}
		}

		if (mContentEt.getText().toString().trim().length() < 10) {
			Toast.makeText(this, "请输入10字以上的内容", Toast.LENGTH_SHORT).show();
		} else {
			dirty = mFilter.firstDirtyWord(mContentEt.getText().toString());
			if (dirty != null) {
				Toast.makeText(this, "内容包含敏感文字" + dirty, Toast.LENGTH_SHORT)
						.show();
			} else {
				ret = true;
			}
		}

		return ret;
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

		// Stops a recording in progress and playback when the screen leaves the foreground, and
		// closes the keyboard and face panel.
		if (mRecorderListener != null) {
			mRecorderListener.stop();
		}
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayView.setBackgroundResource(R.drawable.brilarix_main_play_up);
		}
		imm.hideSoftInputFromWindow(mContentEt.getWindowToken(), 0);
		faceLinearLayout.setVisibility(View.GONE);
	}

	private void publish() {
		// Trims each URL and joins them with commas: [" a", "b "] gives "a,b". With no pictures,
		// picUrl stays null.
		StringBuffer urls = new StringBuffer();
		for (String url : mUploadedPicUrl) {
			if (urls.length() > 0) {
				urls.append(",");
			}
			urls.append(url.trim());
		}
		String picUrl = null;
		if (urls.length() > 0) {
			picUrl = urls.toString();
		}
		Log.d(TAG, "publish() " + ((picUrl == null) ? "null" : picUrl) + ","
				+ ((mUploadedVoiceUrl == null) ? "null" : mUploadedVoiceUrl));
		// mVoiceLen is cast to short, so a value above 32767 wraps to a negative number.
		JApi.sharedAPI().publishSubject(this,
				mSubjectEt.getText().toString(),
				mContentEt.getText().toString(), picUrl, mUploadedVoiceUrl,
				(short) mVoiceLen, videoId, mPublishResponse);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "onKeyDown " + keyCode);
		// Back is always consumed here and handled by back(), so the default finish never runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i(TAG, "onKeyDown BACK");
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The first back press closes an open face panel. An empty draft releases the recorder and
	 * player and finishes as canceled. Otherwise a dialog asks first, and its keep-editing button
	 * only dismisses.
	 */
	private void back() {
		if (faceLinearLayout.getVisibility() == View.VISIBLE) {
			faceLinearLayout.setVisibility(View.GONE);
		} else if (mVoiceUrl == null && mImageUrls.size() <= 0
				&& mSubjectEt.getText().length() <= 0
				&& mContentEt.getText().length() <= 0 && isHasVideo == false) {
			if (mRecorderListener != null) {
				mRecorderListener.stop();
				mRecorderListener = null;
			}
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
			setResult(RESULT_CANCELED, null);
			finish();
		} else {
			AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
					PublishSubjectActivity.this);
			builder.setTitle("提示");
			builder.setIcon(R.drawable.icon_small);
			builder.setMessage("您要放弃发布这些内容吗?");
			builder.setNegativeButton("放弃",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (mRecorderListener != null) {
								mRecorderListener.stop();
								mRecorderListener = null;
							}
							if (mPlayer != null) {
								mPlayer.release();
								mPlayer = null;
							}
							mVoiceUrl = null;
							mImageUrls = null;
							mSubjectEt.setText(null);
							mContentEt.setText(null);
							setResult(RESULT_CANCELED, null);
							finish();
						}
					});
			builder.setPositiveButton("继续编辑", null);
			builder.create().show();
		}
	}

	/**
	 * Chooses between videoPath4SdCard (picked video) and videoPath (in-app recording) for preview
	 * and upload.
	 */
	private boolean is4SdCard;

	private String videoPath4SdCard;

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (v.getId()) {
		case R.id.video_Thumb_layout:
			// Opens the current video in an external viewer with type video/3gp.
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(is4SdCard ? videoPath4SdCard
					: videoPath)), "video/3gp");
			startActivity(intent);
			break;
		case R.id.delete_video:
			new AlertDialog.Builder(PublishSubjectActivity.this)
					.setTitle("提示")
					.setIcon(R.drawable.icon_small)
					.setMessage("删除这段视频？")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// Only the recorded file is deleted; a picked video's file is
									// left alone. The flags and buttons are reset in both cases.
									new File(videoPath).delete();

									mThumb_layout.setVisibility(View.GONE);
									isHasVideo = false;
									is4SdCard = false;

									mCheckCamera.setVisibility(View.VISIBLE);
									mRecorderAudio.setVisibility(View.VISIBLE);
								}
							}).setNegativeButton("取消", null).create().show();
			break;

		case R.id.play:
			// Toggles playback of the local voice file and swaps the play and pause icon; the seek
			// bar is handed to the player.
			if (mPlayer != null) {
				if (mPlayer.isPlaying()) {
					mPlayer.stop();
					mPlayView
							.setBackgroundResource(R.drawable.brilarix_main_play_up);
				} else {
					mPlayer.play(mVoiceUrl, mSeekBar);
					mPlayView
							.setBackgroundResource(R.drawable.brilarix_main_pause_up);
				}
			}
			break;
		case R.id.delete_voice:
			// The player is released so the next recording builds a fresh one. updateVoiceBtn
			// hides the play row and shows the camera and video buttons.
			if (mPlayer != null) {
				mPlayer.release();
				mPlayer = null;
			}
			mVoiceUrl = null;
			mVoiceLenTV.setText("0");

			updateVoiceBtn();
			break;
		case R.id.camera_img:
			String[] items = { "选择本地图片", "拍照" };
			File cameraFile = new File(JApplication.mApp.getCacheManager()
					.getCacheBaseDir(), CAMERA_FILE_PATH);
			// Creates the cache image folder before the camera is asked to write into it.
			cameraFile.getParentFile().mkdirs();
			new AlertDialog.Builder(this).setTitle("选择照片")
					.setItems(items, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								Intent intentFromGallery = new Intent(
										Intent.ACTION_GET_CONTENT, null);
								intentFromGallery.setType("image/*");
								startActivityForResult(intentFromGallery,
										GALLERY_REQUEST_CODE);
								break;
							case 1:
								File mCameraFile = new File(JApplication.mApp
										.getCacheManager().getCacheBaseDir(),
										CAMERA_FILE_PATH);
								mCameraFile.getParentFile().mkdirs();

								Intent mStartCameraIntent = new Intent(
										MediaStore.ACTION_IMAGE_CAPTURE,
										null);
								// EXTRA_OUTPUT makes the camera save the full image to the temp
								// file that CAMERA_REQUEST_CODE reads back.
								mStartCameraIntent.putExtra(
										MediaStore.EXTRA_OUTPUT,
										Uri.fromFile(mCameraFile));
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

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		case R.id.video_img:
			String[] videoItems = { "选择本地视频", "录制视频" };
			new AlertDialog.Builder(this).setTitle("选择视频")
					.setItems(videoItems, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								Intent intentFromGallery = new Intent(
										Intent.ACTION_GET_CONTENT, null);
								intentFromGallery.setType("video/*");
								startActivityForResult(intentFromGallery,
										VIDEO_REQUEST_CODE);
								break;
							case 1:
								File mCameraFile = new File(videoPath);
								Uri url = Uri.fromFile(mCameraFile);
								// The previous recording is deleted so the recorder writes a fresh
								// file at videoPath.
								if (mCameraFile.exists())
									mCameraFile.delete();
								intent = new Intent();

								intent.setAction("android.media.action.VIDEO_CAPTURE");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra(MediaStore.EXTRA_OUTPUT, url);
								startActivityForResult(intent, RECORD_VIDEO);
								break;
							default:
								break;
							}
						}
					})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
			break;
		case R.id.publish_lay:
			if (validate()) {
				if (mContentEt.getText().toString().trim().length() == 0
						&& mImageUrls.size() == 0 && mVoiceUrl == null
						&& isHasVideo == false) {
					Toast.makeText(this, "选些什么吧！", Toast.LENGTH_SHORT).show();
					break;
				}
				// The dialog is made non-cancelable, so only the upload and publish callbacks
				// close it.
				mPublishDalog = ProgressDialog.show(PublishSubjectActivity.this,
						null, "发布中...请稍候", true, true);
				mPublishDalog.setCancelable(false);
				onPublish();

			}
			break;
		case R.id.emotion_img:
			// Shows or hides the face panel.
			if (faceLinearLayout.getVisibility() == View.GONE) {
				faceLinearLayout.setVisibility(View.VISIBLE);
			} else {
				faceLinearLayout.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Voice upload callbacks. A reply without "url" is reported as an error, and publishing still
	 * goes on with mUploadedVoiceUrl unchanged. A failure only dismisses the dialog.
	 */
	private JApi.JApiResponse uploadVoiceResponse = new JApi.JApiResponse() {
		@Override
		public void onHit(String jsonReply) {
		}

		@Override
		public void onResponseSuccess(final String jsonReply) {
			try {
				JSONObject obj = new JSONObject(jsonReply);
				mUploadedVoiceUrl = obj.getString("url");

			} catch (JSONException e) {
				e.printStackTrace();
				MobclickAgent.reportError(PublishSubjectActivity.this, "上传语音文件出现异常!");
			}
			publish();
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			mPublishDalog.dismiss();
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			mPublishDalog.dismiss();
		}
	};

	/**
	 * Each success stores the remote URL, drops local entry 0 and calls onPublish for the next
	 * picture or the final publish.
	 */
	private JApi.JApiResponse uploadPictureResponse = new JApi.JApiResponse() {
		@Override
		public void onHit(String jsonReply) {
		}

		@Override
		public void onResponseSuccess(final String jsonReply) {
			try {
				JSONObject obj = new JSONObject(jsonReply);
				String url = obj.getString("url");
				mUploadedPicUrl.add(url);
				mImageUrls.remove(0);
				onPublish();
			} catch (JSONException e) {
				e.printStackTrace();
				MobclickAgent.reportError(PublishSubjectActivity.this, "上传图片文件出现异常!");
				mPublishDalog.dismiss();
			}
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			mPublishDalog.dismiss();
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			mPublishDalog.dismiss();
		}
	};

	/**
	 * Publish result. Success closes the dialog, sets RESULT_OK and finishes; the toast depends on
	 * whether a video was sent and whether getMySVip() is above 0.
	 */
	JApi.JApiResponse mPublishResponse = new JApi.JApiResponse() {
		@Override
		public void onHit(String jsonReply) {
		}

		@Override
		public void onResponseSuccess(final String jsonReply) {
			mPublishDalog.dismiss();
			setResult(RESULT_OK, null);
			if (isHasVideo) {
				if (SettingUtils.getInstance().getMySVip() > 0) {
					Toast.makeText(PublishSubjectActivity.this, "发布成功，视频审核后方可展示", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(PublishSubjectActivity.this, "发布审核中，视频审核后方可展示", Toast.LENGTH_SHORT).show();
				}
			} else if (SettingUtils.getInstance().getMySVip() <= 0) {
				Toast.makeText(PublishSubjectActivity.this, "发布审核中，请耐心等待", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(PublishSubjectActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
			}
			finish();
		}

		@Override
		public void onResponseFail(String jsonReply, int ret, String errorMessage) {
			mPublishDalog.dismiss();
			switch (ret) {
			// LOW_INFO_RATE shows its own prompt; every other code shows a generic failure toast.
			case HttpCode.LOW_INFO_RATE:
				Utils.promptInfoRate(PublishSubjectActivity.this);
				break;
			default:
				Toast.makeText(PublishSubjectActivity.this, "发布失败", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onRequestFailed(String jsonReply) {
			mPublishDalog.dismiss();
		}
	};

	protected void uploadVideo() {
		// Builds the upload metadata from the user id and the current time; the payload is still
		// sent if a put throws.
		JSONObject videoInfo = new JSONObject();
		try {
			videoInfo.put("tag", JApi.sharedAPI().getUserId() + "");
			videoInfo.put("title", JApi.sharedAPI().getUserId() + ":" + System.currentTimeMillis());
			videoInfo.put("desc", JApi.sharedAPI().getUserId() + ":" + System.currentTimeMillis());
			videoInfo.put("category", JApi.sharedAPI().getUserId() + ":" + System.currentTimeMillis());
			String time = System.currentTimeMillis() + "";
			videoInfo.put("time", time);
			videoInfo.put("sid", JApi.sharedAPI().getUserId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Uploads the picked video when one was chosen, otherwise the recorded file.
		String uploadPath = is4SdCard ? videoPath4SdCard : videoPath;

		Uploader.uploadVideo(getApplicationContext(), uploadPath, videoInfo, new Uploader.UploadCallback() {

			@Override
			public void onSuccess(final String info) {
				// The uploader's callbacks touch views, so each one is posted to the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							JSONObject response = new JSONObject(info);
							// If the reply lacks "videoId", videoId keeps its previous value and
							// publish() still runs.
							videoId = response.getString("videoId");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						publish();
					}
				});
			}

			@Override
			public void onProgress(final int progress) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mPublishDalog.setProgress(progress);
					}
				});
			}

			@Override
			public void onFail(final String info) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (mPublishDalog != null) {
							mPublishDalog.dismiss();
						}
					}
				});
			}
		});

	}

	/* FaceQQ 开始 */
	private int currentPage = 0;

	/**
	 * Builds one grid page per 20 faces, rounding up: 100 faces give 5 pages and 105 give 6. Keys
	 * and the panel's pages are ready before the panel is first shown.
	 */
	private void initQQFace() {
		mFace = new FaceQQ();
		Set<String> keySet = mFace.getFaceMap().keySet();
		keys = new ArrayList<String>();
		keys.addAll(keySet);

		// 装ViewPager数据源
		List<View> mList = new ArrayList<View>();
		// 根据表情数量以及GridView设置的行数和列数计算Pager数量
		int size = 0;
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
		faceLinearLayout.setVisibility(View.GONE);
		// The listener goes on the indicator because the indicator is already listening to the
		// pager. It keeps currentPage, which turns a grid position into a face index.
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

	/** 获取表情的gridview的子view */
	@SuppressWarnings("deprecation")
	private GridView getGridView(int i) {
		GridView gv = new GridView(this);
		// 设置7列
		gv.setNumColumns(7);
		// 设置自带点击颜色为透明色
		gv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		gv.setBackgroundColor(Color.TRANSPARENT);
		gv.setCacheColorHint(0);
		gv.setHorizontalSpacing(0);
		gv.setVerticalSpacing(0);
		gv.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		gv.setGravity(Gravity.CENTER);
		// 下面这个是一个一个设置的适配器
		gv.setAdapter(new FaceAdapter(this, i));
		// The grid consumes move events, so it never scrolls on its own.
		gv.setOnTouchListener(forbidenScroll());
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// If the character before the cursor is ']' and a '[' comes before it, the whole
				// code is deleted. Example: "hi[smile]" with the cursor at 9 gives start 2, so
				// 2..9 is removed and "hi" is left. Otherwise one character is removed, and at
				// cursor 0 nothing is.
				if (position == 20) { // 删除键的位置
					int selection = mContentEt.getSelectionStart();
					String text = mContentEt.getText().toString();
					if (selection > 0) {
						String charBefore = text.substring(selection - 1, selection);
						int start = text.lastIndexOf("[", selection - 1);
						if ("]".equals(charBefore) && start >= 0) {
							int end = selection;
							mContentEt.getText().delete(start, end);
							return;
						}
						mContentEt.getText().delete(selection - 1, selection);
					}
				} else { // 点击相应的条目
					// Page 2, position 3 gives face index 2 * 20 + 3 = 43.
					int count = currentPage * 20 + position;

					// 将点击的表情添加到内容末尾
					WeakReference<Bitmap> bitmap = ImageUtils
							.readBitMapFromResource(
									PublishSubjectActivity.this,
									(Integer) mFace.getFaceMap().values()
											.toArray()[count]);
					// The weak reference may already be cleared; in that case, or when loading
					// returns null, the face is inserted as plain text instead.
					Bitmap bmp = bitmap != null ? bitmap.get() : null;
					if (bmp != null) {
						// 设置表情大小，分别为图片高和宽
						int rawHeigh = bmp.getHeight();
						int rawWidth = bmp.getWidth();
						int newHeight = 40;
						int newWidth = 40;
						// 计算缩放因子
						float heightScale = (float) newHeight / rawHeigh;
						float widthScale = (float) newWidth / rawWidth;
						// 新建立矩阵
						Matrix matrix = new Matrix();
						matrix.postScale(widthScale, heightScale);
						// 将图片大小压缩

						// 压缩后图片的宽和高以及kB大小均会变化
						Bitmap newBitmap = Bitmap.createBitmap(bmp, 0,
								0, rawWidth, rawHeigh, matrix, true);
						if (newBitmap != null) {
							SoftReference<Bitmap> srf = new SoftReference<Bitmap>(
									newBitmap);
							ImageSpan imageSpan = new ImageSpan(
									PublishSubjectActivity.this, srf.get());
							String emojiStr = keys.get(count);
							SpannableString spannableString = new SpannableString(
									emojiStr);
							// 将该图片替换字符串中规定的位置中
							spannableString.setSpan(imageSpan,
									emojiStr.indexOf('['),
									emojiStr.indexOf(']') + 1,
									Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							mContentEt.append(spannableString);
						}

					} else {

						String ori = mContentEt.getText().toString();
						int index = mContentEt.getSelectionStart(); // 获取光标所在位置
						StringBuilder stringBuilder = new StringBuilder(ori);
						// Inserts the code text at the cursor and then puts the cursor after it.
						stringBuilder.insert(index, keys.get(count)); // 在光标所在位置插入字符
						mContentEt.setText(stringBuilder.toString());
						mContentEt.setSelection(index
								+ keys.get(count).length()); // 将光标设置到新增完表情的右侧
					}
				}
			}
		});
		return gv;
	}

	/**
	 * Returns true only for ACTION_MOVE, consuming drags while taps still reach the grid.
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

	/* FaceQQ 结束 */
}
