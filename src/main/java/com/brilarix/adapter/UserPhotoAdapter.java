/*
 * Binds a list of picture URL strings to item views in an Android list or grid, and loads each
 * image through the application's shared image loader. Each new row inflates the configured layout
 * once and keeps its photo, failure-label and delete views in a holder stored as the view's tag. A
 * URL that starts with the audit-fail prefix shows the failure label, and the image is loaded from
 * the URL with that prefix removed. When the layout has a delete view, a click on it passes the
 * row's URL to the optional delete callback, and the first row never shows that button.
 */
package com.brilarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilarix.Constants;
import com.brilarix.JApplication;
import com.brilarix.R;

import java.util.ArrayList;

public class UserPhotoAdapter extends BaseAdapter {

    /**
     * The caller's list is held by reference. update replaces it, and a null list counts as zero
     * rows.
     */
    private ArrayList<String> mPhotoList;

    private LayoutInflater mInflater;
    /**
     * Layout inflated for each new row. The two shorter constructors use the default photo item
     * layout, and the other two take it from the caller.
     */
    private int mItemLayoutId;
    private Context context;
    /**
     * Set only by the four-argument constructor. While it is null, clicks on the delete view do
     * nothing.
     */
    private IDeleteCallback mDeleteCallback;
    public UserPhotoAdapter(Context context, int widthForPicture,
                            ArrayList<String> pictureUrls) {
        this.context = context;

        this.mPhotoList = pictureUrls;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mItemLayoutId = R.layout.brilarix_user_photo_item;
    }

    public UserPhotoAdapter(Context context, ArrayList<String> pictureUrls) {
        this.context = context;

        this.mPhotoList = pictureUrls;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mItemLayoutId = R.layout.brilarix_user_photo_item;
    }

    public UserPhotoAdapter(Context context, ArrayList<String> pictureUrls,
                            int layoutId) {
        this.context = context;

        this.mPhotoList = pictureUrls;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mItemLayoutId = layoutId;
    }
    public UserPhotoAdapter(Context context, ArrayList<String> pictureUrls,
                            int layoutId,IDeleteCallback delCallback) {
        this.context = context;

        this.mPhotoList = pictureUrls;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mItemLayoutId = layoutId;
        mDeleteCallback = delCallback;
    }
    /**
     * Swaps in the new list and notifies attached views so they rebind. Passing null leaves zero
     * rows.
     */
    public void update(ArrayList<String> pictureUrls)
    {
        this.mPhotoList = pictureUrls;
        this.notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        if (mPhotoList == null) {
            return 0;
        }
        return mPhotoList.size();
    }

    @Override
    public Object getItem(int position) {
        // Expects a position below getCount, so the list must be non-null when this is called.
        return mPhotoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = mInflater.inflate(mItemLayoutId, null);
            holder = new ViewHolder();
            // The view lookups run only when a row is first inflated. Recycled rows read the same
            // views back from the tag.
            holder.photo = (ImageView) convertView.findViewById(R.id.user_photo);
            holder.failedTv = (TextView)convertView.findViewById(R.id.checking_fail);
            holder.deleteIv = (ImageView)convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // Clears any tag left on the recycled photo view before its new image is requested.
            holder.photo.setTag(null);
        }

        String  picUrl = mPhotoList.get(position);
        
        // A stored URL made of the prefix followed by path p shows the failure label and loads
        // just p. Any other URL hides the label and is loaded unchanged.
        if (picUrl.startsWith(Constants.AUDIT_FAIL_PREFIX)) {
            holder.failedTv.setVisibility(View.VISIBLE);
            JApplication.mApp.displayImage(picUrl.substring(Constants.AUDIT_FAIL_PREFIX.length()), holder.photo);
        }
        else {
            holder.failedTv.setVisibility(View.GONE);
            JApplication.mApp.displayImage(picUrl, holder.photo);
        }
        final ViewHolder viewHolder = holder;
        // The delete view is optional. A layout without R.id.delete leaves it null, and this whole
        // block is skipped.
        if (holder.deleteIv != null)
        {
            // Visibility is set on every bind because a recycled view may last have shown either
            // the first row or a later one.
            if (position == 0)	//头像不要删除键
            {
                holder.deleteIv.setVisibility(View.GONE);
            }
            else
            {
                holder.deleteIv.setVisibility(View.VISIBLE);
            }
            // The URL is kept on the view's tag, so the click handler reads whatever URL the row
            // shows at click time.
            holder.deleteIv.setTag(picUrl);
            holder.deleteIv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    if (mDeleteCallback != null)
                    {
                        String url = (String)viewHolder.deleteIv.getTag();
                        if (url != null)
                        {
                            mDeleteCallback.delete(url);
                        }
                    }
                }
            });
        }
        return convertView;
    }
    class ViewHolder {
        ImageView photo;
        ImageView deleteIv;
        TextView failedTv;
    }
    /**
     * Implemented by whoever owns the list. It receives the URL exactly as stored, including any
     * audit-fail prefix.
     */
    public interface IDeleteCallback{
        void delete(String url);
    }
}
