/*
 * Binds a list of user posts (ExUserState) to list rows, each showing the poster's avatar, level
 * bar, profile facts, badges, text, voice clip, pictures or GIF, video thumbnail and a like
 * button. getView caches a row's subviews in a ViewHolder and resets each view's visibility and
 * content on every call, because the row may be a recycled one. One VoicePlayer is shared by all
 * rows, and mPlayingHolder records the row whose controls show playback so that starting another
 * clip resets them. Like and video actions go through JApi and the Video SDK. Like replies check
 * the button's tag before touching the view because the row may have been rebound by then. setData
 * refills the list and refreshes the widget.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.msg.ExUserState;
import com.brilarix.ui.GifActivity;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.ShowOtherPicturesActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.ui.UserListActivity;
import com.brilarix.ui.VoicePlayer;
import com.brilarix.utils.CharismaLevel;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.wole56.sdk.Video;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class AllStatesAdapter extends BaseAdapter {
	
	private final static String TAG = AllStatesAdapter.class.getSimpleName();
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Backing rows; setData clears and refills this same list instead of replacing it.
	 */
	private ArrayList<ExUserState> mState = new ArrayList<ExUserState>();
	/**
	 * One player instance shared by every row's play button.
	 */
	private VoicePlayer mPlayer;
	/**
	 * Holder of the row that last started a clip; used to reset that row's button and seek bar
	 * when another row starts one.
	 */
	private ViewHolder mPlayingHolder;
	/**
	 * When true, getView skips loading remote avatar, picture and video cover images.
	 */
	private boolean mScrolling = false;
	
	public AllStatesAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mPlayer = new VoicePlayer(mContext);
	}

	/**
	 * Stops the shared player; row buttons are not reset here, only by the next bind or click.
	 */
	public void stopVoice() {
		mPlayer.stop();
	}
	
	@Override
	public int getCount() {
		return mState == null ? 0 : mState.size();
	}

	@Override
	public Object getItem(int position) {
		return mState.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever setData reorders the rows.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// First use of a row inflates the layout and stores a ViewHolder as the view's tag; reuse
		// reads the holder back instead of calling findViewById again.
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.brilarix_follows_states, null);
			holder = new ViewHolder();
			holder.headPhotoIv = (ImageView) convertView.findViewById(R.id.head_photo);
			holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name);
			holder.ageTv= (TextView) convertView.findViewById(R.id.age);
			holder.heightTv = (TextView)convertView.findViewById(R.id.height);
			holder.areaTv = (TextView)convertView.findViewById(R.id.area);
			holder.content = (TextView)convertView.findViewById(R.id.content);
			
			holder.galleryLayout =  (RelativeLayout)convertView.findViewById(R.id.gallery_layout);
			
			holder.voicePlayerLayout = convertView.findViewById(R.id.voice_player_layout);
			holder.player = (ImageView)convertView.findViewById(R.id.voice_player);
			holder.voiceLenLayout = (LinearLayout) convertView.findViewById(R.id.voice_len_layout);
			holder.voiceLen = (TextView)convertView.findViewById(R.id.voice_len);
			holder.seekBar = (SeekBar)convertView.findViewById(R.id.seekBar);
			holder.gif_Layout = (LinearLayout)convertView.findViewById(R.id.gif_layout);
			
			holder.video_Thumb_Layout= (RelativeLayout)convertView.findViewById(R.id.video_Thumb_layout);
			holder.video_Thumb_Img= (ImageView)convertView.findViewById(R.id.video_Thumbnail_img);
			holder.video_PlayBtn = (ImageView)convertView.findViewById(R.id.play_btn);
			holder.mobileIv = (ImageView)convertView.findViewById(R.id.brilarix_mobile_verify);
			holder.weiboIv = (ImageView)convertView.findViewById(R.id.brilarix_yhxq_mweibo);
			holder.personalIdIv = (ImageView)convertView.findViewById(R.id.brilarix_yhxq_mpersonalId);
			holder.sVipLogo = (ImageView) convertView.findViewById(R.id.svip_logo);
			
			holder.thumbIv  = (TextView)convertView.findViewById(R.id.thumb_iv);
		
			holder.contentIv = (ImageView)convertView.findViewById(R.id.content_img);		
		
			holder.progBar = (ProgressBar)convertView.findViewById(R.id.progress_bar);
			holder.level = (TextView)convertView.findViewById(R.id.level_tv);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
			// The avatar's tag is cleared on reuse so no value from the previous post stays on the
			// reused image view.
			holder.headPhotoIv.setTag(null);
		}
		
		final ExUserState state = mState.get(position);
		int levelScore = state.getUserLevel();
		holder.level.setText(CharismaLevel.getName(CharismaLevel.score2Level(levelScore)));
		// The bar runs from 0 to the minimum score of the level above the current score, and the
		// raw score is drawn against that threshold.
		holder.progBar.setMax(CharismaLevel.getMinScore(CharismaLevel.nextLevel(levelScore)));
		holder.progBar.setProgress(levelScore);
		
		holder.nameTv.setText(state.getUsername());
		// A missing avatar URL or the checking marker shows a placeholder; the viewer's own rows
		// and other users' rows get opposite drawables, and the pair swaps when the viewer's
		// gender setting is not 1.
		if(state.getHeadPhotoUrl() == null || Constants.HEADPHOTO_CHECKING.equals(state.getHeadPhotoUrl())) {
			if(SettingUtils.getInstance().getMyGender() == 1){
				if(state.getUserId() == SettingUtils.getInstance().getMyUserId())
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
				else
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
			}
			else{
				if(state.getUserId() == SettingUtils.getInstance().getMyUserId())
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
				else
					holder.headPhotoIv.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
					
			}
		}
		else {
			// Remote avatars load only while mScrolling is false; otherwise the image view keeps
			// whatever it showed before.
			if (!mScrolling) {
				JApplication.mApp.displayImage(state.getHeadPhotoUrl(), holder.headPhotoIv);
			}
		}
		
		// The listener is replaced on each bind so it always refers to this row's post.
		holder.headPhotoIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(state.getUserId() == SettingUtils.getInstance().getMyUserId())
					MyInfoActivity.startMe(mContext);
				else
					UserInfoActivity.startMe(mContext,state.getUserId());
			}
		});
		
		
		// The type icon prefers video over pictures over plain text, so a post with both a video
		// id and pictures gets the video icon.
		if(state.getVideoId() != null) {
			holder.contentIv.setImageResource(R.drawable.brilarix_follow_content_video);
		}else {
			if(state.getPicUrls() == null)
				holder.contentIv.setImageResource(R.drawable.brilarix_follow_content_text);
			else
				holder.contentIv.setImageResource(R.drawable.brilarix_follow_content_image);
		}
		
		// publishTime is a readable timestamp that is converted to milliseconds and then to
		// relative text.
		holder.timeTv.setText(DateUtils.formatRelativeTime(DateUtils.readableTimeToMills(state.getPublishTime())));
		holder.ageTv.setText(state.getAge()+"岁");

		String heightIncome = state.getHeight()+"cm "; 
		// Income 0 is left out, and any positive value indexes incomeRanges directly; e.g. height
		// 170 with income 0 shows "170cm " with its trailing space.
		if(state.getIncome()>0)
			heightIncome=heightIncome+(Constants.incomeRanges[state.getIncome()]);
		holder.heightTv.setText(heightIncome);
		
		// Hiding the badge first means a recycled row keeps no earlier badge; only sVip 1 and 2
		// show one, each with its own drawable.
		holder.sVipLogo.setVisibility(View.GONE); //default hide.
		if(state.getSVip() == 1) {
			holder.sVipLogo.setVisibility(View.VISIBLE);
			holder.sVipLogo.setBackgroundResource(R.drawable.brilarix_zhuanshi_corner_vip_logo_small);
		}else if(state.getSVip() == 2) {
			holder.sVipLogo.setVisibility(View.VISIBLE);
			holder.sVipLogo.setBackgroundResource(R.drawable.brilarix_zhuanshi_corner_svip_logo_small);
		}
		
		// Each verification icon is set to shown or hidden explicitly because the view may be
		// recycled.
		if(state.isMobileVerified()) {
			holder.mobileIv.setVisibility(View.VISIBLE);
			holder.mobileIv.setImageResource(R.drawable.brilarix_auth_mobile_true);
		}
		else holder.mobileIv.setVisibility(View.GONE);
		if(state.isPersonIdVerified()) {
			holder.personalIdIv.setVisibility(View.VISIBLE);
			holder.personalIdIv.setImageResource(R.drawable.brilarix_auth_person_true);
		}
		else holder.personalIdIv.setVisibility(View.GONE);
		if(state.isWeibo()) {
			holder.weiboIv.setVisibility(View.VISIBLE);
			holder.weiboIv.setImageResource(R.drawable.brilarix_auth_sina_true);
		}
		else holder.weiboIv.setVisibility(View.GONE);
		
		int province = state.getProvince();
		// An out-of-range province clears areaTv text.
		if(province >= 0 && province < Constants.provinces.length)
			holder.areaTv.setText(Constants.provinces[province]);
		else
			holder.areaTv.setText("");
		
		// Null and empty text both collapse the content view.
		if(state.getContent() == null || "".equals(state.getContent())) {
			holder.content.setVisibility(View.GONE);
		}
		else {
			holder.content.setVisibility(View.VISIBLE);
			holder.content.setText(state.getContent());
		}
		
		// The play icon is reset on each bind, so the row starts with the stopped look.
		holder.player.setBackgroundResource(R.drawable.brilarix_main_play_up);
		if(state.getVoiceUrl() != null) {
			holder.voicePlayerLayout.setVisibility(View.VISIBLE);
			holder.voiceLenLayout.setVisibility(View.VISIBLE);
			// The length is cast to int, which drops any fraction before display.
			holder.voiceLen.setText("" + (int)state.getVoiceLen());
		}else {
			holder.voicePlayerLayout.setVisibility(View.GONE);
			holder.voiceLenLayout.setVisibility(View.GONE);
		}
		
		// Final copy of the holder so the click and callback listeners below can reach this row's
		// views.
		final ViewHolder holderRef = holder;
		
		holder.player.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on the clip already playing stops it. Any other tap resets the previous
				// row's button and seek bar, records this row as playing, starts the clip with
				// this row's seek bar and installs a completion listener that resets only this
				// row.
				if(mPlayer.isPlaying(state.getVoiceUrl())) {
					mPlayer.stop();
					holderRef.player.setBackgroundResource(R.drawable.brilarix_main_play_up);
				}else {
					if(mPlayingHolder != null && mPlayingHolder != holderRef) {
						mPlayingHolder.player.setBackgroundResource(R.drawable.brilarix_main_play_up);
						mPlayingHolder.seekBar.setProgress(0);
					}
					mPlayingHolder = holderRef;
					mPlayer.play(state.getVoiceUrl(), holderRef.seekBar);
					holderRef.player.setBackgroundResource(R.drawable.brilarix_main_pause_up);
					mPlayer.setCompletionListener(new VoicePlayer.VoicePlayerCompletionListener() {
						
						@Override
						public void onComplete() {
							holderRef.player.setBackgroundResource(R.drawable.brilarix_main_play_up);
							holderRef.seekBar.setProgress(0);
						}
					});
				}
			}
		});
		
		final String[] picUrls = state.getPicUrls();
		// Pictures render only when some are present and mScrolling is false. A single URL ending
		// in .gif, in any letter case, goes to the GIF area, and any other list goes to the
		// gallery; e.g. ["a.GIF"] shows a GIF, while ["a.gif","b.jpg"] shows a gallery of two.
		if(picUrls != null &&  picUrls.length>0 && (!mScrolling)) {
			if(!((picUrls.length==1)&&(picUrls[0].toLowerCase().endsWith(".gif")))){
			holder.galleryLayout.setVisibility(View.VISIBLE);
			// The array is copied into a list because initGallery and the picture viewer intent
			// take an ArrayList.
			ArrayList<String> photos = new ArrayList<String>();
			for(String item : picUrls) {
				photos.add(item);
			}
			initGallery(convertView, photos, state.getUserId());
			holder.gif_Layout.setVisibility(View.GONE);
			holder.gif_Layout.removeAllViews();
			
			}else{
				holder.galleryLayout.setVisibility(View.GONE);
				holder.gif_Layout.setVisibility(View.VISIBLE);
				// The GIF area is emptied before a fresh view is inflated, so it holds one child
				// per bind and gifImg points at the current one.
				holder.gif_Layout.removeAllViews();
				LayoutInflater inflater = LayoutInflater.from(mContext);
				View rowView = inflater.inflate(R.layout.brilarix_gif, null);
				holder.gifImg = (ImageView)rowView.findViewById(R.id.gif);

				holder.gif_Layout.addView(rowView);
				
				holder.gifImg.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext,GifActivity.class);
						intent.putExtra("url", picUrls[0]);
						mContext.startActivity(intent);
					}
				});
				JApplication.mApp.displayImage(picUrls[0], holder.gifImg);
			
			}
		}else {
			// Without pictures, or while scrolling, both areas are hidden and any GIF view left
			// from a previous post is dropped.
			holder.galleryLayout.setVisibility(View.GONE);
			holder.gif_Layout.setVisibility(View.GONE);
			holder.gif_Layout.removeAllViews();
		}
		
		
		
		if(state.isLiked())
			holder.thumbIv.setBackgroundResource(R.drawable.brilarix_video_zan_true);
		else
			holder.thumbIv.setBackgroundResource(R.drawable.brilarix_video_zan_false);
		holder.thumbIv.setText(state.getLikesNumber()+"");
		// The tag records which post this button shows now; the like reply compares against it
		// because the row may be rebound before the reply arrives.
		holder.thumbIv.setTag(state);
		holder.thumbIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// On the viewer's own post, the button opens the list of users who liked it
				// instead of sending a like.
				if(state.getUserId() == JApi.sharedAPI().getUserId()){
					UserListActivity.startZanState(mContext, state.getId());
				}else{

					if(!state.isLiked()){
						// Liking needs a head-photo pass value of at least 2; below that the user
						// is prompted and no request is sent.
						if(SettingUtils.getInstance().getHeadPhotoPass()<2){
							Utils.promptHeadphoto(mContext);
							return ;
						}
						// The button stays disabled until the request ends, so repeated taps
						// cannot send a second like; each failure callback re-enables it.
						holderRef.thumbIv.setEnabled(false);
						JApi.sharedAPI().zan(mContext, state.getId(), new JApi.JApiResponse() {

							@Override
							public void onRequestFailed(String jsonReply) {
								holderRef.thumbIv.setEnabled(true);
							}

							@Override
							public void onResponseSuccess(String jsonReply) {
								// The model is updated even if the row now shows another post, so
								// the count is right when this post is bound again; the icon and
								// text change only when the tag still matches.
								state.setLiked(true);
								state.setLikesNumber(state.getLikesNumber()+1);
								holderRef.thumbIv.setEnabled(true);
								if (holderRef.thumbIv.getTag() != state) return;
								holderRef.thumbIv.setBackgroundResource(R.drawable.brilarix_video_zan_true);
								holderRef.thumbIv.setText(state.getLikesNumber()+"");
							}

							@Override
							public void onResponseFail(String jsonReply, int responseCode, String errMsg) {
								holderRef.thumbIv.setEnabled(true);
							}

							@Override
							public void onHit(String jsonReply) {
							}

						});
					}else{
						// Already liked: a short toast (duration 0 equals Toast.LENGTH_SHORT) and
						// no request.
						Toast.makeText(mContext, "您已经赞过", 0).show();
					}
				}
			}
		});
		
		// The video address is looked up again on each bind of a post with a video id.
		if(state.getVideoId() != null){
			getVideoURL(state.getVideoId(),holder,position,state.getUserId());
		}else {
			holder.video_Thumb_Layout.setVisibility(View.GONE);
		}
		
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) holder.video_Thumb_Img.getLayoutParams();
		// The thumbnail is 75% of the display width wide and 56.25% of that width tall; on a
		// 1080-pixel display, width 810 gives height (int)(810*0.5625) = 455.
		param.width = (int) (Utils.getDisplayWidth() * 0.75);
		param.height = (int) (param.width * 0.75 * 0.75);
		holder.video_Thumb_Img.setLayoutParams(param);

		// Marks the row for a new layout pass after the size and visibility changes above.
		convertView.forceLayout();
		return convertView;
	}
	
	/**
	 * Fills the video area from the SDK's address JSON. Null hides the area, and an "err" key
	 * shows a checking placeholder with the play controls hidden. Otherwise the cover from
	 * info.bimg and the URL of rfiles[1] are wired to the thumbnail.
	 */
	private void getVideoURL(String videoid, ViewHolder holder, int position, long userId) {
		JSONObject data = null;
		data = Video.getVideoAddress(mContext, videoid);
		

		if (data == null) {
			holder.video_Thumb_Layout.setVisibility(View.GONE);
			return;
		}
		if (data.has("err")) {
			// 视频检测中
			holder.video_Thumb_Img.setImageResource(R.drawable.brilarix_video_checking_bg);
			holder.video_PlayBtn.setVisibility(View.INVISIBLE);
			holder.video_Thumb_Layout.findViewById(R.id.play_btn_tv).setVisibility(View.INVISIBLE);
			// A disabled view does not fire its click listener, so the placeholder cannot start
			// playback.
			holder.video_Thumb_Img.setEnabled(false);
		}else {
			
			// The controls are shown again because a recycled row may have hidden them for a video
			// that was still being checked.
			holder.video_PlayBtn.setVisibility(View.VISIBLE);
			holder.video_Thumb_Layout.findViewById(R.id.play_btn_tv).setVisibility(View.VISIBLE);
			holder.video_Thumb_Img.setEnabled(true);
			
			try {
				data = data.getJSONObject("info");
				String bimg = data.getString("bimg");
				// rfiles needs at least two entries. Without them the JSONException is printed and
				// the layout is hidden.
				data = data.getJSONArray("rfiles").getJSONObject(1);
				
				final ImageView thumbView = holder.video_Thumb_Img;
				holder.video_Thumb_Img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						// tag holds "<video url>,<user id>"
						String[] strs = ((String)thumbView.getTag(R.id.tag_first)).split(",");
						final String uri = strs[0];
						String userId = strs[1];
						// Play errors are swallowed, and the recent visit to the poster is
						// reported whether or not playback started.
						if (uri != null) {
							try {
								Video.play(mContext.getApplicationContext(), uri);
							} catch (Exception e) {
							}
						}
						JApi.sharedAPI().recentVisit(mContext, Long.parseLong(userId));
					}
				});
				
				// The URL and poster id travel in the view tag, joined by the comma that the click
				// handler splits on.
				holder.video_Thumb_Img.setTag(R.id.tag_first, data.getString("url") + "," + userId);
				if(!mScrolling){
					JApplication.mApp.displayImage(bimg, holder.video_Thumb_Img);
				}
				
			} catch (JSONException e) {
				// A malformed info object is logged and hides the area, and the return skips the
				// VISIBLE step below.
				e.printStackTrace();
				holder.video_Thumb_Layout.setVisibility(View.GONE);
				return;
			}
		}
		// Reached in both the checking case and the playable case.
		holder.video_Thumb_Layout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Null is ignored and keeps the current rows; otherwise the contents are copied into the
	 * adapter's own list and the widget is refreshed.
	 */
	public synchronized void setData(ArrayList<ExUserState> data) {
		if(data == null)
			return;
		mState.clear();
		mState.addAll(data);
		notifyDataSetChanged();
	}
	
	
	
	/**
	 * Rebuilds the picture strip inside the row as a new GridView with one column per photo,
	 * inside a LinearLayout sized to fit them all, plus a count badge when there are two or more
	 * photos.
	 */
	private void initGallery(View view,final ArrayList<String> photos, long userId) {

		LinearLayout picContainer= (LinearLayout)view.findViewById(R.id.photo_linearLayout);
		
		TextView photoTag = (TextView)view.findViewById(R.id.photo_tag);
		LinearLayout photoTagLayout = (LinearLayout)view.findViewById(R.id.photo_tag_layout);
		
		if (photos == null || photos.size() == 0) {
			picContainer.setVisibility(View.GONE);
		}else {
			if(photos.size() >= 2){
				photoTag.setText(photos.size()+"");
				photoTagLayout.setVisibility(View.VISIBLE);
			}else {
				// INVISIBLE keeps the badge's space, so a single photo lays out the same way as
				// several.
				photoTagLayout.setVisibility(View.INVISIBLE);
			}
			picContainer.setVisibility(View.VISIBLE);
		}

		// Old grids are removed first, so each bind leaves exactly one grid in the container.
		picContainer.removeAllViews();

		GridView gridView = null;
		
		gridView = new GridView(mContext);
		LinearLayout lineLayout = new LinearLayout(mContext);
		final GridView mGridView;
		
		int photoWidth = Utils.dipToPixels(mContext, 170);
		int padding = 10;
		// The container width is one 170dp photo per picture plus 10 pixels between neighbours;
		// with 170dp equal to p pixels, 3 photos need 3p + 20.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(photoWidth * photos.size() + (photos.size() - 1) * padding, ViewGroup.LayoutParams.MATCH_PARENT);
		ViewGroup.LayoutParams gridParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lineLayout.setGravity(Gravity.CENTER_VERTICAL);
		lineLayout.setLayoutParams(params);
		gridView.setLayoutParams(gridParams);	
		gridView.setSelector(R.drawable.list_grid_selector_xml);
		
		picContainer.addView(lineLayout);
		lineLayout.addView(gridView);
		mGridView = gridView;
		gridView.setNumColumns(photos.size());
		gridView.setHorizontalSpacing(10);
		
		UserPhotoAdapter photoAdapter = new UserPhotoAdapter(mContext, photos, R.layout.brilarix_user_photo_item_170x170);
		gridView.setAdapter(photoAdapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The poster id is read back from the grid's tag, which is set at the end of this
				// method, to report a recent visit before the viewer opens at the tapped index.
				long userId = (Long)mGridView.getTag();
				JApi.sharedAPI().recentVisit(mContext, userId);
				
				Intent intent = new Intent(mContext, ShowOtherPicturesActivity.class);
				intent.putStringArrayListExtra("pictures", photos);
				intent.putExtra("selection", position);
				intent.putExtra("isMy", false); //查看别人的照片
				mContext.startActivity(intent);
			}
		});
		gridView.setTag(userId);
	}

	  /**
	   * Cached subviews of one row, stored as that row's tag.
	   */
	  class ViewHolder	{
	    TextView timeTv;
		ImageView headPhotoIv;
		TextView nameTv;
		TextView ageTv;
		TextView heightTv;
		TextView areaTv;

		View pictures;
		
		TextView content;
		RelativeLayout galleryLayout;
		
		View voicePlayerLayout;
		ImageView player;
		LinearLayout voiceLenLayout;
		TextView voiceLen;
		SeekBar seekBar;
		LinearLayout gif_Layout;
		ImageView gifImg;
		
		RelativeLayout video_Thumb_Layout;	
	    ImageView video_Thumb_Img;
	    ImageView video_PlayBtn;
	    ImageView mobileIv;
	    ImageView weiboIv;
	    ImageView personalIdIv;
	    ImageView sVipLogo;
	    
	    TextView thumbIv;
	    
	    ImageView contentIv;
	    
	    ProgressBar progBar;
	    TextView level;
	  }


	public void setScrolling(boolean isBusy) {
	}
	
	private void removeState(ExUserState state) {
		mState.remove(state);
		notifyDataSetChanged();
	}
}
