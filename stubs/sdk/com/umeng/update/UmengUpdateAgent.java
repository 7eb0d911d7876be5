/*
 * Plain stand-in for Umeng's app update check (an online update service), written from the app's
 * callers so the app's own code runs. There is no update service here, so it does nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	/** Would ask the update service for a newer build; there is none here. */
	public static void update(Context context) {
	}
}
