/*
 * Shows a feed of user posts (ExUserState) as list rows, each combining a time, text, a voice
 * clip, pictures or a GIF, a video thumbnail and a like control. setData copies posts into the
 * adapter's own list, and getView binds each row through a cached holder. getView hands
 * multi-picture rows to initGallery, which builds a nested grid backed by UserPhotoAdapter, and
 * video rows to getVideoURL, which asks the video SDK for the address. All rows share one
 * VoicePlayer, and mPlayingHolder remembers which row shows the pause icon so that starting
 * another clip resets it. The self flag switches the like control between opening the likers list
 * and sending a like.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.msg.ExUserState;
import com.brilarix.ui.GifActivity;
import com.brilarix.ui.ShowOtherPicturesActivity;
import com.brilarix.ui.UserListActivity;
import com.brilarix.ui.VoicePlayer;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.wole56.sdk.Video;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class UserStatesAdapter extends BaseAdapter {
    private static final String TAG = UserStatesAdapter.class.getSimpleName();

    /**
     * The adapter's own list. setData fills it by copying, and removeState takes entries out.
     */
    private ArrayList<ExUserState> mState;
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * While true, getView skips binding pictures and getVideoURL skips loading the video
     * thumbnail.
     */
    private boolean mScrolling = false;
    /**
     * A single player shared by every row, so starting a clip in one row replaces whatever was
     * playing. stopVoice lets the owner stop it.
     */
    private VoicePlayer mPlayer;
    /**
     * The holder whose play button last switched to the pause icon. It is used to reset that icon
     * when another row starts playing.
     */
    private ViewHolder mPlayingHolder;
    /**
     * True when the posts are the viewer's own. Like counts are then blank, and tapping the like
     * control opens the likers list instead of sending a like.
     */
    private boolean self;

    public UserStatesAdapter(Context context, boolean self) {
        mState = new ArrayList<ExUserState>();
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPlayer = new VoicePlayer(mContext);
        this.self = self;
    }

    public void stopVoice() {
        mPlayer.stop();
    }

    /**
     * Removes the entry that equals the given state and redraws the rows.
     */
    private void removeState(ExUserState state) {
        mState.remove(state);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mState == null) {
            return 0;
        }

        return mState.size();
    }

    @Override
    public Object getItem(int position) {
        return mState.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.brilarix_user_state_item,
                    null);
            holder = new ViewHolder();
            holder.galleryLayout = (RelativeLayout) convertView
                    .findViewById(R.id.gallery_layout);
            holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
            holder.voicePlayerLayout = convertView
                    .findViewById(R.id.voice_player_layout);
            holder.player = (ImageView) convertView
                    .findViewById(R.id.voice_player);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.voiceLenLayout = (LinearLayout) convertView
                    .findViewById(R.id.voice_len_layout);
            holder.voiceLen = (TextView) convertView
                    .findViewById(R.id.voice_len);
            holder.seekBar = (SeekBar) convertView.findViewById(R.id.seekBar);
            holder.voicePlayerLayout = convertView
                    .findViewById(R.id.voice_player_layout);
            holder.gif_Layout = (LinearLayout) convertView
                    .findViewById(R.id.gif_layout);

            holder.video_Thumb_Layout = (RelativeLayout) convertView
                    .findViewById(R.id.video_Thumb_layout);
            holder.video_Thumb_Img = (ImageView) convertView
                    .findViewById(R.id.video_Thumbnail_img);
            holder.video_PlayBtn = (ImageView) convertView
                    .findViewById(R.id.play_btn);
            holder.goSubjectActivityIv = (TextView) convertView
                    .findViewById(R.id.go_subjectActivtiy);
            holder.thumbIv = (TextView) convertView.findViewById(R.id.thumb_iv);
            holder.contentIv = (ImageView) convertView
                    .findViewById(R.id.content_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Row data is read by position on every bind. The final reference is captured by the click
        // listeners created below.
        final ExUserState state = mState.get(position);

        // Chooses the content-type icon. A video id takes precedence over pictures, and a null
        // picture array means a text post. An empty but non-null array still gets the image icon.
        if (state.getVideoId() != null) {
            holder.contentIv
                    .setImageResource(R.drawable.brilarix_follow_content_video);
        } else {
            if (state.getPicUrls() == null) {
                holder.contentIv
                        .setImageResource(R.drawable.brilarix_follow_content_text);
            } else {
                holder.contentIv
                        .setImageResource(R.drawable.brilarix_follow_content_image);
            }
        }

        // The publish time arrives as a readable string, is converted to milliseconds, and is then
        // shown as a relative time.
        holder.timeTv
                .setText(DateUtils.formatRelativeTime(DateUtils
                        .readableTimeToMills(state.getPublishTime())));
        // Null content and empty content both hide the text view.
        if (state.getContent() != null && !"".equals(state.getContent())) {
            holder.content.setVisibility(View.VISIBLE);
            holder.content.setText(state.getContent());
        } else {
            holder.content.setVisibility(View.GONE);
        }

        // 语音动态
        holder.player.setBackgroundResource(R.drawable.brilarix_main_play_up);
        // The play icon is reset just above on every bind, so a recycled row always starts showing
        // play. The int cast drops any fractional part of the voice length.
        if (state.getVoiceUrl() != null) {
            holder.voicePlayerLayout.setVisibility(View.VISIBLE);
            holder.voiceLenLayout.setVisibility(View.VISIBLE);
            holder.voiceLen.setText("" + (int) (state.getVoiceLen()));
        } else {
            holder.voicePlayerLayout.setVisibility(View.GONE);
            holder.voiceLenLayout.setVisibility(View.GONE);
        }
        // A final alias so the anonymous listeners can reach this row's holder.
        final ViewHolder viewHolder = holder;
        holder.player.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row whose clip is playing stops it. Otherwise the previous playing
                // row's icon goes back to play before the new clip starts, so only the new row
                // shows pause.
                if (mPlayer.isPlaying(state.getVoiceUrl())) {
                    mPlayer.stop();
                    viewHolder.player
                            .setBackgroundResource(R.drawable.brilarix_main_play_up);
                } else {
                    if (mPlayingHolder != null && mPlayingHolder != viewHolder) {
                        mPlayingHolder.player
                                .setBackgroundResource(R.drawable.brilarix_main_play_up);
                    }
                    mPlayingHolder = viewHolder;
                    mPlayer.play(state.getVoiceUrl(), viewHolder.seekBar);
                    viewHolder.player
                            .setBackgroundResource(R.drawable.brilarix_main_pause_up);
                    // Each new play replaces the completion listener, so the row played before is
                    // reset above.
                    mPlayer.setCompletionListener(new VoicePlayer.VoicePlayerCompletionListener() {
                        @Override
                        public void onComplete() {
                            viewHolder.player
                                    .setBackgroundResource(R.drawable.brilarix_main_play_up);
                            viewHolder.seekBar.setProgress(0);
                        }
                    });
                }
            }
        });

        // 图片
        final String[] picUrls = state.getPicUrls();
        // Pictures are bound only for a non-empty array while not scrolling. In every other case
        // both picture areas are hidden and the GIF container is emptied.
        if (picUrls != null && picUrls.length > 0 && !mScrolling) {
            // Exactly one URL ending in .gif, in any letter case, gets a GIF view whose click
            // opens GifActivity. For example, "a.GIF" matches, but two GIF URLs go to the gallery
            // instead.
            if (picUrls.length == 1
                    && picUrls[0].toLowerCase().endsWith(".gif")) {
                holder.galleryLayout.setVisibility(View.GONE);
                holder.gif_Layout.setVisibility(View.VISIBLE);
                // Emptied before adding, so a recycled row never stacks several GIF views.
                holder.gif_Layout.removeAllViews();
                View gifView = LayoutInflater.from(mContext).inflate(
                        R.layout.brilarix_gif, null);
                holder.gifImg = (ImageView) gifView.findViewById(R.id.gif);
                holder.gif_Layout.addView(gifView);
                holder.gifImg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, GifActivity.class);
                        intent.putExtra("url", picUrls[0]);
                        mContext.startActivity(intent);
                    }
                });
                JApplication.mApp.displayImage(picUrls[0], holder.gifImg);
            } else {
                holder.galleryLayout.setVisibility(View.VISIBLE);
                // Copies the array into a list, because initGallery and the viewer intent both
                // take an ArrayList.
                final ArrayList<String> photos = new ArrayList<String>();
                for (String purl : picUrls) {
                    photos.add(purl);
                }
                initGallery(convertView, photos);
                holder.gif_Layout.setVisibility(View.GONE);
                holder.gif_Layout.removeAllViews();
            }
        } else {
            holder.galleryLayout.setVisibility(View.GONE);
            holder.gif_Layout.setVisibility(View.GONE);
            holder.gif_Layout.removeAllViews();
        }
        // These defaults are restored on every bind, because a recycled row may last have shown a
        // category 2 or 3 post.
        holder.thumbIv.setVisibility(View.VISIBLE);
        holder.goSubjectActivityIv.setVisibility(View.GONE);
        // The like callback compares this tag with its post to tell whether the view still shows
        // the same post when the reply arrives.
        holder.thumbIv.setTag(state);

        // Categories 2 and 3 hide the like control and show the subject view instead. Their like
        // icon and text are not updated.
        if (state.getCategory() == 2 || state.getCategory() == 3) {
            holder.thumbIv.setVisibility(View.GONE);
            holder.goSubjectActivityIv.setVisibility(View.VISIBLE);

        } else {
            if (state.isLiked()) {
                holder.thumbIv
                        .setBackgroundResource(R.drawable.brilarix_video_zan_true);
            } else {
                holder.thumbIv
                        .setBackgroundResource(R.drawable.brilarix_video_zan_false);
            }
            // Other users' posts show the like count, and the viewer's own posts show blank text.
            if (!self) {
                holder.thumbIv.setText(new StringBuilder().append(
                        state.getLikesNumber()).toString());
            } else {
                holder.thumbIv.setText("");
            }
        }

        holder.thumbIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For the viewer's own post, a tap opens the list of users who liked it, using the
                // post id.
                if (self) {
                    UserListActivity
                            .startZanState(mContext, state.getId());
                } else {
                    if (!state.isLiked()) {
                        // Sending a like requires a head-photo pass value of at least 2. Below
                        // that, the user is prompted and no request is sent.
                        if( SettingUtils.getInstance().getHeadPhotoPass() < 2 ){
                            Utils.promptHeadphoto(mContext);
                            return;
                        }
                        // The control is disabled until the request ends, which blocks repeat
                        // taps. Every callback except onHit enables it again.
                        viewHolder.thumbIv.setEnabled(false);
                        JApi.sharedAPI().zan(mContext, state.getId(),
                                new JApi.JApiResponse() {
                                    @Override
                                    public void onResponseSuccess(String jsonReply) {
                                        // The post object is updated even if the row has since
                                        // been recycled, so a count of 5 becomes 6 in the data.
                                        // The view is redrawn only if its tag still points to this
                                        // post.
                                        state.setLiked(true);
                                        state.setLikesNumber(state
                                                .getLikesNumber() + 1);
                                        viewHolder.thumbIv.setEnabled(true);
                                        if (viewHolder.thumbIv.getTag() != state) {
                                            return;
                                        }
                                        viewHolder.thumbIv
                                                .setBackgroundResource(R.drawable.brilarix_video_zan_true);
                                        viewHolder.thumbIv.setText(new StringBuilder().append(state.getLikesNumber()).toString());
                                        viewHolder.thumbIv.setTextColor(Color.parseColor("#000000"));
                                        viewHolder.thumbIv.setEnabled(true);
                                    }

                                    @Override
                                    public void onResponseFail(String jsonReply, int ret, String errorMessage) {
                                        viewHolder.thumbIv.setEnabled(true);
                                    }
                                    @Override
                                    public void onHit(String jsonReply) {

                                    }

                                    @Override
                                    public void onRequestFailed(String jsonReply) {
                                        viewHolder.thumbIv.setEnabled(true);
                                    }
                                });
                    } else {
                        // A post that is already liked gets a short toast and no request.
                        Toast.makeText(mContext, "您已经赞过", Toast.LENGTH_SHORT)
                                .show();
                    }

                }

            }
        });

        // getVideoAddress returns its result directly, so the lookup runs inside getView for every
        // bind of a video row. Other rows hide the thumbnail area.
        if (state.getVideoId() != null) {
            getVideoURL(state.getVideoId(), holder, position);
        } else {
            holder.video_Thumb_Layout.setVisibility(View.GONE);
        }

        // The thumbnail size is recomputed on every bind. Width is 0.75 of the display width, and
        // height is width × 0.75 × 0.75. For example, a 1080 px display gives width 810 and height
        // (int) 455.625 = 455.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.video_Thumb_Img.getLayoutParams();
        param.width = (int) (0.75 * Utils.getDisplayWidth());
        param.height = (int) (0.75 * param.width * 0.75);
        holder.video_Thumb_Img.setLayoutParams(param);

        // Marks the row for a new measure pass, since child visibility and sizes may have changed
        // during binding.
        convertView.forceLayout();
        return convertView;
    }

    private void getVideoURL(String videoID, final ViewHolder holder,
                             int position) {
        // A null result hides the thumbnail area and returns early. Every other path ends by
        // showing the area.
        JSONObject result = Video.getVideoAddress(mContext, videoID);
        if (result == null) {
            holder.video_Thumb_Layout.setVisibility(View.GONE);
            return;
        }
        // A result with an "err" key shows the checking placeholder, hides both play controls and
        // disables taps on the thumbnail.
        if (result.has("err")) {
            holder.video_Thumb_Img
                    .setImageResource(R.drawable.brilarix_video_checking_bg);
            holder.video_PlayBtn.setVisibility(View.INVISIBLE);
            holder.video_Thumb_Layout.findViewById(R.id.play_btn_tv).setVisibility(View.INVISIBLE);
            holder.video_Thumb_Img.setEnabled(false);
        } else {
            holder.video_PlayBtn.setVisibility(View.VISIBLE);
            holder.video_Thumb_Layout.findViewById(R.id.play_btn_tv).setVisibility(View.VISIBLE);
            holder.video_Thumb_Img.setEnabled(true);
            try {
                // Reads the thumbnail from info.bimg and the playable URL from the second entry
                // (index 1) of info.rfiles. A missing key, or an rfiles array with fewer than two
                // entries, throws JSONException, which is handled below.
                JSONObject info = result.getJSONObject("info");
                String thumbImgUrl = info.getString("bimg");
                JSONObject object = info.getJSONArray("rfiles").getJSONObject(
                        1);
                final ImageView videoImg = holder.video_Thumb_Img;

                // The listener reads the URL from the tag when clicked, so it uses the value set
                // just after it rather than one captured now.
                holder.video_Thumb_Img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String uri = (String) videoImg.getTag(R.id.tag_first);
                        if (uri != null) {
                            try {
                                // Any exception from the player is caught and dropped, and the row
                                // stays as it is.
                                Video.play(mContext.getApplicationContext(), uri);

                            } catch (Exception e) {

                            }
                        }
                    }

                });

                holder.video_Thumb_Img.setTag(R.id.tag_first,
                        object.getString("url"));
                // The thumbnail image is requested only while not scrolling. The tag and the click
                // listener are set either way.
                if (!mScrolling) {
                    JApplication.mApp.displayImage(thumbImgUrl,
                            holder.video_Thumb_Img);
                }
            } catch (JSONException e) {
                // On a parse failure the URL tag is cleared, so a tap does nothing, and the
                // thumbnail image is removed.
                holder.video_Thumb_Img.setTag(R.id.tag_first, null);
                holder.video_Thumb_Img.setImageDrawable(null);
                e.printStackTrace();
            }
        }


        holder.video_Thumb_Layout.setVisibility(View.VISIBLE);

    }

    /**
     * Caches a row's views. gifImg is replaced each time a GIF row is bound, because the GIF view
     * is re-inflated.
     */
    class ViewHolder {
        TextView timeTv;
        ImageView player;
        TextView content;
        LinearLayout voiceLenLayout;
        SeekBar seekBar;
        TextView voiceLen;
        View pictures;
        RelativeLayout galleryLayout;
        View voicePlayerLayout;
        LinearLayout gif_Layout;
        ImageView gifImg;

        RelativeLayout video_Thumb_Layout;
        ImageView video_Thumb_Img;
        ImageView video_PlayBtn;
        TextView goSubjectActivityIv;
        TextView thumbIv;
        ImageView contentIv;

    }

    /**
     * A null argument is ignored and the old rows stay. Otherwise the contents are copied in, so
     * later changes to the caller's list do not affect the adapter.
     */
    public synchronized void setData(ArrayList<ExUserState> states) {
        if (states != null) {
            mState.clear();
            mState.addAll(states);
            notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the row's photo strip from scratch: a GridView with one column per picture inside a
     * LinearLayout sized to fit them. If 150 dp converts to 300 px, three pictures give a width of
     * 3 × 300 + 2 × 10 = 920 px. The -1 value means match parent and -2 means wrap content.
     */
    private void initGallery(View convertView,
                             final ArrayList<String> pictureUrls) {
        LinearLayout pictures = (LinearLayout) convertView
                .findViewById(R.id.photo_linearLayout);
        TextView tagTv = (TextView) convertView.findViewById(R.id.photo_tag);
        LinearLayout tagLayout = (LinearLayout) convertView
                .findViewById(R.id.photo_tag_layout);
        // The count badge appears only for two or more pictures. INVISIBLE keeps its space for a
        // single picture.
        if (pictureUrls == null || pictureUrls.size() == 0) {
            pictures.setVisibility(View.GONE);
        } else {
            if (pictureUrls.size() >= 2) {
                tagTv.setText(new StringBuilder().append(pictureUrls.size())
                        .toString());
                tagLayout.setVisibility(View.VISIBLE);
            } else {
                tagLayout.setVisibility(View.INVISIBLE);
            }
            pictures.setVisibility(View.VISIBLE);

        }
        // Old children are removed on every bind, so a recycled row never accumulates grids.
        pictures.removeAllViews();
        GridView photo = new GridView(mContext);
        photo.setFocusable(false);
        // Focus is blocked on the grid and its wrapper so they do not take focus from the outer
        // list row.
        photo.setDescendantFocusability(GridView.FOCUS_BLOCK_DESCENDANTS);
        LinearLayout lineLayout = new LinearLayout(mContext);
        lineLayout.setFocusable(false);
        lineLayout
                .setDescendantFocusability(LinearLayout.FOCUS_BLOCK_DESCENDANTS);
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(
                pictureUrls.size() * Utils.dipToPixels(mContext, 150) + (pictureUrls.size() - 1) * 10,
                -1);

        android.view.ViewGroup.LayoutParams photoParams = new android.view.ViewGroup.LayoutParams(
                -2,
                -2);
        lineLayout.setGravity(Gravity.CENTER_VERTICAL);
        lineLayout.setLayoutParams(params);
        photo.setLayoutParams(photoParams);
        photo.setSelector(R.drawable.list_grid_selector_xml);

        pictures.addView(lineLayout);
        lineLayout.addView(photo);
        photo.setNumColumns(pictureUrls.size());
        // The 10 px spacing matches the 10 px per gap added in the wrapper width above.
        photo.setHorizontalSpacing(10);
        // Each picture uses the 170x170 item layout. No delete callback is passed, so tapping a
        // delete view does nothing.
        UserPhotoAdapter photoAdapter = new UserPhotoAdapter(mContext,
                pictureUrls, R.layout.brilarix_user_photo_item_170x170);
        photo.setAdapter(photoAdapter);

        // A tap opens the picture viewer with the full list, the tapped index, and isMy set to
        // false.
        photo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(mContext,
                        ShowOtherPicturesActivity.class);
                intent.putStringArrayListExtra("pictures", pictureUrls);
                intent.putExtra("selection", position);
                intent.putExtra("isMy", false);
                mContext.startActivity(intent);
            }
        });
    }

    public void setScrolling(boolean b) {
    }

}
