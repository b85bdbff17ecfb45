package com.brilarix.adapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.cache.CacheManager;
import com.brilarix.entity.ChatHistory;
import com.brilarix.entity.FaceAi;
import com.brilarix.entity.FaceDa;
import com.brilarix.entity.FaceQQ;
import com.brilarix.ui.ChatActivity;
import com.brilarix.ui.GifActivity;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.ShowOtherPicturesActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.utils.ImageUtils;
import com.brilarix.utils.MusicPlayer;
import com.brilarix.utils.SettingUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rows of a private chat, oldest first: text with faces, voice, picture and gift, each
 * incoming (left) or outgoing (right), with a time line before a message that comes more than
 * five minutes after the one above it. voiceLen tells the kinds apart: 0 text, above 0 a voice
 * clip of that many seconds, -1 a picture and -2 a gift, whose message is the url.
 */
public class MessageAdapter extends BaseAdapter {

	private static final Pattern FACE_KEY = Pattern.compile("\\[(\\S+?)\\]");
	private static final long TIME_LINE_GAP = 5 * 60 * 1000;

	private static final int TYPE_TIME = 0;
	private static final int TYPE_TEXT_LEFT = 1;
	private static final int TYPE_TEXT_RIGHT = 2;
	private static final int TYPE_VOICE_LEFT = 3;
	private static final int TYPE_VOICE_RIGHT = 4;
	private static final int TYPE_IMG_LEFT = 5;
	private static final int TYPE_IMG_RIGHT = 6;

	private ChatActivity mContext;
	private LayoutInflater mInflater;
	private ArrayList<ChatHistory> mMessages = new ArrayList<ChatHistory>();
	/** The messages with a Long (the time) before each one that starts a new time line. */
	private ArrayList<Object> mRows = new ArrayList<Object>();
	private String mUserHeaderUrl;
	private ChatHistory mPlaying;
	/** Set once ChatActivity was asked for the partner's photo url, until a new url arrives. */
	private boolean mHeadAsked;

	private FaceQQ mFaceQQ = new FaceQQ();
	private FaceAi mFaceAi = new FaceAi();
	private FaceDa mFaceDa = new FaceDa();

	public MessageAdapter(ChatActivity context) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
	}

	/** Replaces the rows with the newest page. */
	public void setMessageList(ArrayList<ChatHistory> messages) {
		mMessages.clear();
		if (messages != null) {
			mMessages.addAll(messages);
		}
		rebuild();
	}

	/** Puts an older page above the rows already shown. */
	public void updateMessageList(ArrayList<ChatHistory> messages) {
		if (messages != null) {
			mMessages.addAll(0, messages);
		}
		rebuild();
	}

	/** Adds a message just sent at the bottom. */
	public void updateMsg(ChatHistory message) {
		mMessages.add(message);
		rebuild();
	}

	/** The partner's head photo, for the incoming rows. */
	public void updateUserHeaderUrl(String url) {
		mUserHeaderUrl = url;
		mHeadAsked = false;
		notifyDataSetChanged();
	}

	private void rebuild() {
		mRows.clear();
		long last = 0;
		for (ChatHistory h : mMessages) {
			if (mRows.isEmpty() || h.getMessageTime() - last > TIME_LINE_GAP) {
				mRows.add(Long.valueOf(h.getMessageTime()));
			}
			last = h.getMessageTime();
			mRows.add(h);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mRows.size();
	}

	@Override
	public Object getItem(int position) {
		return mRows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 7;
	}

	@Override
	public int getItemViewType(int position) {
		Object row = mRows.get(position);
		if (!(row instanceof ChatHistory)) {
			return TYPE_TIME;
		}
		ChatHistory h = (ChatHistory) row;
		int out = h.getIsCome() == 1 ? 0 : 1;
		if (h.getVoiceLen() > 0) {
			return TYPE_VOICE_LEFT + out;
		} else if (h.getVoiceLen() < 0) {
			return TYPE_IMG_LEFT + out;
		}
		return TYPE_TEXT_LEFT + out;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == TYPE_TIME) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.brilarix_chat_time_line_layout, null);
			}
			long time = (Long) mRows.get(position);
			((TextView) convertView.findViewById(R.id.message_time)).setText(
					new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time)));
			return convertView;
		}
		final ChatHistory h = (ChatHistory) mRows.get(position);
		boolean in = h.getIsCome() == 1;
		if (convertView == null) {
			convertView = mInflater.inflate(layoutOf(type), null);
		}
		bindHead((ImageView) convertView.findViewById(in ? R.id.iv_comehead : R.id.iv_sendhead), h, in);
		if (type == TYPE_TEXT_LEFT || type == TYPE_TEXT_RIGHT) {
			TextView content = (TextView) convertView.findViewById(in ? R.id.tv_chat_come_content : R.id.tv_chat_send_content);
			content.setText(withFaces(h.getMessage()), TextView.BufferType.SPANNABLE);
		} else if (type == TYPE_VOICE_LEFT || type == TYPE_VOICE_RIGHT) {
			bindVoice(convertView, h, in);
		} else {
			bindPicture(convertView, h, in);
		}
		return convertView;
	}

	private int layoutOf(int type) {
		switch (type) {
		case TYPE_TEXT_LEFT:
			return R.layout.chatting_item_msg_text_left;
		case TYPE_TEXT_RIGHT:
			return R.layout.chatting_item_msg_text_right;
		case TYPE_VOICE_LEFT:
			return R.layout.chatting_item_voice_text_left;
		case TYPE_VOICE_RIGHT:
			return R.layout.chatting_item_voice_text_right;
		case TYPE_IMG_LEFT:
			return R.layout.chatting_item_msg_img_left;
		default:
			return R.layout.chatting_item_msg_img_right;
		}
	}

	/**
	 * The partner's photo comes from updateUserHeaderUrl, else from the stored row. A partner whose
	 * photo url is still unknown or empty gets the placeholder, and ChatActivity is asked once to
	 * fetch the url.
	 */
	private void bindHead(ImageView headIv, final ChatHistory h, final boolean in) {
		String url;
		if (in) {
			url = mUserHeaderUrl != null && mUserHeaderUrl.length() > 0 ? mUserHeaderUrl : h.getUserHeadUrl();
		} else {
			url = h.getMyHeadUrl() != null && h.getMyHeadUrl().length() > 0 ? h.getMyHeadUrl() : SettingUtils.getInstance().getMyHeaderUrl();
		}
		if (url != null && url.length() > 0) {
			JApplication.mApp.displayImage(url, headIv);
		} else {
			headIv.setImageResource(R.drawable.brilarix_pic_place_holder);
			if (in && h.getUserId() > 999 && !mHeadAsked) {
				mHeadAsked = true;
				mContext.retryDownoadUserHeadPhoto();
			}
		}
		headIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!in) {
					MyInfoActivity.startMe(mContext);
				} else if (h.getUserId() > 999) {
					UserInfoActivity.startMe(mContext, h.getUserId());
				}
			}
		});
	}

	private void bindVoice(View row, final ChatHistory h, boolean in) {
		TextView bubble = (TextView) row.findViewById(in ? R.id.tv_chat_come_voice_content : R.id.tv_chat_send_voice_content);
		final ImageView animIv = (ImageView) row.findViewById(in ? R.id.animation_img_left : R.id.animation_img_right);
		TextView lenTv = (TextView) row.findViewById(in ? R.id.voice_left_time : R.id.voice_right_time);
		lenTv.setText(h.getVoiceLen() + "''");
		// The bubble grows with the clip: 80dp plus 4dp a second, at most 220dp.
		float density = mContext.getResources().getDisplayMetrics().density;
		bubble.getLayoutParams().width = (int) (Math.min(80 + 4 * h.getVoiceLen(), 220) * density);
		bubble.requestLayout();
		if (h == mPlaying) {
			animIv.setImageResource(in ? R.anim.brilarix_chat_voice_animation_left : R.anim.brilarix_chat_voice_animation_right);
			Drawable d = animIv.getDrawable();
			if (d instanceof AnimationDrawable) {
				((AnimationDrawable) d).start();
			}
		} else {
			animIv.setImageResource(in ? R.drawable.brilarix_chat_voice_receive_img_three : R.drawable.brilarix_chat_voice_send_img_three);
		}
		bubble.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playVoice(h);
			}
		});
	}

	/**
	 * A tap on the clip playing stops it; a tap on another clip plays that one instead. The clip
	 * plays from a local file, else from the cache, else once downloaded into the cache.
	 */
	private void playVoice(final ChatHistory h) {
		MusicPlayer player = mContext.getMPlayer();
		boolean wasPlaying = h == mPlaying;
		if (player.isPlaying()) {
			player.stop();
		}
		mPlaying = null;
		notifyDataSetChanged();
		if (wasPlaying || h.getMessage() == null) {
			return;
		}
		File file = new File(h.getMessage());
		if (!file.exists()) {
			file = JApplication.mApp.getCacheManager().getCacheFile(h.getMessage());
		}
		if (file != null && file.exists()) {
			start(h, file);
		} else {
			mPlaying = h;
			JApplication.mApp.getCacheManager().downloadVoice(mContext, h.getMessage(), new CacheManager.DownloadListener() {

				@Override
				public void onComplete(byte[] data) {
					File f = JApplication.mApp.getCacheManager().getCacheFile(h.getMessage());
					// Plays only if no other clip was tapped meanwhile.
					if (mPlaying == h && f != null && f.exists()) {
						start(h, f);
					}
				}

				@Override
				public void onFailure() {
					if (mPlaying == h) {
						mPlaying = null;
						notifyDataSetChanged();
					}
				}
			});
		}
	}

	private void start(final ChatHistory h, File file) {
		MusicPlayer player = mContext.getMPlayer();
		mPlaying = h;
		player.setDataSource(file.getAbsolutePath());
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mPlaying == h) {
					mPlaying = null;
					notifyDataSetChanged();
				}
			}
		});
		player.start();
		// A clip that could not be opened does not play, so its row shows no animation.
		if (!player.isPlaying()) {
			mPlaying = null;
		}
		notifyDataSetChanged();
	}

	/** A picture opens the picture viewer, or the GIF screen for a GIF; a gift shows its caption. */
	private void bindPicture(View row, final ChatHistory h, boolean in) {
		ImageView picIv = (ImageView) row.findViewById(in ? R.id.tv_chat_come_img : R.id.tv_chat_send_img);
		TextView caption = (TextView) row.findViewById(in ? R.id.tv_chat_come_content : R.id.tv_chat_send_content);
		View gifLogo = row.findViewById(R.id.gif_logo);
		final String url = h.getMessage();
		final boolean gif = url != null && url.toLowerCase().endsWith(".gif");
		picIv.setImageDrawable(null);
		if (url != null) {
			JApplication.mApp.displayImage(url, picIv);
		}
		if (h.getVoiceLen() == -2) {
			gifLogo.setVisibility(View.GONE);
			caption.setVisibility(View.VISIBLE);
			caption.setText(in ? "送你一个礼物" : "送出一个礼物");
			picIv.setOnClickListener(null);
			return;
		}
		caption.setVisibility(View.GONE);
		gifLogo.setVisibility(gif ? View.VISIBLE : View.GONE);
		picIv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (url == null) {
					return;
				}
				Intent intent;
				if (gif) {
					intent = new Intent(mContext, GifActivity.class);
					intent.putExtra("url", url);
				} else {
					ArrayList<String> pictures = new ArrayList<String>();
					pictures.add(url);
					intent = new Intent(mContext, ShowOtherPicturesActivity.class);
					intent.putStringArrayListExtra("pictures", pictures);
					intent.putExtra("selection", 0);
					intent.putExtra("isMy", false);
				}
				mContext.startActivity(intent);
			}
		});
	}

	/**
	 * Shows each known "[key]" as its picture: QQ faces at text size, stickers (the FaceAi and
	 * FaceDa keys, sent alone) larger. Unknown keys stay as text.
	 */
	private CharSequence withFaces(String message) {
		if (message == null) {
			return "";
		}
		SpannableString value = new SpannableString(message);
		Matcher m = FACE_KEY.matcher(message);
		while (m.find()) {
			String key = m.group(0);
			Integer res = mFaceQQ.getFaceMap().get(key);
			int size = 40;
			if (res == null) {
				res = mFaceAi.getFaceMap().get(key);
				size = 120;
			}
			if (res == null) {
				res = mFaceDa.getFaceMap().get(key);
			}
			if (res == null) {
				continue;
			}
			WeakReference<Bitmap> bitmap = ImageUtils.readBitMapFromResource(mContext, res);
			if (bitmap != null && bitmap.get() != null) {
				Bitmap scaled = Bitmap.createScaledBitmap(bitmap.get(), size, size, true);
				value.setSpan(new ImageSpan(mContext, scaled), m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return value;
	}
}
