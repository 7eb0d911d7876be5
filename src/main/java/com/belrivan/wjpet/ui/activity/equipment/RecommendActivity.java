package com.belrivan.wjpet.ui.activity.equipment;

import android.os.Bundle;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.ui.fragment.equipment.PRecommendFragment;

/**
 * 成长阶段变化后推荐的新喂食计划（由启动页打开，显示 PRecommendFragment）
 */
public class RecommendActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_recommend);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fl_content, PRecommendFragment.newInstance()).commit();
		}
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.recommend_title);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
	}

	/** The start screen closed itself to open this one: whatever closes it goes on to the main screen. */
	@Override
	public void finish() {
		startActivity(MainActivity.class);
		super.finish();
	}
}
