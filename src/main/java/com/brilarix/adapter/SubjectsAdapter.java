/*
 * Binds forum subject objects to rows showing the publisher's photo, VIP flag, name, a title with
 * an attachment icon, gender, reply count, last reply time, province and a hot flag. setData
 * copies the given subjects into the adapter's own list under a lock and refreshes the rows.
 * getView resets each reused view from the subject at its position.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.Constants;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.msg.SubjectObj;
import com.brilarix.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SubjectsAdapter extends BaseAdapter {

    private final static String TAG = SubjectsAdapter.class.getSimpleName();
    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<SubjectObj> mSubjects = new ArrayList<SubjectObj>();
    private OnListItemChanged mItemRemoved;
    /**
     * getView skips loading remote head photos while this is true. It starts false.
     */
    private boolean mScrolling = false;

    public SubjectsAdapter(Context context, OnListItemChanged onItemRemoved) {
        mContext = context;
        mItemRemoved = onItemRemoved;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The list is created at construction and only refilled in place, so the null branch only
        // guards against direct misuse.
        return mSubjects == null ? 0 : mSubjects.size();
    }

    @Override
    public Object getItem(int position) {
        return mSubjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_forum_listview, null);
            holder = new ViewHolder();
            holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.forum_header);
            holder.genderIv = (ImageView) convertView.findViewById(R.id.gender_iv);
            holder.titleTv = (TextView) convertView.findViewById(R.id.forum_title);
            holder.replyNumberTv = (TextView) convertView.findViewById(R.id.reply);
            holder.timeTv = (TextView) convertView.findViewById(R.id.forum_time);
            holder.hotFlagIv = (ImageView) convertView.findViewById(R.id.hot_flag);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.locationTv = (TextView) convertView.findViewById(R.id.location_tv);
            holder.svipFlagIv = (ImageView) convertView.findViewById(R.id.svip_flag_iv);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled view's plain photo tag is cleared before the new row binds.
            holder.headPhotoIv.setTag(null);
        }

        SubjectObj sp = mSubjects.get(position);

        // The flag is hidden first, and only publisher ids above 999 can show it. A value above 1
        // shows the view with its existing background, while exactly 1 sets the VIP background.
        holder.svipFlagIv.setVisibility(View.GONE);
        if (sp.getPublisherId() > 999) {
            if (sp.getSVip()>1) {
                holder.svipFlagIv.setVisibility(View.VISIBLE);
            } else if (sp.getSVip()==1) {
                holder.svipFlagIv.setVisibility(View.VISIBLE);
                holder.svipFlagIv.setBackgroundResource(R.drawable.brilarix_zhuanshi_corner_vip_logo_small);
            }
        }
        holder.nameTv.setText(sp.getName());
        // the forum manager account gets a fixed head photo
        if (sp.getPublisherId() == 998L) {
            holder.headPhotoIv.setImageResource(R.drawable.forum_manager_head_photo);
        } else if (sp.getPublisherHeadPhotoUrl() != null
                && !Constants.HEADPHOTO_CHECKING.equals(sp.getPublisherHeadPhotoUrl())) {
            if (!mScrolling) {
                JApplication.mApp.displayImage(sp.getPublisherHeadPhotoUrl(), holder.headPhotoIv);
            }
        } else {
            // The placeholder is used when the URL is null or equals the checking marker: gender 0
            // gives the female drawable and any other value the male one.
            if (sp.getGender() == 0) {
                holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
            } else {
                holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
            }
        }
        // The subject is used as the title when it is non-empty; otherwise the content is.
        String txt = sp.getContent();
        if (!TextUtils.isEmpty(sp.getSubject())) {
            txt = sp.getSubject();
        }
        holder.titleTv.setText(txt);

        Drawable imgDrawable = null;

        // Precedence is image, then video, then voice. setCompoundDrawables needs explicit bounds,
        // so each drawable gets its minimum size. Passing null clears an icon left by a recycled
        // row.
        if (sp.getImageUrl() == null && sp.getVideoId() == null && sp.getVoiceUrl() == null) {
            imgDrawable = null;
        } else if (sp.getImageUrl() != null) {
            imgDrawable = mContext.getResources().getDrawable(R.drawable.brilarix_lt_icon1_bg);
            imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
        } else if (sp.getVideoId() != null) {
            imgDrawable = mContext.getResources().getDrawable(R.drawable.brilarix_lt_icon2_bg);
            imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
        } else if (sp.getVoiceUrl() != null) {
            imgDrawable = mContext.getResources().getDrawable(R.drawable.brilarix_lt_icon3_bg);
            imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
        }
        if (imgDrawable != null) {
            holder.titleTv.setCompoundDrawables(null, null, imgDrawable, null);
        } else {
            holder.titleTv.setCompoundDrawables(null, null, null, null);
        }

        if (sp.getGender() == 0) {
            holder.genderIv.setImageResource(R.drawable.brilarix_ba_female);
        } else {
            holder.genderIv.setImageResource(R.drawable.brilarix_ba_male);
        }
        holder.replyNumberTv.setText((int) sp.getReplyNumber() + "");
        // Formats the last reply time as month-day hour:minute, such as "01-31 14:05".
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
        String t = format.format(DateUtils.readableTimeToMills(sp.getReplyTime()));
        holder.timeTv.setText(t);
        // A province index outside the array's bounds blanks the label instead of indexing.
        if (sp.getCurrProvince() >= 0 && sp.getCurrProvince() < Constants.provinces.length) {
            holder.locationTv.setText(Constants.provinces[sp.getCurrProvince()]);
        } else {
            holder.locationTv.setText("");
        }

        // Any quality above zero marks the subject as hot.
        if (sp.getQuality() > 0) {
            holder.hotFlagIv.setVisibility(View.VISIBLE);
        } else {
            holder.hotFlagIv.setVisibility(View.GONE);
        }

        return convertView;
    }

    class ViewHolder {
        ImageView headPhotoIv;
        ImageView genderIv;
        TextView locationTv;
        TextView nameTv;
        TextView titleTv;
        TextView replyNumberTv;
        TextView timeTv;
        ImageView hotFlagIv;
        ImageView svipFlagIv;
    }

    /**
     * Synchronized so concurrent calls don't interleave the clear and the add. Null is ignored and
     * keeps the current rows. Otherwise the elements are copied into the adapter's own list, so
     * later changes to the caller's list do not reach the adapter. An empty list clears every row.
     */
    public synchronized void setData(ArrayList<SubjectObj> subjects) {
        if (subjects != null) {
            mSubjects.clear();
            mSubjects.addAll(subjects);
            notifyDataSetChanged();
        }
    }

    public void setScrolling(boolean b) {
    }
}
