/*
 * Shows the recent private-chat list on the home screen and can first sync messages from the
 * server. updateSessions reads session ids from the local chat history database, a
 * QuerySessionsAsyncTask loads each session in the background, and on the UI thread
 * addHongniangAndPublicAccount sorts them and puts two fixed entries in front before handing the
 * list to the adapter. A server sync hands its reply to PullMessageAsyncTask, which passes it to
 * the application and then calls updateSessions. onPause sets a flag that stops a running query
 * early, and the next query clears it. Long-pressing an ordinary session opens a dialog to pin,
 * unpin or delete it.
 */
package com.brilarix.ui.Fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.JApi.JApiResponse;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.adapter.ChatRencentAdapter;
import com.brilarix.db.ChatHistoryDbManager;
import com.brilarix.entity.ChatSession;
import com.brilarix.msg.HttpCode;
import com.brilarix.ui.ChatActivity;
import com.brilarix.ui.HomeActivity;
import com.brilarix.ui.UserListActivity;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class ChatRecentFragment extends Fragment implements OnItemClickListener, OnItemLongClickListener, IPreLoadFragmentUtils {

    protected static final String TAG = ChatRecentFragment.class.getSimpleName();
    
    private View view;
    private HomeActivity activity;
    private ListView mChatRencentListView;
    private ChatRencentAdapter mAdapter;

    /**
     * List given to the adapter. After each rebuild, index 0 is the customer service entry (member
     * id 999) and index 1 is the greeting entry (member id 0), followed by the sorted sessions.
     */
    private ArrayList<ChatSession> mFilterSessions = new ArrayList<ChatSession>();

    /**
     * Member ids read from the database by updateSessions, walked in order by the query task.
     */
    private ArrayList<Long> mSessionIds = new ArrayList<Long>();
    /**
     * Set by onPause and cleared in the query task's onPreExecute; the background loop checks it
     * before each session.
     */
    private boolean mForceStopFlag = false;

    /**
     * Fallback customer service entry with member id 999, used only when no session with that id
     * was loaded.
     */
    private ChatSession mXiaoAi = new ChatSession();
    /**
     * Greeting entry with member id 0. Its unread count and last message time are copied from the
     * stored id-0 session; tapping it opens the greeting list instead of a chat.
     */
    private ChatSession mHiMe = new ChatSession();

    public ProgressDialog mPullMessageDialog;
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (HomeActivity) getActivity();
        initViews();
        initHongniang();
        // Runs after initViews and initHongniang, so a sync that finishes quickly already finds
        // the adapter and the fixed entries set up.
        pullMessage();
    }
    
    private void pullMessage() {
        Log.d(TAG, "pullMessage()");
        final long lastMessageSince = SettingUtils.getInstance().getLastMessageSince();
        // The stored value is in a readable time form; DateUtils turns it into epoch milliseconds
        // for the age check.
        long mills = DateUtils.readableTimeToMills(lastMessageSince);
        // Syncs when nothing was stored yet (0) or the last sync is over 60000 ms old. For
        // example, if mills is 90000 ms before now, 90000 > 60000 and a sync starts; at 30000 ms
        // it is skipped.
        if (lastMessageSince == 0 || System.currentTimeMillis() - mills > 1 * 60 * 1000) {
            Log.d(TAG, "start pull message from server since:"+lastMessageSince);
            final ProgressDialog dialog = ProgressDialog.show(activity, null, "同步私聊消息...", true, true);
            JApi.sharedAPI().syncMessage(activity, lastMessageSince, new JApiResponse() {
                
                @Override
                public void onResponseSuccess(String jsonReply) {
                    if(dialog !=null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // The reply and the original since value go in this order;
                    // PullMessageAsyncTask casts params[0] to String and params[1] to Long.
                    new PullMessageAsyncTask().execute(jsonReply, lastMessageSince);
                }
                
                @Override
                public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                    if(dialog !=null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    switch (ret) {
                        // A banned device or account is signed off and the saved mobile and
                        // password are blanked. Other failure codes only close the progress
                        // dialog.
                        case HttpCode.FORBIDDEN_LOGIN:
                            Toast.makeText(JApplication.mContext, "您的设备和账号已被禁止登陆!", Toast.LENGTH_SHORT).show();
                            Utils.signOff(JApplication.mContext);
                            SettingUtils.getInstance().saveMobile("");
                            SettingUtils.getInstance().savePassword("");
                            break;

                        default:
                            break;
                    }
                }
                
                @Override
                public void onRequestFailed(String jsonReply) {
                    if(dialog !=null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                
                @Override
                public void onHit(String jsonReply) {
                    
                }
            });
        }
    }

    @Override
    public void setUserVisible(boolean visible) {
        Log.d(TAG, "setUserVisible " + visible);
        if (visible) {
            JApplication.mApp.cancelNotification();
            MobclickAgent.onPageStart(getClass().getSimpleName());
        } else {
            MobclickAgent.onPageEnd(getClass().getSimpleName());
        }
    }
    
    public void updateSessions() {
        // The id list is read on the calling thread. The sessions themselves load in the
        // background, and checkUnreadMessage runs at once, without waiting for that load.
        mSessionIds = ChatHistoryDbManager.getInstance(activity).findSessionIds();
        new QuerySessionsAsyncTask().execute();
        activity.checkUnreadMessage();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list view is looked up here because onActivityCreated, which runs later, needs it in
        // initViews.
        view = inflater.inflate(R.layout.brilarix_fragment_chat_viewpager1, container, false);
        mChatRencentListView = (ListView) view.findViewById(R.id.chat_listView);
        mChatRencentListView.setOnItemClickListener(this);
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Reloads the list each time the fragment comes back, which also restarts a query that
        // onPause stopped early.
        updateSessions();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mForceStopFlag = true;
    }
    
    public void messageIncoming(long senderId, String senderName, int voiceLength, String message) {
        // The arguments are ignored; any incoming message reloads every session from the database.
        updateSessions();
    }
    
    private void initViews() {
        mAdapter = new ChatRencentAdapter(activity);
        mChatRencentListView.setOnScrollListener(new OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The adapter is told it is scrolling only during a fling. An idle list or a
                // finger-driven scroll counts as not scrolling.
                switch (scrollState) {
                    case OnScrollListener.SCROLL_STATE_IDLE:
                        mAdapter.setScrolling(false);
                        break;
                    case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        mAdapter.setScrolling(false);
                        break;
                    case OnScrollListener.SCROLL_STATE_FLING:
                        mAdapter.setScrolling(true);
                        break;
                    default:
                        break;
                }
            }
            
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                
            }
        });
        
        mChatRencentListView.setAdapter(mAdapter);
        
        mChatRencentListView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions 0 and 1 after header views are the two fixed entries. They take no
                // dialog, and the press is still consumed by returning true.
                final int i = position - mChatRencentListView.getHeaderViewsCount();
                if(i==0||i==1){
                    return true;
                }else {
                    showItemDialog(i);
                }
                return true;
            }
        });
    }
    
    /**
     * position is an index into mFilterSessions at the time of the long press; the buttons act on
     * the session found there.
     */
    private void showItemDialog(final int position){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        View mView = LayoutInflater.from(activity).inflate(R.layout.brilarix_fragment_chat_dialog,null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog dialog = builder.create();
        // show() comes before setContentView. An AlertDialog puts its own layout into the window
        // when it is first shown, which would otherwise replace the custom view.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(mView);
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.DialogStyle);
        TextView userName = (TextView) window.findViewById(R.id.dialog_uername);
        RelativeLayout setTop = (RelativeLayout) window.findViewById(R.id.set_Top);
        TextView setTopTv = (TextView) window.findViewById(R.id.set_top_tv);
        // The session object is captured now. The list may be rebuilt while the dialog is open, so
        // the buttons act on this session rather than on whatever then sits at position.
        final ChatSession session = mFilterSessions.get(position);
        if(mFilterSessions.get(position).getIsTop()==1){
            setTopTv.setText("取消置顶");
        }else {
            setTopTv.setText("置顶聊天");
        }
        RelativeLayout delete_Session = (RelativeLayout) window.findViewById(R.id.delete_session);
        userName.setText(mFilterSessions.get(position).getMemberName());
        delete_Session.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Looks up the session's current index by member id. If it has since left the list
                // (-1), nothing is deleted and the dialog just closes.
                int current = findSessionIndex(session.getMemberId());
                if (current >= 0) {
                    deleteChatSession(current);
                }
                dialog.dismiss();
            }
        });

        setTop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final long memberId = session.getMemberId();
                if(session.getIsTop()==1){
                    ChatHistoryDbManager.getInstance(activity).cancelTop(memberId);
                }else {
                    ChatHistoryDbManager.getInstance(activity).changeTop(memberId);
                }
                // Pinning changes only the database, so a full reload is needed for the list to
                // re-sort with the new flag.
                updateSessions();
                dialog.dismiss();
            }
        });
    }
    
    private void deleteChatSession(final int position) {
        Log.d(TAG, "deleteChatSession " + position);
        // Reads from the adapter but removes from mFilterSessions by the same index, so both must
        // hold the same order.
        ChatSession cs = (ChatSession) mAdapter.getItem(position);
        if (cs != null) {
            // Member ids below 1000 are refused as system sessions. This covers both fixed
            // entries, 999 and 0.
            if (cs.getMemberId() < 1000) {
                Toast.makeText(activity, "系统会话不允许删除", Toast.LENGTH_SHORT).show();
            } else {
                ChatHistoryDbManager.getInstance(activity).deleteSession(cs.getMemberId());
                mFilterSessions.remove(position);
                // Re-sorts and refreshes the adapter from the in-memory list without querying the
                // database again.
                addHongniangAndPublicAccount();
            }
        }
    }
    
    /**
     * Linear scan that returns the first session with the given member id, or -1 if none matches.
     */
    private int findSessionIndex(long memberId) {
        for (int i = 0; i < mFilterSessions.size(); i++) {
            if (mFilterSessions.get(i).getMemberId() == memberId) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatSession cs = mFilterSessions.get(position);
        if (cs != null) {
            // Member id 0 is the greeting entry, which opens the greeting user list; any other id
            // opens a chat with that member.
            if (cs.getMemberId() == 0) {
                UserListActivity.startHiMe(activity);
            } else {
                ChatActivity.startMe(activity, cs.getMemberId(), cs.getMemberName(), cs.getMemberUrl());
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }
    
    private void initHongniang() {
        mXiaoAi.setMemberId(999);
        mXiaoAi.setMemberName("客服小艾");
        mXiaoAi.setMemberNamePinyin("hongniangxiaoai");
        mXiaoAi.setMemberNamePinyinFirstChar("hnxa");

        mHiMe.setMemberId(0);
        mHiMe.setMemberName("打招呼");
        mHiMe.setMemberNamePinyin("xihuanwode");
        mHiMe.setMemberNamePinyinFirstChar("xhwd");
    }

    private void addHongniangAndPublicAccount() {

        // Sort first, then insert the fixed entries at the front, so they stay ahead of pinned
        // sessions whatever their times.
        sortByTime(mFilterSessions);

        Iterator<ChatSession> it = mFilterSessions.iterator();

        ChatSession cs;

        while (it.hasNext()) {
            cs = it.next();
            // Removes only the first id-0 session, keeping its unread count on mHiMe. Because
            // mHiMe has id 0 too, a list rebuilt earlier loses its old copy here and gets no
            // duplicate.
            if (cs.getMemberId() == mHiMe.getMemberId()) {
                mHiMe.setUnreadMsgCount(cs.getUnreadMsgCount());
                it.remove();
                break;
            }
        }

        // 添加我想打招呼
        mFilterSessions.add(0, mHiMe);

        // 把客服小艾添加到第一位置
        it = mFilterSessions.iterator();
        ChatSession hongniang = null;

        while (it.hasNext()) {
            cs = it.next();
            // Prefers a stored id-999 session, with its real messages, over the fallback object.
            // An earlier copy of mXiaoAi also has id 999 and is removed here, so it is not
            // duplicated. Example: sorted [A(top), B, C] becomes [XiaoAi, HiMe, A, B, C].
            if (cs.getMemberId() == mXiaoAi.getMemberId()) {
                hongniang = cs;
                it.remove();
                break;
            }
        }

        if (hongniang != null) {
            mFilterSessions.add(0, hongniang);
        } else {
            mFilterSessions.add(0, mXiaoAi);
        }

        if (mAdapter != null) {
            mAdapter.setData(mFilterSessions);
        }
    }

    private void sortByTime(ArrayList<ChatSession> data) {
        if (data != null && data.size() > 1) {
            Collections.sort(data, new Comparator<ChatSession>() {
                @Override
                public int compare(ChatSession lhs, ChatSession rhs) {
                    // Orders by a higher isTop first, then by a later lastMessageTime first. For
                    // isTop 1 vs 0, lhs=1 gives -1, so the pinned one leads; with equal flags and
                    // times 200 vs 100, lhs=200 gives -1, so the newer one leads.
                    if (lhs.getIsTop() == rhs.getIsTop()){
                        if (rhs.getLastMessageTime() == lhs.getLastMessageTime()) {
                            return 0;
                        } else if (rhs.getLastMessageTime() <= lhs.getLastMessageTime()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }else{
                        if (rhs.getIsTop() <= lhs.getIsTop()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                }
            });
        }
    }

    class PullMessageAsyncTask extends AsyncTask<Object, Void, Void> {
        
        ProgressDialog handlingDialog;
        
        @Override
        protected Void doInBackground(Object... params) {
            // Runs of this task lock the activity, so two syncs are handled one after the other.
            // The since marker is cleared before the reply is processed.
            synchronized (activity) {
                JApplication.mApp.clearMyMessageSince((Long) params[1]);
                JApplication.mApp.handleSyncMessage((String) params[0]);
                return null;
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // Reloads the list from the database after the sync is handled, then closes the dialog
            // shown in onPreExecute.
            updateSessions();
            if(handlingDialog !=null && handlingDialog.isShowing()) {
                handlingDialog.dismiss();
            }
        }
        
        @Override
        protected void onPreExecute() {
            handlingDialog = ProgressDialog.show(activity, null, "正在处理中...", true, true);
        }
    }

    /**
     * The loop fills a per-task list in the background. mFilterSessions changes only in onPostExecute
     * on the UI thread, so the adapter never sees a half-built list.
     */
    class QuerySessionsAsyncTask extends AsyncTask<Void, Integer, Void> {

        /**
         * Owned by one task run and filled only by its background loop.
         */
        private final ArrayList<ChatSession> sessions = new ArrayList<ChatSession>();

        @Override
        protected Void doInBackground(Void... params) {
            // Stops early once onPause sets mForceStopFlag, leaving the list partial.
            for (Iterator<Long> it = mSessionIds.iterator(); it.hasNext() && mForceStopFlag == false;) {
                long sessionId = it.next();
                // Ids of 0 or less are skipped; the id-0 greeting session is read separately
                // below. A session the database no longer returns is left out.
                if (sessionId > 0) {
                    ChatSession session = ChatHistoryDbManager.getInstance(activity).findSession(sessionId);
                    if (session != null)
                        sessions.add(session);
                }
            }

            // Only the greeting's unread count and last message time are copied onto the fixed
            // mHiMe entry.
            ChatSession hiSession = ChatHistoryDbManager.getInstance(activity).findSession(0);
            if (hiSession != null) {
                mHiMe.setUnreadMsgCount(hiSession.getUnreadMsgCount());
                mHiMe.setLastMessageTime(hiSession.getLastMessageTime());
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is replaced in place on the UI thread, then re-sorted and given its fixed
            // entries.
            mFilterSessions.clear();
            mFilterSessions.addAll(sessions);
            addHongniangAndPublicAccount();
            mFilterSessions.size();
        }

        @Override
        protected void onPreExecute() {
            // Clears a stop left over from an earlier onPause so that this run loads every
            // session.
            mForceStopFlag = false;
        }
    }
    
}
