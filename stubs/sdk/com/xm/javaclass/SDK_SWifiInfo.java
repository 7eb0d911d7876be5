/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm.javaclass;

/**
 * The Wi-Fi settings sent to the device, marshalled by com.basic.G in st_N order: strings are
 * NUL-padded byte arrays, ints 4 bytes little-endian.
 */
public class SDK_SWifiInfo {
	public byte[] st_0_wifiSsid = new byte[36];
	public byte[] st_1_wifiPassword = new byte[64];
	public byte[] st_2_wifiMac = new byte[32];
	public byte[] st_3_wifiGateWay = new byte[16];
	public byte[] st_4_wifiSubmark = new byte[16];
	public byte[] st_5_wifiDNS1 = new byte[16];
	public byte[] st_6_wifiDNS2 = new byte[16];
	public int st_7_wifiEncMode;
	public byte[] st_8_mobileIp = new byte[16];
	public byte[] st_9_mobileMac = new byte[32];
}
