/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 * No sound is recorded or sent: the intercom only records whether it is talking.
 */
package com.xm.audio;

import android.content.Context;
import android.os.Handler;

public class VoiceIntercom {
	private volatile boolean mTalking;

	public VoiceIntercom(Handler handler, AudioParam audioParam, Context context) {
	}

	/** Would open the microphone; the stand-in has nothing to open. */
	public boolean prepare() {
		return true;
	}

	/** Starts talking over the intercom session voiceHandle (from NetSdk.StartVoiceComMR). */
	public void start(long voiceHandle) {
		mTalking = true;
	}

	public void stop() {
		mTalking = false;
	}

	public void release() {
		mTalking = false;
	}

	public boolean isTalking() {
		return mTalking;
	}
}
