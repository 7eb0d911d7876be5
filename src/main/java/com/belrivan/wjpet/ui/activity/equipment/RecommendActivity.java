package com.belrivan.wjpet.ui.activity.equipment;

import android.os.Bundle;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.activity.BaseActivity;

/**
 * 成长阶段变化后推荐的新喂食计划
 */
public class RecommendActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_recommend);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
	}
}
