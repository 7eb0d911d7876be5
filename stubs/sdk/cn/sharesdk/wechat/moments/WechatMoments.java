/*
 * Plain stand-in for ShareSDK's WeChat Moments platform (third-party sign-in and share service), written from
 * the app's callers so the app's own code runs. Nothing leaves this machine.
 */
package cn.sharesdk.wechat.moments;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {
	public static final String NAME = "WechatMoments";

	public WechatMoments() {
		super(NAME);
	}

	public static class ShareParams extends Platform.ShareParams {
	}
}
