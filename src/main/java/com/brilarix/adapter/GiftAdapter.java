/*
 * Shows gifts in a grid, each cell with an image, a name and a price label. The image is made
 * square using the width measured from the first drawn cell. That width is then kept in the shared
 * width field and reused for every later cell.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilarix.JApplication;
import com.brilarix.R;
import com.brilarix.entity.Gift;

import java.util.ArrayList;

public class GiftAdapter extends BaseAdapter {
    
    private Context mContext;
    private LayoutInflater mInflater;
    
    private ArrayList<Gift> mGiftList = new ArrayList<Gift>();
    /**
     * Measured width of a gift image in pixels; it stays 0 until the first pre-draw callback runs.
     */
    private int width;
    
    public GiftAdapter(Context context) {  
        mContext = context;
        mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override  
    public int getCount() {
        return mGiftList.size();
    }  
  
    @Override  
    public Object getItem(int position) {
    	
        // Returns the position itself, not the Gift, so callers that need the gift must index
        // their own list.
        return position;  
    }
  
    @Override  
    public long getItemId(int pos) {
        return pos; 
    }
    
    /**
     * A null list keeps the current gifts; otherwise the list is replaced with a copy and the grid
     * redrawn.
     */
    public void setData(ArrayList<Gift> gift) {
    	if (gift == null) {
    		return;
    	}
    	mGiftList.clear();
    	mGiftList.addAll(gift);
    	notifyDataSetChanged();
    }

    /**
     * Returns 0 until a cell has been drawn once.
     */
    public int getWidth() {
        return width;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        
        final ViewHolder holder;
        if (convertView == null) {  
            convertView = mInflater.inflate(R.layout.brilarix_gift_gridview_item, null);
            holder = new ViewHolder();
            
            holder.mGiftImg = (ImageView) convertView.findViewById(R.id.giftImg);
            holder.mGiftName = (TextView) convertView.findViewById(R.id.giftName);
            holder.mGiftPrice = (TextView) convertView.findViewById(R.id.giftPrice);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();  
        }  
        
        // make the gift image square, using its measured width once known
        if (width == 0) {
            // The width is not yet measured inside getView, so it is read just before drawing, once.
            holder.mGiftImg.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                
                @Override
                public boolean onPreDraw() {
                    // Removes itself first so it runs once per registration. Cells bound before
                    // the first draw each register their own listener, and each one writes the
                    // width it measured.
                    holder.mGiftImg.getViewTreeObserver().removeOnPreDrawListener(this);
                    // For example, a measured width of 120 makes the image 120 by 120.
                    width = holder.mGiftImg.getMeasuredWidth();
                    
                    android.widget.LinearLayout.LayoutParams params = 
                            new LinearLayout.LayoutParams(width,width);
                    holder.mGiftImg.setLayoutParams(params);
                    // Returning true lets the current draw go ahead with the new params.
                    return true;
                }
            });
        } else {
            // Once the width is known, new and recycled cells are sized directly, without waiting
            // for a draw.
            android.widget.LinearLayout.LayoutParams params =
                    new LinearLayout.LayoutParams(width,width);
            holder.mGiftImg.setLayoutParams(params);
        }
        
        
        JApplication.mApp.displayImage(mGiftList.get(position).getGiftUrl(),
        		holder.mGiftImg);
        holder.mGiftName.setText(mGiftList.get(position).getGiftName());
        // The price is followed directly by a fixed currency label, with no space.
        holder.mGiftPrice.setText(mGiftList.get(position).getGiftPrice() + "爱币");
        return convertView;  
    }
    
    class ViewHolder {
        ImageView mGiftImg;
        TextView mGiftName;
        TextView mGiftPrice;
    }
}
