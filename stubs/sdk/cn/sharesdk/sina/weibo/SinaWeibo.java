/*
 * Plain stand-in for ShareSDK's Sina Weibo platform (third-party sign-in and share service), written from
 * the app's callers so the app's own code runs. Nothing leaves this machine.
 */
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {
	public static final String NAME = "SinaWeibo";

	public SinaWeibo() {
		super(NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
