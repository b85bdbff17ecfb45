/*
 * Binds a list of reply objects to rows that show the replier's photo, gender, age, province, name
 * and time. Each row's content reads as the fixed "回复 " prefix, then a colour-highlighted name,
 * then the message, with face tokens drawn as bitmaps. setData swaps in the list, raises the reply
 * count shown by the host activity and refreshes the rows; setReplyNumber sets that count
 * directly. Both cast the context to BaseReplyUtils, so the host activity must implement it.
 * Tapping a photo opens the user's own profile or another user's profile, chosen by the id stored
 * on the photo view.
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
import android.util.Log;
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

public class ReplyAtListAdapter extends BaseAdapter {
    private static final String TAG = RepliesAdapter.class.getSimpleName();
    /**
     * Matches the shortest bracketed run of non-whitespace, such as "[smile]". The whole match,
     * brackets included, is the key looked up in the face map.
     */
    public static final Pattern FACE_KEY = Pattern.compile("\\[(\\S+?)\\]");

    private Activity mContext;
    private LayoutInflater mInflater;
    private ArrayList<ReplyObj> mReplies = new ArrayList<ReplyObj>();
    private FaceQQ mFace;
    /**
     * The reply count last sent to the host activity. setData only ever raises it, while
     * setReplyNumber can set any value.
     */
    private int mReplyNumber = 0;

    public ReplyAtListAdapter(Activity context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mFace = new FaceQQ();
    }

    @Override
    public int getCount() {
        // The list starts non-null and setData never stores null, so the null branch only guards
        // against direct misuse.
        return mReplies == null ? 0 : mReplies.size();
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_reply_at_list_item_layout, null);
            holder = new ViewHolder();
            holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.headphoto);
            holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
            holder.timeTv = (TextView) convertView.findViewById(R.id.time);
            holder.contentTv = (TextView) convertView.findViewById(R.id.content);
            holder.ageTv = (TextView) convertView.findViewById(R.id.age);
            holder.provinceTv = (TextView) convertView.findViewById(R.id.province);
            holder.genderIv = (ImageView) convertView.findViewById(R.id.gender_iv);
            // The listener is attached once per inflated view and reads the id only at click time.
            // It therefore follows whichever row the recycled view currently shows. An id equal to
            // the signed-in user's opens the user's own profile page.
            holder.headPhotoIv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long replierId = (Long) v.getTag(R.id.tag_first);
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

        // Must stay a Long. The click listener unboxes it with a cast. Keyed, as displayImage keeps the plain tag.
        holder.headPhotoIv.setTag(R.id.tag_first, sr.getReplierId());
        // Loads the URL unless it is null or equals the checking marker. Otherwise it shows a
        // placeholder chosen by gender, where 0 gives the female drawable and any other value the
        // male one.
        if (sr.getReplierHeadPhotoUrl() != null
                && !Constants.HEADPHOTO_CHECKING.equals(sr.getReplierHeadPhotoUrl())) {
            JApplication.mApp.displayImage(sr.getReplierHeadPhotoUrl(), holder.headPhotoIv);
        } else {
            if (sr.getGender() == 0) {
                holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
            } else {
                holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
            }
        }
        if (sr.getGender() == 0) {
            holder.genderIv.setImageResource(R.drawable.brilarix_ba_female);
        } else {
            holder.genderIv.setImageResource(R.drawable.brilarix_ba_male);
        }
        // Ages of zero or below hide the label, and a positive age gets the "岁" suffix.
        if (sr.getAge() > 0) {
            holder.ageTv.setVisibility(View.VISIBLE);
            holder.ageTv.setText(sr.getAge() + "岁");
        } else {
            holder.ageTv.setVisibility(View.GONE);
        }
        // Any negative province index hides the label. Other values index Constants.provinces
        // directly.
        if (sr.getCurrProvince() >= 0) {
            holder.provinceTv.setVisibility(View.VISIBLE);
            holder.provinceTv.setText(Constants.provinces[sr.getCurrProvince()]);
        } else {
            holder.provinceTv.setVisibility(View.GONE);
        }
        holder.nameTv.setText(sr.getName());

        holder.contentTv.setVisibility(View.VISIBLE);
        if (sr.getContent() != null) {
            // Keeps the text after the first colon as the message. Drops the first character and
            // takes the rest up to the colon as the name. For "xBob:hi", idx is 4, atName is "Bob"
            // and left is "hi". Without a colon after the first character there is no name, and
            // the text after a colon at 0 (else all of it) is the message.
            int idx = sr.getContent().indexOf(":");
            String atName = idx > 0 ? sr.getContent().substring(1, idx) : "";
            String left = sr.getContent().substring(idx + 1);
            // The span end is max(idx, 1). For "xBob:hi" the text is "回复 Bobhi" and the span
            // covers positions 2 to 6, the space plus "Bob". With no name, end is 1 and only the
            // space is coloured.
            holder.contentTv.setText(convertNormalStringToSpannableString(atName, left, Math.max(idx, 1)), TextView.BufferType.SPANNABLE);
        } else {
            holder.contentTv.setText("");
        }
        // This runs after the content is set, so a status of -1 always replaces it with the fixed
        // notice.
        if (sr.getStatus() == -1) {
            holder.contentTv.setVisibility(View.VISIBLE);
            holder.contentTv.setText("违反版规，该回复已被屏蔽");
        }
        // Parses the readable time string to milliseconds and then formats it in the short form.
        holder.timeTv.setText(DateUtils.formatShortTime(DateUtils.readableTimeToMills(sr.getTime())));
        return convertView;
    }

    class ViewHolder {
        ImageView headPhotoIv;
        TextView nameTv;
        TextView timeTv;
        TextView contentTv;
        TextView ageTv;
        TextView provinceTv;
        ImageView genderIv;
    }

    /**
     * A null argument keeps the current list. Otherwise the given list itself is stored, not a
     * copy. The host is only told when the list grows past the stored count: with a stored count
     * of 10, an 8-item list leaves the count and the host unchanged.
     */
    public void setData(ArrayList<ReplyObj> replies) {
        Log.d(TAG, "setData()");

        if (replies != null) {
            mReplies = replies;
        }

        if (mReplies.size() > mReplyNumber) {
            mReplyNumber = mReplies.size();
            ((BaseReplyUtils) mContext).updateReplyNumber(mReplyNumber);
        }
        notifyDataSetChanged();
    }

    /**
     * Overrides the count unconditionally and pushes it to the host, even if it is lower than the
     * current list size.
     */
    public void setReplyNumber(int number) {
        mReplyNumber = number;
        ((BaseReplyUtils) mContext).updateReplyNumber(mReplyNumber);
    }


    /**
     * Builds "回复 " + atName + message. A message that both starts with "[" and ends with "]" gets
     * a trailing space appended. The name span covers end characters from index 2, so callers pass
     * the name length plus one. Face matching then scans the whole string, name included. A match
     * becomes an image only if it is short enough, is in the face map and its bitmap can still be
     * obtained; otherwise it stays as text.
     */
    private CharSequence convertNormalStringToSpannableString(String atName, String message, int end) {
        String hackTxt;
        if (message.startsWith("[") && message.endsWith("]")) {
            hackTxt = message + " ";
        } else {
            hackTxt = message;
        }
        SpannableString value = SpannableString.valueOf("回复 " + atName + hackTxt);
        ForegroundColorSpan nameSpan = new ForegroundColorSpan(Color.parseColor("#66ccce"));
        value.setSpan(nameSpan, 2, end + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        Matcher matcher = FACE_KEY.matcher(value);
        while (matcher.find()) {
            String key = matcher.group(0);
            int keyStart = matcher.start();
            int keyEnd = matcher.end();
            // The length counts the brackets, so "[smile]" (7) can match but "[smiley]" (8) is
            // skipped.
            if (keyEnd - keyStart < 8 && mFace.getFaceMap().containsKey(key)) {
                int face = mFace.getFaceMap().get(key);
                WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(mContext, face);
                Bitmap bmp = bitmap != null ? bitmap.get() : null;
                if (bmp != null) {
                    ImageSpan span = new ImageSpan(mContext, bmp, ImageSpan.ALIGN_BASELINE);
                    value.setSpan(span, keyStart, keyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return value;
    }
}
