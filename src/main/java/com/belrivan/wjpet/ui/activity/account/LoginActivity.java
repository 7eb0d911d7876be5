/*
 * Signs the user in either with a phone number and password or through a Sina Weibo, WeChat or QQ
 * account fetched with ShareSDK, then opens MainActivity. Both paths post to the same "login"
 * endpoint through Volley and parse the reply with Gson into ResponseBean<AccountBean>. On status
 * "1" they save the account in SharedPrefsUtil. The field mLoginType is set by each button in
 * onClick before any login starts, and the request body and the saved prefs read it later. For
 * third-party login, ShareSDK listener callbacks become messages to ThirdLoginHandler, which calls
 * loginByThirdParty with the platform's PlatformDb. If the server reports thirdstatus "0", that
 * path opens RegisterActivity with the third-party profile instead.
 */
package com.belrivan.wjpet.ui.activity.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.DESUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.account.AccountBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Message codes passed from the ShareSDK listener to ThirdLoginHandler; handleMessage switches
     * on them, so the three values must stay distinct.
     */
    private static final int MSG_AUTH_COMPLETE = 1;
    private static final int MSG_AUTH_ERROR = 2;
    private static final int MSG_AUTH_CANCEL = 3;

    /** 用户登录方式：0-手机登录，1-新浪微薄登录，2-微信登录，3-QQ登录 */
    private String mLoginType = "0";
    private EditText accountEt;
    private EditText passwordEt;
    private ImageButton returnIbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.acc_login);
    }

    @Override
    protected void findViews() {
        super.findViews();
        returnIbtn = (ImageButton) this.findViewById(R.id.ibtn_return);
        accountEt = (EditText) this.findViewById(R.id.et_account);
        passwordEt = (EditText) this.findViewById(R.id.et_password);
    }

    @Override
    protected void initData() {
        super.initData();
        setTitleBarBg(R.color.transparent);
        // ShareSDK
        ShareSDK.initSDK(this);

        // The return button gets wrap-content size, a left margin of 8 pixels (setMargins takes
        // pixels, not dp) and vertical centring in its RelativeLayout parent. These params replace
        // whatever params it had before.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(8, 0, 0, 0);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        returnIbtn.setLayoutParams(params);
        setReturnIbtnIcon(R.drawable.login_ibtn_return);
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();
        this.findViewById(R.id.btn_login).setOnClickListener(this);
        this.findViewById(R.id.btn_forgot_pwd).setOnClickListener(this);
        this.findViewById(R.id.btn_register).setOnClickListener(this);
        this.findViewById(R.id.btn_weibo).setOnClickListener(this);
        this.findViewById(R.id.btn_wechat).setOnClickListener(this);
        this.findViewById(R.id.btn_qq).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every branch that logs in or registers first records mLoginType ("0" phone, "1" Weibo,
        // "2" WeChat, "3" QQ). The later request parameters and the saved "loginType" pref read
        // the field at that time, not at click time.
        switch (v.getId()) {
        case R.id.btn_login:
            mLoginType = "0";
            checkingAndLogin();
            break;
        case R.id.btn_forgot_pwd:
            startActivity(ForgotPwdActivity.class);
            break;
        case R.id.btn_register:
            // Passing "0" makes RegisterActivity pick register_title1; no third-party extras are
            // added, so it registers a plain phone account.
            mLoginType = "0";
            Bundle bundle = new Bundle();
            bundle.putString("loginType", mLoginType);
            startActivity(RegisterActivity.class, bundle);
            break;
        case R.id.btn_weibo:// 新浪微博
            mLoginType = "1";
            // Each third-party button looks up its ShareSDK platform by name and starts the same
            // authorization flow; only mLoginType tells the paths apart afterwards.
            Platform weibo = ShareSDK.getPlatform(SinaWeibo.NAME);
            getUserInfoFromThirdParty(weibo);
            break;
        case R.id.btn_wechat:// 微信
            mLoginType = "2";
            Platform weChat = ShareSDK.getPlatform(Wechat.NAME);
            getUserInfoFromThirdParty(weChat);
            break;
        case R.id.btn_qq:// QQ
            mLoginType = "3";
            Platform qq = ShareSDK.getPlatform(QQ.NAME);
            getUserInfoFromThirdParty(qq);
            break;

        default:
            break;
        }
    }

    /**
     * Trims both fields, so spaces typed at either end of the password are dropped before it is
     * checked and encrypted.
     */
    private void checkingAndLogin() {
        final String finalAccount = accountEt.getText().toString().trim();
        final String finalPassword = passwordEt.getText().toString().trim();
        // The account is required and must pass the phone-format check only for type "0". onClick
        // sets that value just before calling here, so the check always runs on this path. The
        // password is required for every type.
        if (StringUtils.equals("0", mLoginType)) {// 手机登录
            if (StringUtils.isEmpty(finalAccount)) {
                ToastUtils.shortToast(mActivity, "请输入账号！");
                return;
            } else {
                if (!StringUtils.isPhoneValid(finalAccount)) {
                    ToastUtils.shortToast(mActivity, "手机号码格式不正确！");
                    return;
                }
            }
        }

        if (StringUtils.isEmpty(finalPassword)) {
            ToastUtils.shortToast(mActivity, "请输入密码！");
            return;
        }

        // The dialog opens before the request is queued; the success and error listeners each
        // dismiss it.
        showProgressDialog(mActivity, "正在登录...", null);
        final String requestUrl = RequestUtil.getAbsoluteUrl("login");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                requestUrl, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(mActivity, "登录：" + response);
                        dismissProgressDialog();
                        // An empty body counts as a bad response: the generic response_exception
                        // toast is shown and the user stays on this screen.
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity,
                                    R.string.response_exception);
                            return;
                        }

                        // The anonymous TypeToken subclass keeps the generic type
                        // ResponseBean<AccountBean>, so Gson can fill obj as an AccountBean rather
                        // than a plain map.
                        Type type = new TypeToken<ResponseBean<AccountBean>>() {}
                                .getType();
                        ResponseBean<AccountBean> respBean = GsonUtils
                                .jsonToObject(response, type);
                        // A null result from jsonToObject is reported like an empty body.
                        if (null == respBean) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else if (StringUtils.equals(respBean.status, "1")) {// 成功
                            AccountBean account = respBean.obj;
                            // With status "1" but no obj, nothing is saved, yet the code still
                            // falls through and opens MainActivity.
                            if (account != null) {
                                SharedPrefsUtil spu = SharedPrefsUtil
                                        .getInstance(mActivity);
                                // The stored "userId" defaults to "", so the first login on a
                                // device also counts as a different user. Example: stored "12",
                                // returned "34" → all prefs are cleared. isFirstStart is written
                                // after the clear so the clear cannot reset it to its unset state.
                                String lastUser = spu.getString("userId", "");
                                if (!StringUtils.equals(account.userid, lastUser)) {// 换了一个用户
                                    spu.clear();
                                    // 第一次使用标记
                                    SharedPrefsUtil.getInstance(mActivity)
                                            .setBoolean("isFirstStart", false);
                                }
                                spu.setString("userId", account.userid);
                                spu.setString("cityId", account.cityid);
                                spu.setString("uuid", account.uuid);
                                spu.setString("petType", account.breedid);

                                // Saves the account as typed and the login type alongside the
                                // server ids, so a later session can log in again with the same
                                // values.
                                spu.setString("account", finalAccount);
                                spu.setString("loginType", mLoginType);
                                // The password is saved DES-encrypted with the same key the
                                // request uses. If encrypt throws, no "password" entry is written,
                                // and after a clear there is none at all.
                                try {
                                    spu.setString("password",
                                            DESUtils.encrypt(finalPassword,
                                                    "YOUR_DES_KEY"));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }// end if

                            // NEW_TASK plus CLEAR_TASK starts MainActivity in a fresh task with
                            // every earlier activity removed, so Back from the main screen cannot
                            // return to login; finish() ends this one too.
                            Intent mainIntent = new Intent(mActivity,
                                    MainActivity.class);
                            mainIntent
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(mainIntent);
                            finish();
                        } else {
                            ToastUtils.shortToast(
                                    mActivity,
                                    StringUtils.isEmpty(respBean.describe) ? "登录失败！"
                                            : respBean.describe);
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showVolleyError(error);
                        dismissProgressDialog();
                    }
                }) {

            // Volley calls this when it builds the POST body, so it reads the captured account and
            // password and the value of mLoginType at that moment. If encryption throws, "pwd" is
            // left out of the map.
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginname", finalAccount);
                try {
                    params.put("pwd", DESUtils.encrypt(finalPassword,
                            "YOUR_DES_KEY"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!StringUtils.equals("0", mLoginType)) {
                    params.put("threeloginname", "");
                }
                params.put("logintype", mLoginType);
                return params;
            }

        };
        // The request is handed to RequestUtil.login to be sent; nothing further happens here
        // until a listener fires.
        RequestUtil.login(mActivity, stringRequest);
    }

    /**
     * 从第三方获取用户信息
     */
    private void getUserInfoFromThirdParty(Platform plat) {
        // A new handler is made per attempt. Because it is built on the calling UI thread, its
        // messages run there, which lets listener callbacks arriving on another thread hand
        // results back for UI and network work.
        ThirdLoginHandler handler = new ThirdLoginHandler(this);
        plat.setPlatformActionListener(new PlatformActionListener() {

            @Override
            public void onComplete(Platform platform, int action,
                    HashMap<String, Object> res) {
                // Only results for the user-info action are forwarded; results for any other
                // action are ignored. msg.obj carries the Platform so the handler can read its
                // PlatformDb (user name, icon, token).
                if (action == Platform.ACTION_USER_INFOR) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_AUTH_COMPLETE;
                    msg.obj = platform;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Platform platform, int action, Throwable t) {
                if (action == Platform.ACTION_USER_INFOR) {
                    handler.sendEmptyMessage(MSG_AUTH_ERROR);
                }
                // The stack trace is printed for every error, including errors from actions that
                // send no message.
                t.printStackTrace();
            }

            @Override
            public void onCancel(Platform platform, int action) {
                if (action == Platform.ACTION_USER_INFOR) {
                    handler.sendEmptyMessage(MSG_AUTH_CANCEL);
                }
            }
        });
        plat.SSOSetting(true);
        // Requesting the current user's profile (null id) starts authorization if needed;
        // completion, error or cancel then arrives on the listener above.
        plat.showUser(null);
    }

    /**
     * 第三方登录
     */
    private void loginByThirdParty(final PlatformDb db) {
        // No local input check here, since the user name and token come from the platform's
        // PlatformDb, not from the text fields.
        showProgressDialog(mActivity, "正在登录...", null);
        final String requestUrl = RequestUtil.getAbsoluteUrl("login");
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                requestUrl, new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(mActivity, "第三方登录：" + response);
                        dismissProgressDialog();
                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(mActivity,
                                    R.string.response_exception);
                            return;
                        }

                        Type type = new TypeToken<ResponseBean<AccountBean>>() {}
                                .getType();
                        ResponseBean<AccountBean> respBean = GsonUtils
                                .jsonToObject(response, type);
                        if (null == respBean) {
                            ToastUtils.shortToast(mActivity, R.string.response_exception);
                        } else if (StringUtils.equals(respBean.status, "1")) {// 成功
                            AccountBean account = respBean.obj;
                            if (account != null) {
                                String thirdStatus = account.thirdstatus;
                                // thirdstatus "0" opens RegisterActivity with the third-party
                                // icon, nickname and token, stores nothing, and keeps this screen
                                // open. Any other value is a completed login.
                                if (StringUtils.equals("0", thirdStatus)) {
                                    Bundle bundle = new Bundle();
                                    // RegisterActivity shows register_title2 for any type other
                                    // than "0" and forwards these extras to EditInfoActivity.
                                    bundle.putString("loginType", mLoginType);
                                    bundle.putString("headUrl",
                                            db.getUserIcon());
                                    bundle.putString("thirdNickname",
                                            db.getUserName());
                                    bundle.putString("token", db.getToken());
                                    startActivity(RegisterActivity.class,
                                            bundle);
                                } else {// 登录成功
                                    SharedPrefsUtil spu = SharedPrefsUtil
                                            .getInstance(mActivity);
                                    String lastUser = spu
                                            .getString("userId", "");
                                    // Uses the same switch-user rule as phone login: a userid that
                                    // differs from the stored one, or no stored one, wipes prefs
                                    // before isFirstStart is set.
                                    if (!StringUtils.equals(account.userid, lastUser)) {// 换了一个用户
                                        spu.clear();
                                        // 第一次使用标记
                                        SharedPrefsUtil
                                                .getInstance(mActivity)
                                                .setBoolean(
                                                        "isFirstStart",
                                                        false);
                                    }
                                    spu.setString("userId",
                                            account.userid);
                                    spu.setString("cityId",
                                            account.cityid);
                                    spu.setString("uuid", account.uuid);

                                    // The saved account is the third-party user name, and the
                                    // saved password is the DES-encrypted platform token.
                                    // "petType" is not written on this path.
                                    spu.setString("account", db.getUserName());
                                    spu.setString("loginType", mLoginType);
                                    try {
                                        spu.setString(
                                                "password",
                                                DESUtils.encrypt(
                                                        db.getToken(),
                                                        "YOUR_DES_KEY"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Intent mainIntent = new Intent(
                                            mActivity,
                                            MainActivity.class);
                                    mainIntent.addFlags(
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(mainIntent);
                                    finish();
                                }
                            }// end if

                        } else {
                            ToastUtils.shortToast(
                                    mActivity,
                                    StringUtils.isEmpty(respBean.describe) ? "登录失败！"
                                            : respBean.describe);
                        }

                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgressDialog();
                        showVolleyError(error);
                    }
                }) {

            // loginname is the third-party user name and pwd the encrypted token. threeloginname
            // repeats the user name whenever mLoginType is not "0", which holds when the Weibo,
            // WeChat or QQ button started the flow.
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("loginname", db.getUserName());
                try {
                    params.put("pwd", DESUtils.encrypt(db.getToken(),
                            "YOUR_DES_KEY"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (!StringUtils.equals("0", mLoginType)) {
                    params.put("threeloginname", db.getUserName());
                }
                params.put("logintype", mLoginType);
                return params;
            }

        };
        RequestUtil.login(mActivity, stringRequest);
    }

    // 第三方获取数据的Handler弱引用
    static class ThirdLoginHandler extends Handler {
        // 弱引用
        private WeakReference<LoginActivity> mActReference;

        public ThirdLoginHandler(LoginActivity activity) {
            // Only a weak reference is kept, so queued messages cannot keep a closed LoginActivity
            // alive.
            mActReference = new WeakReference<LoginActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LoginActivity activity = mActReference.get();
            // If the activity has already been collected, the message is dropped with no toast.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
            // The third-party login starts only when msg.obj holds a platform, but the
            // "authorized" toast appears either way.
            case MSG_AUTH_COMPLETE:// 授权成功-操作成功
                Platform platform = (Platform) msg.obj;
                if (platform != null) {
                    activity.loginByThirdParty(platform.getDb());
                }
                ToastUtils.shortToast(activity, "授权成功，正在跳转登录操作…");
                break;
            case MSG_AUTH_ERROR:// 授权错误
                ToastUtils.shortToast(activity, "授权操作遇到错误！");
                break;
            case MSG_AUTH_CANCEL:// 授权取消
                ToastUtils.shortToast(activity, "授权操作已取消！");
                break;

            default:
                break;
            }
        }

    }
}
