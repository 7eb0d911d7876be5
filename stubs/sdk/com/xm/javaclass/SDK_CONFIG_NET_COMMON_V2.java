/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm.javaclass;

/** What a configured device reports about itself, marshalled by com.basic.G in st_N order. */
public class SDK_CONFIG_NET_COMMON_V2 {
	/** The device id (its MAC), NUL-padded. */
	public byte[] st_13_sMac = new byte[64];
	public int st_15_DeviceType;
}
