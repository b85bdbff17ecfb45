/*
 * Hosts two pages in a ViewPager: recent chats and notices. ChatRecentFragment and NoticeFragment
 * are built lazily by the pager and kept in fields that stay null until built, so every call into
 * them checks first. onPageSelected tracks mCurrTab, colours the tab heads and toggles the recent
 * list's visibility; choosing the notices page reloads them, marks them read in
 * ChatHistoryDbManager and asks HomeActivity to recount. HomeActivity pushes counts back through
 * setUnreadMsgFlag and setUnreadNoticeFlag, and new messages through messageIncoming.
 */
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
import android.widget.ListView;
import android.widget.TextView;

import com.brilarix.R;
import com.brilarix.adapter.ChatNoticeAdapter;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.entity.ChatHistory;
import com.brilarix.entity.ChatNotice;
import com.brilarix.ui.HomeActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * HomeActivity's chat tab: a pager of the recent chats (ChatRecentFragment) and the notices (the
 * stored admin 101, 105 and 108 rows of the system session 0, the kinds HomeActivity counts). Each
 * tab head has an unread dot; showing the notices marks them read.
 */
public class ChatFragment2 extends Fragment implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private static final String TAG = ChatFragment2.class.getSimpleName();

    /**
     * Pager positions: getItem and onPageSelected both read position 0 as chats and 1 as notices.
     */
    private static final int TAB_MESSAGE = 0;
    private static final int TAB_NOTICE = 1;

    /** The notice kinds of the chat tab lie in this admin range of session 0. */
    static final int NOTICE_ADMIN_MIN = 101;
    /**
     * Inclusive bounds; both the query and the read-marking in NoticeFragment use them.
     */
    static final int NOTICE_ADMIN_MAX = 108;

    private ViewPager mViewPager;
    private LinearLayout mMessageTab;
    private LinearLayout mNoticeTab;
    private ImageView mUnreadMsgIv;
    private ImageView mUnreadNoticeIv;

    /**
     * -1 until the first page is selected, so the first onPageSelected hides no earlier page.
     */
    private int mCurrTab = -1;
    private ChatRecentFragment mRecentFragment;
    private NoticeFragment mNoticeFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.brilarix_fragment_chat, container, false);
        mViewPager = (ViewPager) v.findViewById(R.id.chat_viewpager);
        mMessageTab = (LinearLayout) v.findViewById(R.id.chat_message_layout);
        mNoticeTab = (LinearLayout) v.findViewById(R.id.chat_notice_layout);
        mUnreadMsgIv = (ImageView) v.findViewById(R.id.chat_message_repeat);
        mUnreadNoticeIv = (ImageView) v.findViewById(R.id.chat_notice_repeat);
        mMessageTab.setOnClickListener(this);
        mNoticeTab.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getItem runs only when the pager has no fragment for a position, so the fields are set
        // only then.
        mViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (position == TAB_MESSAGE) {
                    mRecentFragment = new ChatRecentFragment();
                    return mRecentFragment;
                }
                mNoticeFragment = new NoticeFragment();
                return mNoticeFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        mViewPager.setOnPageChangeListener(this);
        // The pager does not report the page it starts on.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                // The view may be destroyed before the posted call runs; onDestroyView nulls the
                // pager for this check.
                if (mViewPager != null) {
                    // Reports the starting page, normally 0, so the recent list is made visible
                    // and the tab colours are set.
                    onPageSelected(mViewPager.getCurrentItem());
                }
            }
        });
        ((HomeActivity) getActivity()).checkUnreadMessage();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Lets the posted start-page call see that the view is gone.
        mViewPager = null;
    }

    /**
     * @param count unread chat messages; above 0 shows the dot on the chat page's tab
     */
    public void setUnreadMsgFlag(int count) {
        // Null before onCreateView, so an early count is ignored.
        if (mUnreadMsgIv != null) {
            mUnreadMsgIv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * @param count unread notices; while the notices are shown, new ones are listed and read at once
     */
    public void setUnreadNoticeFlag(int count) {
        if (mUnreadNoticeIv == null) {
            return;
        }
        // While the notices page is shown, new notices are listed and marked read at once, so the
        // dot stays hidden.
        if (count > 0 && mCurrTab == TAB_NOTICE && mNoticeFragment != null) {
            mNoticeFragment.readNotices();
            count = 0;
        }
        mUnreadNoticeIv.setVisibility(count > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    public void messageIncoming(long senderId, String senderName, int voiceLength, String message) {
        // Skipped while the recent fragment is unbuilt or detached.
        if (mRecentFragment != null && mRecentFragment.isAdded()) {
            mRecentFragment.messageIncoming(senderId, senderName, voiceLength, message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.chat_message_layout) {
            mViewPager.setCurrentItem(TAB_MESSAGE);
        } else if (v.getId() == R.id.chat_notice_layout) {
            mViewPager.setCurrentItem(TAB_NOTICE);
        }
    }

    @Override
    public void onPageSelected(int position) {
        Log.d(TAG, "onPageSelected " + position);
        // Only the chat page is hidden when it is left; the notices page needs no such call.
        if (mCurrTab == TAB_MESSAGE && mRecentFragment != null) {
            mRecentFragment.setUserVisible(false);
        }
        mCurrTab = position;
        mMessageTab.setBackgroundColor(position == TAB_MESSAGE ? 0xFFF8BBD0 : 0xFFFFFFFF);
        mNoticeTab.setBackgroundColor(position == TAB_NOTICE ? 0xFFF8BBD0 : 0xFFFFFFFF);
        if (position == TAB_MESSAGE) {
            if (mRecentFragment != null) {
                mRecentFragment.setUserVisible(true);
            }
        } else if (mNoticeFragment != null) {
            // Marks the notices read when their page is shown, then asks HomeActivity to recount
            // so the dots update.
            mNoticeFragment.readNotices();
            ((HomeActivity) getActivity()).checkUnreadMessage();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The notices page: the stored notices, newest first, 10 a page; the footer loads older ones.
     */
    public static class NoticeFragment extends Fragment {
        private ListView mListView;
        private View mFooter;
        private ChatNoticeAdapter mAdapter;
        private ArrayList<ChatNotice> mNotices = new ArrayList<ChatNotice>();
        /**
         * The last page loaded; the footer asks for the next one.
         */
        private int mPage = 1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.brilarix_fragment_chat_viewpager2, container, false);
            mListView = (ListView) v.findViewById(R.id.notice_listView);
            mFooter = inflater.inflate(R.layout.chat_notice_listview_footer, mListView, false);
            mFooter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Appends the next older page below the rows already listed.
                    load(mPage + 1);
                }
            });
            mListView.addFooterView(mFooter);
            mAdapter = new ChatNoticeAdapter(getActivity());
            mListView.setAdapter(mAdapter);
            // The fragment instance can outlive its view, so the list is emptied before reloading
            // page 1 to avoid duplicate rows.
            mNotices.clear();
            load(1);
            return v;
        }

        /** Lists what arrived since and marks every notice read. */
        void readNotices() {
            // Without an activity there is no context for the database.
            if (getActivity() == null) {
                return;
            }
            // The list is reloaded only once the view exists; marking read runs either way.
            if (mAdapter != null) {
                mNotices.clear();
                load(1);
            }
            ChatHistoryDbManager.getInstance(getActivity()).updateSystemReadStateBySession(0,
                    NOTICE_ADMIN_MIN, NOTICE_ADMIN_MAX);
        }

        private void load(int page) {
            ArrayList<ChatHistory> rows = ChatHistoryDbManager.getInstance(getActivity())
                    .findSessionByAdmin(0, NOTICE_ADMIN_MIN, NOTICE_ADMIN_MAX, page);
            // A page comes oldest first; the list shows newest first.
            for (int i = rows.size() - 1; i >= 0; i--) {
                mNotices.add(toNotice(rows.get(i)));
            }
            mPage = page;
            // Fewer than 10 rows means this was the last page; a page of exactly 10 keeps the
            // footer, and a click that then finds no rows hides it.
            mFooter.setVisibility(rows.size() < 10 ? View.GONE : View.VISIBLE);
            mAdapter.setData(mNotices);
        }

        private static ChatNotice toNotice(ChatHistory h) {
            JSONObject o = new JSONObject();
            try {
                o.put("username", h.getUserName());
                o.put("url", h.getUserHeadUrl());
                // The message time is read as epoch milliseconds and formatted in the default time
                // zone into yyyyMMddHHmmss digits, stored as a long.
                o.put("time", Long.parseLong(new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA)
                        .format(new Date(h.getMessageTime()))));
                o.put("userId", h.getUserId());
                o.put("message", h.getMessage());
            } catch (JSONException e) {
                // On failure the keys put so far remain, and the notice is built from that partial
                // object.
                e.printStackTrace();
            }
            return new ChatNotice(o);
        }
    }
}
