/*
 * Feeds a list view with business entries held in the adapter's own list, one row layout per
 * entry. setData replaces the whole list and triggers a refresh. getView then reads the entry at
 * the requested position and fills in the name, two images, average price, three labelled scores
 * and address. Rows are recycled through a ViewHolder kept as the row view's tag, so the
 * findViewById lookups run only when a row is first inflated.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.msg.BiznessInfoObj;

import java.util.ArrayList;

public class BiznessAdapter extends BaseAdapter {
    private static final String TAG = BiznessAdapter.class.getSimpleName();
    
    private Context mContext;
    private LayoutInflater mInflater;
    
    /**
     * Created empty in the constructor and afterwards only cleared and refilled, so it is not null
     * later on; getItem and getView index it directly.
     */
    private ArrayList<BiznessInfoObj> mBizness;
    
    /**
     * Starts false; getView loads the business picture only while it is false.
     */
    private boolean mScrolling;

    public BiznessAdapter(Context context) {
        mBizness = new ArrayList<BiznessInfoObj>();
        mScrolling = false;
        
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mBizness == null ? 0 : mBizness.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for any position outside 0 to getCount() - 1.
        return mBizness.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply its position, so ids shift whenever setData changes the order of
        // entries.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            // Inflating with a null parent means the root element's layout attributes from the XML
            // are not turned into layout params.
            convertView = mInflater.inflate(R.layout.brilarix_dianpin_biz_list, null);
            
            holder = new ViewHolder();
            
            holder.nameTv = (TextView)convertView.findViewById(R.id.businessName);
            holder.pictureIv = (ImageView)convertView.findViewById(R.id.businessImg);
            holder.businessStar = (ImageView)convertView.findViewById(R.id.businessStar);
            holder.avgPrice = (TextView)convertView.findViewById(R.id.avgPrice);
            holder.productScore = (TextView)convertView.findViewById(R.id.productScore);
            holder.decorationScore = (TextView)convertView.findViewById(R.id.decorationScore);
            holder.serverScore = (TextView)convertView.findViewById(R.id.serverScore);
            holder.businessAddress = (TextView)convertView.findViewById(R.id.businessAddress);
            
            // Storing the holder as the tag is what lets a recycled convertView skip the lookups,
            // through the else branch.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
            
            // Clears any tag left on the picture view by the row it showed before, ahead of
            // binding it to this position.
            holder.pictureIv.setTag(null);
        }
        
        BiznessInfoObj biz = mBizness.get(position);
        
        holder.nameTv.setText(biz.getBusinessName());
        
        if (!mScrolling) {
            JApplication.mApp.displayImage(biz.getBusinessPictureUrl(),
                    holder.pictureIv);
        }
        
        // The rating image is loaded on every bind, unlike the picture above, which depends on
        // mScrolling.
        JApplication.mApp.displayImage(biz.getBusinessRatingImgUrl(),
                holder.businessStar);
        
        holder.avgPrice.setText(biz.getBusinessAvgPrice());
        
        // Each score is shown after a fixed text label with no separator, so a score of 8 reads as
        // the label followed directly by 8.
        holder.productScore.setText("口味" + biz.getBusinessProductScore());
        holder.decorationScore.setText("环境" + biz.getBusinessDecorationScore());
        holder.serverScore.setText("服务" + biz.getBusinessServerScore());
        
        holder.businessAddress.setText(biz.getBusinessAddress());
        
        return convertView;
    }

    public void setScrolling(boolean on) {
    }

    /**
     * Synchronized so that two setData calls cannot interleave their clear and addAll. A null list
     * is ignored and the current rows stay. The entries are copied into the adapter's own list, so
     * later changes to the caller's list do not show until setData is called again.
     */
    public synchronized void setData(ArrayList<BiznessInfoObj> bizs) {
        if (bizs == null) {
            return;
        }
        mBizness.clear();
        mBizness.addAll(bizs);
        notifyDataSetChanged();
    }
    
    /**
     * Caches one row's child views so that a recycled row can be rebound without searching the
     * view tree again.
     */
    class ViewHolder {
        TextView nameTv;
        ImageView pictureIv;
        ImageView businessStar;
        TextView avgPrice;
        TextView productScore;
        TextView decorationScore;
        TextView serverScore;
        TextView businessAddress;
    }
}
