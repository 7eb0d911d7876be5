/*
 * Plain stand-in for Baidu Cloud Push (a push-notification service), written from the app's
 * callers so the app's own code runs. No push arrives; it only records whether push is working.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushManager {
	private static volatile boolean sPushEnabled;

	public static void resumeWork(Context context) {
		sPushEnabled = true;
	}

	public static void stopWork(Context context) {
		sPushEnabled = false;
	}

	/** Whether the last call was resumeWork (true) or stopWork (false). */
	public static boolean isPushEnabled() {
		return sPushEnabled;
	}
}
