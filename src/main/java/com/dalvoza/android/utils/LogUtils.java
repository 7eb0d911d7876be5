package com.dalvoza.android.utils;

import android.util.Log;

/**
 * 日志工具：只在 isDebug 为 true 时输出。
 * The tag may be a String, a Class, or any object (its class's simple name is used).
 */
public class LogUtils {

	/** 是否输出日志；应用在启动时设置 */
	public static boolean isDebug = true;

	public static void d(Object tag, String msg) {
		if (isDebug) {
			Log.d(getTagName(tag), String.valueOf(msg));
		}
	}

	public static void e(Object tag, String msg) {
		if (isDebug) {
			Log.e(getTagName(tag), String.valueOf(msg));
		}
	}

	private static String getTagName(Object tag) {
		if (tag == null) {
			return "LogUtils";
		} else if (tag instanceof String) {
			return (String) tag;
		} else if (tag instanceof Class) {
			return nameOf((Class<?>) tag);
		}
		return nameOf(tag.getClass());
	}

	/** Anonymous classes have an empty simple name, so their full name is used instead. */
	private static String nameOf(Class<?> clazz) {
		String name = clazz.getSimpleName();
		return name.length() == 0 ? clazz.getName() : name;
	}
}
