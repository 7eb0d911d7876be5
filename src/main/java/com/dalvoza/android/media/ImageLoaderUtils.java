/*
 * Wraps the process-wide Universal-Image-Loader instance in a lazily created singleton and loads
 * images into ImageView widgets with one of two option sets. The first getInstance call sets up
 * the library with its default configuration unless it is already set up. After that, each display
 * method builds a fresh options object and hands the URI, view and options to the loader. Normal
 * images are cached in memory and on disk and subsampled by powers of two. Big images skip the
 * memory cache, are scaled exactly to the view and decode as RGB_565.
 */
package com.dalvoza.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

/**
 * 图片加载工具（基于 Universal-Image-Loader）。
 * Accepts http(s)://, file:// and drawable:// URIs. The loader is initialised on first use.
 */
public class ImageLoaderUtils {

	/**
	 * Created once, under the class lock, in getInstance; later calls return this instance
	 * whatever Context they pass.
	 */
	private static ImageLoaderUtils mInstance;

	private final ImageLoader mImageLoader;

	private ImageLoaderUtils(Context context) {
		mImageLoader = ImageLoader.getInstance();
		// The init check keeps a configuration that was set up elsewhere before the first call
		// from being replaced.
		if (!mImageLoader.isInited()) {
			// The application context is passed so the configuration holds no reference to the
			// caller's Activity.
			mImageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
	}

	public static synchronized ImageLoaderUtils getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ImageLoaderUtils(context);
		}
		return mInstance;
	}

	/** 显示普通图片（内存与磁盘缓存） */
	public void displayImage(String uri, ImageView imageView) {
		mImageLoader.displayImage(uri, imageView, normalBuilder().build());
	}

	/**
	 * 显示普通图片
	 * @param loadingRes 加载中显示的图片
	 * @param emptyRes   uri 为空时显示的图片
	 * @param failRes    加载失败时显示的图片
	 */
	public void displayImage(String uri, ImageView imageView, int loadingRes, int emptyRes, int failRes) {
		// Placeholders are layered onto a new builder on each call, so these resources never carry
		// over into other displays.
		DisplayImageOptions options = normalBuilder()
				.showImageOnLoading(loadingRes)
				.showImageForEmptyUri(emptyRes)
				.showImageOnFail(failRes)
				.build();
		mImageLoader.displayImage(uri, imageView, options);
	}

	/** 显示大图：按控件尺寸精确缩放、RGB_565，不占内存缓存 */
	public void displayBigImage(String uri, ImageView imageView) {
		mImageLoader.displayImage(uri, imageView, bigBuilder().build());
	}

	public void displayBigImage(String uri, ImageView imageView, int loadingRes, int emptyRes, int failRes) {
		DisplayImageOptions options = bigBuilder()
				.showImageOnLoading(loadingRes)
				.showImageForEmptyUri(emptyRes)
				.showImageOnFail(failRes)
				.build();
		mImageLoader.displayImage(uri, imageView, options);
	}

	private DisplayImageOptions.Builder normalBuilder() {
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2);
	}

	private DisplayImageOptions.Builder bigBuilder() {
		// Resetting clears the old bitmap from a reused view before loading. RGB_565 stores two
		// bytes per pixel instead of four, which halves decode memory for large images.
		return new DisplayImageOptions.Builder()
				.resetViewBeforeLoading(true)
				.cacheInMemory(false)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565);
	}
}
