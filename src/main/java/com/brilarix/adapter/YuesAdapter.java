/*
 * Shows YueObj posts in a list, with the poster's profile, up to three labels, venue details and
 * distance, time, pay type, notes and counters. setData copies items into the adapter's own list,
 * and getView binds them to recycled rows through a ViewHolder. Taps on the info area or head
 * photo open either the user's own profile or the poster's profile. Distance is worked out from
 * the application's last known location and the venue's coordinates, given in millionths of a
 * degree. The adapter owns a VoicePlayer, which stopVoice stops.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.Tag;
import com.brilarix.msg.YueObj;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.ui.VoicePlayer;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.GeoPoint;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class YuesAdapter extends BaseAdapter
{
    private static final String TAG = YuesAdapter.class.getSimpleName();
    /**
     * This one list instance is refilled in place by setData and never replaced.
     */
    private ArrayList<YueObj> mYues = new ArrayList<YueObj>();
    private Context mContext;
    private VoicePlayer mPlayer;
    private LayoutInflater mInflater;
    /**
     * While true, getView skips loading remote head photos.
     */
    private boolean mScrolling = false;

    public YuesAdapter(Context context)
    {
        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPlayer = new VoicePlayer(mContext);
    }

    public void stopVoice()
    {
        mPlayer.stop();
    }

    @Override
    public int getCount()
    {
        // Guards against a null list, though setData keeps the list non-null.
        return mYues == null ? 0 : mYues.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mYues.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is only the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        // Looks up the child views only when inflating, then keeps them in the tag for recycled
        // rows.
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.brilarix_all_yues, null);
            holder = new ViewHolder();
            holder.infoLayout = (RelativeLayout) convertView.findViewById(R.id.info_layout);
            holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.head_photo);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name);
            holder.ageTv = (TextView) convertView.findViewById(R.id.age);
            holder.genderIv = (ImageView) convertView.findViewById(R.id.gender_iv);
            holder.starTv = (TextView) convertView.findViewById(R.id.star);
            holder.labelsLayout = (LinearLayout) convertView.findViewById(R.id.labels_layer);
            holder.label1 = (TextView) convertView.findViewById(R.id.tags_tv1);
            holder.label2 = (TextView) convertView.findViewById(R.id.tags_tv2);
            holder.label3 = (TextView) convertView.findViewById(R.id.tags_tv3);
            holder.medalLayout = (LinearLayout) convertView.findViewById(R.id.medal_layout);

            holder.medalTv = (TextView) convertView.findViewById(R.id.medal);
            holder.cantingName = (TextView) convertView.findViewById(R.id.canting_name);
            holder.cantingDistance = (TextView) convertView.findViewById(R.id.canting_distance);
            holder.cantingAddress = (TextView) convertView.findViewById(R.id.canting_address);
            holder.cantingName = (TextView) convertView.findViewById(R.id.canting_name);

            holder.timeTv = (TextView) convertView.findViewById(R.id.time);
            holder.payTv = (TextView) convertView.findViewById(R.id.pay);
            holder.whoTv = (TextView) convertView.findViewById(R.id.who);

            holder.beizhuTv = (TextView) convertView.findViewById(R.id.beizhu);
            holder.baomingTv = (TextView) convertView.findViewById(R.id.baoming);
            holder.replyTv = (TextView) convertView.findViewById(R.id.reply);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row drops the head photo tag left from its previous item.
            holder.headPhotoIv.setTag(null);
        }

        final YueObj yue = mYues.get(position);

        holder.infoLayout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0)
            {
                // Identity here comes from JApi's user id, while the head photo click below uses
                // SettingUtils' id.
                if (JApi.sharedAPI().getUserId() == yue.getUserId())
                {
                    MyInfoActivity.startMe(mContext);
                }
                else
                {
                    UserInfoActivity.startMe(mContext, yue.getUserId());
                }
            }

        });

        holder.nameTv.setText(yue.getUsername());

        if (yue.getGender() == 1)
        {
            holder.genderIv.setImageResource(R.drawable.brilarix_ba_male);
        }
        else
        {
            holder.genderIv.setImageResource(R.drawable.brilarix_ba_female);
        }

        // A null URL or the checking marker shows a placeholder chosen by gender (1 gives the male
        // drawable, anything else the female one). A real URL loads only while not scrolling.
        if (yue.getHeadPhotoUrl() == null || Constants.HEADPHOTO_CHECKING.equals(yue.getHeadPhotoUrl()))
        {
            if (yue.getGender() == 1)
            {
                holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
            }
            else
            {
                holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
            }
        }
        else if (!mScrolling)
        {
            JApplication.mApp.displayImage(yue.getHeadPhotoUrl(), holder.headPhotoIv);
        }

        byte constellation = yue.getConstellation();
        // Negative or out-of-range constellation values hide the field instead of indexing past
        // the array.
        if (constellation >= 0 && constellation < Constants.constellation.length)
        {
            holder.starTv.setVisibility(View.VISIBLE);
            holder.starTv.setText(Constants.constellation[constellation].toString());
        }
        else
        {
            holder.starTv.setVisibility(View.GONE);
        }

        holder.headPhotoIv.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (yue.getUserId() == SettingUtils.getInstance().getMyUserId())
                {
                    MyInfoActivity.startMe(mContext);
                }
                else
                {
                    UserInfoActivity.startMe(mContext, yue.getUserId());
                }

            }

        });

        holder.ageTv.setText(yue.getAge() + "岁");

        // The honesty count shows when it is above 0. Otherwise the medal layout is INVISIBLE,
        // which keeps its space in the row, unlike GONE.
        holder.medalLayout.setVisibility(View.VISIBLE);
        holder.medalTv.setVisibility(View.GONE);
        if (yue.getHonesty() > 0)
        {
            holder.medalTv.setVisibility(View.VISIBLE);

            holder.medalTv.setText(yue.getHonesty() + "");
        }
        else
        {
            holder.medalLayout.setVisibility(View.INVISIBLE);
        }

        // Tag turns the stored labels into indices. Negative indices are skipped and the first
        // three valid ones are kept in order; for example [-1, 4, 7, 2, 9] keeps the values for 4,
        // 7 and 2.
        Tag herTag = new Tag(yue.getGender());
        herTag.setCurrTagValue(yue.getLabels());
        int[] indice = herTag.getTagIndice();
        ArrayList<String> labels = new ArrayList<String>();
        for (int i = 0; i < indice.length; i++)
        {
            int labelIndex = indice[i];
            if (labelIndex >= 0)
            {
                if (labels.size() < 3)
                {
                    labels.add(herTag.getTagValue(labelIndex));
                }
            }
        }

        // All three are hidden first, so a recycled row never shows labels left from another item.
        holder.label1.setVisibility(View.GONE);
        holder.label2.setVisibility(View.GONE);
        holder.label3.setVisibility(View.GONE);

        if (labels.size() >= 1)
        {
            holder.label1.setText(labels.get(0));
            holder.label1.setTextColor(Color.parseColor("#ffffff"));
            holder.label1.setVisibility(View.VISIBLE);
        }

        if (labels.size() >= 2)
        {
            holder.label2.setText(labels.get(1));
            holder.label2.setTextColor(Color.parseColor("#ffffff"));
            holder.label2.setVisibility(View.VISIBLE);
        }

        if (labels.size() >= 3)
        {
            holder.label3.setText(labels.get(2));
            holder.label3.setTextColor(Color.parseColor("#ffffff"));
            holder.label3.setVisibility(View.VISIBLE);
        }

        holder.cantingName.setText(yue.getCantingName());

        // With no last location, the distance reads "0米".
        if (JApplication.mApp.getLastLocation() == null)
        {
            holder.cantingDistance.setText("0米");
        }
        else
        {
            int lon = yue.getLon1E6();
            int lat = yue.getLat1E6();
            // GeoPoint takes latitude first, then longitude.
            GeoPoint venuePoint = new GeoPoint(lat, lon);

            int distance = Utils.calDistanceBetweenInMeters(Utils.fromLocation(JApplication.mApp.getLastLocation()), venuePoint);
            // From 1000 m up, distance is shown in km with two decimals; for example 2500 gives
            // "2.50Km" and 999 gives "999米".
            if (distance >= 1000)
            {
                DecimalFormat fnum = new DecimalFormat("##0.00");
                String km = fnum.format(distance / 1000f);

                holder.cantingDistance.setText(km + "Km");
            }
            else
            {
                holder.cantingDistance.setText(distance + "米");
            }
        }

        holder.cantingAddress.setText(yue.getCantingAddress());

        // The readable appointment time is turned into milliseconds and then formatted for
        // display.
        holder.timeTv.setText(DateUtils.formatAppointTime(DateUtils.readableTimeToMills(yue.getAppointTime())));

        // The pay type is bounds-checked before indexing PayType.
        if (yue.getPayType() >= 0 && yue.getPayType() < Constants.PayType.length)
        {
            holder.payTv.setText(Constants.PayType[yue.getPayType()]);
        }

        // The last YueWho entry gets a different suffix from the others. Example: with three
        // entries, values 0 and 1 end in "一枚" and 2 ends in "性别".
        if (yue.getWho() >= 0)
        {
            if (yue.getWho() < Constants.YueWho.length - 1)
            {
                holder.whoTv.setText(Constants.YueWho[yue.getWho()] + "一枚");
            }
            else
            {
                holder.whoTv.setText(Constants.YueWho[yue.getWho()] + "性别");
            }
        }

        // Hidden by default and shown only for a non-empty note, so recycled rows don't keep old
        // text.
        holder.beizhuTv.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(yue.getBeizhu()))
        {
            holder.beizhuTv.setVisibility(View.VISIBLE);
            holder.beizhuTv.setText(yue.getBeizhu());
        }

        holder.baomingTv.setText(yue.getBaoming() + "人报名");

        String replyNumber = yue.getReply() + "";
        // Counts above 99 are capped: 100 shows "99+", while 99 shows "99".
        if (yue.getReply() > 99)
        {
            replyNumber = "99+";
        }
        holder.replyTv.setText(replyNumber);

        return convertView;
    }

    class ViewHolder
    {
        RelativeLayout infoLayout;
        ImageView headPhotoIv;
        LinearLayout medalLayout;
        TextView nameTv;
        TextView ageTv;
        ImageView genderIv;
        TextView starTv;
        LinearLayout labelsLayout;
        TextView label1;
        TextView label2;
        TextView label3;
        TextView medalTv;
        TextView whoTv;
        TextView cantingName;
        TextView cantingDistance;
        TextView cantingAddress;
        TextView timeTv;
        TextView payTv;
        TextView beizhuTv;
        TextView baomingTv;
        TextView replyTv;
    }

    /**
     * A null argument is ignored and keeps the current items. Otherwise the elements are copied
     * into mYues, so later changes to the caller's list are not seen.
     */
    public synchronized void setData(ArrayList<YueObj> states)
    {
        if (states != null)
        {
            mYues.clear();
            mYues.addAll(states);

            notifyDataSetChanged();
        }
    }

    public void setScrolling(boolean b)
    {
    }
}
