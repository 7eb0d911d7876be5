/*
 * Plain stand-in for ShareSDK's QZone platform (third-party sign-in and share service), written from
 * the app's callers so the app's own code runs. Nothing leaves this machine.
 */
package cn.sharesdk.tencent.qzone;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {
	public static final String NAME = "QZone";

	public QZone() {
		super(NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
