package com.dalvoza.android.views.wheel;

/**
 * 数字滚轮适配器：显示 min 到 max（含两端）的整数。
 * For example (1, 300) has 300 items and item 249 is "250".
 */
public class AbNumericWheelAdapter implements AbWheelAdapter {

	// 最小值
	private int minValue;

	// 最大值
	private int maxValue;

	/**
	 * 构造数据.
	 * @param minValue 最小值
	 * @param maxValue 最大值
	 */
	public AbNumericWheelAdapter(int minValue, int maxValue) {
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	public String getItem(int index) {
		if (index >= 0 && index < getItemsCount()) {
			return String.valueOf(minValue + index);
		}
		return null;
	}

	public int getItemsCount() {
		return maxValue - minValue + 1;
	}

	public int getMaximumLength() {
		int max = Math.max(Math.abs(maxValue), Math.abs(minValue));
		int length = Integer.toString(max).length();
		if (minValue < 0) {
			length++;
		}
		return length;
	}
}
