/*
 * Lets the user drag a picture, loaded from the "url" extra, behind a square crop window and turn
 * it in 90 degree steps, then cuts out the square under the window and returns its saved path.
 * onCreate decodes and upright-rotates the picture, and showBitmap scales and centres it through
 * the shared matrix. The touch listener pans that matrix, and center() clamps it so the image
 * keeps covering the window. CropAsyncTask maps the window back through the same matrix into
 * bitmap pixels and saves the region. The activity finishes with RESULT_OK and a "crop_path"
 * extra, or with RESULT_CANCELED.
 */
package com.brilarix.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.Utils;
import com.brilarix.view.CropView;

import java.io.File;

/**
 * crop the picture. support move to etc...
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class CropPictureActivity extends BaseActivity {

	private final static String TAG = CropPictureActivity.class.getSimpleName();
	
	/**
	 * Upper bound for mOutputWidth; pictures narrower than the resulting width on either side are
	 * refused.
	 */
	private static final int CROP_WIDTH = 300; //pix
	
	// these matrices will be used to move the image
	private ImageView mCropImage;
	/**
	 * matrix is what the ImageView draws with; savedMatrix is the snapshot taken at ACTION_DOWN,
	 * so each move rebuilds the matrix from it plus the total finger offset instead of adding up
	 * small steps.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	// we can be in one of these 2 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private int mode = NONE;
	// start point of a drag
	private PointF start = new PointF();
	private View mCancel;
	private View mTurnLeft;
	private View mTurnRight;
	private View mCrop;
	private Bitmap mBitmap;
	/**
	 * In the code shown this is only the minimum picture side checked before decoding.
	 */
	private float mOutputWidth = CROP_WIDTH;
	// the width of the window
	private float cropWindowSize;
	private String mUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_crop_picture);
		mCropImage = (CropView) findViewById(R.id.crop_picture);
		mCancel = findViewById(R.id.cancel);
		mTurnLeft = findViewById(R.id.turn_left);
		mTurnRight = findViewById(R.id.turn_right);
		mCrop = findViewById(R.id.crop);
		// The shorter screen side, e.g. 1080 on a 1080x1920 display.
		cropWindowSize = Math.min(Utils.getDisplayWidth(), Utils.getDisplayHeight());
		// the output width is at most the crop window size
		mOutputWidth = Math.min(cropWindowSize, CROP_WIDTH);
		
		Intent intent = getIntent(); 
		// Only this branch loads a picture into mBitmap.
		if(intent.hasExtra("url")) {
			mUrl = intent.getExtras().getString("url");
			int degree = ImageUtils.getPictureOrientation(mUrl);
			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true; // only get bitmap widht and height
				// With inJustDecodeBounds set, this decode only fills outWidth/outHeight; it is
				// cleared afterwards so the second decode returns pixels.
				BitmapFactory.decodeFile(mUrl, opts);
				opts.inJustDecodeBounds = false;
				int w = opts.outWidth;
				int h = opts.outHeight;
				// For a quarter turn the sides swap, so the size check and ratios use the picture
				// as it will be shown.
				if ((degree == 90) || (degree == 270)) {
					w = opts.outHeight;
					h = opts.outWidth;
				}
				// E.g. with a 1080 window the limit is 300, so a 250x800 picture is refused and
				// the activity ends cancelled.
				if (w < mOutputWidth || h < mOutputWidth) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle("提示");
					builder.setIcon(R.drawable.icon_small);
					builder.setMessage("图片太小，无法剪切.");
					// Not cancelable, so the button is the only way out and the result is always
					// RESULT_CANCELED.
					builder.setCancelable(false);
					builder.setPositiveButton("知道了",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									CropPictureActivity.this.setResult(RESULT_CANCELED, null);
									CropPictureActivity.this.finish();
								}
							});
					AlertDialog ad = builder.create();
					ad.show();
				} else {
					float screenHight = Utils.getDisplayHeight();
					float screenWidth = Utils.getDisplayWidth();
					// The sample size comes from the smaller image-to-screen ratio. For example, a
					// 2160x3840 image on a 1080x1920 screen gives widthRatio=2 and heightRatio=2, so
					// sampleSize is derived from 2. A ratio of 1 or less always keeps full
					// resolution.
					float widthRatio = w / screenWidth;
					float heightRatio = h / screenHight;
					float min = Math.min(widthRatio, heightRatio);
					int sampleSize;
					if (min <= 1) {
						sampleSize = 1;
					} else {
						sampleSize = (int) Utils.round(min, 1);
					}
					opts.inSampleSize = sampleSize;
					mBitmap = BitmapFactory.decodeFile(mUrl, opts);
					// 如果需要旋转rotate
					if (degree != 0) {// 旋转一定角度，保证图片的方向一直都是正确的
						// Turns the decoded pixels by the reported degree so the picture appears
						// upright.
						mBitmap = ImageUtils.rotate(mBitmap, degree);
					}
					showBitmap();
					// showBitmap sets the start layout, then center clamps it to the crop window.
					center();
				}
			} catch (Exception ex) {
				// Any failure while loading ends the activity as cancelled.
				Log.e(TAG, "load picture failed: " + mUrl, ex);
				setResult(RESULT_CANCELED, null);
				finish();
			}
		}
		
		mCropImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ImageView view = (ImageView) v;
				// ACTION_MASK strips the pointer index, so ACTION_POINTER_UP from a second finger
				// matches below.
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					savedMatrix.set(matrix);
					start.set(event.getX(), event.getY());
					mode = DRAG;
					break;
				// Lifting any finger ends the drag.
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					mode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:
					if (mode == DRAG) {
						// create the transformation in the matrix of points
						matrix.set(savedMatrix);
						// ...during the drag transform the translation
						// distance
						matrix.postTranslate(event.getX() - start.x,
								event.getY() - start.y);
					}
					break;
				}
				// Runs after every event, so the image is pulled back to cover the window even
				// mid-drag.
				center();
				view.setImageMatrix(matrix);
				// Returning true keeps ACTION_MOVE and ACTION_UP coming to this listener.
				return true; // indicate event was handled
			}
		});
		
		mCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CropPictureActivity.this.finish();
			}
		});
		mTurnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mBitmap = ImageUtils.rotate(mBitmap, -90);
				// showBitmap resets the matrix to the centred, scaled layout, so any earlier
				// panning is lost.
				showBitmap();
			}
		});
		mTurnRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				mBitmap = ImageUtils.rotate(mBitmap, 90);
				showBitmap();
			}
		});
		mCrop.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				new CropAsyncTask().execute();
			}
		});
	}
	
	private void showBitmap() {
		mCropImage.setImageBitmap(mBitmap);
		// Scale so the shorter bitmap side fills the window, never below 1: a 540x720 bitmap with
		// a 1080 window gives 2, a 2160-wide one stays 1.
		float maxScaleR = cropWindowSize / Math.min(mBitmap.getWidth(), mBitmap.getHeight());
		if (maxScaleR < 1) {
			maxScaleR = 1;
		}
		// Puts the bitmap centre on the screen centre; scaling about that same point keeps it
		// there.
		matrix.setTranslate(Utils.getDisplayWidth()/2 - mBitmap.getWidth() / 2, Utils.getDisplayHeight() / 2 - mBitmap.getHeight() / 2);
		matrix.postScale(maxScaleR, maxScaleR, Utils.getDisplayWidth() / 2, Utils.getDisplayHeight() / 2);
		mCropImage.setImageMatrix(matrix);
	}

	protected void center() {
		center(true, true);
	}

	/**
	 * Reads scale p[0] and translation p[2], p[5], treating the scale as equal on both axes. When
	 * an edge check and its opposite both apply, the right and bottom shifts win.
	 */
	private void center(boolean horizontal, boolean vertical) {
		Matrix m = new Matrix();
		m.set(matrix);
		float[] p = new float[9];
		matrix.getValues(p);
		float x = p[2];
		float y = p[5];
		float deltaX = 0.0f;
		float deltaY = 0.0f;
		// calculate the crop part
		int width = Utils.getDisplayWidth();
		int height = Utils.getDisplayHeight();
		// The window is a square as wide as the screen, centred vertically: on 1080x1920 it spans
		// y 420 to 1500.
		int crop = (height - width) / 2;
		Point leftTop = new Point(0, crop);
		Point rightBottom = new Point(width, crop + width);
		if (x > 0)  // left bound
			deltaX = 0 - x;
		// x + width * scale is the bitmap's right edge on screen.
		if (mBitmap.getWidth() * p[0] + x < rightBottom.x) // right bound
			deltaX = rightBottom.x - (mBitmap.getWidth() * p[0] + x);
		if (y > leftTop.y)  // up bound
			deltaY = leftTop.y - y;
		if (mBitmap.getHeight() * p[0] + y < rightBottom.y) // bottom bound
			deltaY = rightBottom.y - (mBitmap.getHeight() * p[0] + y);
		matrix.postTranslate(deltaX, deltaY);
	}


	/**
	 * Reads matrix and mBitmap, which the UI thread also changes, and returns the saved file path
	 * or null.
	 */
	class CropAsyncTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog mDialog;

		@Override
		protected String doInBackground(Void... arg0) {
			int screenWidth = Utils.getDisplayWidth();
			int screenHeight = Utils.getDisplayHeight();
			// the crop window's left top point
			Point cropLeftTop = new Point(0, (screenHeight - screenWidth) / 2);
			Matrix m = new Matrix();
			m.set(matrix);
			
			float[] p = new float[9];
			matrix.getValues(p);
			float scale = p[0];
			
			// calculate the crop point on the bitmap
			float x = (cropLeftTop.x - p[2]) / scale;
			float y = (cropLeftTop.y - p[5]) / scale;
			float width = cropWindowSize / scale;
			Log.d(TAG, "x:"+x+",y:"+y+",width:"+width);
			
			// Small negatives from rounding are clamped to the bitmap edge.
			if (x < 0) {
				x = 0;
			}
			if (y < 0) {
				y = 0;
			}
			String savedPath = null;
			// mBitmap may have been recycled in onDestroy.
			if (x >= 0 && y >= 0 && !mBitmap.isRecycled()) {
				// Copies the square region as is; the region has to lie inside the bitmap, which
				// center's clamping is there to keep.
				Bitmap b = Bitmap.createBitmap(mBitmap, (int) x, (int) y, (int) width, 
						(int) width, null, false);
				// save b
				String file = "/image/crop_" + System.currentTimeMillis() + ".jpg";
				File f = new File(JApplication.mApp
						.getCacheManager().getCacheBaseDir(), file);
				// compress b into path.
				if (ImageUtils.bitmap2File(b, f.getAbsolutePath())) {
					savedPath = f.getAbsolutePath();
				}
			}
			return savedPath;
		}
		
		@Override
		protected void onPostExecute(String savedPath) {
			mDialog.dismiss();
			// On failure the activity stays open so the user can move the picture and try again.
			if (savedPath == null) {
				Toast.makeText(CropPictureActivity.this, "剪切失败，请移动图片重试一次", Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.putExtra("crop_path", savedPath);
				CropPictureActivity.this.setResult(RESULT_OK, intent);
				CropPictureActivity.this.finish();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// An indeterminate dialog that the user may cancel.
			mDialog = ProgressDialog.show(CropPictureActivity.this, null, "正在剪切图片", true, true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy() ");
		// Frees the bitmap's pixel memory once the activity is gone.
		if (mBitmap != null && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			System.gc();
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
}
