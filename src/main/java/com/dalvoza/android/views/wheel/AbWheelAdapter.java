package com.dalvoza.android.views.wheel;

/**
 * Implementations return null for any index outside 0 to getItemsCount() - 1.
 */
public interface AbWheelAdapter {
    /**
     * 项目的最大长度.
     * @return 至少0，如果没有要求，则返回-1
     */
    public int getMaximumLength();

    /**
     * 项目数
     */
    public int getItemsCount();

    /**
     * 返回指定索引的项目
     * @param index 项目索引
     * @return 指定的项目或null
     */
    public String getItem(int index);
}
