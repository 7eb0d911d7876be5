/*
 * Shows a device's live video through a local port and offers push-to-talk voice intercom over the
 * same login. On resume it shows a spinner and either waits for Libt2uUtil to report the video
 * port, logs in, or replays the stream if a login already holds. Login runs on a worker thread and
 * posts its result to LoginHandler, which starts playback or retries. Playback runs on another
 * thread that binds the selected window to a channel, and posts to myHandler to hide the spinner.
 * Holding the bottom bar opens an intercom session and mutes playback audio; releasing closes it
 * under the activity's lock, which the starting thread also takes.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.ScreenUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.dalvoza.android.widgets.waveview.WaveView;
import com.dalvoza.android.media.FileUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;
import com.xm.ChnInfo;
import com.xm.DevInfo;
import com.xm.GlobalData;
import com.xm.NetSdk;
import com.xm.audio.AudioParam;
import com.xm.audio.VoiceIntercom;
import com.xm.dialog.RadarSearchDevicesDlg;
import com.xm.utils.OutputDebug;
import com.xm.video.MySurfaceView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VideoActivity extends BaseActivity {
    private static final String TAG = VideoActivity.class.getSimpleName();
    /**
     * What values LoginHandler switches on; onLoginDevice's worker thread posts one of them after
     * each attempt.
     */
    private static final int LOGIN_DEVICE_SUCCESS = 101;
    private static final int LOGIN_DEVICE_FAIL = 102;
    private LoginHandler mHandler;
    private MySurfaceView mMySurfaceView;
    private RelativeLayout bottomLayoutRl;
    private ProgressDialog m_pDialog;
    private WaveView mWaveView;
    private View lineView;
    private LinearLayout voiceBgLl;
    private TranslateAnimation mShowAnimation, mHideAnimation;
    private RadarSearchDevicesDlg dlg;

    private Button audioctrl = null;
    private NetSdk mNetSdk = null;
    private boolean mbPTZ = false;

    /**
     * ReviewState and Channel are one-element arrays indexed by window (0 = idle, -1 = no
     * channel), so only window 0 has a slot.
     */
    private int[] ReviewState;
    private int[] Channel;

    /**
     * Real-play handle per window, as returned by onRealPlay; 0 means none is open, and onStopChn
     * stops a positive one.
     */
    private long[] mplayhandles = new long[4];

    private VoiceIntercom mVoiceIntercom = null;

    /**
     * Intercom session handle from StartVoiceComMR; 0 means no session, and the audio toggle
     * button is ignored while it is nonzero.
     */
    private long mlVoiceHandle = 0;
    private int mbConnectMode = 0;
    private int mWndSelected = 0;
    private int mSocketStyle = 0;
    private int mStreamType = 0;
    private DevInfo mDevInfo = new DevInfo();
    /**
     * Set by LoginHandler on success and by myHandler; gates playback on resume, the intercom and
     * the audio button.
     */
    private boolean isLogin = false;

    private FileOutputStream fos;
    /**
     * Counts failed logins; LoginHandler shows the error once it reaches 3.
     */
    private int retryTime;
    String path = "/sdcard/MyH264.h264";
    File file = new File(path);

    /**
     * True only between a long press and its ACTION_UP; the intercom thread checks it under the
     * lock before opening a session.
     */
    private boolean isLongClick = false;
    /**
     * Registered in onResume when the port is not yet created; its success callback starts the
     * same login as onResume.
     */
    private Libt2uUtil.VideoChannelListener mVideoChannelListener = new Libt2uUtil.VideoChannelListener() {
        @Override
        public void onChannelCreateSuccess() {
            onLoginDevice("127.0.0.1", "34567", "admin", "");
        }

        @Override
        public void onChannelCreateFail() {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created here, before onResume can start a login that posts to it.
        mHandler = new LoginHandler(this);
        setContentView(R.layout.equ_video_record);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new dialog is created on every resume; hideProgressDialog only hides the latest one.
        showProgressDialog();
        // Log in right away if the video port exists, otherwise wait for it to be created; after a
        // pause the login still holds and only the video starts again
        if (!Libt2uUtil.hasVideoPortCreated()) {
            Libt2uUtil.setVideoChannelListener(mVideoChannelListener);
        } else if (isLogin) {
            onPlayVideo();
        } else {
            onLoginDevice("127.0.0.1", "34567", "admin", "");
        }
    }

    private void showProgressDialog() {
        m_pDialog = new ProgressDialog(this);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_pDialog.setMessage("请稍等。。。");
        m_pDialog.setIndeterminate(false);
        m_pDialog.setCancelable(false);
        m_pDialog.show();
    }

    private void hideProgressDialog() {
        if (m_pDialog != null) {
            m_pDialog.hide();
        }
    }

    /**
     * Handles login results on the main thread; nothing is done once the weak reference to the
     * activity is cleared.
     */
    private class LoginHandler extends Handler {
        private WeakReference<VideoActivity> mActivityReference = null;

        public LoginHandler(VideoActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            VideoActivity activity = mActivityReference.get();
            if (activity != null) {
                switch (msg.what) {
                    case LOGIN_DEVICE_SUCCESS:
                        activity.isLogin = true;
                        activity.onPlayVideo();
                        break;
                    case LOGIN_DEVICE_FAIL:
                        // Retry the login a limited number of times before giving up
                        retryTime++;
                        // With the counter at 0: the first failure makes it 1 and retries, the
                        // second makes it 2 and retries, the third makes it 3 and shows the error,
                        // so three attempts in all.
                        if (retryTime < 3) {
                            onLoginDevice("127.0.0.1", "34567", "admin", "");
                        } else {
                            hideProgressDialog();
                            showError("视频登录失败，请检查设备");
                        }
                        break;
                }
            }
        }
    }

    @Override
    protected void findViews() {
        super.findViews();
        mMySurfaceView = (MySurfaceView) findViewById(R.id.mySurfaceView);
        bottomLayoutRl = (RelativeLayout) findViewById(R.id.rl_bottom_layout);
        mWaveView = (WaveView) findViewById(R.id.waveView);
        lineView = findViewById(R.id.view_line);
        voiceBgLl = (LinearLayout) findViewById(R.id.ll_voice_bg);
    }

    @Override
    protected void initData() {
        super.initData();
        setCurrentTitle(R.string.video_title);
        int width = ScreenUtils.getScreenWidth(this);
        // Keeps the video at 4:3, for example a width of 1080 gives a height of 810.
        int height = width * 3 / 4;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        mMySurfaceView.setLayoutParams(params);
        // initNetSDK also assigns audioctrl, which setListeners needs, so it must run before the
        // listeners are set.
        initNetSDK();
    }

    @Override
    protected void setListeners() {
        super.setListeners();
        doReturn();
        // A long press starts the intercom on a worker thread and mutes playback audio so it is
        // not heard while talking.
        bottomLayoutRl.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                isLongClick = true;
                if (!isLogin) {
                    Toast.makeText(getApplicationContext(), "请先登录，连接设备", Toast.LENGTH_SHORT).show();
                } else {
                    initVoiceIntercom();
                    if (mMySurfaceView.getAudioState() != 0) {
                        mMySurfaceView.setAudioCtrl(0);
                    }
                    mWaveView.setVisibility(View.VISIBLE);
                    lineView.setVisibility(View.GONE);
                    voiceBgLl.setBackgroundResource(0);
                }
                // Returning false lets the touch listener below still get the ACTION_UP that ends
                // the press.
                return false;
            }
        });
        bottomLayoutRl.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Turns playback audio back on if the long press had muted it.
                        if (mMySurfaceView.getAudioState() == 0) {
                            mMySurfaceView.setAudioCtrl(1);
                        }
                        // Waits for an intercom start still under way, which opens none after this.
                        synchronized (VideoActivity.this) {
                            isLongClick = false;
                            // Runs on every ACTION_UP, so mVoiceIntercom, created in initNetSDK,
                            // must exist before the bar is touched.
                            mVoiceIntercom.stop();
                            mVoiceIntercom.release();

                            if (mlVoiceHandle != 0) {
                                mNetSdk.StopVoiceCom(mlVoiceHandle);
                                mlVoiceHandle = 0;
                            }
                        }

                        mWaveView.setVisibility(View.GONE);
                        lineView.setVisibility(View.VISIBLE);
                        voiceBgLl.setBackgroundResource(R.drawable.equ_sound_record_bg);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        ToastUtils.shortToast(mActivity, "语音对讲已取消！");
                        break;
                }
                return false;
            }
        });
        audioctrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isLogin) {
                    Toast.makeText(getApplicationContext(), "请先登录，连接设备", Toast.LENGTH_SHORT).show();
                } else {
                    // The audio toggle is ignored while an intercom session is open, so it cannot
                    // undo the mute set for talking.
                    if (mlVoiceHandle == 0) {
                        if (mMySurfaceView.getAudioState() == 0)
                            mMySurfaceView.setAudioCtrl(1);
                        else
                            mMySurfaceView.setAudioCtrl(0);
                    }
                }
            }
        });
    }

    private void initNetSDK() {
        // Only window 0 is tracked, which is why onStopChn maps every position to 0.
        ReviewState = new int[]{0};
        Channel = new int[]{-1};

        NetSdk.DevInit();

        mNetSdk = NetSdk.getInstance();

        mNetSdk.onStopAlarmMsg(false);

        mNetSdk.setOnAlarmListener(new NetSdk.OnAlarmListener() {
            @Override
            public void onAlarm(long loginid, int ichannel, int iEvent, int iStatus, int[] time) {

            }
        });

        // The stream is opened at /sdcard/MyH264.h264 and closed in onDestroy; on failure fos
        // stays null.
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }

        // The show animation slides a view down from one own height above into place, and the hide
        // animation slides it up by the same amount.
        mShowAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
                0.0f);

        mHideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);

        mShowAnimation.setDuration(500);
        mHideAnimation.setDuration(500);

        mMySurfaceView.init(mActivity, 0);

        mMySurfaceView.initAdd(new int[]{R.drawable.wnd_add_normal, R.drawable.wnd_add_selected});
        mMySurfaceView.setOneCallBack(myOneCallBack);
        audioctrl = (Button) findViewById(R.id.audioctrl);
        // The record folder name ends with the selected window index, 0 at this point.
        mMySurfaceView.initRecord(Environment.getExternalStorageDirectory()
                + File.separator + "demo录像文件" + File.separator + "通道"
                + mWndSelected);
        AudioParam audioParam = getAudioParam();
        // The intercom posts to myHandler and uses the sample settings from getAudioParam.
        mVoiceIntercom = new VoiceIntercom(myHandler, audioParam, mActivity);
        mMySurfaceView.setWndTouchType(1);
    }

    /**
     * Records the tapped window as mWndSelected, which onPlayVideo and onReview use as the play
     * slot.
     */
    private MySurfaceView.MyOneCallBack myOneCallBack = new MySurfaceView.MyOneCallBack() {
        public void onClick(int wndIndex, MotionEvent event) {
            System.out.println("选中窗口：" + wndIndex);
            mWndSelected = wndIndex;
            if (ReviewState[mWndSelected] == 0) {

            } else if (ReviewState[mWndSelected] == 1) {
            }
        }
    };

    private void initVoiceIntercom() {
        // Runs off the main thread because opening the session and preparing audio can block.
        new Thread(new Runnable() {
            public void run() {
                Message msg = myHandler.obtainMessage();
                // The release (ACTION_UP) takes the same lock: once the press has ended, no
                // session is opened.
                synchronized (VideoActivity.this) {
                    // Opens a session only if none is open and the finger is still down; if
                    // ACTION_UP already ran, isLongClick is false and nothing starts.
                    if (mlVoiceHandle == 0 && isLongClick) {
                        LogUtils.d(TAG, "GlobalData.mLoginId=" + GlobalData.mLoginId);
                        mlVoiceHandle = mNetSdk.StartVoiceComMR(GlobalData.mLoginId, 0);
                    }
                    // Audio capture starts only when a session exists and prepare() succeeds.
                    if (mlVoiceHandle != 0) {
                        msg.obj = 1;

                        if (mVoiceIntercom.prepare()) {
                            mVoiceIntercom.start(mlVoiceHandle);
                        }
                    } else {
                        msg.obj = 2;
                    }
                }

                // The message carries obj 1 with a session and 2 without; its what stays 0, which
                // falls to the default branch of myHandler.
                if (mbConnectMode == 0) {
                    msg.sendToTarget();
                }
            }
        }).start();
    }

    /**
     * Main-thread handler for the intercom and for playback: 3 reports a login result, 4 a
     * disconnect, 5 hides the spinner, 9 closes the search dialog, and 6 asks the user to log in.
     */
    private Handler myHandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    if (GlobalData.mLoginId != 0) {
                        Toast.makeText(getApplicationContext(), "登录成功",
                                Toast.LENGTH_SHORT).show();
                        isLogin = true;
                        // The disconnect listener is registered only after a login with a nonzero
                        // id.
                        mNetSdk.setOnDisConnectListener(new NetSdk.OnDisConnectListener() {
                            @Override
                            public void onDisConnect(int ichannel, long loginid, byte[] strIP, long nPort) {
                                // Losing the main login calls onStopChn(4), which maps to window 0
                                // and stops its real play without stopping the surface view, then
                                // clears the login and stops data delivery.
                                if(loginid == GlobalData.mLoginId){
                                    onStopChn(4);
                                    GlobalData.mLoginId = 0;
                                    mNetSdk.setReceiveCompleteVData(0, false);
                                    isLogin = false;
                                }else{
                                    onStopChn(ichannel);
                                    ReviewState[ichannel] = 0;
                                    Channel[ichannel] = -1;
                                }
                            }
                        });
                    } else {
                        Toast.makeText(getApplicationContext(), "登录失败",
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 4:
                    isLogin = false;
                    Toast.makeText(getApplicationContext(), "成功断开设备连接",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    hideProgressDialog();
                    break;
                case 9:
                    dlg.onDismiss();
                    break;
                case 6:
                    Toast.makeText(getApplicationContext(), "请先登录",
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        };
    };

    /**
     * These values configure VoiceIntercom in initNetSDK.
     */
    public AudioParam getAudioParam() {
        AudioParam audioParam = new AudioParam();
        audioParam.mFrequency = 8000;
        //给设备的是单通道
        audioParam.mChannel = 2;
        audioParam.mSampBit = 2;
        return audioParam;
    }

    private void onLoginDevice(String ip, String port, String userName, String password) {
        mDevInfo.Ip = ip;
        // An empty port falls back to 34567; any other text must parse as an int, or parseInt
        // throws.
        if (!port.equals("")) {
            mDevInfo.TCPPort = Integer.parseInt(port);
        } else {
            mDevInfo.TCPPort = 34567;
        }
        // getBytes() with no charset uses the platform default encoding.
        mDevInfo.UserName = userName.getBytes();
        mDevInfo.PassWord = password;
        // A serial number instead of an IP address selects a different socket style
        if (isSn(mDevInfo.Ip) == true) {
            mDevInfo.Socketstyle = 2;
        } else {
            mDevInfo.Socketstyle = 0;
        }
        mSocketStyle = mDevInfo.Socketstyle;
        // Login blocks, so it runs on a worker thread and reports back through mHandler.
        new Thread(new Runnable() {
            public void run() {
                int[] mLoginError = new int[1];
                GlobalData.mLoginId = mNetSdk.onLoginDevNat(mWndSelected,
                        mDevInfo, mLoginError, mSocketStyle);
                // The alarm channel is set up with the returned id even when it is 0.
                mNetSdk.SetupAlarmChan(GlobalData.mLoginId);

                OutputDebug
                        .OutputDebugLogE("DemoMainActivity", "chnNum:"
                                + mDevInfo.DigChannel);
                // A login id of 0 counts as failure and leads to a retry in LoginHandler.
                if (GlobalData.mLoginId != 0) {
                    mHandler.sendEmptyMessage(LOGIN_DEVICE_SUCCESS);
                } else {
                    mHandler.sendEmptyMessage(LOGIN_DEVICE_FAIL);
                }
            }
        }).start();
    }

    /**
     * Stops window 0 and mutes playback; the login is kept, so onResume only replays.
     */
    @Override
    protected void onPause() {
        super.onPause();
        onStopChn(0);
        if (mMySurfaceView.getAudioState() != 0) {
            mMySurfaceView.setAudioCtrl(0);
        }
    }

    /**
     * True only for exactly 16 ASCII letters or digits, since matches() must cover the whole
     * string.
     */
    public static boolean isSn(String sn) {
        final String format = "^[A-Za-z0-9]{16}$";
        return isPatternMatches(sn, format);
    }

    /**
     * Compiles the pattern on every call.
     */
    public static boolean isPatternMatches(String val, String match) {
        Pattern p = Pattern.compile(match);
        Matcher m = p.matcher(val);
        return m.matches();
    }

    /**
     * Runs on a worker thread; the spinner is hidden by message 5 half a second after playback
     * starts.
     */
    private void onPlayVideo() {
        new Thread(new Runnable() {
            public void run() {
                ChnInfo chnInfo = new ChnInfo();
                chnInfo.nStream = mStreamType;
                // A window index past the device's channel count falls back to channel 0, for
                // example window 2 on a 1-channel device.
                if (mWndSelected >= mDevInfo.ChanNum) {
                    chnInfo.ChannelNo = 0;
                } else {
                    chnInfo.ChannelNo = mWndSelected;
                }
                int tempChannel = 0;
                // Any window already showing this channel is stopped first, so one channel never
                // plays in two windows.
                for (int value : Channel) {
                    if (value == chnInfo.ChannelNo) {
                        onStopChn(tempChannel);
                        Message msg = Message.obtain();
                        msg.what = 7;
                        msg.arg1 = tempChannel;
                        myHandler.sendMessage(msg);
                    }
                    tempChannel++;
                }
                onReview(chnInfo);
                mMySurfaceView.setAudioCtrl(1);
                mMySurfaceView.onPlay();

                // Enables full video-frame delivery on index 0, which the disconnect handler
                // disables again.
                mNetSdk.setReceiveCompleteVData(0, true);

                Message msg = Message.obtain();
                msg.what = 5;
                myHandler.sendMessageDelayed(msg, 500);
            }
        }).start();
    }

    /**
     * Any position other than 0 is treated as window 0 but without stopping the surface view; the
     * pos < 4 check then always holds.
     */
    private void onStopChn(int pos) {
        switch (pos) {
            case 0:
                mMySurfaceView.onStop();
                break;
            default:
                pos = 0;
                break;
        }
        if (pos < 4) {
            ReviewState[pos] = 0;
            Channel[pos] = -1;
            Message msg = Message.obtain();
            msg.what = 7;
            msg.arg1 = pos;
            myHandler.sendMessage(msg);

            // Closes the real-play handle only if one is open and clears it so a second stop does
            // nothing.
            if (mplayhandles[pos] > 0) {
                mNetSdk.onStopRealPlay(mplayhandles[pos]);
                mplayhandles[pos] = 0;
            }
        }
    }

    /**
     * Must run with mWndSelected inside ReviewState and Channel, which hold only index 0.
     */
    private void onReview(ChnInfo chnInfo) {
        int tempChannel = 0;
        // Clears every window that already holds the requested channel before it is bound again.
        for (int value : Channel) {
            if (value == chnInfo.ChannelNo) {
                Channel[tempChannel] = -1;
                ReviewState[tempChannel] = 0;
                onStopChn(tempChannel);
            }
            tempChannel++;
        }
        // The handle is stored by window so onStopChn can later close it, and the data callback is
        // bound to that handle.
        mplayhandles[mWndSelected] = mNetSdk.onRealPlay(mWndSelected,
                GlobalData.mLoginId, chnInfo);
        mNetSdk.SetVBufferCount(30);
        mNetSdk.setDataCallback(mplayhandles[mWndSelected]);
        switch (mWndSelected) {
            case 0:
                mMySurfaceView.initData();
                break;
            default:
                break;
        }
        // Marks the window as playing this channel, the state onPlayVideo and onReview check
        // before the next play.
        Channel[mWndSelected] = chnInfo.ChannelNo;
        ReviewState[mWndSelected] = 1;
    }

    /**
     * Frees the surface view and closes the stream opened in initNetSDK.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMySurfaceView.onDestroy();
        FileUtils.close(fos);
    }
}
