/*
 * Final sign-up step: it collects a nickname and posts it to the register endpoint along with the
 * values earlier steps put in the Intent. On success it rebuilds the stored login data and
 * restarts the app at the main screen with a cleared back stack. The nickname field is looked up
 * in findViews and must exist before initData fills it with any third-party nickname.
 */
package com.belrivan.wjpet.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 注册的最后一步：填写昵称并提交注册，成功后登录进入主界面
 */
public class EditInfoActivity extends BaseActivity {
	private EditText nicknameEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acc_sign_up_info);
	}

	@Override
	protected void findViews() {
		super.findViews();
		nicknameEt = (EditText) findViewById(R.id.et_nickname);
	}

	@Override
	protected void initData() {
		super.initData();
		setCurrentTitle(R.string.sign_up_info_title);
		setActionBtnText(R.string.com_submit);
		// A missing thirdNickname extra leaves the field empty.
		nicknameEt.setText(getIntent().getStringExtra("thirdNickname"));
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
		findViewById(R.id.btn_action).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doRegister();
			}
		});
	}

	private void doRegister() {
		// Surrounding spaces are trimmed, so a nickname of only spaces counts as empty and stops
		// here before any request is made.
		String nickname = nicknameEt.getText().toString().trim();
		if (StringUtils.isEmpty(nickname)) {
			ToastUtils.shortToast(mActivity, "请输入昵称！");
			return;
		}
		final Intent intent = getIntent();
		final String loginType = intent.getStringExtra("loginType");
		Map<String, String> params = new HashMap<String, String>();
		params.put("logintype", loginType);
		params.put("phone", intent.getStringExtra("mobileNum"));
		params.put("serial", intent.getStringExtra("codeSerialNum"));
		params.put("captcha", intent.getStringExtra("codeNum"));
		params.put("pwd", intent.getStringExtra("password"));
		params.put("nickname", nickname);
		// A missing or empty headUrl is sent as an empty string.
		params.put("headicon", StringUtils.isEmpty(intent.getStringExtra("headUrl")) ? "" : intent.getStringExtra("headUrl"));
		// For any loginType other than "0", the third-party name and token are added as well.
		if (!StringUtils.equals("0", loginType)) {
			params.put("threeloginname", intent.getStringExtra("thirdNickname"));
			params.put("token", intent.getStringExtra("token"));
		}

		// Both listeners dismiss the progress dialog first, so it closes on every reply or error.
		showProgressDialog(mActivity, "正在注册...", null);
		CusJsonObjRequest request = new CusJsonObjRequest(Request.Method.POST,
				RequestUtil.getAbsoluteUrl("register"), params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(mActivity, "注册：" + response);
						dismissProgressDialog();
						if (response == null || response.length() == 0) {
							ToastUtils.shortToast(mActivity, R.string.response_exception);
						} else if (StringUtils.equals("1", response.optString("status"))) {
							JSONObject account = response.optJSONObject("obj");
							SharedPrefsUtil spu = SharedPrefsUtil.getInstance(mActivity);
							// All saved preferences are cleared first, so nothing from an earlier
							// account survives. The new user's ids, device uuid, pet breed,
							// account, login type and password are then written.
							spu.clear();
							spu.setBoolean("isFirstStart", false);
							spu.setString("userId", account.optString("userid"));
							spu.setString("cityId", account.optString("cityid"));
							// A non-empty uuid stored here is what makes MainActivity open the
							// device channel when it starts.
							spu.setString("uuid", account.optString("uuid"));
							spu.setString("petType", account.optString("breedid"));
							spu.setString("account", intent.getStringExtra("mobileNum"));
							spu.setString("loginType", loginType);
							spu.setString("password", intent.getStringExtra("password"));

							Intent mainIntent = new Intent(mActivity, MainActivity.class);
							// NEW_TASK together with CLEAR_TASK drops every earlier screen, so
							// pressing back on the main screen does not return to sign-up; finish
							// ends this screen as well.
							mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(mainIntent);
							finish();
						} else {
							String describe = response.optString("describe");
							// The server's describe text is shown when present; otherwise a fixed
							// failure message appears.
							ToastUtils.shortToast(mActivity, StringUtils.isEmpty(describe) ? "注册失败！" : describe);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						dismissProgressDialog();
						showVolleyError(error);
					}
				});
		RequestUtil.register(mActivity, request);
	}
}
