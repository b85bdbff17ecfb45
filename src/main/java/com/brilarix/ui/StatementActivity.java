package com.brilarix.ui;

import android.os.Bundle;
import android.view.View;

import com.brilarix.R;

/** 用户协议：注册页上"用户协议"打开的条款文字 */
public class StatementActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_statement);
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.statement_know).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
