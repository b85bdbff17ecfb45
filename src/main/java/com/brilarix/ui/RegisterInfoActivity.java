/*
 * Collects the profile a new account needs after the phone-and-password step (head photo, gender,
 * nickname, birthday and residence) and then registers it. The phone number and password arrive as
 * intent extras, and a background lookup guesses the residence from the number. Each picked photo
 * goes through a crop screen and then a face detection call that records the detected gender. The
 * register button validates the fields, encrypts the credentials and calls register3. On success
 * the chain uploads the cropped photo, then the original picture, and finally opens HomeActivity,
 * with fields such as mBitmap, path, faceGender and mProgressDialog carrying state between these
 * steps.
 */
package com.brilarix.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facepp.error.FaceppParseException;
import com.facepp.http.HttpRequests;
import com.facepp.http.PostParameters;
import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.dialog.AreaDialog;
import com.brilarix.dialog.DateDialog;
import com.brilarix.msg.HttpCode;
import com.brilarix.utils.Crypto;
import com.brilarix.utils.DirtyFilter;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.MobileInfoService;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, so every tappable view wired in initView is routed
 * through the view-id switch in onClick.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RegisterInfoActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = RegisterInfoActivity.class.getSimpleName();
	private ImageView back;
	private ImageView userHeader;  //上传头像标识
	private TextView statement;
	private EditText nickName;
	private TextView birthdayValue;
	private TextView residenceValue;
	private ImageView regTypeMale;
	private ImageView regTypeFemale;
	private Button registerUser; 
	private Bitmap mBitmap;

	private String mMobile;
	private String mPsw;
	private String mEncryptNumber;
	private String mEncryptPwd;

	private ProgressDialog mProgressDialog;

	private DirtyFilter mFilter;
	/*
	 * 区域/身高／出生年月
	 */
	private int mProvince = 0;
	/**
	 * A city of -1 together with province 0 marks "no location chosen yet"; the number lookup
	 * overwrites the location only while both still hold these starting values.
	 */
	private int mCity = -1;

	private int mHeight = 0;
	private String mNick;

	/**
	 * Stays -1 until a gender button is tapped, and validField refuses to submit while it is -1;
	 * it is passed to register3 as the gender.
	 */
	private byte mGender = -1;

	/**
	 * A year of -1 means no birthday was picked; validField checks only the year, because the
	 * picker callback sets year, month and day together.
	 */
	private int mYear = -1;
	private int mMonth = -1;
	private int mDay = -1;
	private File mHeadPhotoFile;
	protected boolean mPassOn2ndClick = false; 
	protected String mLastTryNumber = null;

	// for face dectection API
	private String path;
	/**
	 * Client for the face detection service; getPictureInfo uses it from a worker thread.
	 */
	private HttpRequests httpRequests;

	/**
	 * userGender is 1 for male and 0 for female, from the buttons; faceGender is -2 while
	 * detection is pending or has failed, and -1 when no face was found, so the two match only
	 * when detection agreed with the chosen gender.
	 */
	private int userGender = -1;
	private int faceGender = -2;
	/**
	 * 1 when the chosen and detected genders matched, else 0; it is sent with the photo upload and
	 * decides which pass value is saved afterwards.
	 */
	private int firstCheck;
	/**
	 * Set only once a cropped picture has been decoded and shown, and validField checks it before
	 * anything else.
	 */
	private boolean hasUserPhoto = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * worker threads run on the main thread and may touch views.
	 */
	private Handler mHandler  = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_register_info);
		httpRequests = new HttpRequests("YOUR_FACEPP_API_KEY",
				"YOUR_FACEPP_API_SECRET");
		// The extras must be present; mMobile has to be read before getPosition4Mobile starts,
		// because the lookup thread uses it.
		Bundle bundle = getIntent().getExtras();
		mMobile = bundle.getString("phoneNumber");
		mPsw = bundle.getString("passWord");
		initView();
		// Runs after initView, because the posted result calls showLocation, which writes to
		// residenceValue.
		getPosition4Mobile();
		mFilter = new DirtyFilter(this);
		mFilter.addKeywords(Utils.JianAiKeywords());
	}

	private void initView() {
		back = (ImageView) findViewById(R.id.back);
		userHeader = (ImageView) findViewById(R.id.reg_userHeader);
		statement = (TextView) findViewById(R.id.statement);
		nickName = (EditText) findViewById(R.id.nickName);
		birthdayValue = (TextView) findViewById(R.id.birthdayValue);
		residenceValue = (TextView) findViewById(R.id.residenceValue);
		regTypeMale = (ImageView) findViewById(R.id.regTypeMale);
		regTypeFemale = (ImageView) findViewById(R.id.regTypeFemale);
		registerUser = (Button) findViewById(R.id.registerUser);

		back.setOnClickListener(this);
		userHeader.setOnClickListener(this);
		statement.setOnClickListener(this);
		birthdayValue.setOnClickListener(this);
		residenceValue.setOnClickListener(this);
		regTypeMale.setOnClickListener(this);
		regTypeFemale.setOnClickListener(this);
		registerUser.setOnClickListener(this);
		statement.setText(Html.fromHtml("<u>《免责声明》</u>"));
	}

	private void getPosition4Mobile() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The lookup reads the bundled mobilesoap.xml resource, and MobileInfoService
				// resolves the number's region from it.
				InputStream inStream = getClass().getClassLoader().getResourceAsStream("mobilesoap.xml");
				try {
					String address = MobileInfoService.getMobileAddress(inStream, mMobile);
					if (address != null) {
						// The answer may start with the number followed by a full-width colon; for
						// "<number>：A B" the prefix is cut, leaving "A B", which splits into
						// province "A" and city "B".
						int pos = address.indexOf(mMobile+ "：");
						if (pos != -1) {
							// strip the "<number>：" prefix
							address = address.substring(pos + (mMobile + "：").length());
						}
						if (address.length() > 1) {
							final String[] split = address.split(" ");
							final int prov = findProvinceIndex(split[0]);
							// indexOf gives -1 for a name that is not in the tables, so an unknown
							// province or a missing second token leaves the city at -1.
							final int city = (prov >= 0 && split.length > 1) ? findCityIndex(prov, split[1]) : -1;
							// The indexes are looked up on the worker thread, but the fields and
							// the view are only updated on the main thread through mHandler, and
							// only while the starting location has not been replaced by a selection.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (mProvince == 0 && mCity == -1) {
										mProvince = prov;
										mCity = city;
									}
									showLocation();
								}
							});
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The stream is closed after the lookup whether or not the lookup threw.
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		Log.d(TAG, "onSaveInstanceState");
		if (mHeadPhotoFile != null) {
			// Only the photo file path survives recreation; onRestoreInstanceState rebuilds the
			// File from it.
			savedInstanceState.putString("mHeadPhotoFile", mHeadPhotoFile.getAbsolutePath());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d(TAG, "onRestoreInstanceState");
		String path = savedInstanceState.getString("mHeadPhotoFile");
		if (path != null) {
			mHeadPhotoFile = new File(path);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			this.finish();
			break;
		case R.id.birthdayValue:
			birthday();
			break;
		case R.id.residenceValue:
			residence();
			break;
		case R.id.statement:
			Intent intent= new Intent(RegisterInfoActivity.this,StatementActivity.class);
			startActivity(intent);
			break;
		case R.id.reg_userHeader:
			checkUserPhoto();
			break;
		case R.id.regTypeMale:
			setMale();
			break;
		case R.id.regTypeFemale:
			setFemale();
			break;
		case R.id.registerUser:
			// The register button validates the form first and submits only when every check
			// passes.
			closeFinish();
			break;

		default:
			break;
		}
	}

	private void checkUserPhoto() {
		// The item index (0 for gallery, 1 for camera) doubles as the request code, which
		// onActivityResult switches on.
		String[] items = {"选择本地图片", "拍照" };
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setIcon(R.drawable.icon_small);
		b.setTitle("选择头像");
		b.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which) {
				case 0:
					Intent intentFromGallery = new Intent(Intent.ACTION_GET_CONTENT, null); 
					intentFromGallery.setType("image/*"); // 设置文件类型  
					startActivityForResult(intentFromGallery, 0);
					break;
				case 1:
					// The camera writes to this fixed cache path, and onActivityResult case 1
					// rebuilds the same path to find the shot, so the two must stay identical;
					// mkdirs makes sure the folder exists for the camera.
					File cameraFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(),"/image/camera_temp.jpg");
					cameraFile.getParentFile().mkdirs();
					Intent mStartCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE, null);
					mStartCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
					startActivityForResult(mStartCameraIntent, 1);
					break;
				}
			}
		});
		b.setNegativeButton("取消", new DialogInterface.OnClickListener() {  
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}  
		});
		b.create().show();
	}

	/**
	 * Shows a date picker preset from the stored date; the stored month and day are passed each
	 * minus one, so 1990-5-12 becomes setDefault(1990, 4, 11).
	 */
	public void birthday() {
		int y = mYear;
		int m = mMonth;
		int d = mDay;
		DateDialog dateDialog = new DateDialog(this, new DateDialog.PickerCallback() {
			@Override
			public void select(int y, int m, int d) {
				mYear = y;
				mMonth = m;
				mDay = d;
				// Shown without zero padding, for example "1990-5-12".
				birthdayValue.setText(mYear + "-" + mMonth + "-" + mDay);
			}
		});
		dateDialog.show();
		dateDialog.setTitelName("出生日期");
		if (y != -1) {
			dateDialog.setDefault(y, m - 1, d - 1);
		} else {
			dateDialog.setDefault(1992, 6, 4);
		}
	}

	/**
	 * Opens the area picker preset with the current province and city; the callback stores the
	 * selection and refreshes the label.
	 */
	public void residence() {
		int p = mProvince, c = mCity;
		AreaDialog locationDialog = new AreaDialog(this, new AreaDialog.AreaSelectedCallback() {
			@Override
			public void select(int prov, int city) {
				mProvince = prov;
				mCity = city;
				showLocation();
			}
		});
		locationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		locationDialog.show();
		if (p != -1) locationDialog.setDefault(p, c);
		showLocation();
	}

	/**
	 * Builds the label from the constant tables: province 2 with city 3 shows provinces[2] + " - "
	 * + cities[2][3]. A city of 0 or -1 shows the province alone, and a negative province leaves
	 * the label unchanged.
	 */
	private void showLocation() {
		if (mProvince > -1) {
			String location = Constants.provinces[mProvince];
			if (mCity > 0) {
				location += " - " + Constants.cities[mProvince][mCity];
			}
			residenceValue.setText(location);
		}
	}

	/**
	 * Sets a default height, records gender 1 both for submission and for the face check,
	 * highlights the male icon and pushes the gender to JApi.
	 */
	private void setMale() {
		mHeight = 170;
		userGender = 1;
		mGender = 1;
		regTypeMale.setImageResource(R.drawable.male_light);
		regTypeFemale.setImageResource(R.drawable.female);

		JApi.sharedAPI().setMyGender(userGender);
	}

	/**
	 * Same as setMale, with gender 0, a lower default height and the female icon highlighted.
	 */
	private void setFemale() {
		mHeight = 160;
		userGender = 0;
		mGender = 0;
		regTypeMale.setImageResource(R.drawable.male);
		regTypeFemale.setImageResource(R.drawable.female_light);

		JApi.sharedAPI().setMyGender(userGender);
	}

	public void closeFinish() {
		if (validField()) {
			submitValue();
		}
	}

	/**
	 * Checks run in a fixed order (photo, gender, nickname format, sensitive words, birth year)
	 * and only the first failure is toasted. The trimmed nickname is kept in mNick for
	 * submitValue.
	 */
	private boolean validField() {
		mNick = nickName.getText().toString();
		// check head photo first
		if (!hasUserPhoto) {
			Toast.makeText(RegisterInfoActivity.this, "请选择头像", Toast.LENGTH_SHORT).show();
		} else if (mGender == -1) {
			Toast.makeText(RegisterInfoActivity.this, "请选择性别", Toast.LENGTH_SHORT).show();
		} else if (mNick == null) {
			Toast.makeText(RegisterInfoActivity.this, "请填写昵称", Toast.LENGTH_SHORT).show();
		} else {
			mNick = mNick.trim();
			if (!Utils.valid(mNick)) {
				Toast.makeText(RegisterInfoActivity.this, "昵称包含2到8个汉字、数字、字母，不能以下划线开头和结尾", Toast.LENGTH_SHORT).show();
			} else {
				// Returns the first matched keyword or null, and the match is shown in the toast.
				String keyword = mFilter.firstDirtyWord(mNick);
				if (keyword != null) {
					Toast.makeText(RegisterInfoActivity.this, "昵称不能包含敏感文字" + keyword, Toast.LENGTH_SHORT).show();
				} else if (mYear == -1) {
					Toast.makeText(RegisterInfoActivity.this, "请填写出生日期", Toast.LENGTH_SHORT).show();
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Encrypts the number and password; if encryption throws, nothing is sent and no dialog is
	 * shown.
	 */
	private void submitValue() {
		try {
			mEncryptNumber = Crypto.encrypt("YOUR_CRYPTO_KEY", mMobile);
			mEncryptPwd = Crypto.encrypt("YOUR_CRYPTO_KEY", mPsw);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Kept in a field because RegisterResponse dismisses it on each of its three outcome
		// paths.
		mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading_reg), true, true);
		// Negative indexes are sent as 0: with no lookup result and no selection, city -1 goes out
		// as 0.
		if (mProvince <0) {
			mProvince = 0;
		}
		if (mCity < 0) {

			mCity = 0;
		}
		JApi.sharedAPI().register3(this, mGender, mEncryptNumber, mEncryptPwd, mYear+"", mMonth+"", mDay+"", mNick, null,
				mProvince, mCity, null, null, new RegisterResponse());
	}

	/**
	 * Handles the register3 reply. On success it stores the new identity and starts the photo
	 * upload chain. A malformed reply is reported as an analytics error and the user stays on this
	 * screen.
	 */
	class RegisterResponse implements JApi.JApiResponse {

		@Override
		public void onResponseSuccess(String json) {
			mProgressDialog.dismiss();
			long userId;
			int gender;
			String authToken = null;
			try {
				JSONObject respJson = new JSONObject(json);
				userId = respJson.getLong("userId");
				gender = respJson.getInt("gender");
				if (respJson.has("token")) {
					authToken = respJson.getString("token");
				}
			} catch (Exception e) {
				e.printStackTrace();
				MobclickAgent.reportError(RegisterInfoActivity.this, "注册响应数据格式出错!");
				return;
			}
			// A different, earlier account (a positive last id that differs) triggers userChanged
			// before the new id is stored.
			long lastId = SettingUtils.getInstance().getLastUserId();
			if (lastId > 0 && lastId != userId) {
				JApplication.mApp.userChanged();
			}
			JApi.sharedAPI().setMyUserId(userId);
			JApi.sharedAPI().setMyGender(gender);
			if (authToken != null) {
				JApi.sharedAPI().setMyAuthToken(authToken);
			}
			//  send head photo
			Log.d(TAG, "upload head photo file.");
			// HomeActivity is opened only at the end of this upload chain, not here.
			sendHeadPhoto(userId);
		}

		@Override
		public void onResponseFail(String json, int ret, String errMsg) {
			mProgressDialog.dismiss();
			// Only the blocked-device code shows a message; other failures just close the dialog.
			if (ret == HttpCode.BLOCKED_DEVICE) {
				Toast.makeText(RegisterInfoActivity.this, "禁止该设备使用将爱", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onRequestFailed(String json) {
			mProgressDialog.dismiss();
		}

		@Override
		public void onHit(String json) {
		}

	};

	/**
	 * Opens HomeActivity with CLEAR_TOP and a register_success flag, then saves the encrypted
	 * number and password produced in submitValue.
	 */
	private void registerSuccess() {
		Log.i(TAG, "registerSuccess");
		Intent mIntent = new Intent(RegisterInfoActivity.this,HomeActivity.class);	
		mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.putExtra("register_success", true);
		startActivity(mIntent);
		SettingUtils.getInstance().saveMobile(mEncryptNumber);
		SettingUtils.getInstance().savePassword(mEncryptPwd);
	}

	/**
	 * Compresses the cropped bitmap, writes it to the cache as, for example,
	 * headphoto_42_<millis>.jpg for user 42, and uploads it with the face check result.
	 */
	private void sendHeadPhoto(long userId) {
		String hpFilename = "headphoto_" + userId + "_" +
				Calendar.getInstance().getTimeInMillis() + ".jpg";
		final ProgressDialog dialog = ProgressDialog.show(this, null, "正在上传头像", true, true);
		mBitmap = ImageUtils.compressImage(mBitmap);
		mHeadPhotoFile = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), hpFilename);
		ImageUtils.bitmap2File(mBitmap, mHeadPhotoFile.getAbsolutePath());
		// Detection runs on its own thread; if it has not finished, faceGender is still -2, never
		// equals 0 or 1, and the check counts as failed.
		if (userGender == faceGender) {
			firstCheck = 1; // success
		} else {
			firstCheck = 0; // fail
		}
		JApi.sharedAPI().uploadHeadphoto(this, mHeadPhotoFile, firstCheck, new JApi.JApiResponse() {

			@Override
			public void onResponseSuccess(String json) {
				dialog.dismiss();
				if (firstCheck == 1) {
					// The saved pass value is 4 when the first check passed and 2 otherwise.
					SettingUtils.getInstance().saveHeadPhotoPass(4);
				} else {
					SettingUtils.getInstance().saveHeadPhotoPass(2);
				}
				// Both success and a server-side failure continue to the raw picture upload; a
				// request failure only closes the dialog and ends the chain without opening the
				// home screen.
				uploadLivingPicture();
			}

			@Override
			public void onResponseFail(String json, int ret, String errMsg) {
				dialog.dismiss();
				uploadLivingPicture();
			}

			@Override
			public void onRequestFailed(String json) {
				dialog.dismiss();
			}

			@Override
			public void onHit(String json) {
			}

		});
	}
	/**
	 * Uploads the uncropped picture at path. Success and server-side failure both finish
	 * registration, while a request failure stops there.
	 */
	private void uploadLivingPicture () {
		final ProgressDialog dialog = ProgressDialog.show(this, null, "正在上传头像", true, true);
		JApi.sharedAPI().uploadHeadPhotoRawPicture(this, path, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String json) {
				dialog.dismiss();
				registerSuccess();
			}

			@Override
			public void onResponseFail(String json, int ret, String errMsg) {
				dialog.dismiss();
				registerSuccess();
			}

			@Override
			public void onRequestFailed(String json) {
				dialog.dismiss();
			}

			@Override
			public void onHit(String json) {
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult " + requestCode + "," + resultCode);
		// Only RESULT_OK is handled; cancelled picks fall through to super alone.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 0:
				if (data != null) {
					if (data.getData() != null) {
						// Turns the content Uri into a file path; null means the source gives no
						// usable file, which is toasted.
						path = ImageUtils.getRealPathFromUri(this, data.getData());
						if (null != path) {
							handleFile(new File(path));
						} else {
							Toast.makeText(this, "系统无法从此处打开图片", Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(this, "糟糕，图片没打开", Toast.LENGTH_SHORT).show();
					}
				}
				break;
			// The camera returns no data here, since the photo was written to the EXTRA_OUTPUT
			// file set in checkUserPhoto.
			case 1:
				File f = new File(JApplication.mApp.getCacheManager().getCacheBaseDir(), "/image/camera_temp.jpg");
				handleFile(f);
				break;
			// Request 3 is the crop screen, which returns the cropped file path under "crop_path".
			case 3:
				if (data != null) {
					String cropPicPath = data.getStringExtra("crop_path");
					if (cropPicPath != null) {
						mBitmap = ImageUtils.getHeadPhotoBitmapFromFile(cropPicPath);
						if (null != mBitmap) {
							userHeader.setImageBitmap(mBitmap);
							hasUserPhoto = true;
							// The shown bitmap is converted to bytes for face detection, so the
							// gender check always refers to the latest crop.
							byte[] bs = ImageUtils.Bitmap2Bytes(mBitmap);
							getPictureInfo(bs);
						}
					}
				}
				break;
			default:
				break;
			}
			super.onActivityResult(requestCode, resultCode, data);
		}else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Only existing files go on to cropping; path is updated so the raw upload later sends this
	 * same picture.
	 */
	private void handleFile(File f) {
		if (null != f && f.exists()) {
			Log.d(TAG, "handleFile " + f.getName());
			path = f.getAbsolutePath();
			cropPicture(path);
		}
	}

	private void cropPicture(String url) {
		Log.d(TAG, "cropPicture " + url);
		Intent intent = new Intent(RegisterInfoActivity.this,CropPictureActivity.class);
		intent.putExtra("url", url);
		startActivityForResult(intent, 3);
	}


	// face++
	private void getPictureInfo(final byte[] bs) {
		// Reset before the thread starts, so the result for an earlier photo cannot be read as the
		// result for this one.
		faceGender = -2;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					JSONObject result = null;
					result = httpRequests.detectionDetect(new PostParameters().setImg(bs));

					System.out.println(result);
					// Only the first detected face decides faceGender: 1 for male, 0 otherwise, -1
					// when there are no faces. If an exception occurs, faceGender stays -2.
					JSONArray mFaceArray = result.getJSONArray("face");
					if (mFaceArray.length() > 0) {
						if (mFaceArray.getJSONObject(0).getJSONObject("attribute")
								.getJSONObject("gender").getString("value")
								.equalsIgnoreCase("Male")) {
							faceGender = 1;
						} else {
							faceGender = 0;
						}
					} else {
						faceGender = -1;
					}
				} catch (FaceppParseException e) {
					e.printStackTrace();
				} catch (Exception e) {
				}
			}
		}).start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregisters the SMS observer and frees the bitmap's memory unless it was already
		// recycled.
		JApplication.mApp.unregisterSMSDbObserver();
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
		}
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
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation instead of leaving. "放弃" finishes the screen, the other
		// button just closes the dialog, and returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AlertDialog.Builder b = new AlertDialog.Builder(this);  
			b.setIcon(R.drawable.icon_small);
			b.setTitle("提示");
			b.setMessage("你没填写完，要放弃吗");
			b.setPositiveButton("放弃", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface arg0, int arg1) {
					finish();
				}  
			});
			b.setNegativeButton("点错了", null);
			b.create().show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Position of the name in Constants.provinces, or -1 when absent.
	 */
	private int findProvinceIndex(String name) {
		return java.util.Arrays.asList(Constants.provinces).indexOf(name);
	}

	/**
	 * Needs a valid province index, which the caller ensures by checking prov >= 0; returns -1 for
	 * an unknown city.
	 */
	private int findCityIndex(int province, String name) {
		return java.util.Arrays.asList(Constants.cities[province]).indexOf(name);
	}
}
