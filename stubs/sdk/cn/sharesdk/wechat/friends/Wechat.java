/*
 * Plain stand-in for ShareSDK's WeChat (friends) platform (third-party sign-in and share service), written from
 * the app's callers so the app's own code runs. Nothing leaves this machine.
 */
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;

public class Wechat extends Platform {
	public static final String NAME = "Wechat";

	public Wechat() {
		super(NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
