/*
 * Sends the phone's current Wi-Fi name and password to a nearby device through NetSdk's Wi-Fi
 * configuration, then sets up a P2P link to that device and binds it to the user on the server.
 * initData reads the current SSID and its scan result; the add button runs onQuickConfig, which
 * checks the password, packs network details into an SDK_SWifiInfo on a pooled thread and starts a
 * two-minute countdown. NetSdk reports back through onResult, which passes a success or failure
 * message to ConfigHandler; success stores the device uuid and calls onCreateDeviceP2P.
 * DeviceHandler then receives the P2P outcome: success binds the device, starts the heartbeat and
 * finishes with RESULT_OK, while failures try again after 10 seconds.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import android.app.Activity;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.basic.G;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.MyApplication;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.socket.HeartbeatService;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_CONFIG_NET_COMMON_V2;
import com.xm.javaclass.SDK_SWifiInfo;
import com.xm.utils.MyWifiManager;
import com.xm.utils.OutputDebug;
import com.xm.utils.VerificationUtils;
import com.xm.utils.WifiUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 通过Wi-Fi添加设备页面。
 *
 */
public class AddDevice3 extends BaseActivity implements NetSdk.OnFunOnWifiConfigResult{

    private EditText wifiNameEt;
    private EditText wifiPasswordEt;
    private Button addBtn;

    private String ssid;
    private String passWord;
    private ScanResult scanResult;
    /**
     * Encryption type that WifiUtils derives from the scan capabilities; it stays 0 when no scan
     * result is found for the SSID.
     */
    private int pwdType;

    public static final String TAG = AddDevice3.class.getSimpleName();

    private MyWifiManager mWifiManager;
    private NetSdk mNetSdk;
    private ExecutorService mThreads;
    private MyApplication mApplication;
    private ConfigCountDownTimer mCountDownTimer;
    private ConfigHandler mConfigHandler;
    private DeviceHandler mDeviceHandler;
    /**
     * Static, so the uuid of the last configured device outlives this instance; onResult and
     * ConfigHandler write it and the bind step reads it.
     */
    private static String uuid = "";
    /** A failed bind is sent again 700 ms later, at most this many times. */
    private static final int BIND_RETRY_TIME = 3;
    /**
     * Counts bind failures across every bindDevice call and is never reset, so with the limit of 3
     * at most four bind requests go out: failures seen at counts 0, 1 and 2 are retried, the one
     * at 3 is not.
     */
    private int mBindRetry = 0;
    final SharedPrefsUtil sharedPrefsUtil = SharedPrefsUtil.getInstance(this);
    /**
     * Read once, when the activity object is created, from the stored "userId" with "" as
     * fallback; this value is what the bind sends.
     */
    private String mUserId = sharedPrefsUtil.getString("userId", "");

    public static AddDevice3 newInstance() {
        return new AddDevice3();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.equ_add_device_3);
    }

    @Override
    protected void findViews() {
        super.findViews();
        wifiNameEt = (EditText) findViewById(R.id.et_wifi_name);
        wifiPasswordEt = (EditText) findViewById(R.id.et_wifi_password);
        addBtn = (Button) findViewById(R.id.btn_add);
    }

    @Override
    protected void initData() {
        super.initData();
        setCurrentTitle(R.string.add_device_title);
        mApplication = (MyApplication) getApplication();
        mConfigHandler = new ConfigHandler(this);
        mDeviceHandler = new DeviceHandler(this);
        mCountDownTimer = new ConfigCountDownTimer(CONFIG_MAX_TIME, 1000);
        mThreads = Executors.newCachedThreadPool();
        mWifiManager = MyWifiManager.getInstance(this);
        this.ssid = mWifiManager.getSSID();
        // A name reported as "<unknown ssid>" gives nothing to configure, so the screen closes
        // before the scan result or NetSdk are fetched, and mNetSdk stays null.
        if (ssid.equals("<unknown ssid>")) {
            ToastUtils.shortToast(this, "请确认wifi已经打开或到安全设置中把定位权限打开");
            finish();
            return;
        }
        wifiNameEt.setText(ssid);
        this.scanResult = mWifiManager.getCurScanResult(ssid);
        if (scanResult != null)
        {
            this.pwdType = WifiUtils.getEncrypType(scanResult.capabilities);
        }
        this.mNetSdk = NetSdk.getInstance();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        // initData closes the screen without a readable Wi-Fi name; there is nothing to listen for then.
        if (isFinishing()) {
            return;
        }
        mNetSdk.setOnFunOnWifiConfigResult(this);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onQuickConfig();
            }
        });
    }

    @Override
    public void onStop()
    {
        // Cancelling here keeps onTick and onFinish from touching the button or posting
        // CONFIG_TIME_END after the screen leaves view; the Wi-Fi configuration itself is not
        // stopped.
        mCountDownTimer.cancel();
        super.onStop();
    }

    /**
     * 判断wifi密码是否正确，wifi密码不匹配时不能进行wifi配置
     */
    private void onQuickConfig()
    {
        passWord = wifiPasswordEt.getText().toString().trim();
        if (StringUtils.isEmpty(passWord)) {
            ToastUtils.shortToast(this, "密码不能为空！");
            return ;
        }
        // When pwdType is 3 and the password is 10 or 26 characters long it must pass
        // isNumerOrLetter2; any other type or length skips that check, so a 12-character password
        // is only tested for being non-empty.
        int pwdLen = passWord.length();
        if (pwdType == 3 && (pwdLen == 10 || pwdLen == 26) && !VerificationUtils.isNumerOrLetter2(passWord)) {
            ToastUtils.shortToast(this, "密码错误！");
            return ;
        }
        showProgressDialog(this, "正在配置，请稍等...", "0");
        // The NetSdk call runs on the cached thread pool while the countdown starts at once on the
        // calling thread, so the two-minute limit counts from the tap.
        mThreads.execute(new Runnable() {
            @Override
            public void run() {
                mWifiManager.getWifiInfo();
                SDK_SWifiInfo info = new SDK_SWifiInfo();
                scanResult = mWifiManager.getCurScanResult(ssid);
                DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
                // A quoted SSID loses its first and last characters, so a name stored with
                // surrounding quote marks such as "Home" is sent as Home; an unquoted one is sent
                // as is.
                G.SetValue(info.st_0_wifiSsid, ssid.startsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid);
                G.SetValue(info.st_1_wifiPassword, passWord);
                G.SetValue(info.st_3_wifiGateWay, Formatter.formatIpAddress(dhcpInfo.gateway));
                G.SetValue(info.st_2_wifiMac, mWifiManager.getMacAddress());
                G.SetValue(info.st_4_wifiSubmark, dhcpInfo.netmask == 0 ? "255.255.255.0" : Formatter.formatIpAddress(dhcpInfo.netmask));
                G.SetValue(info.st_5_wifiDNS1, Formatter.formatIpAddress(dhcpInfo.dns1));
                G.SetValue(info.st_6_wifiDNS2, Formatter.formatIpAddress(dhcpInfo.dns2));
                info.st_7_wifiEncMode = pwdType;
                G.SetValue(info.st_8_mobileIp, Formatter.formatIpAddress(dhcpInfo.ipAddress));
                G.SetValue(info.st_9_mobileMac, mWifiManager.getMacAddress());
                mNetSdk.StartWifiConfig(G.ObjToBytes(info));
            }
        });
        mCountDownTimer.start();
    }

    @Override
    public void onResult(int configError, byte[] bytes) {
        // Decodes the device reply and takes the uuid from st_13_sMac; with null bytes the struct
        // keeps its defaults. A non-empty uuid becomes a CONFIG_SUCCESS message carrying it and
        // anything else CONFIG_FAIL, so all follow-up work runs in ConfigHandler rather than in
        // this callback.
        SDK_CONFIG_NET_COMMON_V2 devInfo = new SDK_CONFIG_NET_COMMON_V2();
        if (bytes != null)
            G.BytesToObj(devInfo, bytes);
        uuid = G.BytesToStr(devInfo.st_13_sMac, 0, devInfo.st_13_sMac.length);
        if (!StringUtils.isEmpty(uuid)) {
            Message msg = mConfigHandler.obtainMessage();
            msg.what = CONFIG_SUCCESS;
            msg.obj = uuid;
            OutputDebug.OutputDebugLogD(TAG, "DeviceType:" + devInfo.st_15_DeviceType);
            mConfigHandler.sendMessage(msg);
        } else {
            mConfigHandler.sendEmptyMessage(CONFIG_FAIL);
        }
    }

    private static final int CONFIG_SUCCESS = 1;
    private static final int CONFIG_FAIL = 2;
    private static final int CONFIG_TIME_END = 3;
    /**
     * 2 × 60 × 1000 = 120 000 ms, the countdown's length and so the longest an attempt is waited
     * for before CONFIG_TIME_END.
     */
    private static final int CONFIG_MAX_TIME = 2 * 60 * 1000;

    /**
     * On every tick it switches the add button to the com_btn_bg_yellow_p background and makes it
     * unclickable; on finishing it restores the button and posts CONFIG_TIME_END so the handler
     * ends the attempt.
     */
    class ConfigCountDownTimer extends CountDownTimer {

        public ConfigCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            addBtn.setBackgroundResource(R.drawable.com_btn_bg_yellow_p);
            addBtn.setClickable(false);
            LogUtils.d(AddDevice3.this, "WIFI配置剩余时间：" + millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            addBtn.setBackgroundResource(R.drawable.com_btn_bg_yellow);
            addBtn.setClickable(true);
            mConfigHandler.sendEmptyMessage(CONFIG_TIME_END);
        }
    }

    /**
     * Holds the activity only weakly, so a queued message does not keep a closed screen alive;
     * messages that arrive after it is collected are dropped.
     */
    private class ConfigHandler extends Handler {
        private WeakReference<AddDevice3> mActivityReference;

        ConfigHandler(AddDevice3 activity) {
            this.mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddDevice3 activity = mActivityReference.get();
            if (activity != null) {
                // Only CONFIG_SUCCESS moves on, to the P2P step. CONFIG_FAIL and CONFIG_TIME_END
                // both close the dialog, stop the configuration and show a toast, but only
                // CONFIG_FAIL cancels the timer, because CONFIG_TIME_END comes from the timer
                // having already finished.
                switch (msg.what) {
                    case CONFIG_SUCCESS:
                        uuid = (String) msg.obj;
                        if (LogUtils.isDebug) ToastUtils.shortToast(AddDevice3.this, "配置成功：" + uuid);
                        LogUtils.d(AddDevice3.this, "配置成功：" + uuid);
                        SharedPrefsUtil.getInstance(AddDevice3.this).setString("uuid", uuid);
                        activity.mCountDownTimer.cancel();
                        activity.onCreateDeviceP2P();
                        break;
                    case CONFIG_FAIL:
                        activity.dismissProgressDialog();
                        activity.mCountDownTimer.cancel();
                        activity.onStopWifiConfig();
                        ToastUtils.shortToast(AddDevice3.this, "配置失败，请重试！");
                        break;
                    case CONFIG_TIME_END:
                        activity.dismissProgressDialog();
                        activity.onStopWifiConfig();
                        ToastUtils.shortToast(AddDevice3.this, "配置失败，请重试！");
                        break;
                }
                // Every handled message, success included, leaves the add button enabled with its
                // normal background.
                activity.addBtn.setBackgroundResource(R.drawable.com_btn_bg_yellow);
                activity.addBtn.setClickable(true);
            }
        }
    }

    /**
     * 停止Wifi配置。
     */
    private void onStopWifiConfig() {
        // StopWifiConfig is called only below API 21 and only once mNetSdk has been set; on newer
        // systems this method does nothing.
        if (mNetSdk != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            NetSdk.getInstance().StopWifiConfig();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the device's delayed retries end with the screen
        mDeviceHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 创建P2P通道
     */
    private void onCreateDeviceP2P() {
        showProgressDialog(this, "初始化设备...", null);
        Libt2uUtil.createP2PForDevice(this, mDeviceHandler);
    }

    /**
     * 绑定设备，失败时重试
     */
    private void bindDevice(final String userId, final String uuid) {
        // Posts userid and uuid to the bindDevice endpoint; the response is only logged, so only a
        // Volley error triggers a retry and a reply body reporting failure does not.
        String url = RequestUtil.getAbsoluteUrl("bindDevice");
        StringRequest bindRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LogUtils.d(TAG, "绑定：" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtils.e(TAG, volleyError.getMessage());
                // posted, not slept: this runs on the main thread
                if (mBindRetry++ < BIND_RETRY_TIME) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(userId, uuid);
                        }
                    }, 700);
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> map = new HashMap<>();
                map.put("userid", userId);
                try {
                    map.put("uuid", uuid);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
        };
        RequestUtil.bindDevice(this, bindRequest);
    }

    /**
     * Receives Libt2uUtil's P2P results; its delayed retries are posted to itself, so the
     * removeCallbacksAndMessages call in onDestroy drops any that are pending.
     */
    private class DeviceHandler extends Handler {
        private WeakReference<AddDevice3> mActivityReference;

        DeviceHandler(AddDevice3 activity) {
            this.mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AddDevice3 activity = mActivityReference.get();
            // a failure that comes back after the screen has closed schedules no retry
            if (activity != null && (msg.what == Libt2uUtil.CREATE_SUCCESS || !activity.isFinishing())) {
                switch (msg.what) {
                    // CREATE_SUCCESS binds on a new thread, starts the heartbeat,
                    // broadcasts status "100", and returns RESULT_OK before finishing.
                    case Libt2uUtil.CREATE_SUCCESS:
                        activity.dismissProgressDialog();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                bindDevice(mUserId, uuid);
                            }
                        }).start();
                        HeartbeatService.getInstance().startHeartbeat(true);
                        if (AddDevice3.this != null) {
                            Intent intent = new Intent("com.belrivan.wjpet.action.DEVICE_STATUS");
                            intent.putExtra("status", "100");
                            sendBroadcast(intent);
                            AddDevice3.this.setResult(Activity.RESULT_OK);
                            AddDevice3.this.finish();
                        }
                        break;
                    case Libt2uUtil.DEVICE_OFFLINE:
                        // DEVICE_OFFLINE, ADD_PORT_FAIL and QUERY_FAIL each retry
                        // createP2PForDevice after 10000 ms, until the screen closes.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Libt2uUtil.createP2PForDevice(AddDevice3.this, DeviceHandler.this);
                            }
                        }, 10000);
                        LogUtils.d(AddDevice3.this, "设备不在线！");
                        break;
                    case Libt2uUtil.ADD_PORT_FAIL:
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Libt2uUtil.createP2PForDevice(AddDevice3.this, DeviceHandler.this);
                            }
                        }, 10000);
                        LogUtils.d(AddDevice3.this, "端口映射失败！");
                        break;
                    case Libt2uUtil.QUERY_FAIL:
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Libt2uUtil.createP2PForDevice(AddDevice3.this, DeviceHandler.this);
                            }
                        }, 10000);
                        LogUtils.d(AddDevice3.this, "查询设备失败！");
                        break;
                }
                // As in ConfigHandler, any handled message re-enables the add button, including
                // each failure that schedules another attempt.
                activity.addBtn.setBackgroundResource(R.drawable.com_btn_bg_yellow);
                activity.addBtn.setClickable(true);
            }
        }
    }

}
