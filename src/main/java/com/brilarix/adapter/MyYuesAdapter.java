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
import com.brilarix.msg.YueObj;
import com.brilarix.utils.DateUtils;

import java.util.ArrayList;

/**
 * Adapter for the dates I published. Each row shows the venue with its picture, the time, who
 * pays, whom I invite, the sign-up and reply counts, and a mark once the date is over.
 */
public class MyYuesAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private ArrayList<YueObj> mYues = new ArrayList<YueObj>();
    private boolean mScrolling = false;

    public MyYuesAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mYues.size();
    }

    @Override
    public Object getItem(int position) {
        return mYues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_my_yues, null);
            holder = new ViewHolder();
            holder.pictureIv = (ImageView) convertView.findViewById(R.id.picture);
            holder.expiredIv = (ImageView) convertView.findViewById(R.id.expired_iv);
            holder.cantingName = (TextView) convertView.findViewById(R.id.canting_name);
            holder.timeTv = (TextView) convertView.findViewById(R.id.time);
            holder.payTv = (TextView) convertView.findViewById(R.id.pay);
            holder.whoTv = (TextView) convertView.findViewById(R.id.who);
            holder.baomingTv = (TextView) convertView.findViewById(R.id.baoming);
            holder.replyTv = (TextView) convertView.findViewById(R.id.reply);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        YueObj yue = mYues.get(position);

        // The venue picture loads only while the list is still; a recycled row keeps none.
        holder.pictureIv.setImageDrawable(null);
        if (yue.getCantingPictureUrl() != null && !mScrolling) {
            JApplication.mApp.displayImage(yue.getCantingPictureUrl(), holder.pictureIv);
        }
        holder.expiredIv.setVisibility(yue.isExpired() ? View.VISIBLE : View.GONE);
        holder.cantingName.setText(yue.getCantingName());
        holder.timeTv.setText(DateUtils.formatAppointTime(DateUtils.readableTimeToMills(yue.getAppointTime())));

        holder.payTv.setText("");
        if (yue.getPayType() >= 0 && yue.getPayType() < Constants.PayType.length) {
            holder.payTv.setText(Constants.PayType[yue.getPayType()]);
        }
        // Worded as in the nearby list: "女生一枚", "男生一枚", "不限性别".
        holder.whoTv.setText("");
        if (yue.getWho() >= 0 && yue.getWho() < Constants.YueWho.length - 1) {
            holder.whoTv.setText(Constants.YueWho[yue.getWho()] + "一枚");
        } else if (yue.getWho() == Constants.YueWho.length - 1) {
            holder.whoTv.setText(Constants.YueWho[yue.getWho()] + "性别");
        }

        holder.baomingTv.setText(yue.getBaoming() + "人报名");
        holder.replyTv.setText(yue.getReply() > 99 ? "99+" : yue.getReply() + "");

        return convertView;
    }

    class ViewHolder {
        ImageView pictureIv;
        ImageView expiredIv;
        TextView cantingName;
        TextView timeTv;
        TextView payTv;
        TextView whoTv;
        TextView baomingTv;
        TextView replyTv;
    }

    /**
     * Copies the given rows, as YuesAdapter does. A null argument changes nothing.
     */
    public synchronized void setData(ArrayList<YueObj> yues) {
        if (yues != null) {
            mYues.clear();
            mYues.addAll(yues);
            notifyDataSetChanged();
        }
    }

    /**
     * While the list scrolls, rows skip loading venue pictures; when it stops they are drawn
     * again with them.
     */
    public void setScrolling(boolean b) {
        boolean stopped = mScrolling && !b;
        mScrolling = b;
        if (stopped) {
            notifyDataSetChanged();
        }
    }
}
