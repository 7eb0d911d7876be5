/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm;

public class GlobalData {
	/** The current login handle, 0 when not logged in. */
	public static long mLoginId;
}
