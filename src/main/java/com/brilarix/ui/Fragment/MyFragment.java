/*
 * Builds the personal-center screen: it inflates one layout, wires eight clickable rows to a
 * single click handler, and opens a different screen for each row. onCreateView inflates the
 * layout and looks up the rows. onActivityCreated, which the framework calls afterwards, stores
 * the host activity and creates the Umeng feedback agent that the handler later uses. onResume and
 * onPause report page start and end to Umeng analytics.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.brilarix.R;
import com.brilarix.ui.BuyIBActivity;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.MySpecialActivity;
import com.brilarix.ui.SettingActivity;
import com.brilarix.ui.VerificationActivity;
import com.brilarix.ui.WebviewActivity;
import com.brilarix.wxapi.WXEntryActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;

public class MyFragment extends Fragment implements View.OnClickListener {
    private static final String TAG = MyFragment.class.getSimpleName();

    /**
     * Host activity, set in onActivityCreated and used as the context for every intent; null until
     * that callback runs.
     */
    private Activity activity;

    /**
     * Shared by all click branches; each branch overwrites it before starting its activity.
     */
    private Intent intent;

    private static final int REQ_BIND_WEIBO = 18;

    private RelativeLayout myInfo;

    private LinearLayout myPerson, myVip, myReward, mySetting, myBuyIb;
    private LinearLayout mFeedback, mAboutUs;

    private View mView;

    /**
     * Created in onActivityCreated and used only by the feedback row.
     */
    private FeedbackAgent agent;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        activity = getActivity();
        // 创建友盟反馈实例
        agent = new FeedbackAgent(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.brilarix_fragment_my, container, false);

        initView();

        return mView;
    }

    /**
     * Must run after mView is assigned, since every lookup searches inside it.
     */
    private void initView() {
        // Each cast requires the layout to declare that id with that widget type.
        myInfo = (RelativeLayout) mView.findViewById(R.id.brilarix_fragment_my_info);
        myPerson = (LinearLayout) mView.findViewById(R.id.brilarix_fragment_my_person);
        myVip = (LinearLayout) mView.findViewById(R.id.brilarix_fragment_my_vip);
        myReward = (LinearLayout) mView.findViewById(R.id.brilarix_fragment_my_reward);
        mySetting = (LinearLayout) mView.findViewById(R.id.brilarix_fragment_my_setting);
        myBuyIb = (LinearLayout) mView.findViewById(R.id.brilarix_fragment_buy_ib);
        mFeedback = (LinearLayout) mView.findViewById(R.id.brilarix_setting_feedback);
        mAboutUs = (LinearLayout) mView.findViewById(R.id.brilarix_setting_aboutus);

        myInfo.setOnClickListener(this);
        myPerson.setOnClickListener(this);
        myVip.setOnClickListener(this);
        myReward.setOnClickListener(this);
        mySetting.setOnClickListener(this);
        myBuyIb.setOnClickListener(this);
        mFeedback.setOnClickListener(this);
        mAboutUs.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Rows are told apart by view id; an id without a case does nothing.
        switch (v.getId()) {
            case R.id.brilarix_fragment_my_info:
                intent = new Intent(activity, MyInfoActivity.class);
                startActivity(intent);
                break;
            case R.id.brilarix_fragment_my_person:
                intent = new Intent(activity, VerificationActivity.class);
                startActivity(intent);
                break;
            case R.id.brilarix_fragment_my_vip:
                intent = new Intent(activity, MySpecialActivity.class);
                startActivity(intent);
                break;
            case R.id.brilarix_fragment_buy_ib:
                // This row uses the target activity's static startMe helper instead of building an
                // intent here.
                BuyIBActivity.startMe(activity);
                break;
            case R.id.brilarix_fragment_my_reward:
                intent = new Intent(activity, WXEntryActivity.class);
                startActivity(intent);
                break;
            case R.id.brilarix_setting_feedback:
                // 启动反馈
                agent.startFeedbackActivity();
                break;
            case R.id.brilarix_setting_aboutus:
                intent = new Intent(activity, WebviewActivity.class);
                // The page address and screen heading go to the web view screen as extras under
                // the keys url and title.
                intent.putExtra("url", "http://server1.app.example/JAServer/web/about/about.html");
                intent.putExtra("title", "关于将爱");
                startActivity(intent);
                break;
            case R.id.brilarix_fragment_my_setting:
                intent = new Intent(activity, SettingActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The same runtime class name goes to onPageStart here and to onPageEnd in onPause, so
        // each visible period is reported as one matched page visit.
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }
}
