/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm.utils;

public class VerificationUtils {

	/** True when s is not empty and holds only ASCII letters and digits. */
	public static boolean isNumerOrLetter2(String s) {
		return s != null && s.matches("[A-Za-z0-9]+");
	}
}
