/*
 * Keeps the running Application in a static field so code without a Context can reach resources,
 * and sets up the image loader with defaults before any screen uses it.
 */
package com.belrivan.wjpet;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/** 应用：初始化图片加载器 */
public class MyApplication extends Application {
	private static MyApplication mInstance;

	public static MyApplication getInstance() {
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
