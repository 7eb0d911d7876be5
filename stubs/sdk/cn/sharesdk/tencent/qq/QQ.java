/*
 * Plain stand-in for ShareSDK's QQ platform (third-party sign-in and share service), written from
 * the app's callers so the app's own code runs. Nothing leaves this machine.
 */
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

public class QQ extends Platform {
	public static final String NAME = "QQ";

	public QQ() {
		super(NAME);
	}
}
