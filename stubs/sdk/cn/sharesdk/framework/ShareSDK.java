/*
 * Plain stand-in for ShareSDK (third-party sign-in and share service), written from the app's
 * callers so the app's own code runs. Nothing leaves this machine: sign-in answers the user a
 * test or a try has set here, and shares are recorded, not sent.
 */
package cn.sharesdk.framework;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {
	/** Results for {@link #setNextShareResult(int)}. */
	public static final int SHARE_COMPLETE = 0;
	public static final int SHARE_ERROR = 1;
	public static final int SHARE_CANCEL = 2;

	/** platform name -> {userName, token, icon} */
	private static final Map<String, String[]> sUsers = new HashMap<>();
	private static int sNextShareResult = SHARE_COMPLETE;
	private static Platform.ShareParams sLastShareParams;

	public static void initSDK(Context context) {
		// Nothing to set up: the stand-in has no app key or server.
	}

	/** The named platform, or null for a name this stand-in does not know. */
	public static Platform getPlatform(String name) {
		if (name == null) {
			return null;
		}
		switch (name) {
		case SinaWeibo.NAME:
			return new SinaWeibo();
		case Wechat.NAME:
			return new Wechat();
		case WechatMoments.NAME:
			return new WechatMoments();
		case QQ.NAME:
			return new QQ();
		case QZone.NAME:
			return new QZone();
		default:
			return null;
		}
	}

	/** Signs a user in on a platform for later showUser calls; a null userName signs it out. */
	public static synchronized void setSignedInUser(String platformName, String userName, String token, String icon) {
		if (userName == null) {
			sUsers.remove(platformName);
		} else {
			sUsers.put(platformName, new String[]{userName, token, icon});
		}
	}

	/** How the next share ends (SHARE_COMPLETE, SHARE_ERROR or SHARE_CANCEL); later ones complete. */
	public static synchronized void setNextShareResult(int result) {
		sNextShareResult = result;
	}

	/** The params of the last share, or null. */
	public static synchronized Platform.ShareParams getLastShareParams() {
		return sLastShareParams;
	}

	/** Forgets signed-in users, the last share and a pending share result. */
	public static synchronized void reset() {
		sUsers.clear();
		sNextShareResult = SHARE_COMPLETE;
		sLastShareParams = null;
	}

	static synchronized String[] signedInUser(String platformName) {
		return sUsers.get(platformName);
	}

	/** Records the share and answers how it ends. */
	static synchronized int takeShareResult(Platform.ShareParams params) {
		sLastShareParams = params;
		int result = sNextShareResult;
		sNextShareResult = SHARE_COMPLETE;
		return result;
	}
}
