/*
 * Fetches the paged list of sign-ups for one event from JApi and shows them as a grid of head
 * photos with user names. The grid is either collapsed to a first block or expanded to everything
 * held. onCreateView binds the views and reads the event id and flags from the arguments, and a
 * one-shot layout listener records the container width. onActivityCreated then calls refresh,
 * which requests page one. Each successful reply appends new entries to mBaomingList, advances
 * mCurrentPage and rebuilds the grid adapter from a prefix of that list. The bMore flag is toggled
 * by the more label and by backKeyPressed; it chooses the collapsed or full view and, while set,
 * keeps pages coming until the total is held.
 */
package com.brilarix.ui.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilarix.Constants;
import com.brilarix.JApi;
import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.msg.BaomingObj;
import com.brilarix.ui.BaseReplyUtils;
import com.brilarix.ui.MyInfoActivity;
import com.brilarix.ui.UserInfoActivity;
import com.brilarix.utils.Utils;
import com.brilarix.view.GridViewInScrollView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaomingFragment extends Fragment
{
	private static final String TAG = BaomingFragment.class.getSimpleName();
	
	private static final int MY_YUE_COLUMNS = 5;
	private static final int OTHER_YUE_COLUMNS = 8;
	
	private Activity activity;
	
	private String mYueId;
	private boolean bMyYue;
	
	private View view;
	private TextView mBaomingNumberTv;
	private TextView mMoreTv;
	private int mTotalBaomings;
	/**
	 * Container width in pixels, measured once on first layout; while it is still 0 the grid isn't
	 * drawn.
	 */
	private int mTotalPhotoWidth;
	private GridViewInScrollView mGridView;
	/**
	 * Next page to request, starting at 1; it advances only after a reply brings a non-empty page.
	 */
	private int mCurrentPage = 1;
	/**
	 * Set once a reply has no entries or no baomings field; sendGetBaomingRequest does nothing
	 * while it is true, until refresh clears it.
	 */
	private boolean end = false;
	private ArrayList<BaomingObj> mBaomingList = new ArrayList<BaomingObj>();
	private boolean bExpired;
	/**
	 * True while the full list is shown rather than the collapsed first block.
	 */
	private boolean bMore = false;
	private ProgressDialog mDialog;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();
		init();
		// onCreateView has already run by now, so mYueId and the views are set before the first
		// request goes out.
		refresh();
	}
	
	public void refresh()
	{
		// Resetting end and the page lets the request go out again; the page-one reply clears the
		// old list, so entries are replaced rather than duplicated.
		end = false;
		mCurrentPage = 1;
		sendGetBaomingRequest();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.brilarix_fragment_baoming, container, false);
		
		mBaomingNumberTv = (TextView) view.findViewById(R.id.baoming);
		
		final RelativeLayout lo = (RelativeLayout) view.findViewById(R.id.baoming_layout);
		lo.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout()
			{
				// Removed at once so the width comes from the first layout pass only.
				lo.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        mTotalPhotoWidth = lo.getWidth();
			}
		});
		
		mMoreTv = (TextView) view.findViewById(R.id.baoming_more);
		mMoreTv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0)
			{
				bMore = !bMore;
				showBaomingHeadphotos(bMore);
				// Expanding with fewer entries held than the reported total fetches the next page;
				// collapsing only redraws from what is already held.
				if (bMore && mBaomingList.size() < mTotalBaomings) sendGetBaomingRequest();
				if (bMore) mMoreTv.setText("收起<<");
				else mMoreTv.setText("更多>>");
			}
		});
		mGridView = (GridViewInScrollView) view.findViewById(R.id.gridview);
		
		mYueId = getArguments().getString("id");
		bMyYue = getArguments().getBoolean("my");
		bExpired = getArguments().getBoolean("expire");
		return view;
	}
	
	private void init()
	{

	}

	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	private void showBaomingHeadphotos(boolean all)
	{
		// Drawing waits for the container width, since the column width is derived from it.
		if (mTotalPhotoWidth == 0) return;
		
		// With bMyYue, the grid uses MY_YUE_COLUMNS columns and one collapsed row; otherwise OTHER_YUE_COLUMNS
		// columns and two rows. "More" shows only when the total exceeds 5 or 16 respectively.
		int column = MY_YUE_COLUMNS;
		if (!bMyYue) column = OTHER_YUE_COLUMNS;
		
		int leastShown = column;
		if (!bMyYue) leastShown *= 2;
		if (mTotalBaomings > leastShown) mMoreTv.setVisibility(View.VISIBLE);
		else mMoreTv.setVisibility(View.GONE);
		
		int pixels = Utils.dipToPixels(activity, 5);
		// Each column gets an equal share of the width left after one 5 dp gap between
		// neighbouring columns; with 720 px and 5 dp as 10 px, five columns give (720 - 40) / 5 =
		// 136 and eight give (720 - 70) / 8 = 81 after integer division.
		int width = (mTotalPhotoWidth - pixels * (column - 1)) / column;
		
        mGridView.setSelector(new ColorDrawable(0));
        mGridView.setBackgroundColor(0);
        mGridView.setCacheColorHint(0);
        mGridView.setColumnWidth(width);
        
        int endIndex;
        // Collapsed, the grid shows at most one row of 5 or two rows of 8 (16 entries); expanded,
        // it shows everything held so far.
        if (bMyYue) endIndex = Math.min(column, mBaomingList.size());
        else endIndex = Math.min(column * 2, mBaomingList.size());
        if (all) endIndex = mBaomingList.size();
		// The adapter gets a prefix of mBaomingList, so a grid position is also the index into the
		// full list that the click handler below uses.
		mGridView.setAdapter(new PhotoAdapter(activity, width, mBaomingList.subList(0, endIndex)));
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// A tap on the signed-in user's own entry opens MyInfoActivity; any other entry
				// opens UserInfoActivity for that user id.
				if (position >= 0 && position < mBaomingList.size())
				{
					BaomingObj b = mBaomingList.get(position);
					long userId = b.getUserId();
					if (userId == JApi.sharedAPI().getUserId()) MyInfoActivity.startMe(activity);
					else UserInfoActivity.startMe(activity, userId);
				}
			}
		});
	}
	
	private void sendGetBaomingRequest()
	{
		Log.d(TAG, "sendGetBaomingRequest " + mCurrentPage);
		if (!end)
		{
			// Cancelable progress dialog, closed by the success, failure and request-failed
			// callbacks.
			mDialog = ProgressDialog.show(activity, null, null, true, true);
			JApi.sharedAPI().getYueBaomings(activity, mYueId, mCurrentPage, new JApi.JApiResponse() {
				
				@Override
				public void onResponseSuccess(String jsonReply) {
					// Page number before parsing; if parsing throws or the page is empty,
					// mCurrentPage stays equal to it and the chained request below is not sent.
					int asked = mCurrentPage;
					try
					{
						JSONObject response = new JSONObject(jsonReply);
						// The first page's reply supplies the total and the applied flag, which
						// goes to the hosting activity; that activity must implement
						// BaseReplyUtils for the cast to succeed.
						if (mCurrentPage == 1)
						{
							mTotalBaomings = response.getInt("total");
							mBaomingNumberTv.setText("（" + mTotalBaomings + "人报名）");
							
							mBaomingList.clear();
							
							boolean applied = response.getBoolean("applied");
							((BaseReplyUtils) activity).updateApplied(applied);
						}

						if (response.has("baomings"))
						{
							JSONArray baomingArray = response.getJSONArray("baomings");
							if(baomingArray != null && baomingArray.length() > 0)
							{
								for (int i = 0; i < baomingArray.length(); ++i)
								{
									JSONObject obj = baomingArray.getJSONObject(i);
									BaomingObj baomingObj = new BaomingObj(obj);
									// Entries already held are skipped by BaomingObj equality, so
									// overlapping pages add no duplicates.
									if (!mBaomingList.contains(baomingObj)) mBaomingList.add(baomingObj);
								}
								
								++mCurrentPage;
							}
							else
							{
								end = true;
							}
						}
						else
						{
							end = true;
						}
						showBaomingHeadphotos(bMore);
					}
					catch (Exception e)
					{
						
					}
					
					if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
					// While expanded, the next page follows until every sign-up is held.
					if (bMore && mCurrentPage > asked && mBaomingList.size() < mTotalBaomings) sendGetBaomingRequest();
				}
				
				@Override
				public void onResponseFail(String jsonReply, int ret, String errorMessage) {
					if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
				}
				
				@Override
				public void onRequestFailed(String jsonReply) {
					if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
				}
				
				@Override
				public void onHit(String jsonReply) {
				}
			});
		}
	}
	
	/**
	 * Returns true when the back press was used to collapse an expanded grid, and false when the
	 * caller should handle it.
	 */
	public boolean backKeyPressed()
	{
		boolean ret = true;
		if (bMore)
		{
			bMore = !bMore;
			showBaomingHeadphotos(bMore);
			mMoreTv.setText("更多>>");
		}
		else
		{
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Grid adapter over the list it is given; each cell shows a square photo and the user name,
	 * and a tap on the photo opens that user's profile.
	 */
	public class PhotoAdapter extends BaseAdapter
	{
	    private Context context;
	    private LayoutInflater mInflater;
	    private List<BaomingObj> mPhotoList;
	    private int mWidth;
	    
	    public PhotoAdapter(Context context, int width, List<BaomingObj> photoList)
	    {
	        this.context = context;
	        mPhotoList = photoList;
	        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        mWidth = width;
	    }
	    
	    public void update(ArrayList<BaomingObj> pictureUrls)
	    {
	        mPhotoList = pictureUrls;
	        notifyDataSetChanged();
	    }
	    
	    @Override
		public int getCount()
	    {
	        return mPhotoList == null ? 0 : mPhotoList.size();
	    }
	    
	    @Override
		public Object getItem(int position)
	    {
	        return mPhotoList.get(position);
	    }
	    
	    @Override
		public long getItemId(int position)
	    {
	        return position;
	    }
	    
	    @Override
		public View getView(final int position, View convertView, ViewGroup parent)
	    {
	        ViewHolder holder;
	        if (convertView == null)
	        {
	            convertView = mInflater.inflate(R.layout.brilarix_baoming_head_photo, null);
	            holder = new ViewHolder();
	            holder.photo = (ImageView) convertView.findViewById(R.id.headphoto);
	            holder.username = (TextView) convertView.findViewById(R.id.name);
	            convertView.setTag(holder);
	        }
	        else
	        {
	            holder = (ViewHolder) convertView.getTag();
	            holder.photo.setTag(null);
	        }
	        
	        final BaomingObj obj = mPhotoList.get(position);
	        String picUrl = obj.getHeadphotoUrl();
	        // A null URL or the HEADPHOTO_CHECKING marker shows the placeholder drawable instead
	        // of loading an image.
	        if (picUrl == null || Constants.HEADPHOTO_CHECKING.equals(picUrl))
	        {
	        	holder.photo.setImageResource(R.drawable.brilarix_pic_place_holder_sh_nan);
	        }
	        else
	        {
	        	JApplication.mApp.displayImage(picUrl, holder.photo);
	        }
	        
	        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.photo.getLayoutParams();
	        // Cells are squared to the computed column width; a non-positive width keeps the
	        // layout's own size.
	        if (mWidth > 0) {
	        	params.width = params.height = mWidth;
	        	holder.photo.setLayoutParams(params);
	        }
	        
	        holder.photo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0)
				{
					if (obj.getUserId() == JApi.sharedAPI().getUserId()) MyInfoActivity.startMe(context);
					else UserInfoActivity.startMe(context, obj.getUserId());
				}
			});
	        
	        holder.username.setText(obj.getUsername());
	        
	        // Names are larger in the 5-column layout used when bMyYue is set.
	        if (bMyYue) holder.username.setTextSize(16);
	        else holder.username.setTextSize(12);

	        return convertView;
	    }
	    
	    class ViewHolder
	    {
	        ImageView photo;
	        TextView username;
	    }
	}
}
