package com.brilarix.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * 敏感词过滤。词表随应用发布（classpath 资源 dirtywords.txt，一行一个词），
 * 调用方还可用 addKeywords 追加自己的词。
 */
public class DirtyFilter {

	private static final String TAG = DirtyFilter.class.getSimpleName();
	private static final String WORDS_RESOURCE = "dirtywords.txt";

	private ArrayList<String> mKeywords = new ArrayList<String>();

	public DirtyFilter(Context context) {
		InputStream in = getClass().getClassLoader().getResourceAsStream(WORDS_RESOURCE);
		if (in == null) {
			Log.e(TAG, WORDS_RESOURCE + " not found");
			return;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() > 0 && !line.startsWith("#")) {
					mKeywords.add(line.toLowerCase(Locale.CHINA));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public void addKeywords(String[] keywords) {
		for (String k : keywords) {
			if (k != null && k.trim().length() > 0) {
				mKeywords.add(k.trim().toLowerCase(Locale.CHINA));
			}
		}
	}

	/**
	 * 返回 text 中出现的第一个敏感词（不分大小写），没有时返回 null；text 为 null 时也返回 null。
	 */
	public String firstDirtyWord(String text) {
		if (text == null) {
			return null;
		}
		String lower = text.toLowerCase(Locale.CHINA);
		for (String k : mKeywords) {
			if (lower.contains(k)) {
				return k;
			}
		}
		return null;
	}
}
