/*
 * Plain stand-in for the feeder camera's SDK (XM NetSdk: device login, live video, voice
 * intercom and Wi-Fi config), written from the app's callers so the app's own code runs.
 */
package com.xm.dialog;

import android.app.Dialog;
import android.content.Context;

/** The device search dialog. */
public class RadarSearchDevicesDlg extends Dialog {

	public RadarSearchDevicesDlg(Context context) {
		super(context);
	}

	public void onDismiss() {
		dismiss();
	}
}
