package com.dalvoza.android.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

/**
 * 日期/时间选择器外观调整
 */
public class DateTimePickerUtils {

	/** 每个 NumberPicker 的宽度（dp） */
	private static final int PICKER_WIDTH_DP = 48;
	/** NumberPicker 左右的间距（dp） */
	private static final int PICKER_MARGIN_DP = 4;

	/**
	 * 缩小 TimePicker/DatePicker 内部各个 NumberPicker 的宽度，使选择器能放进窄的对话框。
	 * A picker shown in clock or calendar mode has no NumberPicker and is left as it is.
	 */
	public static void resizePicker(FrameLayout picker) {
		float density = picker.getResources().getDisplayMetrics().density;
		int width = (int) (PICKER_WIDTH_DP * density + 0.5f);
		int margin = (int) (PICKER_MARGIN_DP * density + 0.5f);
		resizeNumberPickers(picker, width, margin);
	}

	private static void resizeNumberPickers(ViewGroup group, int width, int margin) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof NumberPicker) {
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params != null) {
					params.width = width;
					if (params instanceof ViewGroup.MarginLayoutParams) {
						((ViewGroup.MarginLayoutParams) params).setMargins(margin, 0, margin, 0);
					}
					child.setLayoutParams(params);
				}
			} else if (child instanceof ViewGroup) {
				resizeNumberPickers((ViewGroup) child, width, margin);
			}
		}
	}
}
