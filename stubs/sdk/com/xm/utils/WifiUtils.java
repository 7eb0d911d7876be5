/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm.utils;

public class WifiUtils {
	public static final int ENC_NONE = 0;
	public static final int ENC_WPA = 1;
	public static final int ENC_WPA2 = 2;
	/** WEP: its keys are 10 or 26 characters, which the add-device screens check. */
	public static final int ENC_WEP = 3;

	/** The encryption of a network from its ScanResult.capabilities, e.g. "[WPA2-PSK-CCMP][ESS]". */
	public static int getEncrypType(String capabilities) {
		if (capabilities == null) {
			return ENC_NONE;
		}
		if (capabilities.contains("WEP")) {
			return ENC_WEP;
		}
		if (capabilities.contains("WPA2") || capabilities.contains("RSN")) {
			return ENC_WPA2;
		}
		if (capabilities.contains("WPA")) {
			return ENC_WPA;
		}
		return ENC_NONE;
	}
}
