/*
 * Shows an array of any objects on a wheel through AbWheelAdapter. Each element becomes text via
 * toString(), and the maximum length is the fixed value given at construction.
 */
package com.dalvoza.android.views.wheel;

public class AbObjectWheelAdapter<T> implements AbWheelAdapter {

    /**
     * 构造数据.
     * @param items 传入的数据
     * @param length 字符串长度
     */
    public AbObjectWheelAdapter (T[] items, int length) {
        this.items = items;
        this.length = length;
    }

    /**
     * 构造数据.
     * @param items 传入的数据
     */
    public AbObjectWheelAdapter (T[] items) {
        this(items, DEFAULT_LENGTH);
    }

    // 默认长度
    public static final int DEFAULT_LENGTH = -1;

    // 字段数据
    private T[] items;

    // 当前字符长度
    private int length;

    public String getItem(int index) {
        // Indexes outside 0..items.length-1 return null instead of throwing.
        if (index >= 0 && index < items.length) {
            return items[index].toString();
        }
        return null;
    }

    public int getItemsCount() {
        return items.length;
    }

    public int getMaximumLength() {
        // Returned exactly as stored: -1 (DEFAULT_LENGTH) is passed through, not replaced by a
        // measured width.
        return length;
    }
}
