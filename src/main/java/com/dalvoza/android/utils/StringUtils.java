package com.dalvoza.android.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

	/** 中国大陆手机号：1 开头、第二位 3-9，共 11 位 */
	private static final Pattern PHONE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

	/** null 或长度为 0 */
	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/** 逐字符比较，两者都为 null 时相等 */
	public static boolean equals(CharSequence a, CharSequence b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.length() != b.length()) {
			return false;
		}
		return a.toString().equals(b.toString());
	}

	/** 是否为中国大陆手机号 */
	public static boolean isPhoneValid(String mobileNum) {
		return mobileNum != null && PHONE_PATTERN.matcher(mobileNum).matches();
	}

	/** 以 separator 原样（非正则）分割；str 为 null 时返回空数组 */
	public static String[] split(String str, String separator) {
		if (str == null) {
			return new String[0];
		}
		return str.split(Pattern.quote(separator));
	}

	/** 截取 [start, end)，越界的下标收到字符串范围内；str 为 null 时返回 null */
	public static String substring(String str, int start, int end) {
		if (str == null) {
			return null;
		}
		int length = str.length();
		start = Math.max(0, Math.min(start, length));
		end = Math.max(start, Math.min(end, length));
		return str.substring(start, end);
	}

	/** 显示长度：中日韩等全角字符记 2，其余记 1；null 为 0 */
	public static int getStrLength(String str) {
		if (str == null) {
			return 0;
		}
		int length = 0;
		for (int i = 0; i < str.length(); i++) {
			length += str.charAt(i) > 0xFF ? 2 : 1;
		}
		return length;
	}
}
