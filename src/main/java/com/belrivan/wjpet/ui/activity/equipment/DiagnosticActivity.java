/*
 * Shows a diagnostic help screen with two choices: one only closes it, and the other opens
 * AddDeviceActivity and then closes it, so going back does not return here. However the screen
 * ends, onDestroy calls Libt2uUtil.deletePort(9090).
 */
package com.belrivan.wjpet.ui.activity.equipment;

import android.os.Bundle;
import android.view.View;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;

public class DiagnosticActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.equ_diagnostic);
	}

	@Override
	protected void findViews() {
		super.findViews();
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.diagnostic_title);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
		findViewById(R.id.btn_not_these_problem).setOnClickListener(this);
		findViewById(R.id.btn_solve_problem).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_not_these_problem:
			finish();
			break;
		case R.id.btn_solve_problem:
			startActivity(AddDeviceActivity.class);
			finish();
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		// This runs in onDestroy, so the port call also happens when the screen is left by the
		// system back key rather than by either button.
		super.onDestroy();
		// 释放端口
		Libt2uUtil.deletePort(9090);
	}
}
