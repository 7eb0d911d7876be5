/*
 * Decodes local image files at reduced size and compresses bitmaps to JPEG bytes.
 * decodeSampledBitmapFromPath reads the file twice: first for its dimensions only, then for pixels
 * with the sample size from calculateInSampleSize.
 */
package com.dalvoza.android.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * 图片解码与压缩
 */
public class ImageUtils {

	/**
	 * 按目标尺寸采样解码本地图片，返回的位图不小于 reqWidth x reqHeight 的一半。
	 * @return 解码失败时为 null
	 */
	public static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// In bounds-only mode the first decode allocates no pixels and only fills outWidth and
		// outHeight.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// Doubles the factor while half the size, divided by it, still covers both requested
			// sides. Example: a 4000x3000 file with a 1000x750 request has halves 2000x1500; the
			// factor goes 1→2→4 and stops when 375 < 750, so it decodes at 1000x750.
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	/**
	 * 以 JPEG 压缩位图
	 * @param quality 0-100
	 */
	public static byte[] compressImage(Bitmap bitmap, int quality) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		return baos.toByteArray();
	}
}
