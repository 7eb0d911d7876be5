/*
 * Shows a list of strings on a wheel through AbWheelAdapter and returns entries by index. The
 * maximum length is either the value given at construction or, when that is -1, the longest entry
 * as measured by StringUtils.getStrLength.
 */
package com.dalvoza.android.views.wheel;

import com.dalvoza.android.utils.StringUtils;

import java.util.List;

public class AbStringWheelAdapter implements AbWheelAdapter {

    /**
     * 构造数据.
     * @param items 数据.
     * @param length 长度.
     */
    public AbStringWheelAdapter (List<String> items, int length) {
        this.items = items;
        this.length = length;
    }

    /**
     * 构造数据.
     * @param items 数据.
     */
    public AbStringWheelAdapter (List<String> items) {
        this(items, DEFAULT_LENGTH);
    }

    // 如果传入-1将自动设置长度
    public static final int DEFAULT_LENGTH = -1;

    // 项目数据
    private List<String> items;

    // 当前字符长度
    private int length = DEFAULT_LENGTH;

    public String getItem(int index) {
        // Indexes outside 0..size-1 return null instead of throwing.
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return null;
    }

    public int getItemsCount() {
        return items.size();
    }

    public int getMaximumLength() {
        int result;

        // 如果指定长度-1，则将自动算出
        if (length != DEFAULT_LENGTH) {
            result = length;
        } else {
            // Starts at 0, so an empty list yields 0. For entries of lengths 2, 5 and 3 the loop
            // keeps 5.
            result = 0;
            for (int i = 0; i < items.size(); i++) {
                String cur = items.get(i);
                // Measured with StringUtils.getStrLength rather than String.length(), so the
                // result follows that helper's notion of length.
                int l = StringUtils.getStrLength(cur);
                if(result < l)
                    result = l;
            }
        }
        return result;
    }
}
