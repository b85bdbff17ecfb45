package com.brilarix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.brilarix.R;

/**
 * Tells the user that the account was signed in on another device, which signed it off here.
 * The OK button closes it.
 */
public class AutoLogoutDialog extends Dialog {

	public AutoLogoutDialog(Context context) {
		super(context, R.style.dialog);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_auto_logout_dialog);
		findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
