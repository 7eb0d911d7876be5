/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm;

/** The device to log in to; login fills ChanNum and DigChannel. */
public class DevInfo {
	public String Ip;
	public int TCPPort;
	public byte[] UserName;
	public String PassWord;
	public int Socketstyle;
	public int DigChannel;
	public int ChanNum;
}
