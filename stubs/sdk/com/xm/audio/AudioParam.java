/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm.audio;

/** Audio format of the intercom. */
public class AudioParam {
	public int mFrequency;
	public int mChannel;
	public int mSampBit;
}
