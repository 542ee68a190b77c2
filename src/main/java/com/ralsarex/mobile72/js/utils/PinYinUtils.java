/*
 * Turns names into uppercase, space-separated pinyin sort keys, using one shared pinyin4j format
 * that is set up once in a static block. It also maps a key's first letter to a group label.
 */
package com.ralsarex.mobile72.js.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 联系人按拼音排序：汉字转拼音（pinyin4j）生成排序键和首字母分组
 */
public class PinYinUtils {

	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();

	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// With WITH_V, ü is written as V, so 吕 gives LV.
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	/**
	 * 排序键：每个汉字换成大写全拼（多音字取第一个读音），字之间以空格分开；
	 * 字母、数字等其它字符原样（字母转大写）保留。例如 "张三" → "ZHANG SAN"，"Tom李" → "TOM LI"
	 */
	public static String initSortKey(String name) throws BadHanyuPinyinOutputFormatCombination {
		StringBuilder sb = new StringBuilder();
		boolean lastWasPinyin = false;
		for (char c : name.trim().toCharArray()) {
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			if (pinyins != null && pinyins.length > 0) {
				// A space goes in only when the builder does not already end in one, so "李 四"
				// keeps a single space and gives "LI SI".
				if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ' ') {
					sb.append(' ');
				}
				sb.append(pinyins[0]);
				lastWasPinyin = true;
			} else {
				// Whitespace after a syllable is copied as it is, and any other character gets one
				// separating space, so "李A" gives "LI A".
				if (lastWasPinyin && !Character.isWhitespace(c)) {
					sb.append(' ');
				}
				sb.append(Character.toUpperCase(c));
				lastWasPinyin = false;
			}
		}
		return sb.toString();
	}

	/**
	 * 分组字母：排序键首字符为 A-Z 时取该字母，否则为 "#"
	 */
	public static String getCategoryLabel(String sortKey) {
		if (sortKey != null && sortKey.length() > 0) {
			char first = sortKey.charAt(0);
			// Only ASCII A–Z count, so a key that starts with a digit or with a letter from
			// another script goes under "#".
			if (first >= 'A' && first <= 'Z') {
				return String.valueOf(first);
			}
		}
		return "#";
	}
}
