/*
 * Binds hot-member search results into list rows, each showing profile basics, charisma level
 * progress, verification and VIP badges, and at most one kind of extra information chosen per item
 * (labels, user state, pictures or signature). update() replaces the contents of the adapter's
 * backing list in place and notifies the list. getView inflates a row once and keeps a ViewHolder
 * that also owns four detached extra-info layouts; on every bind it empties the row container and
 * attaches only the layout the item needs. Follow and say-hi buttons change their icon before the
 * JApi request returns, and revert it on failure only if the row still shows the same item, which
 * is tracked through the follow button's tag. Every image load goes through the application's
 * displayImage and is gated by mScrolling.
 */
package com.brilarix.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.Tag;
import com.brilarix.msg.HotMemberSearchResult;
import com.brilarix.msg.HttpCode;
import com.brilarix.utils.CharismaLevel;
import com.brilarix.utils.SettingUtils;
import com.brilarix.utils.Utils;
import com.wole56.sdk.Video;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter over BaseListAdapter whose items are HotMemberSearchResult; all binding and click
 * handling happens in getView and its private helpers.
 */
public class HotMemberListAdapter extends BaseListAdapter<HotMemberSearchResult> {

	/**
	 * Activity used for inflating rows, showing toasts, prompting for a head photo and as the
	 * context passed to JApi and Video calls.
	 */
	private Activity mContext;
	/**
	 * Checked before each displayImage call in this adapter; when true, that load is skipped.
	 */
	private boolean mScrolling = false;
	
	/**
	 * Starts with an empty list rather than null, so update() can always clear and refill the list
	 * it gets from getData().
	 */
	public HotMemberListAdapter(Activity context) {
		super.setData(new ArrayList<HotMemberSearchResult>());
		mContext = context;
	}

	@Override
	public int getCount() {
		// Guards against a null backing list, which would otherwise make the base count fail.
		return super.getData() == null ? 0 : super.getCount();
	}
	/**
	 * 更新数据源。
	 * 
	 * @param data
	 */
	public void update(ArrayList<HotMemberSearchResult> data) {
		// A null argument leaves the current rows unchanged. Otherwise the old rows are dropped
		// and the new ones are copied in order, duplicates included. For example, 20 rows followed
		// by update with 5 items gives 5 rows.
		if (data != null) {
			ArrayList<HotMemberSearchResult> dataSources = super.getData();
			//重新加载时，需要清空原有的数据源。
			dataSources.clear();
			for (HotMemberSearchResult usr : data) {
				dataSources.add(usr);
			}
			// Hands back the same list instance, then notifies so the list view rebinds every
			// visible row.
			super.setData(dataSources);
			notifyDataSetChanged();
		}
	}

	public void setScrolling(boolean flag) {
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Inflated without a parent, so the item layout's root layout parameters are not
			// applied from a parent.
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_search_main_page_user_list_item_layout,
					null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.headPhotoIv = (ImageView) convertView
					.findViewById(R.id.picture_iv);
			holder.headPhotoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.ageTv = (TextView) convertView.findViewById(R.id.age_tv);
			holder.hightTv = (TextView) convertView.findViewById(R.id.hight_tv);
			holder.eduTv = (TextView) convertView.findViewById(R.id.edu_tv);
			holder.moneyTv = (TextView) convertView.findViewById(R.id.money_tv);
			holder.mobileIv = (ImageView) convertView
					.findViewById(R.id.mobile_flag);
			holder.personalIdIv = (ImageView) convertView
					.findViewById(R.id.personalId_flag);
			holder.weiboIv = (ImageView) convertView
					.findViewById(R.id.weibo_flag);
			holder.container = (RelativeLayout) convertView
					.findViewById(R.id.user_additional_info_container);
			holder.fllow = (ImageView) convertView.findViewById(R.id.fllow);
			holder.hi = (ImageView) convertView.findViewById(R.id.hi);
			holder.locationTv = (TextView) convertView
					.findViewById(R.id.location_tv);
			holder.svipFlagIv = (ImageView) convertView
					.findViewById(R.id.svip_flag_iv);
			holder.progBar = (ProgressBar) convertView
					.findViewById(R.id.progress_bar);
			holder.level = (TextView) convertView.findViewById(R.id.level_tv);
			// Each holder inflates its own copy of the four extra-info layouts. None has a parent
			// until getView adds one of them to the container.
			holder.labelsView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_hotmember_additional_info_container, null);
			holder.userStatesView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_hotmember_user_states_container, null);
			holder.picsView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_hotmember_pics_container, null);
			holder.signatureView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_hotmember_signature_container, null);
		} else {
			// 复用Item时，清除头像ImageView的TAG
			holder = (ViewHolder) convertView.getTag();
			// A recycled row may still carry the head photo tag from its previous item.
			holder.headPhotoIv.setTag(null);
		}
		final HotMemberSearchResult userReply = (HotMemberSearchResult) super
				.getItem(position);
		final ViewHolder finalHolder = holder;
		if (null != userReply) {
			// The level name comes from the score's level. The bar's maximum is the minimum score
			// of the next level, so progress equals the raw score. For example, if the next level
			// starts at 500 and the score is 320, the bar is 64% full.
			int levelScore = userReply.getUserLevel();
			holder.level.setText(CharismaLevel.getName(CharismaLevel
					.score2Level(levelScore)));
			holder.progBar.setMax(CharismaLevel.getMinScore(CharismaLevel
					.nextLevel(levelScore)));
			holder.progBar.setProgress(levelScore);
			/**
			 * 根据附加信息类型显示标签、用户状态、图片或个性签名布局。
			 * 
			 * 先清空容器并隐藏所有布局，避免复用Item时出现混合布局。
			 */
			holder.container.removeAllViews();
			// The detached layouts are reused across binds. Without removeAllViews, adding a
			// layout would fail because it still has a parent (Android throws
			// IllegalStateException), and an old layout could remain beside the new one.
			holder.labelsView.setVisibility(View.GONE);
			holder.userStatesView.setVisibility(View.GONE);
			holder.picsView.setVisibility(View.GONE);
			holder.signatureView.setVisibility(View.GONE);

			// 其他类型（如0）不显示附加信息
			switch (userReply.getAdditionalInfoType()) {
			case HotMemberSearchResult.ADDITIONA_INFO_TYPE_LABELS: {
				holder.labelsView.setVisibility(View.VISIBLE);
				holder.container.addView(holder.labelsView);
				showLabels(holder.labelsView, userReply.getSystemLabelBit());
			}
				break;
			// SHOW and USER_STATE share the user-state layout. The type is passed on so
			// showUserState can pick the heading text.
			case HotMemberSearchResult.ADDITIONA_INFO_TYPE_SHOW:
			case HotMemberSearchResult.ADDITIONA_INFO_TYPE_USER_STATE: {
				holder.userStatesView.setVisibility(View.VISIBLE);
				holder.container.addView(holder.userStatesView);
				showUserState(holder.userStatesView, userReply,
						userReply.getAdditionalInfoType());
			}
				break;
			case HotMemberSearchResult.ADDITIONA_INFO_TYPE_PICTURES: {
				holder.picsView.setVisibility(View.VISIBLE);
				holder.container.addView(holder.picsView);
				showPics(holder.picsView, userReply);
			}
				break;
			case HotMemberSearchResult.ADDITIONA_INFO_TYPE_SIGNATURE: {
				holder.signatureView.setVisibility(View.VISIBLE);
				holder.container.addView(holder.signatureView);
				showSignature(holder.signatureView, userReply);
			}
				break;
			default:
				break;
			}

			holder.nameTv.setText(userReply.getUsername());

			int prov = userReply.getCurrProvince();
			// A negative or out-of-range province index shows an empty location instead of
			// indexing past the array.
			if (prov >= 0 && prov < Constants.provinces.length) {
				String location = Constants.provinces[prov];
				holder.locationTv.setText(location);
			} else {
				holder.locationTv.setText("");
			}

			if (userReply.getHeight() > 0) {
				holder.hightTv.setVisibility(View.VISIBLE);
				holder.hightTv.setText(userReply.getHeight() + "cm");
			} else {
				holder.hightTv.setVisibility(View.GONE);
			}

			// 0 hides the degree. Any other value indexes Constants.degrees0 directly, without a
			// bounds check.
			if (userReply.getDegree() == 0) {
				holder.eduTv.setVisibility(View.GONE);
			} else {
				holder.eduTv.setVisibility(View.VISIBLE);
				holder.eduTv.setText(Constants.degrees0[userReply.getDegree()]);
			}

			// Same rule as degree: 0 hides the income, and any other value indexes
			// Constants.incomeRanges directly.
			if (userReply.getIncome() == 0) {
				holder.moneyTv.setVisibility(View.GONE);
			} else {
				holder.moneyTv.setVisibility(View.VISIBLE);
				holder.moneyTv.setText(Constants.incomeRanges[userReply
						.getIncome()]);
			}

			String picUrl = userReply.getHeadPhotoUrl();
			// A null URL or the HEADPHOTO_CHECKING marker shows a local placeholder. The viewer's
			// own gender chooses it: 1 picks one drawable, and any other value picks the other.
			if (picUrl != null && !Constants.HEADPHOTO_CHECKING.equals(picUrl)) {
				if (!mScrolling) {
					JApplication.mApp.displayImage(picUrl, holder.headPhotoIv);
				}
			} else {
				if (JApi.sharedAPI().getMyGender() == 1) {
					holder.headPhotoIv
							.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
				} else {
					holder.headPhotoIv
							.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
				}
			}

			if (userReply.getAge() > 0) {
				holder.ageTv.setText(userReply.getAge() + "岁");
				holder.ageTv.setVisibility(View.VISIBLE);
			} else {
				holder.ageTv.setVisibility(View.GONE);
			}

			if (userReply.isPersonalIdVerified()) {
				holder.personalIdIv.setVisibility(View.VISIBLE);
			} else {
				holder.personalIdIv.setVisibility(View.GONE);
			}

			if (userReply.isWeiboBound()) {
				holder.weiboIv.setVisibility(View.VISIBLE);
			} else {
				holder.weiboIv.setVisibility(View.GONE);
			}

			// Reset first so a recycled row never keeps the previous item's badge. Value 2 and
			// value 1 each set their own corner drawable, and any other value leaves the badge
			// hidden.
			holder.svipFlagIv.setVisibility(View.GONE);
			if (userReply.getSVip() == 2) {
				holder.svipFlagIv.setVisibility(View.VISIBLE);
				holder.svipFlagIv
						.setBackgroundResource(R.drawable.brilarix_zhuanshi_corner_svip_logo_big);
			} else if (userReply.getSVip() == 1) {
				holder.svipFlagIv.setVisibility(View.VISIBLE);
				holder.svipFlagIv
						.setBackgroundResource(R.drawable.brilarix_zhuanshi_corner_vip_logo_big);
			}

			if (userReply.isMobileVerified()) {
				holder.mobileIv.setVisibility(View.VISIBLE);
			} else {
				holder.mobileIv.setVisibility(View.GONE);
			}
			if (userReply.isMyFollow()) {
				holder.fllow
						.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_true);
			} else {
				holder.fllow
						.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_false);
			}
			// The tag holds the item currently bound to this row. The async callbacks compare it
			// by identity before reverting an icon, so a row already rebound to another member is
			// left alone.
			holder.fllow.setTag(userReply);
			holder.fllow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// A head photo pass value below 2 only shows the head-photo prompt and sends
					// no request.
					if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
						Utils.promptHeadphoto(mContext);
					} else {
						// Unfollow path: the icon switches at once. The model flag changes only in
						// onResponseSuccess, so a failed request leaves isMyFollow true.
						if (userReply.isMyFollow()) {
							finalHolder.fllow
									.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_false);
							JApi.sharedAPI().defollow(mContext,
									userReply.getUserId(),
									new JApi.JApiResponse() {

										@Override
										public void onRequestFailed(
												String jsonReply) {
											// Network failure restores the followed icon, but only
											// if the row still shows this item.
											if (finalHolder.fllow.getTag() == userReply) {
												finalHolder.fllow
														.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_true);
											}
										}

										@Override
										public void onResponseSuccess(
												String jsonReply) {
											// Updating the model here means later binds of this
											// item show the confirmed state.
											userReply.setMyFollow(false);
											Toast.makeText(mContext, "取消关注成功",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onResponseFail(
												String jsonReply, int ret,
												String errorMessage) {
											// ERR_INFO_RATE adds an explanatory toast. The icon is
											// restored for any failure code, not only this one.
											if(ret == HttpCode.ERR_INFO_RATE) {
												Toast.makeText(mContext,
														"您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT)
														.show();
												
											}
											if (finalHolder.fllow.getTag() == userReply) {
												finalHolder.fllow
														.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_true);
											}
										}

										@Override
										public void onHit(String jsonReply) {
										}
									});
						} else {
							finalHolder.fllow
									.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_true);
							// Follow path mirrors unfollow: optimistic followed icon, model set
							// true only on success, and the unfollowed icon restored on failure.
							JApi.sharedAPI().follow(mContext,
									userReply.getUserId(), new JApi.JApiResponse() {

										@Override
										public void onRequestFailed(
												String jsonReply) {
											if (finalHolder.fllow.getTag() == userReply) {
												finalHolder.fllow
														.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_false);
											}
										}

										@Override
										public void onResponseSuccess(
												String jsonReply) {
											userReply.setMyFollow(true);
											Toast.makeText(mContext, "关注成功",
													Toast.LENGTH_SHORT).show();
										}

										@Override
										public void onResponseFail(
												String jsonReply, int ret,
												String errorMessage) {
											if(ret == HttpCode.ERR_INFO_RATE) {
												Toast.makeText(mContext,
														"您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT)
														.show();
												
											}
											if (finalHolder.fllow.getTag() == userReply) {
												finalHolder.fllow
														.setBackgroundResource(R.drawable.brilarix_hotmemner_item_fllow_false);
											}
										}

										@Override
										public void onHit(String jsonReply) {
										}
									});

						}
					}
				}
			});

			// The hi icon reflects the model flag, which is set only after a successful say-hi
			// request.
			if (userReply.isHaveSayHi()) {
				holder.hi.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_true);
			} else {
				holder.hi.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_false);
			}
			holder.hi.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// An item already greeted only shows a toast. That check comes before the head
					// photo check, so no prompt appears in that case.
					if (userReply.isHaveSayHi()) {
						Toast.makeText(mContext, "您已经打过招呼了",
								Toast.LENGTH_SHORT).show();
					} else {
						if (SettingUtils.getInstance().getHeadPhotoPass() < 2) {
							Utils.promptHeadphoto(mContext);
						} else {
							finalHolder.hi
									.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_true);
							JApi.sharedAPI().hi(mContext, userReply.getUserId(),
									new JApi.JApiResponse() {

										@Override
										public void onRequestFailed(
												String jsonReply) {
											// The follow button's tag serves as the row identity
											// here too, since the hi button carries no tag.
											if (finalHolder.fllow.getTag() == userReply) {
												finalHolder.hi
														.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_false);
											}
										}

										@Override
										public void onResponseSuccess(
												String jsonReply) {
											userReply.setHaveSayHi(true);
											Toast.makeText(mContext,
													"打招呼成功", Toast.LENGTH_SHORT)
													.show();
										}

										@Override
										public void onResponseFail(
												String jsonReply, int ret,
												String errorMessage) {
											// As in the follow callbacks, the ERR_INFO_RATE toast
											// is extra, and the hi icon reverts on any failure
											// while the row is unchanged.
											if(ret == HttpCode.ERR_INFO_RATE) {
												Toast.makeText(mContext,
														"您的资料不全，请确保头像和基本资料填写完全。", Toast.LENGTH_SHORT)
														.show();
												
											}
											if (finalHolder.fllow.getTag() == userReply) {
												finalHolder.hi
														.setBackgroundResource(R.drawable.brilarix_hotmemner_item_hi_false);
											}
										}

										@Override
										public void onHit(String jsonReply) {
										}
									});
						}
					}

				}
			});

		}
		return convertView;
	}

	/**
	 * 加载个性签名类型的布局
	 * 
	 * @param signatureView
	 * @param result
	 */
	private void showSignature(View signatureView, HotMemberSearchResult result) {
		// The signature text is the item's additional info content, shown as is.
		TextView textContent = (TextView) signatureView
				.findViewById(R.id.text_content_tv);
		textContent.setText(result.getAdditionalInfoContent());
	}

	/**
	 * 加载图片视图类型的布局
	 * 
	 * @param picsView
	 * @param result
	 */
	private void showPics(View picsView, HotMemberSearchResult result) {
		// Shows only the first picture of the comma-separated content, through initGallery.
		LinearLayout picContainer = (LinearLayout) picsView
				.findViewById(R.id.photo_linearLayout);
		ImageView pictureIv = (ImageView) picsView.findViewById(R.id.img_iv);
		pictureIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		picContainer.setVisibility(View.VISIBLE);
		initGallery(pictureIv, result.getAdditionalInfoContent());
	}

	private void showUserState(View userStatesView,
			HotMemberSearchResult result, int infoType) {
		TextView infoLabel = (TextView) userStatesView
				.findViewById(R.id.info_label_tv);
		// Info type 2 gets the topic heading. Every other type passed here, whichever of SHOW or
		// USER_STATE is not 2, gets the latest-activity heading.
		if (infoType == 2) {
			infoLabel.setText("最新“主题”：");
		} else {
			infoLabel.setText("最新动态：");
		}

		TextView textContent = (TextView) userStatesView
				.findViewById(R.id.text_content_tv);
		LinearLayout picContainer = (LinearLayout) userStatesView
				.findViewById(R.id.photo_linearLayout);
		ImageView pictureIv = (ImageView) userStatesView
				.findViewById(R.id.img_iv);
		pictureIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
		View voicePlayerLayout = userStatesView
				.findViewById(R.id.voice_player_layout);
		RelativeLayout video_Thumb_Layout = (RelativeLayout) userStatesView
				.findViewById(R.id.video_Thumb_layout);
		ImageView video_Thumb_Img = (ImageView) userStatesView
				.findViewById(R.id.video_Thumbnail_img);

		// All four content views are hidden first because the layout is reused. Then the content
		// type turns on at most one of them. Audio only reveals the player layout and binds no
		// content to it.
		textContent.setVisibility(View.GONE);
		picContainer.setVisibility(View.GONE);
		video_Thumb_Layout.setVisibility(View.GONE);
		voicePlayerLayout.setVisibility(View.GONE);
		switch (result.getAdditionalInfoContentType()) {
		case HotMemberSearchResult.CONTENT_TYPE_TEXT: {
			textContent.setVisibility(View.VISIBLE);
			textContent.setText(result.getAdditionalInfoContent());
		}
			break;
		case HotMemberSearchResult.CONTENT_TYPE_PICTURE: {
			picContainer.setVisibility(View.VISIBLE);
			initGallery(pictureIv, result.getAdditionalInfoContent());
		}
			break;
		case HotMemberSearchResult.CONTENT_TYPE_VIDEO: {
			video_Thumb_Layout.setVisibility(View.VISIBLE);
			initVideo(video_Thumb_Img, result.getAdditionalInfoContent());
		}
			break;
		case HotMemberSearchResult.CONTENT_TYPE_AUDIO: {
			voicePlayerLayout.setVisibility(View.VISIBLE);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 视频布局
	 */
	private void initVideo(ImageView video_thumb, String mVID) {
		// The additional content is passed as the video id. A null result or one with an "err" key
		// leaves the thumbnail untouched. Otherwise info.bimg is loaded as the thumbnail.
		JSONObject result = Video.getVideoAddress(mContext, mVID);
		if (result != null && !result.has("err")) {
			try {

				JSONObject vinfo = result.getJSONObject("info");
				String bigVideoThumbnail = vinfo.getString("bimg");
				if (!mScrolling) {
					JApplication.mApp.displayImage(bigVideoThumbnail,
							video_thumb);
				}

			} catch (JSONException e) {
				// A missing info object or bimg field ends here, leaving the previous thumbnail in
				// place.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 图片布局
	 */
	private void initGallery(ImageView img, String mPics) {
		// A null content string loads nothing, and the view keeps whatever image it had.
		if (mPics == null) {
			return;
		}
		// String.split drops trailing empty strings, so "a.jpg,b.jpg," gives two entries. Only the
		// first entry, here a.jpg, is loaded.
		String[] pics = mPics.split(",");
		if (pics == null || pics.length <= 0) {
			return;
		}
		ArrayList<String> imgList = new ArrayList<String>();
		for (String pic : pics) {
			imgList.add(pic);
		}
		if (imgList == null || imgList.size() == 0) {
			return;
		}
		if (!mScrolling) {
			JApplication.mApp.displayImage(imgList.get(0), img);
		}
	}

	/**
	 * 设置个人标签值。
	 * 
	 * @param userLabelLayout
	 */
	private void showLabels(View userLabelLayout, long LabelBit) {
		Tag tag;

		// The Tag is built with 1 minus the viewer's gender value, for example 0 becomes 1, and is
		// then filled from the item's label bit set.
		tag = new Tag(1 - JApi.sharedAPI().getMyGender());
		tag.setCurrTagValue(LabelBit);

		// 得到排列好的标签。
		int[] indice = tag.getTagIndice();
		// 实际显示（可提供显示）的标签。
		ArrayList<String> labels = new ArrayList<String>();
		// Walks the ordered indices, skips negative ones and stops at three labels. For example,
		// indices [4, -1, 7, 2, 9] yield the labels for 4, 7 and 2.
		for (int i = 0; i < indice.length; ++i) {
			if (labels.size() >= 3) {
				// 目前ITEM只能显示3个标签。
				break;
			}

			int idx = indice[i];
			if (idx < 0)
				continue;
			labels.add(tag.getTagValue(idx));
		}

		TextView tagsTv1 = (TextView) userLabelLayout.findViewById(R.id.tags_tv1);
		TextView tagsTv2 = (TextView) userLabelLayout.findViewById(R.id.tags_tv2);
		TextView tagsTv3 = (TextView) userLabelLayout.findViewById(R.id.tags_tv3);
		// All three label views are hidden and then shown according to the count, so a recycled
		// layout never shows labels left over from an earlier item.
		tagsTv1.setVisibility(View.GONE);
		tagsTv2.setVisibility(View.GONE);
		tagsTv3.setVisibility(View.GONE);
		if (labels.size() >= 1) {
			tagsTv1.setText(labels.get(0));
			tagsTv1.setTextColor(Color.parseColor("#ffffff"));
			tagsTv1.setVisibility(View.VISIBLE);
		}

		if (labels.size() >= 2) {
			tagsTv2.setText(labels.get(1));
			tagsTv2.setTextColor(Color.parseColor("#ffffff"));
			tagsTv2.setVisibility(View.VISIBLE);
		}

		if (labels.size() >= 3) {
			tagsTv3.setText(labels.get(2));
			tagsTv3.setTextColor(Color.parseColor("#ffffff"));
			tagsTv3.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Caches the row's views, found once at inflation, plus the four extra-info layouts this row
	 * owns. The tag of the head photo view and the tag of the follow button are changed on each
	 * bind.
	 */
	private class ViewHolder {
		ImageView mobileIv;
		ImageView headPhotoIv;
		ImageView personalIdIv;
		ImageView weiboIv;
		TextView nameTv;
		TextView locationTv;
		TextView ageTv;
		TextView hightTv;
		TextView eduTv;
		TextView moneyTv;
		ImageView fllow;
		ImageView hi;
		TextView level;
		ProgressBar progBar;
		public ImageView svipFlagIv;

		// 标签View
		View labelsView;
		// 用户状态View
		View userStatesView;
		// 图片动态View
		View picsView;
		// 个性签名View
		View signatureView;
		// 包含具体某项标签类型的布局容器，承载labelsView，userStatesView，picsView，signatureView布局。
		public RelativeLayout container;
	}

}
