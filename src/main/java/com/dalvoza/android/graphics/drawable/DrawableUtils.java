package com.dalvoza.android.graphics.drawable;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import com.dalvoza.android.utils.StringUtils;

public class DrawableUtils {
	/**
	 * Create a drawable with round corners
	 *
	 * @param radius Corner's radius
	 * @param colorValue Fill color
	 * @return A pure color GradientDrawable (with round corners)
	 */
	public static GradientDrawable getGradientDrawable(float radius, int colorValue) {
		   // A zero color int, which is fully transparent black, gives null instead of a drawable,
		   // so callers must check for null.
		   GradientDrawable drawable = null;  
		   if (colorValue == 0) {
			return drawable;
		   }
           drawable = new GradientDrawable(); 
		   drawable.setCornerRadius(radius); 
		   drawable.setColor(colorValue); 
		   return drawable;
	}
	
	/**
	 * Create a drawable with round corners
	 *
	 * @param radius Corner's radius
	 * @param colorStr Fill color
	 * @return A pure color GradientDrawable (with round corners)
	 */
	public static GradientDrawable getGradientDrawable(float radius, String colorStr) {
		   GradientDrawable drawable = null;
		   // A null or empty string gives null. Any other string must be in a form
		   // Color.parseColor accepts, such as "#RRGGBB", or it throws IllegalArgumentException.
		   if (StringUtils.isEmpty(colorStr)) {
			return drawable;
		   }
		   drawable = new GradientDrawable();
		   drawable.setCornerRadius(radius);
		   drawable.setColor(Color.parseColor(colorStr)); 
		   return drawable;
	}
}
