/*
 * Hosts one UserListFragment under two tabs, asking for category 7 on the default tab and category
 * 8 on the login tab. Each tab's click handler recolours both tabs and calls updateFragment only
 * when the tab changes, and updateFragment then replaces the fragment in R.id.search_fragment. The
 * current tab is saved in the instance state and reselected by a simulated click in onCreate.
 */
package com.brilarix.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.brilarix.R;
import com.brilarix.ui.Fragment.UserListFragment;

import java.util.ArrayList;

public class SearchActivity extends BaseFragmentActivity {
	private static final String TAG = SearchActivity.class.getSimpleName();

	private static final int TAB_DEFAULT = 0;
	private static final int TAB_LOGIN = 1;
	private static final String KEY_CURR_TAB = "curr_tab";

	/**
	 * -1 matches neither tab, so the first click in onCreate always passes the tab-changed check.
	 */
	private int mCurrTab = -1;

	/** True while the tab is reselected over a fragment restored by the fragment manager. */
	private boolean mKeepRestored;

	private TextView mDefaultTab;
	private TextView mLoginTab;
	private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brilarix_activity_search);
		initView();
		// A fresh screen opens on the login tab, with category 8; a recreated one keeps its tab.
		int tab = savedInstanceState != null
				? savedInstanceState.getInt(KEY_CURR_TAB, TAB_LOGIN) : TAB_LOGIN;
		// True only around the click below, so a restored fragment is kept while the tabs are
		// still recoloured.
		mKeepRestored = savedInstanceState != null
				&& getSupportFragmentManager().findFragmentById(R.id.search_fragment) != null;
		(tab == TAB_DEFAULT ? mDefaultTab : mLoginTab).performClick();
		// Cleared so that later tab clicks replace the fragment again.
		mKeepRestored = false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_CURR_TAB, mCurrTab);
	}

	private void initView() {
		mDefaultTab = (TextView) findViewById(R.id.default_tab);
		mDefaultTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrTab != TAB_DEFAULT) {
					mCurrTab = TAB_DEFAULT;
					mDefaultTab
							.setBackgroundResource(R.drawable.brilarix_search_default_bg_down);
					mDefaultTab.setTextColor(getResources().getColor(
							R.color.white));
					mLoginTab
							.setBackgroundResource(R.drawable.brilarix_search_login_bg_up);
					mLoginTab.setTextColor(getResources()
							.getColor(R.color.black));
					updateFragment();
				}
			}
		});

		mLoginTab = (TextView) findViewById(R.id.login_tab);
		mLoginTab.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCurrTab != TAB_LOGIN) {
					mCurrTab = TAB_LOGIN;
					mDefaultTab
							.setBackgroundResource(R.drawable.brilarix_search_default_bg_up);
					mDefaultTab.setTextColor(getResources().getColor(
							R.color.black));
					mLoginTab
							.setBackgroundResource(R.drawable.brilarix_search_login_bg_down);
					mLoginTab.setTextColor(getResources()
							.getColor(R.color.white));
					updateFragment();
				}
			}
		});
	}

	protected void updateFragment() {
		// Returns before any transaction while a restored fragment is being kept.
		if (mKeepRestored) {
			return;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		ft.disallowAddToBackStack();
		Fragment f = new UserListFragment();
		Bundle args = new Bundle();
		if (mCurrTab == TAB_LOGIN) {
			args.putInt("category", 8);
		} else{
			args.putInt("category", 7);
		}
		f.setArguments(args);
		ft.replace(R.id.search_fragment, f);

		// Unlike commit, this does not throw when called after the state has been saved.
		ft.commitAllowingStateLoss();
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
