/*
 * Registers a phone number in two steps and then hands off to EditInfoActivity. "Get code" first
 * posts the number to checkPhone. Only status "1" leads to getSMSCode, which starts the button
 * countdown, posts to captcha and keeps the serial and phone the server returns. doRegister
 * requires the typed number to equal that returned phone, so a code must have been requested for
 * this same number. It then DES-encrypts the password and passes it, the code and any third-party
 * extras from LoginActivity onward in a bundle. No registration request is sent from here; the
 * code goes to the server later with that bundle.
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
 * 注册界面
 */

public class RegisterActivity extends BaseActivity implements View.OnClickListener {
    private CodeCountDownTimer mCountDownTimer;

    private EditText mobileNumEt;
    private EditText smsCodeEt;
    private Button getSmsCodeBtn;
    private EditText passwordEt;
    private ImageButton showOrHideIbtn;

    /**
     * Both are set only by a successful captcha reply and stay null until then, so doRegister
     * rejects any number before a code has been issued.
     */
    private String mCodeSerialNum;
    private String mMobileNum;

    /**
     * Tracks whether the password is currently shown, so the toggle button knows which way to
     * switch.
     */
    private boolean isShowPwd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_register);
    }

    @Override
    protected void findViews() {
        super.findViews();
        mobileNumEt = (EditText) this.findViewById(R.id.et_mobile_num);
        smsCodeEt = (EditText) this.findViewById(R.id.et_sms_code);
        getSmsCodeBtn = (Button) this.findViewById(R.id.btn_get_sms_code);
        passwordEt = (EditText) this.findViewById(R.id.et_password);
        showOrHideIbtn = (ImageButton) this.findViewById(R.id.ibtn_show_or_hide);
    }

    @Override
    protected void initData() {
        super.initData();
        // LoginActivity passes "0" for phone registration. Any other type, or a missing extra,
        // selects register_title2.
        if (StringUtils.equals("0", getIntent().getStringExtra("loginType"))) {
            setCurrentTitle(R.string.register_title1);
        } else {
            setCurrentTitle(R.string.register_title2);
        }
        // The countdown runs 60 × 1000 = 60000 ms with a tick every 1000 ms, so 60 ticks, and is
        // bound to the get-code button with two drawables.
        mCountDownTimer = new CodeCountDownTimer(60 * 1000, 1000, getSmsCodeBtn, R.drawable.com_btn_bg_yellow_n,
                R.drawable.com_btn_bg_yellow_p);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();
        getSmsCodeBtn.setOnClickListener(this);
        showOrHideIbtn.setOnClickListener(this);
        this.findViewById(R.id.btn_register).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_get_sms_code:
            checkMobileNum();
            break;
        case R.id.ibtn_show_or_hide:
            String pwdStr = passwordEt.getText().toString();
            // The toggle does nothing while the field is empty, so the icon and isShowPwd cannot
            // change without text present.
            if (!StringUtils.isEmpty(pwdStr)) {
                if (!isShowPwd) {
                    showOrHideIbtn.setImageResource(R.drawable.com_show);
                    // A text variation only takes effect combined with TYPE_CLASS_TEXT, so both
                    // flags are set in each state.
                    passwordEt.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    isShowPwd = true;
                } else {
                    showOrHideIbtn.setImageResource(R.drawable.com_hide);
                    passwordEt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    isShowPwd = false;
                }
            }
            break;
        case R.id.btn_register:
            doRegister();
            break;

        default:
            break;
        }
    }

    /**
     * 检验手机号是否已注册
     */
    private void checkMobileNum() {
        final String finalMobileNum = mobileNumEt.getText().toString().trim();
        if (StringUtils.isEmpty(finalMobileNum)) {
            ToastUtils.shortToast(mActivity, "请输入手机号码！");
            return;
        } else {
            if (!StringUtils.isPhoneValid(finalMobileNum)) {
                ToastUtils.shortToast(mActivity, "手机号码格式不正确！");
                return;
            }

            String requestUrl = RequestUtil.getAbsoluteUrl("checkPhone");
            Map<String, String> params = new HashMap<String, String>();
            params.put("phone", finalMobileNum);

            CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, requestUrl, params,
                    new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            LogUtils.d(mActivity, "校验手机号：" + response);
                            // A null or empty JSON object is reported as a bad response, and no
                            // code is requested.
                            if (response != null && response.length() != 0) {
                                String status = response.optString("status");
                                // Status "1" means the number is free, and only then is a code
                                // sent. Every other status is shown as "already registered",
                                // whatever the server's reason.
                                if (StringUtils.equals(status, "1")) {// 成功
                                    getSMSCode(finalMobileNum);
                                } else {
                                    ToastUtils.shortToast(mActivity, "该手机号已注册过！");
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
     * 发送短信验证码
     */
    protected void getSMSCode(final String finalMobileNum) {
        // The countdown starts before the request is sent, so the button stays locked for the full
        // 60 s even if the request fails.
        mCountDownTimer.start();

        String requestUrl = RequestUtil.getAbsoluteUrl("captcha");

        Map<String, String> params = new HashMap<String, String>();
        params.put("phone", finalMobileNum);
        // The number goes to captcha together with isregister "0".
        params.put("isregister", "0");

        CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(Request.Method.POST, requestUrl, params,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        if (response != null && response.length() != 0) {
                            String status = response.optString("status");

                            if (StringUtils.equals(status, "1")) {// 成功
                                JSONObject jsonObj = response.optJSONObject("obj");
                                mCodeSerialNum = jsonObj.optString("serial");
                                LogUtils.d(mActivity, "mCodeSerialNum: " + mCodeSerialNum);

                                // The phone saved for comparison is the one the server echoes
                                // back, not the field's text.
                                mMobileNum = jsonObj.optString("phone");
                            } else {
                                String failDescribe = response.optString("describe");
                                ToastUtils.shortToast(mActivity, StringUtils.isEmpty(failDescribe) ? "获取验证码失败！"
                                        : failDescribe);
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
     * 点击注册
     */
    private void doRegister() {
        final String finalMobileNum = mobileNumEt.getText().toString().trim();
        if (StringUtils.isEmpty(finalMobileNum)) {
            ToastUtils.shortToast(mActivity, "请输入手机号码！");
            return;
        } else if (!StringUtils.isPhoneValid(finalMobileNum)) {
            ToastUtils.shortToast(mActivity, "手机号码格式不正确！");
            return;
        } else if (!StringUtils.equals(mMobileNum, finalMobileNum)) {
            ToastUtils.shortToast(mActivity, "手机号码不正确！");
            return;
        }

        final String finalSmsCode = smsCodeEt.getText().toString().trim(); // 短信验证码
        if (StringUtils.isEmpty(finalSmsCode)) {
            ToastUtils.shortToast(mActivity, "请输入验证码！");
            return;
        }

        String password = passwordEt.getText().toString();
        if (StringUtils.isEmpty(password)) {
            ToastUtils.shortToast(mActivity, "请输入密码！");
            return;
        } else {
            try {
                password = DESUtils.encrypt(password, "YOUR_DES_KEY");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Without intent extras nothing happens and no message is shown. Both LoginActivity paths
        // always pass a bundle, so this step runs when the screen is opened from there.
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            // The serial and code travel with the rest of the registration data so the server can
            // check the code against the serial it issued.
            bundle.putString("codeSerialNum", mCodeSerialNum);
            // 验证码随注册请求交由服务器校验
            bundle.putString("codeNum", finalSmsCode);
            bundle.putString("mobileNum", mMobileNum);
            bundle.putString("password", password);
            // 第三方登录信息
            bundle.putString("loginType", getIntent().getStringExtra("loginType"));
            bundle.putString("headUrl", getIntent().getStringExtra("headUrl"));
            bundle.putString("thirdNickname", getIntent().getStringExtra("thirdNickname"));
            bundle.putString("token", getIntent().getStringExtra("token"));
            startActivity(EditInfoActivity.class, bundle);
        }

    }
}
