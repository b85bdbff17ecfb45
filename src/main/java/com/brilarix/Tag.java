/*
 * Holds one user's selected tags as a bit mask over an 18-entry word list chosen by gender, and
 * turns the set bits back into list indices. addTag and minusTag change the bits; getTagIndice
 * reads all 64 bits, and the valid-index and count methods filter its result.
 */
package com.brilarix;

import java.util.ArrayList;

/**
 * 个人标签 / 择偶标签。标签集合按性别区分（1 男，其他为女），所选标签存成一个 long：
 * 第 n 位为 1 表示选了集合中的第 n 个标签，与 RegisterTagActivity 网格的位置一致。
 */
public class Tag {

	private static final String[] FEMALE_TAGS = { "温柔", "可爱", "文艺", "独立", "爱笑", "顾家",
			"知性", "活泼", "善良", "吃货", "运动", "爱旅行", "宅", "孝顺", "大方", "时尚", "安静",
			"浪漫" };

	private static final String[] MALE_TAGS = { "成熟", "幽默", "阳光", "稳重", "有责任心", "上进",
			"体贴", "顾家", "运动", "浪漫", "孝顺", "大方", "靠谱", "健身", "文艺", "技术宅",
			"爱旅行", "会做饭" };

	private String[] mTags;
	private long mCurrTagValue;

	public Tag(int gender) {
		mTags = gender == 1 ? MALE_TAGS : FEMALE_TAGS;
	}

	public void setCurrTagValue(long value) {
		mCurrTagValue = value;
	}

	public long getCurrTagValue() {
		return mCurrTagValue;
	}

	/**
	 * bit is a mask, not an index: pass 1L << 3 to select the fourth tag, and several bits may be
	 * set at once.
	 */
	public void addTag(long bit) {
		mCurrTagValue |= bit;
	}

	public void minusTag(long bit) {
		mCurrTagValue &= ~bit;
	}

	/** 集合中的标签个数 */
	public int getCount() {
		return mTags.length;
	}

	public String getTagAt(int position) {
		return getTagValue(position);
	}

	/** 下标对应的标签文字；下标不在集合内时为 null */
	public String getTagValue(int index) {
		if (index < 0 || index >= mTags.length)
			return null;
		return mTags[index];
	}

	/**
	 * 每个置位的位给出一项，按位从低到高：集合内的位给出其下标，集合外的位给出 -1。
	 */
	public int[] getTagIndice() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		// Scans all 64 bits, so a value of 0b101 gives [0, 2], and bit 20 set against 18 tags adds
		// a -1.
		for (int i = 0; i < 64; i++) {
			if ((mCurrTagValue & (1L << i)) != 0) {
				list.add(i < mTags.length ? i : -1);
			}
		}
		int[] indice = new int[list.size()];
		for (int i = 0; i < indice.length; i++) {
			indice[i] = list.get(i);
		}
		return indice;
	}

	/** 只含集合内已选标签的下标 */
	public int[] getValidTagIndice() {
		// Two passes: the first counts the non-negative entries to size the array, and the second
		// copies them in order.
		int n = 0;
		int[] indice = getTagIndice();
		for (int i : indice) {
			if (i >= 0)
				n++;
		}
		int[] valid = new int[n];
		n = 0;
		for (int i : indice) {
			if (i >= 0)
				valid[n++] = i;
		}
		return valid;
	}

	/** 已选标签的个数（只计集合内的） */
	public int getTagNumber() {
		return getValidTagIndice().length;
	}
}
