package com.brilarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brilarix.R;
import com.brilarix.entity.FaceQQ;

import java.util.ArrayList;

/**
 * One page of the QQ face grid: cells 0..19 hold the page's 20 faces in FaceQQ's put order, and
 * cell 20 is the delete key. The callers turn a tap into the face index page * 20 + position.
 */
public class FaceAdapter extends BaseAdapter {

	private static final int PAGE_SIZE = 20;

	private LayoutInflater mInflater;
	private ArrayList<Integer> mFaces = new ArrayList<Integer>();

	public FaceAdapter(Context context, int page) {
		mInflater = LayoutInflater.from(context);
		ArrayList<Integer> all = new ArrayList<Integer>(new FaceQQ().getFaceMap().values());
		for (int i = page * PAGE_SIZE; i < all.size() && i < (page + 1) * PAGE_SIZE; i++) {
			mFaces.add(all.get(i));
		}
	}

	@Override
	public int getCount() {
		// Always a full page plus the delete key, so the delete key stays at position 20.
		return PAGE_SIZE + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < mFaces.size() ? mFaces.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The empty cells of a short last page take no taps, since they have no face to insert.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position == PAGE_SIZE || position < mFaces.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.brilarix_chat_face_qq, null);
		}
		ImageView faceIv = (ImageView) convertView.findViewById(R.id.face_iv);
		convertView.findViewById(R.id.face_del_tv).setVisibility(position == PAGE_SIZE ? View.VISIBLE : View.GONE);
		if (position == PAGE_SIZE) {
			faceIv.setImageResource(R.drawable.brilarix_face_del_selector);
		} else if (position < mFaces.size()) {
			faceIv.setImageResource(mFaces.get(position));
		} else {
			faceIv.setImageDrawable(null);
		}
		return convertView;
	}
}
