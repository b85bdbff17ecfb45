/*
 * Lists recent chat sessions, one row per session, taken from the base list adapter's data.
 * getView shows each member's head photo, badges, name, a summary of the last message, its time
 * and the unread count, and makes the head photo open a profile page. When a session has no photo
 * URL, getView asks the server for it. The reply is written into the matching session by
 * updateSession, which refreshes the list so that the next bind loads the image. Because rows are
 * recycled, every visible field is reset or rewritten on each bind.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.entity.ChatSession;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRencentAdapter extends BaseListAdapter<ChatSession> {
    private final static String TAG = ChatRencentAdapter.class.getSimpleName();
    
    private Context mContext;
    private LayoutInflater mInflater;
    
    /**
     * Starts false; photo downloads and server lookups in getView run only while it is false.
     */
    private boolean mScrolling = false;
    
    public ChatRencentAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setScrolling(boolean b) {
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_rencent_listview,
                    null);
            
            holder = new ViewHolder();
            
            holder.headPhotoIv = (ImageView) convertView
                    .findViewById(R.id.history_userHeader);
            holder.nameTv = (TextView) convertView
                    .findViewById(R.id.history_list_item_name);
            holder.vipIv = (ImageView) convertView.findViewById(R.id.vip_flag);
            holder.svipIv = (ImageView) convertView.findViewById(R.id.svip_flag_iv);
            holder.contentTv = (TextView) convertView
                    .findViewById(R.id.history_list_item_msg);
            holder.timeTv = (TextView) convertView
                    .findViewById(R.id.history_list_item_time);
            holder.unreadMsgCntTv = (TextView) convertView
                    .findViewById(R.id.unreadmsg);
            
            // The listener is attached once per inflated row and reads the member id from the
            // view's tag. getView rewrites that tag on every bind, so a recycled row opens the
            // profile of the member it currently shows.
            holder.headPhotoIv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Unboxing the tag relies on getView having set it before any click.
                    long userId = (Long) v.getTag(R.id.tag_first);
                    
                    // ids below 1000 are system accounts without a profile page
                    if (userId >= 1000) {
                        // Tapping one's own photo opens the own-profile screen; any other id at or
                        // above 1000 opens that member's profile.
                        if (userId == JApi.sharedAPI().getUserId()) {
                            MyInfoActivity.startMe(mContext);
                        } else {
                            UserInfoActivity.startMe(mContext, userId);
                        }
                    }
                }
            });
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        
        final ChatSession cs = (ChatSession) super.getItem(position);
        
        // Refreshed on each bind so that the click listener sees this row's member, not the member
        // the recycled row showed before.
        holder.headPhotoIv.setTag(R.id.tag_first, Long.valueOf(cs.getMemberId()));
        
        if (cs.getMemberUrl() != null) {
            // The HEADPHOTO_CHECKING marker means the photo cannot be shown yet, so a placeholder
            // chosen by the current user's gender (1 or any other value) is used.
            if (Constants.HEADPHOTO_CHECKING.equals(cs.getMemberUrl())) {
                if (JApi.sharedAPI().getMyGender() == 1) {
                    holder.headPhotoIv
                            .setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
                } else {
                    holder.headPhotoIv
                            .setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
                }
            } else {
                if (!mScrolling) {
                    JApplication.mApp.displayImage(cs.getMemberUrl(),
                            holder.headPhotoIv);
                }
            }
        } else {
            // Without a URL, member ids 0 and 999 get fixed images and no server lookup.
            if (cs.getMemberId() == 0) {
                holder.headPhotoIv
                        .setImageResource(R.drawable.brilarix_notice_new_hi);
            } else if (cs.getMemberId() == 999) {
                holder.headPhotoIv.setImageResource(
                        R.drawable.brilarix_reg1_hongniang1);
            } else {
                
                // The placeholder stays until the lookup below succeeds and updateSession stores a
                // URL.
                if (JApi.sharedAPI().getMyGender() == 1) {
                    holder.headPhotoIv
                            .setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
                } else {
                    holder.headPhotoIv
                            .setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
                }
                
                if (!mScrolling) {
                    // A request is sent on each bind of a row whose URL is still null, so the same
                    // member can be looked up several times before a reply arrives. The failure
                    // callbacks do nothing, so the next bind simply sends the request again.
                    JApi.sharedAPI().getUserHeadphoto(mContext,
                            cs.getMemberId(),
                            new JApi.JApiResponse() {
                
                                @Override
                                public void onResponseSuccess(String jsonReply) {
                                    Log.d(TAG, jsonReply);
                                    try {
                                        JSONObject response = new JSONObject(
                                                jsonReply);
                                        // A reply without a url field leaves the session
                                        // unchanged, so the placeholder stays.
                                        if (response.has("url")) {
                                            String url = response
                                                    .getString("url");
                                            updateSession(cs.getMemberId(),
                                                    url);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                
                                @Override
                                public void onResponseFail(String jsonReply,
                                        int ret, String errorMessage) {
                                }
                
                                @Override
                                public void onRequestFailed(String jsonReply) {
                                }
                
                                @Override
                                public void onHit(String jsonReply) {
                                }
                            });
                }
            }
        }
        
        // The name colour and both badges are reset first, because a recycled row may still carry
        // another member's styling.
        holder.nameTv.setTextColor(Color.rgb(0, 0, 0));
        holder.vipIv.setVisibility(View.GONE);
        holder.svipIv.setVisibility(View.GONE);
        // Badges apply only to ids above 999. svip 1 shows the badge and sets a drawable as its
        // background; svip 2 only makes the view visible.
        if (cs.getMemberId() > 999) {
            if (cs.getSvip() == 1) {
                holder.svipIv.setVisibility(View.VISIBLE);
                holder.svipIv.setBackgroundResource(R.drawable.brilarix_zhuanshi_corner_vip_logo_small);
            } else if (cs.getSvip() == 2) {
                holder.svipIv.setVisibility(View.VISIBLE);
            }
        }
        
        holder.nameTv.setText(cs.getMemberName());
        
        // getVoiceLen doubles as a message type: -1 is a picture, -2 a gift, 0 plain text shown as
        // it is, and a positive length a voice message. Each non-text case shows a fixed label.
        if (cs.getVoiceLen() == -1) {
            holder.contentTv.setText("一张图片");
        } else if (cs.getVoiceLen() == -2) {
	    	holder.contentTv.setText("一个礼物");
	    }else if (cs.getVoiceLen() == 0) {
            holder.contentTv.setText(cs.getContent());
        } else if (cs.getVoiceLen() > 0) {
            holder.contentTv.setText("一段语音");
        }
        
        // No time is shown for member 0, or when the stored time is zero or negative.
        if (cs.getMemberId() == 0 || cs.getLastMessageTime() <= 0) {
            holder.timeTv.setText("");
        } else {
            holder.timeTv.setText(DateUtils.formatShortTime(DateUtils
                    .readableTimeToMills(cs.getLastMessageTime())));
        }
        
        // A count of 0 hides the badge; a count of 3, for example, shows the text "3".
        if (cs.getUnreadMsgCount() == 0) {
            holder.unreadMsgCntTv.setVisibility(View.GONE);
        } else {
            holder.unreadMsgCntTv.setVisibility(View.VISIBLE);
            holder.unreadMsgCntTv.setText(""+cs.getUnreadMsgCount());
        }
        
        return convertView;
    }
    
    /**
     * Stores a fetched head photo URL on the first session whose member id matches, then redraws
     * the list. The next getView for that row takes the non-null URL branch and loads the image.
     */
    private void updateSession(long memberId, String headPhotoUrl) {
        
        Log.d(TAG, "updateSession");
        
        // The reply arrives asynchronously, possibly after the data was emptied, so an empty or
        // null list is tolerated and no refresh happens.
        if (super.getData() == null || super.getData().size() == 0) {
            return;
        }
        
        for (ChatSession cs : super.getData()) {
            if (cs.getMemberId() == memberId) {
                cs.setMemberUrl(headPhotoUrl);
                // Only the first matching session is updated; a second session for the same member
                // keeps its null URL.
                break;
            }
        }
        
        notifyDataSetChanged();
    }
    
    class ViewHolder {
        ImageView headPhotoIv;
        TextView nameTv;
        ImageView vipIv;
        TextView contentTv;
        TextView timeTv;
        TextView unreadMsgCntTv;
        ImageView svipIv;
    }
}
