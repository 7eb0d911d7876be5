/*
 * Wi-Fi quick configuration and first setup of a device, run from one page: the phone's current
 * network name, the typed password and the phone's DHCP details are packed into a byte buffer and
 * passed to NetSdk on a worker thread, while a two-minute countdown keeps the add button disabled.
 * The SDK's result callback posts to ConfigHandler. A non-empty MAC in the returned device info
 * counts as success: it is stored as uuid, the timer stops, a bind request for the user goes out,
 * and a P2P connection to the device is started. An empty MAC, or the timer running out, ends the
 * attempt with a toast. DeviceHandler receives the P2P outcomes and retries the listed failures
 * every 10 s. On success it starts the heartbeat, broadcasts a status and closes the activity.
 * initData must run before setListeners, which uses the mNetSdk it assigns.
 */
package com.belrivan.wjpet.ui.fragment.equipment;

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
import com.belrivan.wjpet.ui.fragment.BaseFragment;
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

public class AddDeviceFragment3 extends BaseFragment {

    public static final String TAG = AddDeviceFragment3.class.getSimpleName();

    /*configure wifi info*/
    private NetSdk mNetSdk;

    /*configure wifi max time*/
    private static final int CONFIG_MAX_TIME = 120 * 1000;
    /*configure wifi is success*/
    private static final int CONFIG_SUCCESS = 1;
    /*configure wifi is fail*/
    private static final int CONFIG_FAIL = 2;
    /*configure wifi timeout*/
    private static final int CONFIG_TIME_END = 3;

    /* encryption type of the current wifi */
    private int pwdType;

    /**
     * Read and trimmed on each click, then read again by the worker thread that builds the config
     * buffer.
     */
    private String passWord;//password
    /**
     * Kept as MyWifiManager reports it, which may include surrounding quotes; these are stripped
     * only when the buffer is built.
     */
    private String ssid;// current
    private ScanResult scanResult;

    /*the third equipment unique identity*/
    private static String uuid = "";
    /* a failed bind is sent again 700 ms later, at most this many times */
    private static final int BIND_RETRY_TIME = 3;
    /**
     * Only incremented, in bindDevice's error listener, so the three retries are shared by every
     * bind attempt this fragment instance makes.
     */
    private int mBindRetry = 0;

    private MyApplication mApplication;
    private MyWifiManager mWifiManager;

    private ConfigHandler mConfigHandler;
    private DeviceHandler mDeviceHandler;

    private ConfigCountDownTimer mCountDownTimer;
    private ExecutorService mThreads;

    private EditText wifiNameEt, wifiPasswordEt;
    private Button addBtn;
    final SharedPrefsUtil sharedPrefsUtil = SharedPrefsUtil.getInstance(getActivity());
    /**
     * Read once, when the fragment object is constructed, so a userId stored later is not seen by
     * bindDevice.
     */
    private String mUserId = sharedPrefsUtil.getString("userId", "");

    public static AddDeviceFragment3 newInstance(){
        return new AddDeviceFragment3();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.equ_add_device_3);
    }

    @Override
    protected void findViews() {
        super.findViews();
        wifiNameEt = (EditText) rootView.findViewById(R.id.et_wifi_name);
        wifiPasswordEt = (EditText) rootView.findViewById(R.id.et_wifi_password);
        addBtn = (Button) rootView.findViewById(R.id.btn_add);
    }
    @Override
    protected void initData() {
        super.initData();

        mApplication = (MyApplication) getActivity().getApplication();
        mConfigHandler = new ConfigHandler(this);
        mDeviceHandler = new DeviceHandler(this);
        // Built once; every click calls start() on this same timer, which restarts the countdown.
        mCountDownTimer = new ConfigCountDownTimer(CONFIG_MAX_TIME, 1000);
        // The cached pool reuses an idle thread for a later config request or creates a new one.
        mThreads = Executors.newCachedThreadPool();

        // 初始化wifi信息
        mWifiManager = MyWifiManager.getInstance(getActivity());
        ssid = mWifiManager.getSSID();
        // The page is popped when the network name can't be read, but popBackStack only schedules
        // that, and the rest of initData still runs.
        if (ssid.equals("<unknown ssid>")) {
            ToastUtils.shortToast(getActivity(), "请确认wifi已经打开或到安全设置中把定位权限打开");
            getFragmentManager().popBackStack();
        }
        wifiNameEt.setText(ssid);
        // When no scan result matches, pwdType keeps its default 0, and that value is later sent
        // as the encryption mode.
        scanResult = mWifiManager.getCurScanResult(ssid);
        if (scanResult != null) {
            pwdType = WifiUtils.getEncrypType(scanResult.capabilities);
        }
        mNetSdk = NetSdk.getInstance();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        // The listener is set on the shared NetSdk instance, so the config result arrives through
        // ResultListener.onResult.
        mNetSdk.setOnFunOnWifiConfigResult(new ResultListener());
        // 一键配置wifi
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onQuickConfig();
            }
        });
    }

    private class ResultListener implements NetSdk.OnFunOnWifiConfigResult {
        @Override
         public void onResult(int configError, byte[] devInfoBuffer) {
            // With a null buffer the object keeps its constructed fields, and the empty-MAC check
            // below then decides the outcome.
            SDK_CONFIG_NET_COMMON_V2 devInfo = new SDK_CONFIG_NET_COMMON_V2();
            if (devInfoBuffer != null) {
                // 解析返回的数据
                G.BytesToObj(devInfo, devInfoBuffer);
            }
            // Success or failure is decided only by whether this MAC string is empty. The static
            // uuid is set here before the handler sets it again.
            uuid = G.BytesToStr(devInfo.st_13_sMac, 0, devInfo.st_13_sMac.length);
            if (StringUtils.isEmpty(uuid)) {
                mConfigHandler.sendEmptyMessage(CONFIG_FAIL);
            } else {
                // The result is handed to ConfigHandler so that the UI work runs on the Looper of
                // the thread that created it in initData.
                Message msg = mConfigHandler.obtainMessage();
                msg.what = CONFIG_SUCCESS;
                msg.obj = uuid;
                OutputDebug.OutputDebugLogD(TAG, "DeviceType:" + devInfo.st_15_DeviceType);
                mConfigHandler.sendMessage(msg);
            }
        }
    }

    /**
     * @function 快速配置wifi：通过wifi模块给设备进行配置
     */
    private void onQuickConfig() {
        passWord = wifiPasswordEt.getText().toString().trim();
        if (StringUtils.isEmpty(passWord)){
            ToastUtils.shortToast(getActivity(),"密码不能为空！");
            return;
        }
        int len = passWord.length();
        // For this encryption type, a 10- or 26-character password that fails isNumerOrLetter2 is
        // rejected. Other lengths pass unchecked; a 12-character password with symbols is
        // accepted.
        if (pwdType == 3) {
            if ((len == 10 || len == 26) && !VerificationUtils.isNumerOrLetter2(passWord)) {
                ToastUtils.shortToast(getActivity(),"密码错误！");
                return;
            }
        }
        // 显示进度条
        showProgressDialog(getActivity(), "正在配置，请稍等...", "0");
        // 通过wifi模块，建立连接来进行配置
        mThreads.execute(new Runnable() {
            @Override
            public void run() {
                mWifiManager.getWifiInfo();
                SDK_SWifiInfo params = new SDK_SWifiInfo();
                // The scan result is looked up again on the worker thread, but pwdType was set in
                // initData and is not refreshed here.
                scanResult = mWifiManager.getCurScanResult(ssid);
                DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
                G.SetValue(params.st_0_wifiSsid,
                        ssid.startsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid);
                G.SetValue(params.st_1_wifiPassword, passWord);

                G.SetValue(params.st_3_wifiGateWay, Formatter.formatIpAddress(dhcpInfo.gateway));
                G.SetValue(params.st_2_wifiMac, mWifiManager.getMacAddress());
                G.SetValue(params.st_4_wifiSubmark,
                        dhcpInfo.netmask == 0 ? "255.255.255.0" : Formatter.formatIpAddress(dhcpInfo.netmask));
                G.SetValue(params.st_5_wifiDNS1, Formatter.formatIpAddress(dhcpInfo.dns1));
                G.SetValue(params.st_6_wifiDNS2, Formatter.formatIpAddress(dhcpInfo.dns2));
                params.st_7_wifiEncMode = pwdType;
                G.SetValue(params.st_8_mobileIp, Formatter.formatIpAddress(dhcpInfo.ipAddress));
                // The same phone MAC fills this field and the wifiMac field above.
                G.SetValue(params.st_9_mobileMac, mWifiManager.getMacAddress());

                // The structure is serialised to bytes; the outcome comes back asynchronously
                // through ResultListener.
                mNetSdk.StartWifiConfig(G.ObjToBytes(params));
            }
        });
        // 启动2分钟倒计时
        mCountDownTimer.start();
    }

    @Override
    public void onStop() {
        // Cancelling here means onFinish won't fire later, so no timeout message arrives after the
        // page stops. The SDK config itself is not stopped.
        mCountDownTimer.cancel();
        super.onStop();
    }

    class ConfigCountDownTimer extends CountDownTimer {
        public ConfigCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // The button is disabled again on every tick; ConfigHandler and onFinish re-enable it.
            addBtn.setBackgroundResource(R.drawable.com_btn_bg_yellow_p);
            addBtn.setClickable(false);
            LogUtils.d(getActivity(), "WIFI配置剩余时间：" + millisUntilFinished / 1000 + "s");
        }

        @Override
        public void onFinish() {
            addBtn.setBackgroundResource(R.drawable.com_btn_bg_yellow);
            addBtn.setClickable(true);
            mConfigHandler.sendEmptyMessage(CONFIG_TIME_END);
        }
    }

    private class ConfigHandler extends Handler {

        /**
         * The weak reference lets the fragment be collected while messages are pending; a message
         * that arrives after that is ignored.
         */
        private WeakReference<AddDeviceFragment3> mFragReference;

        ConfigHandler(AddDeviceFragment3 fragment) {
            mFragReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final AddDeviceFragment3 fragment = mFragReference.get();
            if (fragment != null) {
                switch (msg.what) {
                    case CONFIG_SUCCESS:
                        uuid = (String) msg.obj;
                        if (LogUtils.isDebug) {
                            ToastUtils.shortToast(fragment.getActivity(), "配置成功：" + uuid);
                        }
                        LogUtils.d(fragment.getActivity(), "配置成功：" + uuid);

                        // The uuid is saved to shared preferences before binding and P2P setup
                        // start.
                        SharedPrefsUtil.getInstance(fragment.getActivity()).setString("uuid",uuid);

                        // Stopping the timer prevents a later CONFIG_TIME_END toast after a
                        // successful config.
                        fragment.mCountDownTimer.cancel();

                        /**
                         * 绑定设备
                         */
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                bindDevice(mUserId, uuid);
                            }
                        }).start();
                        fragment.onCreateDeviceP2P();
                        break;
                    case CONFIG_FAIL:
                        fragment.dismissProgressDialog();
                        fragment.mCountDownTimer.cancel();
                        // The SDK configuration is stopped only on older Android versions.
                        fragment.onStopWifiConfig();
                        ToastUtils.shortToast(fragment.getActivity(), "配置失败，请重试！");
                        break;
                    case CONFIG_TIME_END:
                        // The timer has already finished here, so it needs no cancel.
                        fragment.dismissProgressDialog();
                        fragment.onStopWifiConfig();
                        ToastUtils.shortToast(fragment.getActivity(), "配置失败，请重试！");
                        break;
                }
                // Every message, success included, re-enables the button.
                fragment.addBtn.setBackgroundResource(R.drawable.com_btn_bg_yellow);
                fragment.addBtn.setClickable(true);
            }
        }
    }

    /**
     * @function 停止配置wifi
     */
    private void onStopWifiConfig() {
        // Below Lollipop (API 21) the SDK config is stopped explicitly; on newer versions this
        // method does nothing.
        if (mNetSdk != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mNetSdk.StopWifiConfig();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // the device's delayed retries end with the page
        mDeviceHandler.removeCallbacksAndMessages(null);
    }


    /**
     * @function 创建设备连接
     */
    private void onCreateDeviceP2P(){
        showProgressDialog(getActivity(), "初始化设备...", null);
        // The outcome of the P2P setup is delivered as a message to mDeviceHandler.
        Libt2uUtil.createP2PForDevice(getActivity(), mDeviceHandler);
    }

    private void bindDevice(final String userId, final String deviceId){
        String tag_string_req = "bindDevice";
        // The endpoint is looked up from the same string used as the request tag.
        String url = RequestUtil.getAbsoluteUrl(tag_string_req);
        StringRequest stringRequest = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The response body is only logged; nothing in it is checked for a bind failure.
                LogUtils.d(TAG, "绑定：" + response);
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
                    onStopWifiConfig();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                LogUtils.e(TAG,error.getMessage());

                // On an error the same request is sent again after 700 ms (posted: this runs on
                // the main thread), at most BIND_RETRY_TIME times.
                if (mBindRetry++ < BIND_RETRY_TIME) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bindDevice(userId,deviceId);
                        }
                    }, 700);
                }
            }
        }){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String,String> map = new HashMap<String, String>();
                map.put("userid", userId);
                try {
                    map.put("uuid", deviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return map;
            }
        };
        RequestUtil.bindDevice(getActivity(), stringRequest);
    }

    // 处理设备P2P连接结果
    private class DeviceHandler extends Handler{
        private WeakReference<AddDeviceFragment3> mFragReference;

        DeviceHandler(AddDeviceFragment3 fragment) {
            mFragReference = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final AddDeviceFragment3 fragment = mFragReference.get();
            // a failure that comes back after the page has gone schedules no retry
            if (fragment != null && (msg.what == Libt2uUtil.CREATE_SUCCESS || fragment.getActivity() != null)) {
                switch (msg.what) {
                    // QUERY_FAIL, DEVICE_OFFLINE and ADD_PORT_FAIL each schedule createP2PForDevice
                    // again after 10 s, while the page is there. Any other code only refreshes the
                    // button.
                    case Libt2uUtil.QUERY_FAIL:
                        // Posted on this handler, so onDestroy's removeCallbacksAndMessages drops
                        // pending retries. A QUERY_FAIL at t=0 calls createP2PForDevice again at
                        // t=10 s, which can fail and schedule another retry.
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Libt2uUtil.createP2PForDevice(fragment.getActivity(), DeviceHandler.this);
                            }
                        }, 10 * 1000);
                        LogUtils.d(fragment.getActivity(), "查询设备失败！");
                        break;
                    case Libt2uUtil.DEVICE_OFFLINE:
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Libt2uUtil.createP2PForDevice(fragment.getActivity(), DeviceHandler.this);
                            }
                        }, 10 * 1000);
                        LogUtils.d(fragment.getActivity(), "设备不在线！");
                        break;
                    case Libt2uUtil.ADD_PORT_FAIL:
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Libt2uUtil.createP2PForDevice(fragment.getActivity(), DeviceHandler.this);
                            }
                        }, 10 * 1000);
                        LogUtils.d(fragment.getActivity(), "端口映射失败！");
                        break;
                    case Libt2uUtil.CREATE_SUCCESS:
                        fragment.dismissProgressDialog();
                        // CREATE_SUCCESS starts the heartbeat and broadcasts status "100" before
                        // the activity closes.
                        HeartbeatService.getInstance().startHeartbeat(true);
                        if (fragment.getActivity() != null) {
                            Intent intent = new Intent("com.belrivan.wjpet.action.DEVICE_STATUS");
                            intent.putExtra("status", "100");
                            fragment.getActivity().sendBroadcast(intent);
                            // RESULT_OK tells the calling activity the device was added before
                            // this activity closes.
                            fragment.getActivity().setResult(Activity.RESULT_OK);
                            fragment.getActivity().finish();
                        }
                        break;
                }
                // 刷新
                fragment.addBtn.setBackgroundResource(R.drawable.com_btn_bg_yellow);
                fragment.addBtn.setClickable(true);
            }
        }
    }

}
