package com.garbenor.utils;

/**
 * 判断输入中是否含有 emoji 表情（服务端保存的字段不接受表情）。
 */
public class EmojiUtils {

	/**
	 * True when the text holds at least one emoji: pictographs and emoticons (U+1F000 to
	 * U+1FAFF), the symbol and dingbat blocks (U+2300 to U+23FF, U+2600 to U+27BF, U+2B00 to
	 * U+2BFF), a few single marks (U+203C, U+2049, U+3030, U+303D, U+3297, U+3299), the emoji
	 * variation selector U+FE0F and the joiner U+200D. Chinese text, Latin text and digits are
	 * not emoji. A null text has none.
	 */
	public static boolean isContainsEmoji(String source) {
		if (source == null) {
			return false;
		}
		int i = 0;
		while (i < source.length()) {
			int cp = source.codePointAt(i);
			if (isEmoji(cp)) {
				return true;
			}
			i += Character.charCount(cp);
		}
		return false;
	}

	private static boolean isEmoji(int cp) {
		return (cp >= 0x1F000 && cp <= 0x1FAFF)
				|| (cp >= 0x2300 && cp <= 0x23FF)
				|| (cp >= 0x2600 && cp <= 0x27BF)
				|| (cp >= 0x2B00 && cp <= 0x2BFF)
				|| cp == 0x203C || cp == 0x2049
				|| cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299
				|| cp == 0xFE0F || cp == 0x200D;
	}
}
