/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm;

/** The channel and stream to play. */
public class ChnInfo {
	public int nStream;
	public int ChannelNo;
}
