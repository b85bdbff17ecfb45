/*
 * Lets me write a short text and pick up to MAX_PICTURES gallery pictures, then publishes them as
 * one state. publish checks the input, then uploadNext sends the pictures one at a time, with each
 * success callback starting the next. publishState then sends the text with the collected URLs.
 * mPictures and mUploadedUrls are shared across these steps, and any failed request goes to failed
 * through the Response base class, which leaves the screen ready to try again.
 */
package com.brilarix.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.R;
import com.brilarix.utils.DirtyFilter;
import com.brilarix.utils.ImageUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发表动态：一段文字和最多 MAX_PICTURES 张图库里的图片（一张 GIF 只能单独发）。图片逐张上传后
 * 以 JApi.publishUserState 发表，类别取自 "category"。发表成功返回 RESULT_OK。
 */
public class PublishStateDialogActivity extends BaseActivity implements View.OnClickListener {

	private static final int GALLERY_REQUEST_CODE = 1;
	private static final int MAX_PICTURES = 6;

	/**
	 * Passed unchanged to publishUserState; it is 1 when the caller sends no category.
	 */
	private int mCategory;
	private EditText mContentEt;
	private LinearLayout mPictureLayout;
	private View mPublishBtn;
	private DirtyFilter mFilter;
	private ProgressDialog mDialog;
	/** 选中的本地图片，未上传的在前 */
	private final ArrayList<String> mPictures = new ArrayList<String>();
	/**
	 * Holds the URLs in upload order; uploadNext fills it and publishState reads it. It is cleared
	 * at the start of each attempt, so a retry starts from the first picture.
	 */
	private final ArrayList<String> mUploadedUrls = new ArrayList<String>();
	private String mText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_dialog_publish_state);
		mCategory = getIntent().getIntExtra("category", 1);
		mFilter = new DirtyFilter(this);
		mContentEt = (EditText) findViewById(R.id.publish_content);
		mPictureLayout = (LinearLayout) findViewById(R.id.picture_layout);
		mPublishBtn = findViewById(R.id.publish);
		mPublishBtn.setOnClickListener(this);
		findViewById(R.id.add_picture).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.add_picture:
			// The cap is checked before the gallery opens.
			if (mPictures.size() >= MAX_PICTURES) {
				Toast.makeText(this, "最多选择" + MAX_PICTURES + "张图片", Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
			intent.setType("image/*");
			startActivityForResult(intent, GALLERY_REQUEST_CODE);
			break;
		case R.id.publish:
			publish();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != GALLERY_REQUEST_CODE || resultCode != RESULT_OK || data == null) {
			return;
		}
		String path = ImageUtils.getRealPathFromUri(this, data.getData());
		if (path == null) {
			Toast.makeText(this, "无法读取这张图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// GIF 与普通图片不混发：选了 GIF 就替换掉已选的全部，反之亦然
		boolean gif = path.toLowerCase().endsWith(".gif");
		// Example: with three JPEGs selected, picking a GIF clears all three and keeps only the
		// GIF; with a GIF selected, picking a JPEG clears the GIF. Checking only index 0 is enough
		// because a GIF is never kept next to other pictures.
		if (gif || (mPictures.size() > 0 && mPictures.get(0).toLowerCase().endsWith(".gif"))) {
			mPictures.clear();
			mPictureLayout.removeAllViews();
		}
		addThumbnail(path);
	}

	/** 点一下缩略图即去掉这张图片 */
	private void addThumbnail(final String path) {
		mPictures.add(path);
		final ImageView iv = new ImageView(this);
		float density = getResources().getDisplayMetrics().density;
		// Each thumbnail is a 64 dp square with a 5 dp gap. At a density of 2 that is 128 pixels
		// with a 10 pixel margin.
		int side = (int) (64 * density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(side, side);
		params.rightMargin = (int) (5 * density);
		iv.setLayoutParams(params);
		iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap bm = ImageUtils.getCompressImage(path);
		if (bm != null) {
			iv.setImageBitmap(bm);
		} else {
			iv.setImageResource(R.drawable.brilarix_pic_place_holder);
		}
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Removes the first equal path, so a picture picked twice still drops one entry
				// per tap.
				mPictures.remove(path);
				mPictureLayout.removeView(iv);
			}
		});
		mPictureLayout.addView(iv);
	}

	private void publish() {
		String text = mContentEt.getText().toString().trim();
		// Text alone, pictures alone or both are accepted; only both empty is refused.
		if (TextUtils.isEmpty(text) && mPictures.isEmpty()) {
			Toast.makeText(this, "请输入动态内容或选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// The text is checked before anything is uploaded, so a refused word costs no upload.
		String dirty = mFilter.firstDirtyWord(text);
		if (dirty != null) {
			Toast.makeText(this, "内容包含敏感文字" + dirty, Toast.LENGTH_SHORT).show();
			return;
		}
		mText = text;
		mUploadedUrls.clear();
		mPublishBtn.setEnabled(false);
		// The dialog cannot be cancelled and the button is disabled, so a second publish cannot
		// start while the chain is running.
		mDialog = ProgressDialog.show(this, null, "正在发表...", true, false);
		uploadNext(0);
	}

	/** 逐张上传，传完后发表 */
	private void uploadNext(final int index) {
		// With no pictures this is reached at index 0 and publishes the text alone. Example: two
		// pictures go through index 0, then 1, then 2, and index 2 publishes.
		if (index >= mPictures.size()) {
			publishState();
			return;
		}
		JApi.sharedAPI().uploadPicture(this, mPictures.get(index), new Response() {
			@Override
			public void onResponseSuccess(String json) {
				try {
					// A reply without a url field fails the whole publish rather than skipping the
					// picture.
					mUploadedUrls.add(new JSONObject(json).getString("url"));
					uploadNext(index + 1);
				} catch (JSONException e) {
					failed();
				}
			}
		});
	}

	private void publishState() {
		// URLs are joined with commas, so two uploads give u1,u2. Both this value and an empty
		// text are sent as null.
		String urls = mUploadedUrls.isEmpty() ? null : TextUtils.join(",", mUploadedUrls);
		JApi.sharedAPI().publishUserState(this, mCategory, TextUtils.isEmpty(mText) ? null : mText, urls,
				new Response() {
					@Override
					public void onResponseSuccess(String json) {
						dismiss();
						Toast.makeText(PublishStateDialogActivity.this, "发布成功", Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						finish();
					}
				});
	}

	private void dismiss() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private void failed() {
		dismiss();
		// Re-enables publishing; a new attempt uploads every picture again.
		mPublishBtn.setEnabled(true);
		Toast.makeText(this, "发布失败", Toast.LENGTH_SHORT).show();
	}

	/** 上传和发表共用的失败处理 */
	private abstract class Response implements JApi.JApiResponse {
		@Override
		public void onResponseFail(String json, int ret, String message) {
			failed();
		}

		@Override
		public void onRequestFailed(String json) {
			failed();
		}

		@Override
		public void onHit(String json) {
		}
	}
}
