/*
 * Builds an insertion-ordered table of eight bracketed text tokens, each mapped to a drawable
 * resource, and lists those resources in the same order.
 */
package com.brilarix.entity;

import com.brilarix.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FaceAi {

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

    public FaceAi() {
		mFaceMap.put("[ai亲亲]", R.drawable.brilarix_face_ai_qinqin);

		mFaceMap.put("[ai哭]", R.drawable.brilarix_face_ai_ku);

		mFaceMap.put("[ai生气]", R.drawable.brilarix_face_ai_shengqi);

		mFaceMap.put("[ai困]", R.drawable.brilarix_face_ai_kun);

		mFaceMap.put("[ai发怒]", R.drawable.brilarix_face_ai_fanu);

		mFaceMap.put("[ai嗨]", R.drawable.brilarix_face_ai_hi);

		mFaceMap.put("[ai撇嘴]", R.drawable.brilarix_face_ai_piezui);

		mFaceMap.put("[ai赞]", R.drawable.brilarix_face_ai_zan);
    }
	
	public ArrayList<Integer> getResourceIds() {
		ArrayList<Integer> reList = new ArrayList<Integer>();
		for (Map.Entry<String, Integer> entry : mFaceMap.entrySet()) {
			reList.add(entry.getValue());
		}
		return reList;
	}
}
