/*
 * Shows video posts in a list, newest first, with the poster's profile summary, a like button and
 * a video thumbnail for each row. update() adopts a caller's list, sorts it in place by time and
 * refreshes the list. getView binds a recycled row through a ViewHolder, sends like taps to JApi
 * and calls getVideoURL to find the thumbnail and playback URLs. getVideoURL either splits a
 * stored "thumb,video" pair or queries the video SDK and writes the result back into the item. The
 * holder's button and play icon carry tags that later callbacks read to tell which item and URL
 * the row currently shows.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.msg.Videos;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.wole56.sdk.Video;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideosListAdapter extends BaseAdapter
{
    private static final String TAG = VideosListAdapter.class.getSimpleName();

    private LayoutInflater mInflater;
    /**
     * Replaced by reference in update(), not copied, so sorting there reorders the caller's own
     * list.
     */
    private ArrayList<Videos> mData = new ArrayList<Videos>();
    private Context mContext;
    /**
     * While true, getView skips loading the head photo and resolving video URLs.
     */
    private boolean mScrolling = false;

    public VideosListAdapter(Context context)
    {
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    /**
     * A null argument becomes an empty list, so getCount and getView see a list rather than null.
     */
    public void update(ArrayList<Videos> data)
    {
        Log.d(TAG, "update");
        if (data == null)
        {
            mData = new ArrayList<Videos>();
        }
        else
        {
            mData = data;
        }
        sortByZanTime(mData);
        notifyDataSetChanged();
    }

    /**
     * Sorts in place, descending by getTime(); lists of zero or one item return early.
     * Collections.sort is stable, so equal times keep their order. Example: times 5, 9, 7 become
     * 9, 7, 5.
     */
    private void sortByZanTime(ArrayList<Videos> data)
    {
        if (data == null || data.size() <= 1)
        {
            return;
        }

        // newest first
        Collections.sort(data, new Comparator<Videos>()
        {
            // Compares with < and > instead of subtracting, so a large gap between times cannot
            // flip the result's sign.
            public int compare(Videos object1, Videos object2)
            {
                if (object2.getTime() > object1.getTime())
                {
                    return 1;
                }
                return object2.getTime() < object1.getTime() ? -1 : 0;
            }
        });
    }

    @Override
    public int getCount()
    {
        return mData == null ? 0 : mData.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Throws IndexOutOfBoundsException for a position outside the current list.
        return mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The id is only the row position, so it does not follow an item across update() calls.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.brilarix_videos_list_item_layout, null);
            holder = new ViewHolder();
            convertView.setTag(holder);

            holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.head_iv);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.ageTv = (TextView) convertView.findViewById(R.id.age_height_tv);
            holder.incomeTv = (TextView) convertView.findViewById(R.id.income_tv);
            holder.locationTv = (TextView) convertView.findViewById(R.id.location_tv);
            holder.videoThumbIv = (ImageView) convertView.findViewById(R.id.video_thum_iv);
            holder.playIv = (ImageView) convertView.findViewById(R.id.video_play_iv);
            holder.thumbIv = (TextView) convertView.findViewById(R.id.thumb_iv);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row drops the tags set for the item it showed before, then gets rebound
            // below.
            holder.headPhotoIv.setTag(null);
            holder.videoThumbIv.setTag(null);
        }

        final Videos vedio = (Videos) getItem(position);

        // While scrolling, a recycled row keeps the head photo it already shows.
        if (!mScrolling)
        {
            final String picUrl = vedio.getHeadPhotoUrl();
            JApplication.mApp.displayImage(picUrl, holder.headPhotoIv);
        }
        holder.nameTv.setText(vedio.getUsername());
        // The height is truncated, not rounded. Example: age 25 and height 172.6 give "25岁 172cm".
        holder.ageTv.setText(vedio.getAge() + "岁 " + (int) vedio.getHeight() + "cm");

        int prov = vedio.getProvince();
        // An out-of-range province index clears the text, so a recycled row never keeps an old
        // location.
        if (prov >= 0 && prov < Constants.provinces.length)
        {
            String p = Constants.provinces[prov];
            holder.locationTv.setText(p);
        }
        else
        {
            holder.locationTv.setText("");
        }

        StringBuffer sbuf = new StringBuffer();
        // Degree and income values of 0 or less count as unset; when both are set they are joined
        // by one space, e.g. degree 2 and income 3 give degrees[2] + " " + incomeRanges[3].
        if (vedio.getDegree() > 0)
        {
            sbuf.append(Constants.degrees[vedio.getDegree()]);
        }

        if (vedio.getIncome() > 0)
        {
            if (sbuf.length() > 0)
            {
                sbuf.append(" ");
            }

            sbuf.append(Constants.incomeRanges[vedio.getIncome()]);
        }

        holder.incomeTv.setText(sbuf.toString());

        // Both branches set the same black text; only the background drawable shows the liked
        // state.
        if (vedio.isZan())
        {
            holder.thumbIv.setBackgroundResource(R.drawable.brilarix_video_zan_true);
            holder.thumbIv.setTextColor(Color.parseColor("#000000"));
        }
        else
        {
            holder.thumbIv.setBackgroundResource(R.drawable.brilarix_video_zan_false);
            holder.thumbIv.setTextColor(Color.parseColor("#000000"));
        }

        holder.thumbIv.setText(vedio.getZanNumber() + "");
        // The bound item is stored on the button so the async reply can check whether this view
        // still shows that item.
        holder.thumbIv.setTag(vedio);

        final ViewHolder holder1 = holder;
        holder.thumbIv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // A like needs getHeadPhotoPass() of at least 2; an item already liked only shows
                // a short toast.
                if (SettingUtils.getInstance().getHeadPhotoPass() < 2)
                {
                    Utils.promptHeadphoto(mContext);
                    return;
                }

                if (vedio.isZan())
                {
                    Toast.makeText(mContext, "您已经赞过", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (SettingUtils.getInstance().getHeadPhotoPass() < 2)
                {
                    Utils.promptHeadphoto(mContext);
                    return;
                }

                // Disabled to block repeat taps until a reply arrives; every callback except onHit
                // enables it again.
                holder1.thumbIv.setEnabled(false);
                JApi.sharedAPI().zanVideo(mContext, vedio.getFrom(), vedio.getSourceContentId(), new JApi.JApiResponse()
                {
                    @Override
                    public void onHit(String jsonReply)
                    {
                    }

                    @Override
                    public void onResponseSuccess(String jsonReply)
                    {
                        // The model is updated even if the row has been recycled, so the new count
                        // appears when the item is bound again; the view changes only if its tag
                        // still points to this item.
                        vedio.setZan(true);
                        vedio.setZanNumber(vedio.getZanNumber() + 1);
                        if (holder1.thumbIv.getTag() == vedio)
                        {
                            holder1.thumbIv.setBackgroundResource(R.drawable.brilarix_video_zan_true);
                            holder1.thumbIv.setText(vedio.getZanNumber() + "");
                            holder1.thumbIv.setTextColor(Color.parseColor("#000000"));
                        }
                        holder1.thumbIv.setEnabled(true);
                    }

                    @Override
                    public void onResponseFail(String jsonReply, int ret, String errorMessage)
                    {
                        holder1.thumbIv.setEnabled(true);
                    }

                    @Override
                    public void onRequestFailed(String jsonReply)
                    {
                        holder1.thumbIv.setEnabled(true);
                    }
                });
            }
        });

        // There are three cases: an id while not scrolling is resolved; a null id shows the
        // checking placeholder and disables the thumbnail; an id while scrolling leaves the row's
        // thumbnail untouched.
        if (!mScrolling && vedio.getVideoId() != null)
        {
            getVideoURL(vedio, holder, position, vedio.getUserId());
        }
        else if (vedio.getVideoId() == null)
        {
            holder.videoThumbIv.setImageResource(R.drawable.brilarix_video_checking_bg);
            holder.playIv.setVisibility(View.INVISIBLE);
            ((View) holder.playIv.getParent()).findViewById(R.id.video_play_tv).setVisibility(View.INVISIBLE);
            holder.videoThumbIv.setEnabled(false);
        }

        // calculate the right width and height by display width
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.videoThumbIv.getLayoutParams();
        // The width is 75% of the display and the height is width × 0.5625. Example: a 1080 px
        // display gives 810 × 455 (455.625 truncated).
        param.width = (int) (Utils.getDisplayWidth() * 0.75);
        param.height = (int) (param.width * 0.75 * 0.75);
        holder.videoThumbIv.setLayoutParams(param);
        // Marks the recycled view for a fresh layout so the new size applies on the next pass.
        convertView.forceLayout();
        return convertView;
    }

    /**
     * Finds the thumbnail and playback URLs, then either wires the thumbnail to start playback or
     * shows the checking placeholder.
     */
    @SuppressWarnings("deprecation")
    private void getVideoURL(Videos video, ViewHolder holder, int position, long userId)
    {
        String thumbImgUrl = null;
        String videoUrl = null;
        // An id starting with "http:" holds "thumb,video". With only one part, videoUrl stays null
        // and the placeholder is shown.
        if (video.getVideoId().startsWith("http:"))
        {
            String[] parts = video.getVideoId().split(",");
            thumbImgUrl = parts[0];
            if (parts.length == 2)
            {
                videoUrl = parts[1];
            }
        }
        else
        {
            // Otherwise the SDK is asked for the address. A reply with no "err" key gives the
            // thumbnail from info.bimg and the video from the url of the second rfiles entry
            // (index 1).
            JSONObject result = Video.getVideoAddress(mContext, video.getVideoId());
            if (result != null && !result.has("err"))
            {
                try
                {
                    JSONObject info = result.getJSONObject("info");
                    thumbImgUrl = info.getString("bimg");

                    JSONArray rfilesArray = info.getJSONArray("rfiles");
                    JSONObject rfile = rfilesArray.getJSONObject(1);
                    videoUrl = rfile.getString("url");

                    // The resolved pair is cached in the item. A later bind takes the split branch
                    // only if the thumbnail URL starts with "http:".
                    video.setVideoId(thumbImgUrl + "," + videoUrl);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }

        if (thumbImgUrl != null && videoUrl != null)
        {
            holder.playIv.setVisibility(View.VISIBLE);
            ((View) holder.playIv.getParent()).findViewById(R.id.video_play_tv).setVisibility(View.VISIBLE);
            holder.videoThumbIv.setEnabled(true);

            holder.videoThumbIv.setVisibility(View.VISIBLE);
            final ImageView playIv = holder.playIv;
            // The listener reads the play icon's tag when tapped, not captured locals, so it
            // always uses the URL written for the item the row now shows.
            holder.videoThumbIv.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // The tag has the form "videoUrl,userId"; for example "u,42" plays u and
                    // records a visit to user 42.
                    String[] tag = ((String) playIv.getTag()).split(",");
                    String videoUrl = tag[0];
                    String userId = tag[1];
                    if (videoUrl != null)
                    {
                        try
                        {
                            // Any exception from play is caught, so the visit below is still
                            // recorded.
                            Video.play(mContext, videoUrl);
                        }
                        catch (Exception e)
                        {

                        }
                        JApi.sharedAPI().recentVisit(mContext, Long.parseLong(userId));
                    }
                }

            });

            // Set on each bind that has both URLs, so a recycled row's click follows its new item.
            holder.playIv.setTag(videoUrl + "," + userId);
            JApplication.mApp.displayImage(thumbImgUrl, holder.videoThumbIv);
        }
        else
        {
            holder.videoThumbIv.setImageResource(R.drawable.brilarix_video_checking_bg);
            holder.playIv.setVisibility(View.INVISIBLE);
            ((View) holder.playIv.getParent()).findViewById(R.id.video_play_tv).setVisibility(View.INVISIBLE);
            holder.videoThumbIv.setEnabled(false);
        }
    }

    /**
     * Caches the row's child views so recycled rows skip repeated findViewById calls.
     */
    private class ViewHolder
    {
        public ImageView headPhotoIv;
        public ImageView videoThumbIv;
        public ImageView playIv;
        public TextView nameTv;
        public TextView ageTv;
        public TextView locationTv;
        public TextView incomeTv;
        public TextView thumbIv;
    }

    public void setScrolling(boolean b)
    {
    }
}
