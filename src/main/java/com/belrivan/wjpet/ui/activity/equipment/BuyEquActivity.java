/*
 * Displays the fixed equ_buy layout under the buy_title heading and calls the base activity's
 * doReturn in setListeners; it keeps no state and loads nothing.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import android.os.Bundle;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.activity.BaseActivity;

/**
 * 购买设备：喂食器的介绍
 */
public class BuyEquActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_buy);
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.buy_title);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
	}
}
