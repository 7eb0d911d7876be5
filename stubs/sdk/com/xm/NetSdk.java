/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 * The device answers at 127.0.0.1:34567, the local end of the video tunnel
 * (see com.vveye.T2u); the Wi-Fi config "finds" the device set by setWifiConfigDevice.
 */
package com.xm;

import android.os.Handler;
import android.os.Looper;

import com.basic.G;
import com.xm.javaclass.SDK_CONFIG_NET_COMMON_V2;
import com.xm.javaclass.SDK_SWifiInfo;

public class NetSdk {
	private static final String VIDEO_HOST = "127.0.0.1";
	private static final int VIDEO_PORT = 34567;
	/** How long the Wi-Fi config takes to find the device. */
	public static final long WIFI_CONFIG_DELAY_MS = 1000;

	private static final NetSdk sInstance = new NetSdk();
	private static String sWifiConfigDevice = "02:00:00:00:00:01";
	private static SDK_SWifiInfo sLastWifiConfig;

	private long mNextHandle = 1;
	private long mLoginId;
	private long mVoiceHandle;
	private OnFunOnWifiConfigResult mWifiConfigListener;
	private Handler mWifiConfigHandler;
	private Runnable mWifiConfigResult;

	public static void DevInit() {
	}

	public static NetSdk getInstance() {
		return sInstance;
	}

	/**
	 * The MAC the next Wi-Fi config reports as the device id; "" reports a device without one,
	 * null finds no device at all.
	 */
	public static synchronized void setWifiConfigDevice(String mac) {
		sWifiConfigDevice = mac;
	}

	/** The Wi-Fi settings the last StartWifiConfig sent, or null. */
	public static synchronized SDK_SWifiInfo getLastWifiConfig() {
		return sLastWifiConfig;
	}

	/** The stand-in raises no alarms. */
	public void onStopAlarmMsg(boolean stop) {
	}

	public void setOnAlarmListener(OnAlarmListener listener) {
	}

	public void SetupAlarmChan(long loginId) {
	}

	/** The stand-in's device never drops the connection. */
	public void setOnDisConnectListener(OnDisConnectListener listener) {
	}

	/** A login handle (> 0) for the device at 127.0.0.1:34567, else 0 with error[0] = -1. */
	public synchronized long onLoginDevNat(int wndIndex, DevInfo devInfo, int[] error, int socketStyle) {
		if (VIDEO_HOST.equals(devInfo.Ip) && devInfo.TCPPort == VIDEO_PORT) {
			devInfo.ChanNum = 1;
			devInfo.DigChannel = 0;
			mLoginId = mNextHandle++;
			return mLoginId;
		}
		if (error != null && error.length > 0) {
			error[0] = -1;
		}
		return 0;
	}

	/** A play handle (> 0) when loginId is the current login, else 0. */
	public synchronized long onRealPlay(int wndIndex, long loginId, ChnInfo chnInfo) {
		return loginId != 0 && loginId == mLoginId ? mNextHandle++ : 0;
	}

	public void SetVBufferCount(int count) {
	}

	public void setDataCallback(long playHandle) {
	}

	public void setReceiveCompleteVData(int wndIndex, boolean complete) {
	}

	public void onStopRealPlay(long playHandle) {
	}

	/** Opens the voice intercom: a handle (> 0) when loginId is the current login, else 0. */
	public synchronized long StartVoiceComMR(long loginId, int mode) {
		if (loginId == 0 || loginId != mLoginId) {
			return 0;
		}
		mVoiceHandle = mNextHandle++;
		return mVoiceHandle;
	}

	public synchronized void StopVoiceCom(long voiceHandle) {
		if (voiceHandle == mVoiceHandle) {
			mVoiceHandle = 0;
		}
	}

	public synchronized boolean isVoiceComOpen() {
		return mVoiceHandle != 0;
	}

	public synchronized void setOnFunOnWifiConfigResult(OnFunOnWifiConfigResult listener) {
		mWifiConfigListener = listener;
	}

	/**
	 * Sends the Wi-Fi settings (an SDK_SWifiInfo marshalled by G) to a device in pairing mode.
	 * After WIFI_CONFIG_DELAY_MS the listener gets, on the main looper, onResult(0, bytes) with
	 * an SDK_CONFIG_NET_COMMON_V2 whose st_13_sMac is the device's MAC.
	 */
	public synchronized void StartWifiConfig(byte[] wifiInfo) {
		SDK_SWifiInfo info = new SDK_SWifiInfo();
		G.BytesToObj(info, wifiInfo);
		final String mac;
		synchronized (NetSdk.class) {
			sLastWifiConfig = info;
			mac = sWifiConfigDevice;
		}
		StopWifiConfig();
		if (mac == null) {
			return;
		}
		mWifiConfigHandler = new Handler(Looper.getMainLooper());
		mWifiConfigResult = new Runnable() {
			@Override
			public void run() {
				OnFunOnWifiConfigResult listener;
				synchronized (NetSdk.this) {
					if (mWifiConfigResult != this) {
						return;
					}
					mWifiConfigResult = null;
					listener = mWifiConfigListener;
				}
				SDK_CONFIG_NET_COMMON_V2 device = new SDK_CONFIG_NET_COMMON_V2();
				G.SetValue(device.st_13_sMac, mac);
				if (listener != null) {
					listener.onResult(0, G.ObjToBytes(device));
				}
			}
		};
		mWifiConfigHandler.postDelayed(mWifiConfigResult, WIFI_CONFIG_DELAY_MS);
	}

	public synchronized void StopWifiConfig() {
		if (mWifiConfigResult != null) {
			mWifiConfigHandler.removeCallbacks(mWifiConfigResult);
			mWifiConfigResult = null;
		}
	}

	public interface OnAlarmListener {
		void onAlarm(long loginId, int channel, int event, int status, int[] time);
	}

	public interface OnDisConnectListener {
		void onDisConnect(int channel, long loginId, byte[] ip, long port);
	}

	public interface OnFunOnWifiConfigResult {
		void onResult(int configError, byte[] devInfo);
	}
}
