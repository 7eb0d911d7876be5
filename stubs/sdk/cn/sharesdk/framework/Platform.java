/*
 * Plain stand-in for ShareSDK (third-party sign-in and share service), written from the app's
 * callers so the app's own code runs. Nothing leaves this machine.
 */
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/** A sign-in/share platform. Results reach the listener on the main looper. */
public class Platform {
	public static final int SHARE_WEBPAGE = 4;
	public static final int ACTION_USER_INFOR = 8;
	public static final int ACTION_SHARE = 9;

	private final String mName;
	private final PlatformDb mDb = new PlatformDb();
	private PlatformActionListener mListener;

	protected Platform(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public PlatformDb getDb() {
		return mDb;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	/** Client (SSO) or web sign-in: the stand-in signs in the same way for both. */
	public void SSOSetting(boolean disable) {
	}

	/** Completes with the user set through ShareSDK.setSignedInUser, else reports an error. */
	public void showUser(String account) {
		String[] user = ShareSDK.signedInUser(mName);
		if (user == null) {
			deliver(ShareSDK.SHARE_ERROR, ACTION_USER_INFOR, null, new IllegalStateException("no user signed in to " + mName));
			return;
		}
		mDb.setUser(user[0], user[1], user[2]);
		HashMap<String, Object> res = new HashMap<>();
		res.put("nickname", user[0]);
		res.put("icon", user[2]);
		deliver(ShareSDK.SHARE_COMPLETE, ACTION_USER_INFOR, res, null);
	}

	/** Records the share; it completes unless ShareSDK.setNextShareResult said otherwise. */
	public void share(ShareParams params) {
		int result = ShareSDK.takeShareResult(params);
		deliver(result, ACTION_SHARE, new HashMap<String, Object>(), new RuntimeException("share to " + mName + " failed"));
	}

	private void deliver(final int result, final int action, final HashMap<String, Object> res, final Throwable t) {
		final PlatformActionListener listener = mListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (result == ShareSDK.SHARE_COMPLETE) {
					listener.onComplete(Platform.this, action, res);
				} else if (result == ShareSDK.SHARE_CANCEL) {
					listener.onCancel(Platform.this, action);
				} else {
					listener.onError(Platform.this, action, t);
				}
			}
		});
	}

	/** What is shared; each platform's ShareParams takes the same fields. */
	public static class ShareParams {
		private int mShareType;
		private String mTitle;
		private String mTitleUrl;
		private String mText;
		private String mImageUrl;
		private String mUrl;
		private String mSite;
		private String mSiteUrl;

		public void setShareType(int shareType) { mShareType = shareType; }
		public void setTitle(String title) { mTitle = title; }
		public void setTitleUrl(String titleUrl) { mTitleUrl = titleUrl; }
		public void setText(String text) { mText = text; }
		public void setImageUrl(String imageUrl) { mImageUrl = imageUrl; }
		public void setUrl(String url) { mUrl = url; }
		public void setSite(String site) { mSite = site; }
		public void setSiteUrl(String siteUrl) { mSiteUrl = siteUrl; }

		public int getShareType() { return mShareType; }
		public String getTitle() { return mTitle; }
		public String getTitleUrl() { return mTitleUrl; }
		public String getText() { return mText; }
		public String getImageUrl() { return mImageUrl; }
		public String getUrl() { return mUrl; }
		public String getSite() { return mSite; }
		public String getSiteUrl() { return mSiteUrl; }
	}
}
