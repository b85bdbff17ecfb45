/*
 * Loads my profile from the server, fills the header from it and then adds the editor fragment,
 * which reads getUserObject and reports back through the setters. The head photo can be replaced
 * in three steps through onActivityResult: pick or shoot a picture, crop it, then upload the crop
 * followed by the raw picture. mRawPath carries the picked picture across the crop step. The head
 * photo click is ignored until the profile has loaded, so both flows start from a loaded user.
 */
package com.brilarix.ui;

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
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.SettingUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * My own profile: a header (head photo, nickname, constellation, location and which required
 * fields are still empty) over MyInfoFragement, which edits the rest. The fragment is added once
 * my user object has loaded, since it reads its fields from getUserObject(). Tapping the head
 * photo replaces it: a picture from the gallery or the camera, cropped by CropPictureActivity.
 * The follow_me row lists who follows me.
 */
public class MyInfoActivity extends BaseFragmentActivity implements View.OnClickListener {
	/**
	 * Request codes for the three picture steps; onActivityResult tells the results apart by them.
	 */
	private static final int GALLERY_REQUEST_CODE = 0;
	private static final int CAMERA_REQUEST_CODE = 1;
	private static final int CROP_REQUEST_CODE = 3;

	private JSONObject mUserObj;
	private ImageView mHeadPhoto;
	private TextView mNickName;
	private TextView mConstellation;
	private TextView mLocation;
	private TextView mRequired;
	/**
	 * Each required field counts as filled until the fragment reports otherwise through its
	 * setter. showRequired builds the hint line from these three flags.
	 */
	private boolean mDegreeFilled = true, mIncomeFilled = true, mPersonalLabelFilled = true;
	/** The picked picture, uploaded as the head photo's raw picture after the cropped one. */
	private String mRawPath;

	public static void startMe(Context from) {
		from.startActivity(new Intent(from, MyInfoActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_my_info);
		findViewById(R.id.back).setOnClickListener(this);
		mHeadPhoto = (ImageView) findViewById(R.id.user_center_headphoto);
		mHeadPhoto.setOnClickListener(this);
		findViewById(R.id.follow_me).setOnClickListener(this);
		mNickName = (TextView) findViewById(R.id.user_center_name);
		mConstellation = (TextView) findViewById(R.id.constellation_tv);
		mLocation = (TextView) findViewById(R.id.location_tv);
		mRequired = (TextView) findViewById(R.id.info_tv);
		loadUser();
	}

	private void loadUser() {
		// The user can cancel this dialog, and every response path also dismisses it.
		final ProgressDialog dialog = ProgressDialog.show(this, null, "正在下载个人资料", true, true);
		JApi.sharedAPI().getUserInfo(this, JApi.sharedAPI().getUserId(), new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String json) {
				dialog.dismiss();
				try {
					// If the reply is not valid JSON or has no user object, the method stops here.
					// The header stays empty, no editor is added, and the head photo stays
					// unclickable because mUserObj is still null.
					mUserObj = new JSONObject(json).getJSONObject("user");
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				updateNickname(mUserObj.optString("username"));
				showHeadPhoto();
				Bundle args = new Bundle();
				args.putLong("userId", JApi.sharedAPI().getUserId());
				// Named, not referenced: the editor is a fragment of its own package.
				Fragment fragment = Fragment.instantiate(MyInfoActivity.this,
						"com.brilarix.ui.Fragment.MyInfoFragement", args);
				// commitAllowingStateLoss lets the fragment be added even when the reply arrives
				// after the activity saved its state.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.user_page, fragment).commitAllowingStateLoss();
			}

			@Override
			public void onResponseFail(String json, int ret, String message) {
				dialog.dismiss();
				Toast.makeText(MyInfoActivity.this, "个人资料下载失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestFailed(String json) {
				dialog.dismiss();
				Toast.makeText(MyInfoActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onHit(String json) {
			}
		});
	}

	private void showHeadPhoto() {
		// An empty or absent URL leaves the default photo. A present one is also saved, and
		// SendGiftDialogActivity reads that saved URL for gift messages.
		String url = mUserObj.optString("headPhotoUrl", "");
		if (!url.isEmpty()) {
			SettingUtils.getInstance().saveMyHeaderUrl(url);
			JApplication.mApp.displayImageBig(url, mHeadPhoto);
		}
	}

	/** Null until my profile has loaded. */
	public JSONObject getUserObject() {
		return mUserObj;
	}

	public void setDegreeFilled(boolean filled) {
		mDegreeFilled = filled;
		showRequired();
	}

	public void setIncomeFilled(boolean filled) {
		mIncomeFilled = filled;
		showRequired();
	}

	public void setPersonalLabelFilled(boolean filled) {
		mPersonalLabelFilled = filled;
		showRequired();
	}

	/** Names the required fields still empty, or hides the line when all are filled. */
	private void showRequired() {
		// Example: with degree missing and income and label filled, the string is a leading space
		// plus the degree name, so the line shows one field. With all three filled the string is
		// empty and the line is hidden.
		String missing = (mDegreeFilled ? "" : " 学历") + (mIncomeFilled ? "" : " 月薪")
				+ (mPersonalLabelFilled ? "" : " 个性标签");
		mRequired.setVisibility(missing.isEmpty() ? View.GONE : View.VISIBLE);
		mRequired.setText("请完善必选资料:" + missing);
	}

	public void setLocation(String location) {
		mLocation.setText(location);
	}

	public void setConstellation(String constellation) {
		mConstellation.setText(constellation);
	}

	public void updateNickname(String nickname) {
		mNickName.setText(nickname);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.back) {
			finish();
		} else if (v.getId() == R.id.follow_me) {
			UserListActivity.startMe(this, UserListActivity.FOLLOWERS);
		} else if (v.getId() == R.id.user_center_headphoto && mUserObj != null) {
			new AlertDialog.Builder(this).setTitle("更换头像")
					.setItems(new String[] { "选择本地图片", "拍照" }, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								Intent pick = new Intent(Intent.ACTION_GET_CONTENT, null);
								pick.setType("image/*");
								startActivityForResult(pick, GALLERY_REQUEST_CODE);
							} else {
								File f = cameraFile();
								// The camera app writes into this file, so its image folder in the
								// cache must exist first.
								f.getParentFile().mkdirs();
								Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
								camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
								startActivityForResult(camera, CAMERA_REQUEST_CODE);
							}
						}
					}).setNegativeButton("取消", null).show();
		}
	}

	private File cameraFile() {
		// The name is fixed, so each camera shot overwrites the previous one. onActivityResult
		// finds the shot here rather than in the returned intent.
		return new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "/image/camera_temp.jpg");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick, shot or crop ends the flow with nothing changed.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == GALLERY_REQUEST_CODE && data != null && data.getData() != null) {
			mRawPath = ImageUtils.getRealPathFromUri(this, data.getData());
			if (mRawPath == null) {
				Toast.makeText(this, "系统无法从此处打开图片", Toast.LENGTH_SHORT).show();
				return;
			}
		} else if (requestCode == CAMERA_REQUEST_CODE && cameraFile().exists()) {
			mRawPath = cameraFile().getAbsolutePath();
		} else if (requestCode == CROP_REQUEST_CODE && data != null && data.getStringExtra("crop_path") != null) {
			uploadHeadPhoto(data.getStringExtra("crop_path"));
			return;
		} else {
			return;
		}
		// Reached only after a gallery pick or a camera shot has set mRawPath.
		Intent crop = new Intent(this, CropPictureActivity.class);
		crop.putExtra("url", mRawPath);
		startActivityForResult(crop, CROP_REQUEST_CODE);
	}

	/**
	 * Sends the cropped head photo, then its raw picture. No face check runs here, so the server
	 * reviews the new photo before showing it (firstCheck 0).
	 */
	private void uploadHeadPhoto(String cropPath) {
		// Nothing happens when the cropped file cannot be decoded.
		Bitmap bm = ImageUtils.getHeadPhotoBitmapFromFile(cropPath);
		if (bm == null) {
			return;
		}
		// The new photo shows at once, before the upload finishes.
		mHeadPhoto.setImageBitmap(bm);
		// The user id and the current time give each upload its own file name, so an earlier file
		// is not overwritten.
		final File file = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(),
				"headphoto_" + JApi.sharedAPI().getUserId() + "_" + System.currentTimeMillis() + ".jpg");
		ImageUtils.bitmap2File(ImageUtils.compressImage(bm), file.getAbsolutePath());
		final ProgressDialog dialog = ProgressDialog.show(this, null, "正在上传头像", true, true);
		JApi.sharedAPI().uploadHeadphoto(this, file, 0, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String json) {
				dialog.dismiss();
				// Saves the value 2 as the head photo pass setting. The raw picture is uploaded
				// only after the cropped one succeeded, and with a null callback, so its outcome
				// is not reported.
				SettingUtils.getInstance().saveHeadPhotoPass(2);
				Toast.makeText(MyInfoActivity.this, "头像已上传，审核通过后显示", Toast.LENGTH_SHORT).show();
				JApi.sharedAPI().uploadHeadPhotoRawPicture(MyInfoActivity.this, mRawPath, null);
			}

			@Override
			public void onResponseFail(String json, int ret, String message) {
				dialog.dismiss();
				Toast.makeText(MyInfoActivity.this, "上传头像失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestFailed(String json) {
				dialog.dismiss();
				Toast.makeText(MyInfoActivity.this, "上传头像失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onHit(String json) {
			}
		});
	}
}
