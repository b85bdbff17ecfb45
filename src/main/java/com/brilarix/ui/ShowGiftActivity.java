package com.brilarix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brilarix.JApplication;
import com.brilarix.R;

/** A received gift ("giftUrl") shown large; a tap anywhere closes it. */
public class ShowGiftActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_show_gift);
		JApplication.mApp.displayImageBig(getIntent().getStringExtra("giftUrl"),
				(ImageView) findViewById(R.id.gift_big));
		findViewById(R.id.m_background).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
