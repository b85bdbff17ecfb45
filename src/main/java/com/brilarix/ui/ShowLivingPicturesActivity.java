package com.brilarix.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;

import java.util.ArrayList;

/**
 * Pages through pictures full size. Extras: "pictures" (the file names), "selection" (the one
 * shown first) and "isMy" (my own living pictures: each but the head photo can be deleted). For
 * my pictures the result carries "mPictures", the living pictures left (the head photo's raw
 * picture, which the list may start with, is not one of them).
 */
public class ShowLivingPicturesActivity extends BaseActivity implements View.OnClickListener {
	private ArrayList<String> mPictures;
	private boolean mIsMy;
	private ViewPager mPager;
	private TextView mNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_show_living_picture_layout);
		mPictures = getIntent().getStringArrayListExtra("pictures");
		if (mPictures == null) {
			mPictures = new ArrayList<String>();
		}
		mIsMy = getIntent().getBooleanExtra("isMy", false);
		mNumber = (TextView) findViewById(R.id.number);
		findViewById(R.id.brilarix_back).setOnClickListener(this);
		View delete = findViewById(R.id.brilarix_delete);
		delete.setVisibility(mIsMy ? View.VISIBLE : View.GONE);
		delete.setOnClickListener(this);
		mPager = (ViewPager) findViewById(R.id.viewpager);
		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showNumber();
			}
		});
		mPager.setCurrentItem(getIntent().getIntExtra("selection", 0));
		showNumber();
	}

	private void showNumber() {
		mNumber.setText(mPictures.isEmpty() ? "" : (mPager.getCurrentItem() + 1) + "/" + mPictures.size());
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.brilarix_back) {
			finish();
		} else if (v.getId() == R.id.brilarix_delete && !mPictures.isEmpty()) {
			final String url = mPictures.get(mPager.getCurrentItem());
			if (url.startsWith(Constants.HEADPHOTO_RAW_PREFIX)) {
				new AlertDialog.Builder(this).setTitle("提示").setIcon(R.drawable.icon_small)
						.setMessage("不能删除该生活照").setPositiveButton("知道了", null).show();
				return;
			}
			new AlertDialog.Builder(this).setTitle("提示").setIcon(R.drawable.icon_small)
					.setMessage("删除这张照片吗").setNegativeButton("取消", null)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							remove(url);
						}
					}).show();
		}
	}

	private void remove(final String url) {
		final ProgressDialog dialog = ProgressDialog.show(this, null, "正在删除");
		JApi.sharedAPI().removePicture(this, url, new JApi.JApiResponse() {
			@Override
			public void onResponseSuccess(String json) {
				dialog.dismiss();
				mPictures.remove(url);
				mAdapter.notifyDataSetChanged();
				showNumber();
				if (mPictures.isEmpty()) {
					finish();
				}
			}

			@Override
			public void onResponseFail(String json, int ret, String message) {
				dialog.dismiss();
				Toast.makeText(ShowLivingPicturesActivity.this, "删除失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onRequestFailed(String json) {
				dialog.dismiss();
				Toast.makeText(ShowLivingPicturesActivity.this, "网络不给力", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onHit(String json) {
			}
		});
	}

	@Override
	public void finish() {
		if (mIsMy) {
			ArrayList<String> living = new ArrayList<String>();
			for (String p : mPictures) {
				if (!p.startsWith(Constants.HEADPHOTO_RAW_PREFIX)) {
					living.add(p);
				}
			}
			setResult(RESULT_OK, new Intent().putStringArrayListExtra("mPictures", living));
		}
		super.finish();
	}

	private final PagerAdapter mAdapter = new PagerAdapter() {
		@Override
		public int getCount() {
			return mPictures.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView iv = (ImageView) LayoutInflater.from(ShowLivingPicturesActivity.this)
					.inflate(R.layout.brilarix_picture, container, false);
			String url = mPictures.get(position);
			if (url.startsWith(Constants.AUDIT_FAIL_PREFIX)) {
				url = url.substring(Constants.AUDIT_FAIL_PREFIX.length());
			}
			JApplication.mApp.displayImageBig(url, iv);
			iv.setTag(mPictures.get(position));
			container.addView(iv);
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/** Pages are dropped after a delete, so every page is rebuilt. */
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	};
}
