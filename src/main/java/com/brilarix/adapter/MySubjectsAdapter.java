/*
 * Lists the subjects held in a private list that setData refills and refreshes. getView binds one
 * SubjectObj into each row, reusing recycled rows through a ViewHolder kept in the view's tag.
 * Each row shows the subject or, failing that, the content, at most one media icon, the publish
 * time as month-day hour:minute, and the reply and like counts. setScrolling takes part in the
 * same calls as the other list adapters but changes nothing here.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilarix.R;
import com.brilarix.msg.SubjectObj;
import com.brilarix.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Adapter for the subjects I published. Each row shows the title with a media-type icon, when it
 * was published, and its reply and like counts.
 */
public class MySubjectsAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    private ArrayList<SubjectObj> mSubjects = new ArrayList<SubjectObj>();

    public MySubjectsAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mSubjects.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A fresh row is inflated and its four views looked up once; a recycled row reuses the
        // holder from its tag, so the layout must carry all four ids.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_my_subjects_listview, null);
            holder = new ViewHolder();
            holder.titleTv = (TextView) convertView.findViewById(R.id.forum_title);
            holder.timeTv = (TextView) convertView.findViewById(R.id.forum_time);
            holder.replyNumberTv = (TextView) convertView.findViewById(R.id.reply);
            holder.zanNumberTv = (TextView) convertView.findViewById(R.id.zan);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        SubjectObj sp = mSubjects.get(position);

        // As in the forum list: the subject, or the content when there is none.
        String txt = sp.getContent();
        if (!TextUtils.isEmpty(sp.getSubject())) {
            txt = sp.getSubject();
        }
        holder.titleTv.setText(txt);

        // One icon, picked in the order image, video, voice.
        Drawable imgDrawable = null;
        // Only null counts as no media here, so an empty image url still picks the image icon.
        if (sp.getImageUrl() != null) {
            imgDrawable = mContext.getResources().getDrawable(R.drawable.brilarix_lt_icon1_bg);
        } else if (sp.getVideoId() != null) {
            imgDrawable = mContext.getResources().getDrawable(R.drawable.brilarix_lt_icon2_bg);
        } else if (sp.getVoiceUrl() != null) {
            imgDrawable = mContext.getResources().getDrawable(R.drawable.brilarix_lt_icon3_bg);
        }
        if (imgDrawable != null) {
            // setCompoundDrawables draws only within the bounds already set, so the icon gets its
            // minimum width and height first.
            imgDrawable.setBounds(0, 0, imgDrawable.getMinimumWidth(), imgDrawable.getMinimumHeight());
        }
        // Passing null when there is no media clears an icon a recycled row may still show.
        holder.titleTv.setCompoundDrawables(null, null, imgDrawable, null);

        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
        // The stored time is text, turned into milliseconds by DateUtils before formatting; the
        // year is left out.
        holder.timeTv.setText(format.format(DateUtils.readableTimeToMills(sp.getTime())));
        // Appending "" makes the counts text; setText with a plain int would be read as a string
        // resource id.
        holder.replyNumberTv.setText(sp.getReplyNumber() + "");
        holder.zanNumberTv.setText(sp.getZanNumber() + "");

        return convertView;
    }

    class ViewHolder {
        TextView titleTv;
        TextView timeTv;
        TextView replyNumberTv;
        TextView zanNumberTv;
    }

    /**
     * Copies the given rows, as SubjectsAdapter does. A null argument changes nothing.
     */
    public synchronized void setData(ArrayList<SubjectObj> subjects) {
        // The old rows stay until a non-null list arrives; addAll takes the caller's elements into
        // this adapter's own list, so later adds or removes on the caller's list do not change the
        // rows.
        if (subjects != null) {
            mSubjects.clear();
            mSubjects.addAll(subjects);
            notifyDataSetChanged();
        }
    }

    /**
     * The rows load no images, so scrolling changes nothing.
     */
    public void setScrolling(boolean b) {
    }
}
