/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 * This helper reads the phone's own Wi-Fi through Android's WifiManager.
 */
package com.xm.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

public class MyWifiManager {
	/** What Android reports when the current SSID cannot be read. */
	private static final String UNKNOWN_SSID = "<unknown ssid>";

	private final WifiManager mWifiManager;

	private MyWifiManager(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public static MyWifiManager getInstance(Context context) {
		return new MyWifiManager(context);
	}

	public WifiInfo getWifiInfo() {
		return mWifiManager.getConnectionInfo();
	}

	/** The current SSID as Android gives it (in quotes when it is text), or "<unknown ssid>". */
	public String getSSID() {
		WifiInfo info = getWifiInfo();
		return info == null || info.getSSID() == null ? UNKNOWN_SSID : info.getSSID();
	}

	/** The scan result of the network named ssid (quoted or not), or null. */
	public ScanResult getCurScanResult(String ssid) {
		List<ScanResult> results = mWifiManager.getScanResults();
		if (ssid == null || results == null) {
			return null;
		}
		String name = ssid.startsWith("\"") && ssid.endsWith("\"") && ssid.length() > 1 ? ssid.substring(1, ssid.length() - 1) : ssid;
		for (ScanResult result : results) {
			if (name.equals(result.SSID)) {
				return result;
			}
		}
		return null;
	}

	/** The DHCP lease of the current network; all zeros when there is none. */
	public DhcpInfo getDhcpInfo() {
		DhcpInfo info = mWifiManager.getDhcpInfo();
		return info != null ? info : new DhcpInfo();
	}

	public String getMacAddress() {
		WifiInfo info = getWifiInfo();
		return info == null ? null : info.getMacAddress();
	}
}
