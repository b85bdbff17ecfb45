package com.brilarix.utils;

/**
 * 魅力等级。等级 n 从 MIN_SCORES[n] 分开始，等级从 0 起。
 */
public class CharismaLevel {

	private static final int[] MIN_SCORES = { 0, 50, 200, 500, 1000, 2000, 5000, 10000 };

	private static final String[] NAMES = { "路人", "新秀", "达人", "红人", "明星", "巨星", "天王",
			"传奇" };

	/** 分数所在的等级；负分算等级 0 */
	public static int score2Level(int score) {
		int level = 0;
		for (int i = 0; i < MIN_SCORES.length; i++) {
			if (score >= MIN_SCORES[i]) {
				level = i;
			}
		}
		return level;
	}

	/** 分数所在等级的下一级；已是最高级时仍为最高级 */
	public static int nextLevel(int score) {
		return Math.min(score2Level(score) + 1, MIN_SCORES.length - 1);
	}

	public static String getName(int level) {
		return NAMES[clamp(level)];
	}

	public static int getMinScore(int level) {
		return MIN_SCORES[clamp(level)];
	}

	private static int clamp(int level) {
		return Math.max(0, Math.min(level, MIN_SCORES.length - 1));
	}
}
