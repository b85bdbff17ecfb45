package com.brilarix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brilarix.R;
import com.brilarix.entity.FaceAi;
import com.brilarix.entity.FaceDa;

import java.util.ArrayList;

/**
 * One page of a sticker grid, 8 stickers a page in the face map's put order. Type 0 is the FaceAi
 * set and type 1 the FaceDa set. The callers turn a tap into the index page * 8 + position.
 */
public class FaceBigAdapter extends BaseAdapter {

	private static final int PAGE_SIZE = 8;

	private LayoutInflater mInflater;
	private ArrayList<Integer> mFaces = new ArrayList<Integer>();

	public FaceBigAdapter(Context context, int page, int type) {
		mInflater = LayoutInflater.from(context);
		ArrayList<Integer> all = type == 0 ? new FaceAi().getResourceIds() : new FaceDa().getResourceIds();
		for (int i = page * PAGE_SIZE; i < all.size() && i < (page + 1) * PAGE_SIZE; i++) {
			mFaces.add(all.get(i));
		}
	}

	@Override
	public int getCount() {
		return mFaces.size();
	}

	@Override
	public Object getItem(int position) {
		return mFaces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.brilarix_chat_face_big, null);
		}
		ImageView faceIv = (ImageView) convertView.findViewById(R.id.face_iv);
		faceIv.setImageResource(mFaces.get(position));
		return convertView;
	}
}
