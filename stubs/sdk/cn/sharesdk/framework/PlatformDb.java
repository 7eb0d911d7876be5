/*
 * Plain stand-in for ShareSDK (third-party sign-in and share service), written from the app's
 * callers so the app's own code runs. Nothing leaves this machine.
 */
package cn.sharesdk.framework;

/** The signed-in user of a platform, filled by a successful Platform.showUser. */
public class PlatformDb {
	private String mUserName;
	private String mToken;
	private String mUserIcon;

	void setUser(String userName, String token, String userIcon) {
		mUserName = userName;
		mToken = token;
		mUserIcon = userIcon;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getToken() {
		return mToken;
	}

	public String getUserIcon() {
		return mUserIcon;
	}
}
