/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm.utils;

import android.util.Log;

public class OutputDebug {

	public static void OutputDebugLogD(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void OutputDebugLogE(String tag, String msg) {
		Log.e(tag, msg);
	}
}
