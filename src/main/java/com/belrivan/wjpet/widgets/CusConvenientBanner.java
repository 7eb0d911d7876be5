package com.belrivan.wjpet.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.bigkoo.convenientbanner.ConvenientBanner;

/**
 * 全屏页的评论轮播（pic_full_screen 的 convenientBanner）。
 * It only takes the banner's pages, indicator and turning as they are.
 */
public class CusConvenientBanner<T> extends ConvenientBanner<T> {

	public CusConvenientBanner(Context context) {
		super(context);
	}

	public CusConvenientBanner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
