package com.belrivan.wjpet.config;

/**
 * 常量
 */
public class ConstantsUtil {

    /**
     * 标签背景色（"#RRGGBB"，白字可读），按标签在列表中的位置取用；热门标签最多 10 个
     */
    public static final String[] LABEL_COLORS = {"#E57373", "#F06292", "#BA68C8", "#7986CB", "#4FC3F7",
            "#4DB6AC", "#81C784", "#FFB74D", "#FF8A65", "#A1887F"};
}
