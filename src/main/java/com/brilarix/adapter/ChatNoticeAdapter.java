/*
 * Shows chat notices in a list, one row per notice, and keeps a private copy of the list passed to
 * setData. Each getView call inflates a new row. It then shows either a placeholder chosen by
 * gender or a downloaded head photo, and fills in the name, the content and a formatted time.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.Constants;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.entity.ChatNotice;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.SettingUtils;

import java.util.ArrayList;

public class ChatNoticeAdapter extends BaseAdapter {
    private static final String TAG = ChatNoticeAdapter.class.getSimpleName();
    
    private ArrayList<ChatNotice> mNotices;
    private Context mContext;
    private LayoutInflater mInflater;
    
    /**
     * Starts false; the head photo is downloaded only while it is false.
     */
    private boolean mScrolling = false;
    
    public ChatNoticeAdapter(Context context) {
        mNotices = new ArrayList<ChatNotice>();
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setScrolling(boolean b) {
    }
    
    /**
     * A null argument keeps the current notices; otherwise the list is replaced and the view
     * refreshed.
     */
    public void setData(ArrayList<ChatNotice> notices) {
        if (notices == null) {
            return;
        }
        mNotices.clear();
        mNotices.addAll(notices);
        
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is replaced by a fresh inflation on every call, so each call looks up the
        // child views again and the holder is never stored as a tag.
        convertView = mInflater.inflate(R.layout.brilarix_chat_notice_listview,
                null);
        
        ViewHolder holder = new ViewHolder();
        
        holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.userHeader);
        holder.nameTv = (TextView) convertView.findViewById(R.id.list_item_name);
        holder.contentTv = (TextView) convertView.findViewById(R.id.notice_catg);
        holder.timeTv = (TextView) convertView.findViewById(R.id.list_item_time);
        
        holder.headPhotoIv.setTag(null);
        
        ChatNotice chatNotice = mNotices.get(position);
        
        // A missing URL and the HEADPHOTO_CHECKING marker both mean there is no photo to load, so
        // a placeholder drawable is shown instead.
        if (chatNotice.getHeadPhotoUrl() == null
                || Constants.HEADPHOTO_CHECKING.equals(chatNotice
                        .getHeadPhotoUrl())) {
            // The placeholder follows the current user's gender from SettingUtils: the value 1
            // selects one drawable, and any other value selects the other.
            if (SettingUtils.getInstance().getMyGender() == 1) {
                holder.headPhotoIv
                        .setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
            } else {
                holder.headPhotoIv
                        .setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
            }
        } else {
            if (!mScrolling) {
                JApplication.mApp.displayImage(chatNotice.getHeadPhotoUrl(),
                        holder.headPhotoIv);
            }
        }
        
        holder.nameTv.setText(chatNotice.getUsername());
        holder.contentTv.setText(chatNotice.getContent());
        // The stored time is first converted to milliseconds by readableTimeToMills, then turned
        // into display text by formatRelativeTime.
        holder.timeTv.setText(DateUtils.formatRelativeTime(
                DateUtils.readableTimeToMills(chatNotice.getTime())));
        
        return convertView;
    }

    class ViewHolder {
        ImageView headPhotoIv;
        TextView nameTv;
        TextView contentTv;
        TextView timeTv;
    }

    @Override
    public int getCount() {
        // No null check is needed, because mNotices is created in the constructor and only cleared
        // and refilled.
        return mNotices.size();
    }

    @Override
    public Object getItem(int position) {
        return mNotices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
