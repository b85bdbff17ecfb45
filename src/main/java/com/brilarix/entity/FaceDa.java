/*
 * Builds an insertion-ordered table of ten bracketed text tokens, each mapped to a drawable
 * resource, and lists those resources in the order they were added.
 */
package com.brilarix.entity;

import com.brilarix.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FaceDa {

    /**
     * A LinkedHashMap keeps put order, which gives getResourceIds a stable sequence.
     */
    private LinkedHashMap<String, Integer> mFaceMap = new LinkedHashMap<String, Integer>();

	/**
	 * Returns the live map, so a caller's edits change what getResourceIds returns.
	 */
	public LinkedHashMap<String, Integer> getFaceMap() {
		return mFaceMap;
	}

	/**
	 * Stores the caller's instance itself, so later changes by either side show up here.
	 */
	public void setFaceMapRef(LinkedHashMap<String, Integer> faceMap) {
		this.mFaceMap = faceMap;
	}

    public FaceDa() {
		mFaceMap.put("[da色]", R.drawable.brilarix_face_da_se);

		mFaceMap.put("[da哈喽]", R.drawable.brilarix_face_da_hello);

		mFaceMap.put("[da伤心]", R.drawable.brilarix_face_da_shagnxin);

		mFaceMap.put("[da哼]", R.drawable.brilarix_face_da_heng);

		mFaceMap.put("[da亲亲]", R.drawable.brilarix_face_da_qinqin);

		mFaceMap.put("[da呲牙]", R.drawable.brilarix_face_da_ciya);

		mFaceMap.put("[da哈哈]", R.drawable.brilarix_face_da_haha);

		mFaceMap.put("[da大哭]", R.drawable.brilarix_face_da_daku);

		mFaceMap.put("[da啊]", R.drawable.brilarix_face_da_a);

		mFaceMap.put("[da怒骂]", R.drawable.brilarix_face_da_numa);
    }
	
	/**
	 * Collects values in map iteration order; an empty map gives an empty list.
	 */
	public ArrayList<Integer> getResourceIds() {
		ArrayList<Integer> reList = new ArrayList<Integer>();
		for (Map.Entry<String, Integer> entry : mFaceMap.entrySet()) {
			reList.add(entry.getValue());
		}
		return reList;
	}
}
