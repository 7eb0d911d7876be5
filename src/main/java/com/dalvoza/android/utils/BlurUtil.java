package com.dalvoza.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * 图片模糊工具.
 */
public class BlurUtil {

	// ScriptIntrinsicBlur 允许的最大半径
	private static final int MAX_RS_RADIUS = 25;

	/**
	 * RenderScript 高斯模糊，返回新的位图；the radius is kept within 1..25. If RenderScript is not
	 * available the fast blur is used instead.
	 */
	public static Bitmap doRSBlur(Context context, Bitmap bitmap, int radius) {
		RenderScript rs = null;
		try {
			rs = RenderScript.create(context);
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Allocation in = Allocation.createFromBitmap(rs, bitmap);
			Allocation out = Allocation.createFromBitmap(rs, output);
			ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
			script.setRadius(Math.max(1, Math.min(MAX_RS_RADIUS, radius)));
			script.setInput(in);
			script.forEach(out);
			out.copyTo(output);
			script.destroy();
			in.destroy();
			out.destroy();
			return output;
		} catch (Throwable e) {
			return doFastBlur(bitmap, radius, false);
		} finally {
			if (rs != null) {
				rs.destroy();
			}
		}
	}

	/**
	 * 快速模糊：two rounds of a box blur, each across the rows and then down the columns.
	 * @param reuseInput true to blur the given bitmap itself when it is mutable; otherwise a copy
	 *            is blurred and returned
	 */
	public static Bitmap doFastBlur(Bitmap sentBitmap, int radius, boolean reuseInput) {
		Bitmap bitmap;
		if (reuseInput && sentBitmap.isMutable()) {
			bitmap = sentBitmap;
		} else {
			bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		int[] temp = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		for (int round = 0; round < 2; round++) {
			// 行模糊并转置，再对转置后的行（即原来的列）模糊并转置回来
			blurRowsTransposed(pixels, temp, w, h, radius);
			blurRowsTransposed(temp, pixels, h, w, radius);
		}
		bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages each pixel of a row with radius neighbours on each side (edge pixels repeat) and
	 * writes the row as a column of out, which is height wide and width high.
	 */
	private static void blurRowsTransposed(int[] in, int[] out, int width, int height, int radius) {
		int div = radius * 2 + 1;
		for (int y = 0; y < height; y++) {
			int rowStart = y * width;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int c = in[rowStart + Math.max(0, Math.min(i, width - 1))];
				a += c >>> 24;
				r += (c >> 16) & 0xff;
				g += (c >> 8) & 0xff;
				b += c & 0xff;
			}
			for (int x = 0; x < width; x++) {
				out[x * height + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int cOut = in[rowStart + Math.max(x - radius, 0)];
				int cIn = in[rowStart + Math.min(x + radius + 1, width - 1)];
				a += (cIn >>> 24) - (cOut >>> 24);
				r += ((cIn >> 16) & 0xff) - ((cOut >> 16) & 0xff);
				g += ((cIn >> 8) & 0xff) - ((cOut >> 8) & 0xff);
				b += (cIn & 0xff) - (cOut & 0xff);
			}
		}
	}
}
