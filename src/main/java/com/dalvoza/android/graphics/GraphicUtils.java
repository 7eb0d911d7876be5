package com.dalvoza.android.graphics;

import android.text.TextPaint;

/**
* Get information from the graphics drawing
*/
public class GraphicUtils {

	/**
	 * Calculate the width of a string in a given {@link TextPaint} instance.
	 *
	 * @param text The string text
	 * @param paint The paint for drawing the text
	 * @return The width of the string text
	 */
	public static float getStringWidth(final String text, final TextPaint paint) {
		// The result depends on the paint's current text size and typeface, so set those before
		// measuring.
		return paint.measureText(text);
	}
}
