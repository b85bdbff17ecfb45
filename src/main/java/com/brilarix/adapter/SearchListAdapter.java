/*
 * Shows user search results for one list category, with a VIP badge, name, province, mutual icon,
 * age, height, income and a date. Rows are held by BaseListAdapter, and update refills that list
 * from the given results. In the FOLLOWS category each row shows a button that calls defollow. On
 * success that row's user is removed from the list. The category fixed at construction decides
 * which mutual icon and which button appear.
 */
package com.brilarix.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.msg.FavoriteUserSearchResult;
import com.brilarix.ui.UserListActivity;
import com.brilarix.utils.DateUtils;
import com.brilarix.utils.SettingUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class SearchListAdapter extends BaseListAdapter<FavoriteUserSearchResult> {
	private Activity mContext;
	/**
	 * One of the UserListActivity category constants. It selects the mutual icon and whether the
	 * unfollow button appears.
	 */
	private int mCategory;
	private boolean bShowLoginTime = true;
	private boolean bScrolling = false;

	public SearchListAdapter(Activity context, int category) {
		// Seeds the base adapter with an empty list before any update call.
		super.setData(new ArrayList<FavoriteUserSearchResult>());
		mContext = context;
		mCategory = category;
	}

	public void showLoginTime(boolean b) {
		bShowLoginTime = b;
	}

	/**
	 * Null input is ignored. Otherwise the base list is cleared and refilled in the given order,
	 * then handed back through setData, so an empty input empties the list.
	 */
	public void update(ArrayList<FavoriteUserSearchResult> data) {
		if (data != null) {
			ArrayList<FavoriteUserSearchResult> dataSources = super.getData();
			dataSources.clear();
			Iterator<FavoriteUserSearchResult> it = data.iterator();
			while (it.hasNext()) {
				FavoriteUserSearchResult usr = it.next();
				dataSources.add(usr);
			}
			super.setData(dataSources);
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.brilarix_search_user_list_item_layout, null);
			holder = new ViewHolder();
			convertView.setTag(holder);
			holder.headPhotoIv = (ImageView) convertView
					.findViewById(R.id.picture_iv);
			holder.nameTv = (TextView) convertView.findViewById(R.id.name_tv);
			holder.timeTv = (TextView) convertView.findViewById(R.id.time_tv);
			holder.ageTv = (TextView) convertView.findViewById(R.id.age_tv);
			holder.heightTv = (TextView) convertView
					.findViewById(R.id.height_tv);
			holder.locationTv = (TextView) convertView
					.findViewById(R.id.location_tv);
			holder.incomeTv = (TextView) convertView
					.findViewById(R.id.income_tv);
			holder.mutualIv = (ImageView) convertView
					.findViewById(R.id.mutual_iv);
			holder.deleteTv = (TextView) convertView
					.findViewById(R.id.delete_tv);
			holder.vipIv = (ImageView) convertView.findViewById(R.id.vip_iv);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled view's plain photo tag is cleared before the new row binds.
			holder.headPhotoIv.setTag(null);
		}

		if (bShowLoginTime) {
			holder.timeTv.setVisibility(View.VISIBLE);
		} else {
			holder.timeTv.setVisibility(View.GONE);
		}

		final FavoriteUserSearchResult userReply = (FavoriteUserSearchResult) super
				.getItem(position);
		if (userReply != null) {
			// The badge is hidden first because views are recycled. Then 1 shows the VIP logo, 2
			// shows the SVIP logo, and any other value leaves it hidden.
			holder.vipIv.setVisibility(View.GONE);
			if (userReply.getSvip()==1) {
				holder.vipIv.setVisibility(View.VISIBLE);
				holder.vipIv.setBackgroundResource(R.drawable.brilarix_zhuanshi_corner_vip_logo_small);
			} else if (userReply.getSvip()==2) {
				holder.vipIv.setVisibility(View.VISIBLE);
				holder.vipIv.setBackgroundResource(R.drawable.brilarix_zhuanshi_corner_svip_logo_small);
			}
			
			holder.nameTv.setText(userReply.getUsername());

			int prov = userReply.getCurrProvince();
			// A province index outside the array's bounds blanks the label instead of indexing.
			if (prov >= 0 && prov < Constants.provinces.length) {
				String location = Constants.provinces[prov];
				holder.locationTv.setText(location);
			} else {
				holder.locationTv.setText("");
			}
			// The icon shows only for a mutual user. The follow icon is used for FOLLOWS and
			// FOLLOWERS, and the like icon for FAVORITES and FAVORITORS; other categories keep it
			// hidden.
			holder.mutualIv.setVisibility(View.GONE);
			if (userReply.isMutual()) {
				if (mCategory == UserListActivity.FOLLOWS
						|| mCategory == UserListActivity.FOLLOWERS) {
					holder.mutualIv.setVisibility(View.VISIBLE);
					holder.mutualIv
							.setImageResource(R.drawable.brilarix_mutual_follow);
				} else if (mCategory == UserListActivity.FAVORITES
						|| mCategory == UserListActivity.FAVORITORS) {
					holder.mutualIv.setVisibility(View.VISIBLE);
					holder.mutualIv
							.setImageResource(R.drawable.brilarix_mutual_like);
				}
			}
			// Only the FOLLOWS category shows the button, so its label is always the unfollow
			// text.
			if (mCategory == UserListActivity.FOLLOWS) {
				holder.deleteTv.setVisibility(View.VISIBLE);
				if (mCategory == UserListActivity.FOLLOWS) {
					holder.deleteTv.setText("取消关注");
				} else {
					holder.deleteTv.setText("取消喜欢");
				}
			} else {
				holder.deleteTv.setVisibility(View.GONE);
			}
			// A new listener is made at each bind and captures this row's final userReply. The
			// request therefore targets the user bound here, even if the view is later reused.
			holder.deleteTv.setOnClickListener(new View.OnClickListener() {
				private JApi.JApiResponse response = new JApi.JApiResponse() {

					@Override
					public void onResponseSuccess(String jsonReply) {
						Toast.makeText(mContext, "取消成功", Toast.LENGTH_SHORT)
								.show();
						// On success the mutual flag is cleared on the shared object before the
						// row currently holding that user is removed.
						if (userReply.isMutual()) {
							userReply.setMutual(false);
						}
						// The row is looked up by object rather than by the captured position,
						// since the list may have changed before the reply arrived. A result of -1
						// removes nothing.
						int index = getData().indexOf(userReply);
						if (index >= 0) {
							remove(index);
						}
					}

					@Override
					public void onResponseFail(String jsonReply, int ret,
							String errorMessage) {
						Toast.makeText(mContext, "取消失败", Toast.LENGTH_SHORT)
								.show();
					}

					// Request failure and hit callbacks take no action and show no message.
					@Override
					public void onRequestFailed(String jsonReply) {

					}

					@Override
					public void onHit(String jsonReply) {

					}
				};

				@Override
				public void onClick(View view) {
					if (mCategory == UserListActivity.FOLLOWS) {
						JApi.sharedAPI().defollow(mContext,
								userReply.getUserId(), response);
					}
				}
			});

			holder.headPhotoIv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String picUrl = userReply.getHeadPhotoUrl();
			// The remote photo is skipped while bScrolling is true. The placeholder depends on the
			// viewer's own gender setting, not the listed user's: 1 gives the nv drawable.
			if (picUrl != null
					&& !Constants.HEADPHOTO_CHECKING.equals(picUrl)) {
				if (!bScrolling) {
					JApplication.mApp.displayImage(picUrl, holder.headPhotoIv);
				}
			} else {
				if (SettingUtils.getInstance().getMyGender() == 1) {
					holder.headPhotoIv
							.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nv);
				} else {
					holder.headPhotoIv
							.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
				}
			}
			// Formats the readable time as year/month/day, such as "2020/01/31".
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			holder.timeTv.setText(format.format(DateUtils
					.readableTimeToMills(userReply.getTime())));
			holder.ageTv.setText(userReply.getAge() + "");
			holder.heightTv.setText(userReply.getHeight() + "cm");
			// The income value indexes incomeRanges directly.
			holder.incomeTv.setText(Constants.incomeRanges[userReply.getIncome()]);
		}
		return convertView;
	}

	private class ViewHolder {
		ImageView headPhotoIv;
		TextView nameTv;
		TextView timeTv;
		TextView ageTv;
		TextView heightTv;
		TextView locationTv;
		TextView incomeTv;
		ImageView mutualIv;
		TextView deleteTv;
		ImageView vipIv;
	}

	public void setScrolling(boolean b) {
	}
}
