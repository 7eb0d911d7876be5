/*
 * Holds process-wide image upload settings, which are not final and so can be reassigned, and
 * looks up this app's own version name.
 */
package com.dalvoza.android.app;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用信息与图片上传尺寸
 */
public class AppUtils {

	/** 上传图片解码的目标宽度（px） */
	public static int UI_WIDTH = 720;
	/** 上传图片解码的目标高度（px） */
	public static int UI_HEIGHT = 1280;
	/** 上传图片的 JPEG 质量 */
	public static int IMG_QUALITY = 80;

	/** 当前应用的版本名，取不到时为 "" */
	public static String getVersionName(Context context) {
		try {
			String versionName = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			// A null versionName is turned into "", the same result as the not-found case.
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
