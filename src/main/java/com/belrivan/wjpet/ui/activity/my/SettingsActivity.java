/*
 * Settings screen: shows the app version, a reminder switch and buttons for feedback, calibration
 * and sign-out. The switch starts or stops push work and stores its state under "remindSwitch",
 * which initData reads back, defaulting to off. Sign-out posts the stored userid to "logout". On
 * status "1" it wipes preferences, opens login in a cleared task, then closes the heartbeat
 * socket, releases two ports and stops the heartbeat. Long-pressing the version text removes the
 * stored "uuid" and stops the heartbeat.
 */
package com.belrivan.wjpet.ui.activity.my;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baidu.android.pushservice.PushManager;
import com.dalvoza.android.app.AppUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.socket.HeartbeatService;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.account.LoginActivity;
import com.belrivan.wjpet.ui.activity.equipment.CalibrateActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 设置
 * 
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

	private TextView versionTv;

	private Switch mSwitch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_settings);
	}

	@Override
	protected void findViews() {
		super.findViews();
		mSwitch = (Switch) findViewById(R.id.switch_remind);
		versionTv = (TextView) findViewById(R.id.tv_version);
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.settings_title);

		// 获取版本名
		String versionName = AppUtils.getVersionName(mActivity);
		// The version name is inserted into the settings_version format string.
		versionTv.setText(String.format(getString(R.string.settings_version),
				versionName));
		versionTv.setLongClickable(true);
		versionTv.setOnLongClickListener(this);
		
		boolean isRemindOn = SharedPrefsUtil.getInstance(mActivity).getBoolean("remindSwitch", false);
		mSwitch.setChecked(isRemindOn);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
		findViewById(R.id.btn_feedback).setOnClickListener(this);
		findViewById(R.id.btn_sign_out).setOnClickListener(this);
		mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Push work follows the switch, and the state is saved so the switch shows it
				// again the next time initData runs.
				if (isChecked) {
					PushManager.resumeWork(getApplicationContext());
				} else {
					PushManager.stopWork(getApplicationContext());
				}
				SharedPrefsUtil.getInstance(mActivity).setBoolean("remindSwitch", isChecked);
			}
		});
		findViewById(R.id.btn_calibrate).setOnClickListener(this);
		findViewById(R.id.btn_sign_out).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_feedback:
			startActivity(FeedbackActivity.class);
			break;
		case R.id.btn_calibrate:
			startActivity(CalibrateActivity.class);
			break;
		case R.id.btn_sign_out:
			signOut();
			break;

		}
	}

	/**
	 * 退出帐号
	 */
	private void signOut() {
		// The userid comes from preferences, and is "" when none is stored.
		String url = RequestUtil.getAbsoluteUrl("logout");
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", SharedPrefsUtil.getInstance(mActivity)
				.getString("userId", ""));
		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(
				Request.Method.POST, url, params,
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(mActivity, "退出帐号：" + response);
						if (response == null || response.length() == 0) {
							ToastUtils.shortToast(getApplicationContext(),
									R.string.response_exception);
						} else {
							if (StringUtils.equals(response.optString("status"),
									"1")) {
								ToastUtils.shortToast(mActivity, "退出帐号成功！");
								// This starts login and calls finish(), but finish() does not
								// return from this callback, so the heartbeat and port cleanup
								// below still run.
								removeSharedPrefsData();
								// 断开心跳连接 
								HeartbeatService.getInstance().disconnectSocket();
								// Two ports are released: the stored device port and a fixed one.
								Libt2uUtil.deletePort(Libt2uUtil.devicePort);
								Libt2uUtil.deletePort(34567);
								HeartbeatService.getInstance().stopHeartbeat();
							} else {
								String failDescribe = response
										.optString("describe");
								// A refusal keeps the user signed in and shows describe, or a
								// default text when describe is empty.
								ToastUtils
										.shortToast(
												getApplicationContext(),
												StringUtils
														.isEmpty(failDescribe) ? "退出帐号失败！"
														: failDescribe);
							}
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						showVolleyError(volleyError);
					}
				});
		RequestUtil.signOut(this, jsonObjRequest);
	}

	/**
	 * 清除用户信息
	 */
	private void removeSharedPrefsData() {
		SharedPrefsUtil sharedPrefsUtil = SharedPrefsUtil
				.getInstance(SettingsActivity.this);
		// clear removes every key, so isFirstStart is written back as false rather than left
		// missing.
		sharedPrefsUtil.clear();
		sharedPrefsUtil.setBoolean("isFirstStart", false);
		Intent intent = new Intent(mActivity, LoginActivity.class);
		// NEW_TASK with CLEAR_TASK drops the existing activity stack, so Back from login cannot
		// return to signed-in screens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onLongClick(View v) {
		// Only "uuid" is removed and the user stays signed in; returning false leaves the long
		// click unconsumed.
		SharedPrefsUtil.getInstance(this).remove("uuid");
		ToastUtils.shortToast(SettingsActivity.this, "忘记uuid成功");
		// 停止心跳
		HeartbeatService.getInstance().stopHeartbeat();
		return false;
	}

}
