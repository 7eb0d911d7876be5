package com.belrivan.wjpet.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.network.socket.HeartbeatService;
import com.belrivan.wjpet.ui.activity.equipment.EquipmentTabsActivity;
import com.belrivan.wjpet.util.CommonUtil;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.dalvoza.android.utils.StringUtils;

/**
 * 主界面：底部各栏目的入口
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// 已配对设备的用户：建立设备通道，成功后开始心跳（同添加设备）
		if (CommonUtil.getInstance(mActivity).isLogin()
				&& !StringUtils.isEmpty(SharedPrefsUtil.getInstance(mActivity).getString("uuid", ""))) {
			Libt2uUtil.createP2PForDevice(mActivity, new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1003) {
						HeartbeatService.getInstance().startHeartbeat(false);
					}
				}
			});
		}
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.app_name);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		findViewById(R.id.btn_equipment).setOnClickListener(this);
		findViewById(R.id.btn_my).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_equipment:
			// 喂食器：登录后进入
			if (!CommonUtil.getInstance(mActivity).isLogin()) {
				CommonUtil.getInstance(mActivity).startLoginActivity();
			} else {
				startActivity(EquipmentTabsActivity.class);
			}
			break;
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
