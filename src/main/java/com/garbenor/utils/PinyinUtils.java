package com.garbenor.utils;

import android.text.TextUtils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * 取名字的拼音首字母，用于通讯录等列表按字母分组。
 */
public class PinyinUtils {

	/**
	 * The upper-case initial of the name's first character: a Latin letter as it is, a Chinese
	 * character by its (first) pinyin reading, e.g. "张三" gives "Z". Anything else, and an empty
	 * or null name, gives "#".
	 */
	public static String getFirstSpell(String name) {
		if (TextUtils.isEmpty(name)) {
			return "#";
		}
		char c = name.trim().length() > 0 ? name.trim().charAt(0) : ' ';
		if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
			return String.valueOf(Character.toUpperCase(c));
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		try {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, format);
			if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
				char first = pinyins[0].charAt(0);
				if (first >= 'A' && first <= 'Z') {
					return String.valueOf(first);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "#";
	}
}
