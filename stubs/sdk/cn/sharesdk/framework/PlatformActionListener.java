/*
 * Plain stand-in for ShareSDK (third-party sign-in and share service), written from the app's
 * callers so the app's own code runs. Nothing leaves this machine.
 */
package cn.sharesdk.framework;

import java.util.HashMap;

/** Result of a platform action (showUser, share), delivered on the main looper. */
public interface PlatformActionListener {

	void onComplete(Platform platform, int action, HashMap<String, Object> res);

	void onError(Platform platform, int action, Throwable t);

	void onCancel(Platform platform, int action);
}
