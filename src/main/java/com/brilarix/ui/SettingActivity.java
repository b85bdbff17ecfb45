/*
 * Lets me choose the new-message alert, check for updates and sign out. The alert choice is read
 * from SettingUtils and written back as soon as a radio button changes. The other rows are handled
 * in onClick, where sign-out first shows a confirm panel and signs off only on its OK.
 */
package com.brilarix.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.brilarix.R;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

/** 设置：新消息提醒方式（SettingUtils 的 voice_setting：0 静音，1 响铃，2 振动）、检查更新、退出登录 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private View mVoiceLayout, mLogoutLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_setting);
		mVoiceLayout = findViewById(R.id.voice_layout);
		mLogoutLayout = findViewById(R.id.logout_layout);
		RadioGroup group = (RadioGroup) findViewById(R.id.setting_RadioGroup);
		int voice = SettingUtils.getInstance().getVoiceSetting();
		// Stored values other than 0 and 2 show the ring option checked.
		group.check(voice == 0 ? R.id.voice_Mute : voice == 2 ? R.id.voice_Shock : R.id.voice_Ring);
		// The listener is added after the initial check, so showing the stored value does not save
		// it again.
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup g, int checkedId) {
				SettingUtils.getInstance().saveVoiceSetting(
						checkedId == R.id.voice_Mute ? 0 : checkedId == R.id.voice_Shock ? 2 : 1);
			}
		});
		// These six views share onClick, which tells them apart by id.
		for (int id : new int[] { R.id.back, R.id.brilarix_setting_voice, R.id.brilarix_setting_check_update,
				R.id.brilarix_setting_logout, R.id.logout_ok, R.id.logout_cancel }) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.brilarix_setting_voice:
			mVoiceLayout.setVisibility(mVoiceLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		case R.id.brilarix_setting_check_update:
			// Auto popup is off so the listener below decides what to show. The listener is set
			// before update so the result reaches it.
			UmengUpdateAgent.setUpdateAutoPopup(false);
			UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
				@Override
				public void onUpdateReturned(int status, UpdateResponse response) {
					// Status 0 offers the update, 1 means there is no newer version, and any other
					// status is treated as a failure.
					if (status == 0) {
						UmengUpdateAgent.showUpdateDialog(SettingActivity.this, response);
					} else if (status == 1) {
						Toast.makeText(SettingActivity.this, "已是最新版本", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(SettingActivity.this, "检查更新失败", Toast.LENGTH_SHORT).show();
					}
				}
			});
			UmengUpdateAgent.update(this);
			break;
		case R.id.brilarix_setting_logout:
			mLogoutLayout.setVisibility(View.VISIBLE);
			break;
		case R.id.logout_cancel:
			mLogoutLayout.setVisibility(View.GONE);
			break;
		case R.id.logout_ok:
			Utils.signOff(this);
			finish();
			break;
		default:
			break;
		}
	}
}
