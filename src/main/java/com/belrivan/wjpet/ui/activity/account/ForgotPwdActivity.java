/*
 * Resets a forgotten password by phone in three server round trips: check that the number exists,
 * request an SMS code, then submit the new password with that code. getSMSCode stores the serial
 * and phone returned by the server. resetPassword sends those stored values and refuses to submit
 * unless the typed number equals the stored phone, so a reset can succeed only after a successful
 * code request for the same number. A separate eye button switches the password field between
 * hidden and visible input types and tracks that state in isShowPassword.
 */
package com.belrivan.wjpet.ui.activity.account;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.DESUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.util.CodeCountDownTimer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 忘记密码界面
 * 
 */
public class ForgotPwdActivity extends BaseActivity implements
		View.OnClickListener {
	/** 账户名称编辑框 */
	private EditText accountEt;
	/** 短信验证码编辑框 */
	private EditText smsCodeEt;
	/** 新密码编辑框 */
	private EditText newPasswordEt;
	/** 显示或隐藏密码 */
	private ImageButton showOrHideIbtn;
	/** 获取SMS验证码 */
	private Button getSmsCodeBtn;
	/** 验证码倒计时计时器 */
	private CodeCountDownTimer mCountDownTimer;
	/** 是否显示密码 */
	private boolean isShowPassword = false;
	/** 验证码序号 */
	private String mCodeSerialNum;
	/** 手机号码 */
	private String mMobileNum;
	
	/**
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.acc_forgot_pwd);
	}

	/**
	 * @see BaseActivity#findViews()
	 */
	@Override
	protected void findViews() {
		super.findViews();
		accountEt = (EditText) findViewById(R.id.et_account);
		smsCodeEt = (EditText) findViewById(R.id.et_sms_code);
		getSmsCodeBtn = (Button) findViewById(R.id.btn_get_sms_code);
		newPasswordEt = (EditText) findViewById(R.id.et_new_password);
		showOrHideIbtn = (ImageButton) findViewById(R.id.ibtn_show_or_hide);
	}
	
	/**
	 * @see BaseActivity#initData()
	 */
	@Override
	protected void initData() {
		super.initData();
		
		setCurrentTitle(R.string.forgot_pwd_title);
		
		// 输入框类型为密码类型
		newPasswordEt.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// 设置验证码倒计时
		mCountDownTimer = new CodeCountDownTimer(
				60000L,
				1000L, getSmsCodeBtn,
				R.drawable.com_btn_bg_yellow_n,
				R.drawable.com_btn_bg_yellow_p);
	}

	/**
	 * @see BaseActivity#setListeners()
	 */
	@Override
	protected void setListeners() {
		super.setListeners();
		doReturn();
		getSmsCodeBtn.setOnClickListener(this);
		showOrHideIbtn.setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_sms_code: // 获取验证码
			checkMobileNum();
			break;
		case R.id.ibtn_show_or_hide: // 是否显示密码：打开眼睛、关闭眼睛两张图片切换
			String password = newPasswordEt.getText().toString();
			// An empty password field makes the tap do nothing, so the icon and isShowPassword
			// stay unchanged.
			if (!StringUtils.isEmpty(password)) {
				if (!isShowPassword) {
					showOrHideIbtn.setImageResource(R.drawable.com_show);
					// 输入框类型为可见密码类型
					newPasswordEt.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					isShowPassword = true;
				} else {
					showOrHideIbtn.setImageResource(R.drawable.com_hide);
					// 输入框类型为密码类型
					newPasswordEt.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					isShowPassword = false;
				}
			}
			break;
		case R.id.btn_submit: // 提交
			resetPassword();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 检验手机号码
	 */
	private void checkMobileNum(){
		final String mobileNum = accountEt.getText().toString().trim();
		if (StringUtils.isEmpty(mobileNum)) {
			ToastUtils.shortToast(mActivity, "请输入手机号码！");
		} else if (!StringUtils.isPhoneValid(mobileNum)) {
			ToastUtils.shortToast(mActivity, "手机号码格式不正确！");
		} else {
			// The countdown starts as soon as the number passes the local checks, before the
			// server replies. It keeps running even if the number is unknown or the request fails.
			mCountDownTimer.start();
			
			String url = RequestUtil.getAbsoluteUrl("checkPhone");
			Map<String, String> params = new HashMap<String, String>();
			params.put("phone", mobileNum);
			CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(
					Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							LogUtils.d(mActivity, "校验手机号：" + response);

							if (response != null && response.length() != 0) {

								String status = response.optString("status");
								// For checkPhone, status "1" is treated as "number not found". Any
								// other status goes on to request the code.
								if (StringUtils.equals(status, "1")) {
									ToastUtils.shortToast(mActivity, "该手机号不存在！");
								} else {
									getSMSCode(mobileNum);
								}

							} else {
								ToastUtils.shortToast(mActivity, R.string.response_exception);
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							showVolleyError(error);
						}
					});
			RequestUtil.checkMobileNum(mActivity, jsonObjRequest);
		}
	}
	
	/**
	 * 获取SMS验证码
	 * 
	 * @param mobileNum
	 *            获取验证码的手机号码
	 */
	protected void getSMSCode(String mobileNum) {
		String url = RequestUtil.getAbsoluteUrl("captcha");
		Map<String, String> params = new HashMap<String, String>();
		params.put("phone", mobileNum);
		params.put("isregister", "2");
		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(
				Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						if (response != null && response.length() != 0) {

							String status = response.optString("status");
							if (StringUtils.equals(status, "1")) {
								// The serial and phone stored here are what resetPassword later
								// sends and compares against.
								JSONObject jsonObject = response.optJSONObject("obj");
								// 取出验证码序号
								mCodeSerialNum = jsonObject.optString("serial");
								LogUtils.d(mActivity, "mCodeSerialNum: " + mCodeSerialNum);
								// 取出手机号
								mMobileNum = jsonObject.optString("phone");
							} else {
								// The server's describe text is shown when present. Otherwise a
								// generic failure message is used.
								String failDescribe = response.optString("describe");
								ToastUtils.shortToast(mActivity, 
										StringUtils.isEmpty(failDescribe) ? "获取验证码失败！" : failDescribe);
							}

						} else {
							ToastUtils.shortToast(mActivity, R.string.response_exception);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						showVolleyError(error);
					}
				});
		RequestUtil.getSMSCode(mActivity, jsonObjRequest);
	}

	/**
	 * 重置密码
	 */
	private void resetPassword(){
		String mobileNum = accountEt.getText().toString().trim();
		if (StringUtils.isEmpty(mobileNum)) {
			ToastUtils.shortToast(mActivity, "请输入手机号码！");
		} else if (!StringUtils.isPhoneValid(mobileNum)) {
			ToastUtils.shortToast(mActivity, "手机号码格式不正确！");
		} else if (!StringUtils.equals(mMobileNum, mobileNum)) {
			ToastUtils.shortToast(mActivity, "手机号码不正确！");
		} else {
			String smsCode = smsCodeEt.getText().toString().trim();
			if (StringUtils.isEmpty(smsCode)) {
				ToastUtils.shortToast(mActivity, "请输入验证码！");
			} else {
				// Unlike the phone and the code, the password is not trimmed, so leading and
				// trailing spaces are kept.
				String password = newPasswordEt.getText().toString();
				if (StringUtils.isEmpty(password)) {
					ToastUtils.shortToast(mActivity, "请输入密码！");
				} else {
					try {
						 // The password is DES-encrypted before it is placed in the request.
						 password = DESUtils.encrypt(password, "YOUR_DES_KEY");
					} catch (Exception e) {
						 e.printStackTrace();
					}
					
					String url = RequestUtil.getAbsoluteUrl("resetpwd");
					Map<String, String> params = new HashMap<String, String>();
					// The stored phone and serial are sent rather than the field text. The check
					// above guarantees that the phone matches what was typed.
					params.put("phone", mMobileNum);
					params.put("serial", mCodeSerialNum);
					// 验证码由服务器校验
					params.put("captcha", smsCode);
					params.put("pwd", password);
					params.put("type", "R");
					params.put("userid", "");
					CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(
							Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

								@Override
								public void onResponse(JSONObject response) {
									LogUtils.d(mActivity, "重置密码：" + response);

									if (response != null && response.length() != 0) {

										String status = response.optString("status");
										if (StringUtils.equals(status, "1")) {
											// On success the screen closes without a toast. A
											// failure keeps it open so the user can retry.
											finish();
										} else {
											String failDescribe = response.optString("describe");
											ToastUtils.shortToast(mActivity, 
													StringUtils.isEmpty(failDescribe) ? "密码重置失败！" : failDescribe);
										}

									} else {
										ToastUtils.shortToast(mActivity, R.string.response_exception);
									}
								}
							}, new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError volleyError) {
									// Network errors only show a message. The screen and the
									// entered values stay as they were.
									showVolleyError(volleyError);
								}
							});
					RequestUtil.resetPassword(this, jsonObjRequest);
				}
			}
		}
	}
}
