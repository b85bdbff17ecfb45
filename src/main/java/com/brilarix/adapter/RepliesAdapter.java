/*
 * Lists the replies of one subject or date from a list the caller owns, binding each ReplyObj into
 * a recycled row through a ViewHolder. setData and setReplyNumber keep mReplyNumber and push it to
 * the activity, which is cast to BaseReplyUtils on each push. A head photo tap reads the replier
 * id from a tag set on every bind and opens either my own profile or that user's. Reply text goes
 * through convertNormalStringToSpannableString unless the reply's status is ST_FAIL, which shows a
 * fixed notice instead.
 */
package com.brilarix.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.entity.FaceQQ;
import com.brilarix.msg.ReplyObj;
import com.brilarix.ui.BaseReplyUtils;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Adapter for the replies of a subject or a date: who replied, when, and the reply text with an
 * "@name:" lead highlighted and inline face images. The activity given must implement
 * BaseReplyUtils, which is told the reply count.
 */
public class RepliesAdapter extends BaseAdapter {
    /**
     * Lazily matches a bracketed run of non-space characters, so "[a][b]" gives two matches; group
     * 0 keeps the brackets, which is the form the face map is looked up with.
     */
    private static final Pattern FACE_KEY = Pattern.compile("\\[(\\S+?)\\]");

    private Activity mContext;
    private LayoutInflater mInflater;
    private ArrayList<ReplyObj> mReplies = new ArrayList<ReplyObj>();
    private FaceQQ mFace;
    /**
     * The highest count told to the activity so far; setData only raises it, setReplyNumber can
     * set any value.
     */
    private int mReplyNumber = 0;

    public RepliesAdapter(Activity context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFace = new FaceQQ();
    }

    @Override
    public int getCount() {
        return mReplies.size();
    }

    @Override
    public Object getItem(int position) {
        return mReplies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_forum_reply_listview, null);
            holder = new ViewHolder();
            holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.headphoto);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.genderIv = (ImageView) convertView.findViewById(R.id.gender_iv);
            holder.ageTv = (TextView) convertView.findViewById(R.id.age);
            holder.provinceTv = (TextView) convertView.findViewById(R.id.province);
            holder.timeTv = (TextView) convertView.findViewById(R.id.time);
            holder.contentTv = (TextView) convertView.findViewById(R.id.content);
            // The listener is attached once per inflated row, not per bind; it reads the id from
            // the tag, so a recycled row opens the replier it shows now.
            holder.headPhotoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag, set on every bind, is the replier of the row now shown.
                    long replierId = (Long) v.getTag(R.id.tag_first);
                    // A tap on my own reply opens my profile; any other id opens that user's info
                    // screen.
                    if (replierId == JApi.sharedAPI().getUserId()) {
                        MyInfoActivity.startMe(mContext);
                    } else {
                        UserInfoActivity.startMe(mContext, replierId);
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ReplyObj sr = mReplies.get(position);

        // The id is stored boxed as a Long, which the listener's cast expects.
        holder.headPhotoIv.setTag(R.id.tag_first, sr.getReplierId());
        // A url equal to Constants.HEADPHOTO_CHECKING is handled like a missing one and gets the
        // gender placeholder.
        if (sr.getReplierHeadPhotoUrl() != null
                && !Constants.HEADPHOTO_CHECKING.equals(sr.getReplierHeadPhotoUrl())) {
            JApplication.mApp.displayImage(sr.getReplierHeadPhotoUrl(), holder.headPhotoIv);
        } else if (sr.getGender() == 0) {
            holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
        } else {
            holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
        }
        // Gender 0 gets the female icon; every other value gets the male one.
        holder.genderIv.setImageResource(sr.getGender() == 0 ? R.drawable.brilarix_ba_female
                : R.drawable.brilarix_ba_male);
        // Visibility is set on both paths because a recycled row may still have it hidden or shown
        // from an earlier reply.
        if (sr.getAge() > 0) {
            holder.ageTv.setVisibility(View.VISIBLE);
            holder.ageTv.setText(sr.getAge() + "岁");
        } else {
            holder.ageTv.setVisibility(View.GONE);
        }
        // The province is an index into Constants.provinces; a negative or too large index hides
        // the field instead of throwing.
        if (sr.getCurrProvince() >= 0 && sr.getCurrProvince() < Constants.provinces.length) {
            holder.provinceTv.setVisibility(View.VISIBLE);
            holder.provinceTv.setText(Constants.provinces[sr.getCurrProvince()]);
        } else {
            holder.provinceTv.setVisibility(View.GONE);
        }
        holder.nameTv.setText(sr.getName());
        holder.timeTv.setText(DateUtils.formatShortTime(DateUtils.readableTimeToMills(sr.getTime())));

        if (sr.getStatus() == ReplyObj.ST_FAIL) {
            holder.contentTv.setText("违反版规，该回复已被屏蔽");
        } else {
            holder.contentTv.setText(convertNormalStringToSpannableString(sr.getContent()),
                    TextView.BufferType.SPANNABLE);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView headPhotoIv;
        TextView nameTv;
        ImageView genderIv;
        TextView ageTv;
        TextView provinceTv;
        TextView timeTv;
        TextView contentTv;
    }

    /**
     * Keeps the caller's list. The count told to the activity only grows here; setReplyNumber
     * sets the server's total.
     */
    public void setData(ArrayList<ReplyObj> replies) {
        if (replies != null) {
            // The caller's list itself is kept, not copied, so its later changes show at the next
            // refresh; a null argument keeps the old list but still refreshes.
            mReplies = replies;
        }
        // Example: after setReplyNumber(30), loading 20 replies tells nothing and the count stays
        // 30; loading 35 raises it to 35 and tells the activity.
        if (mReplies.size() > mReplyNumber) {
            mReplyNumber = mReplies.size();
            ((BaseReplyUtils) mContext).updateReplyNumber(mReplyNumber);
        }
        notifyDataSetChanged();
    }

    public void setReplyNumber(int number) {
        mReplyNumber = number;
        ((BaseReplyUtils) mContext).updateReplyNumber(mReplyNumber);
    }

    /**
     * A reply to a reply starts "@name: " (the input the list fills in); that lead is coloured.
     * Known face tags become images; unknown or long ones stay as text.
     */
    private CharSequence convertNormalStringToSpannableString(String message) {
        if (message == null) {
            return "";
        }
        SpannableString value = SpannableString.valueOf(message);
        // indexOf finds only the ASCII colon; for "@Ann: hi" it is 4, so indices 0 to 4, "@Ann:",
        // are coloured. A message whose first character is the colon, or with no colon, gets no
        // colour.
        int colon = message.indexOf(":");
        if (message.startsWith("@") && colon > 0) {
            value.setSpan(new ForegroundColorSpan(Color.parseColor("#66ccce")), 0, colon + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        // The matcher runs over the spannable, whose text is the same as the message, so match
        // offsets are valid span positions.
        Matcher matcher = FACE_KEY.matcher(value);
        while (matcher.find()) {
            String key = matcher.group(0);
            int keyStart = matcher.start();
            int keyEnd = matcher.end();
            // Keys of 8 or more characters, brackets included, are skipped: "[abcde]" (7) is
            // looked up, "[abcdef]" (8) stays text.
            if (keyEnd - keyStart < 8 && mFace.getFaceMap().containsKey(key)) {
                WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(mContext, mFace.getFaceMap().get(key));
                // A bitmap that could not be read or is already gone leaves the key as text.
                Bitmap bmp = bitmap != null ? bitmap.get() : null;
                if (bmp != null) {
                    // The face is drawn at the bitmap's own size and sits on the text baseline.
                    value.setSpan(new ImageSpan(mContext, bmp, ImageSpan.ALIGN_BASELINE), keyStart, keyEnd,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return value;
    }
}
