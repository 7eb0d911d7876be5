package com.belrivan.wjpet.ui.activity;

import android.os.Bundle;
import android.view.View;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.util.CommonUtil;

/**
 * 主界面：底部各栏目的入口
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.app_name);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		findViewById(R.id.btn_my).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_my:
			CommonUtil commonUtil = CommonUtil.getInstance(mActivity);
			if (!commonUtil.isLogin()) {
				commonUtil.startLoginActivity();
			}
			break;

		default:
			break;
		}
	}
}
