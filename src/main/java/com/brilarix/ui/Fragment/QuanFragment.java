package com.brilarix.ui.Fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilarix.R;
import com.brilarix.ui.HomeActivity;
import com.brilarix.view.ViewPagerEnableOnSelect0;

/**
 * Hosts the forum, yue and info tabs in a pager. It keeps the header highlight and the shown child
 * fragment in step with the pager, and owns the unread dots on two of the tabs.
 */
public class QuanFragment extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = QuanFragment.class.getSimpleName();

    /**
     * The TAB_* values are pager positions. getItem's cases and the mFragments indexes must use
     * the same numbers.
     */
    private static final int TAB_COUNT = 3;
    private static final int TAB_FORUM = 0;
    private static final int TAB_YUE = 1;
    private static final int TAB_INFO = 2;

    private ViewPagerEnableOnSelect0 mViewPager;

    /**
     * -1 means no tab has been shown yet, so showTab has no previous fragment to hide.
     */
    private int mCurrTab = -1;

    private LinearLayout mForumTab;
    private LinearLayout mInfoTab;
    private LinearLayout mYueTab;

    private ImageView mSelectForumBg;
    private ImageView mSelectInfoBg;
    private ImageView mSelectYueBg;

    private ImageView mUnreadQuanIv;
    private ImageView mUnreadYueIv;

    /**
     * Entries stay null until the adapter first asks for that position, so every reader checks for
     * null.
     */
    private Fragment[] mFragments = new Fragment[TAB_COUNT];

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        // mViewPager is set in onCreateView, which runs before this. The host must be
        // HomeActivity, or the cast below throws.
        initViewPager();
        ((HomeActivity) getActivity()).checkUnreadQuan();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.brilarix_fragment_quan_viewpager, container, false);

        mViewPager = (ViewPagerEnableOnSelect0) v.findViewById(R.id.quan_viewPager);
        mForumTab = (LinearLayout) v.findViewById(R.id.forum_tab);
        mInfoTab = (LinearLayout) v.findViewById(R.id.info_tab);
        mYueTab = (LinearLayout) v.findViewById(R.id.yue_tab);
        mForumTab.setOnClickListener(this);
        mInfoTab.setOnClickListener(this);
        mYueTab.setOnClickListener(this);
        mSelectForumBg = (ImageView) v.findViewById(R.id.select_forum);
        mSelectInfoBg = (ImageView) v.findViewById(R.id.select_info);
        mSelectYueBg = (ImageView) v.findViewById(R.id.select_yue);
        mUnreadQuanIv = (ImageView) v.findViewById(R.id.msg_unRead);
        mUnreadYueIv = (ImageView) v.findViewById(R.id.yue_unread);

        return v;
    }

    /**
     * Any value other than TAB_YUE or TAB_INFO, including the initial -1, highlights the forum
     * tab.
     */
    private void updateSelectBg() {
        if (mCurrTab == TAB_YUE) {
            mSelectForumBg.setVisibility(View.INVISIBLE);
            mSelectInfoBg.setVisibility(View.INVISIBLE);
            mSelectYueBg.setVisibility(View.VISIBLE);
        } else if (mCurrTab == TAB_INFO) {
            mSelectForumBg.setVisibility(View.INVISIBLE);
            mSelectInfoBg.setVisibility(View.VISIBLE);
            mSelectYueBg.setVisibility(View.INVISIBLE);
        } else {
            mSelectForumBg.setVisibility(View.VISIBLE);
            mSelectInfoBg.setVisibility(View.INVISIBLE);
            mSelectYueBg.setVisibility(View.INVISIBLE);
        }
    }

    private void initViewPager() {
        Log.d(TAG, "initViewPager()");
        // The child fragment manager is used because the pages are nested inside this fragment.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                Log.d(TAG, "getItem() " + position);
                Fragment f = null;
                // A position outside 0..2 returns null. getCount limits positions to TAB_COUNT.
                switch (position) {
                    case 0:
                        if (mFragments[0] == null) {
                            mFragments[0] = new ForumFragment();
                        }
                        f = mFragments[0];
                        break;
                    case 1:
                        if (mFragments[1] == null) {
                            mFragments[1] = new YueFragment();
                        }
                        f = mFragments[1];
                        break;
                    case 2:
                        if (mFragments[2] == null) {
                            mFragments[2] = new InfoFragment();
                        }
                        f = mFragments[2];
                        break;
                }
                return f;
            }

            @Override
            public int getCount() {
                return TAB_COUNT;
            }
        });

        mViewPager.setOnPageChangeListener(this);

        // ViewPager does not call onPageSelected for the page it starts on. Posting runs that call
        // after the pager has laid out and created its first page, so the initial tab is
        // highlighted and marked visible.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                QuanFragment.this.onPageSelected(mViewPager.getCurrentItem());
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPageScrollStateChanged(int position) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected " + position);
        showTab(position);
    }

    /**
     * tab must be 0..2, or the array index throws. Every fragment stored in mFragments must
     * implement IPreLoadFragmentUtils, or the casts throw.
     */
    private void showTab(int tab) {
        if (mCurrTab >= 0 && mFragments[mCurrTab] != null) {
            ((IPreLoadFragmentUtils) mFragments[mCurrTab]).setUserVisible(false);
        }
        mCurrTab = tab;
        updateSelectBg();
        if (mFragments[mCurrTab] != null) {
            ((IPreLoadFragmentUtils) mFragments[mCurrTab]).setUserVisible(true);
        }
    }

    /**
     * 设置论坛未读新回复红点
     *
     * @param visible true为显示，false为不显示
     */
    public void setUnreadAibaFlag(boolean visible) {
        // The dot views are null until onCreateView has run. A call made before then is dropped
        // entirely, including the forwarding to the child fragment.
        if (mUnreadQuanIv != null) {
            if (visible) {
                mUnreadQuanIv.setVisibility(View.VISIBLE);
            } else {
                mUnreadQuanIv.setVisibility(View.INVISIBLE);
            }
            // The flag is passed on only while the forum page is the current tab. Otherwise only
            // the tab dot changes.
            if (mCurrTab >= 0 && ForumFragment.class.isInstance(mFragments[mCurrTab])) {
                ForumFragment frag = (ForumFragment) mFragments[mCurrTab];
                frag.setUnreadReply(visible);
            }
        }
    }

    /**
     * 设置约未读新回复红点
     *
     * @param visible true为显示，false为不显示
     */
    public void setUnreadYueFlag(boolean visible) {
        if (mUnreadYueIv != null) {
            if (visible) {
                mUnreadYueIv.setVisibility(View.VISIBLE);
            } else {
                mUnreadYueIv.setVisibility(View.INVISIBLE);
            }
            // The flag is passed on only while the yue page is the current tab. Otherwise only the
            // tab dot changes.
            if (mCurrTab >= 0 && YueFragment.class.isInstance(mFragments[mCurrTab])) {
                YueFragment frag = (YueFragment) mFragments[mCurrTab];
                frag.setUnreadReply(visible);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.forum_tab:
                // Tapping the already selected tab does nothing. Otherwise setCurrentItem makes
                // the pager call onPageSelected, which runs showTab.
                if (mCurrTab != TAB_FORUM) {
                    mCurrTab = TAB_FORUM;
                    mViewPager.setCurrentItem(mCurrTab);
                }
                break;
            case R.id.yue_tab:
                if (mCurrTab != TAB_YUE) {
                    mCurrTab = TAB_YUE;
                    mViewPager.setCurrentItem(mCurrTab);
                }
                break;
            case R.id.info_tab:
                if (mCurrTab != TAB_INFO) {
                    mCurrTab = TAB_INFO;
                    mViewPager.setCurrentItem(mCurrTab);
                }
                break;
        }
    }
}
