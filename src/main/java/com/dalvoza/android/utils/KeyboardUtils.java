/*
 * Hides the soft keyboard of the window the given view belongs to.
 */
package com.dalvoza.android.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 软键盘
 */
public class KeyboardUtils {

	/** 隐藏 view 所在窗口的软键盘 */
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the view's window token is used, so any view in that window works.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
}
