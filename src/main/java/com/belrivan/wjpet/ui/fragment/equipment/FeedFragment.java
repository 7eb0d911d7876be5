/*
 * Shows a feeding device's food figures and current feeding plan, and sends feed and plan-update
 * commands to the device. The figures come from a searchDevice HTTP request. Started without the
 * once flag, it reschedules itself every 3 seconds through FeedHandler while the fragment is
 * resumed, and a sequence number lets only the latest request's reply update the views. The plan
 * list comes from a getFeedPlan request into ComFeedPlanAdapter. Feeding and plan updates write a
 * JSON command to the HeartbeatService socket on a worker thread, read one reply and report back
 * to the main thread as FeedHandler messages. When the socket is not yet available, they first
 * connect it through a one-shot connect listener.
 */
package com.belrivan.wjpet.ui.fragment.equipment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ScrollGridView;
import com.dalvoza.android.widgets.ToastUtils;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.belrivan.wjpet.MyApplication;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.equipment.ComFeedPlanAdapter;
import com.belrivan.wjpet.bean.equipment.FeedPlanBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.network.socket.HeartbeatService;
import com.belrivan.wjpet.network.socket.TcpSocketClient;
import com.belrivan.wjpet.ui.activity.equipment.DiagnosticActivity;
import com.belrivan.wjpet.ui.activity.equipment.HisDataActivity;
import com.belrivan.wjpet.ui.activity.equipment.PlanTabsActivity;
import com.belrivan.wjpet.ui.activity.equipment.VideoActivity;
import com.belrivan.wjpet.ui.fragment.BaseFragment;
import com.belrivan.wjpet.ui.fragment.dialog.ComDialog2;
import com.belrivan.wjpet.util.SharedPrefsUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 食量
 *
 * @ClassName: FeedFragment
 */
public class FeedFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = FeedFragment.class.getSimpleName();

    private static final int REQUEST_CODE_PLAN = 100;

    /**
     * Result codes posted by the feed worker thread to FeedHandler; FEED_FAIL may carry the
     * device's describe text in msg.obj.
     */
    private static final int FEED_SUCCESS = 101;
    private static final int FEED_FAIL = 102;

    /**
     * Result codes posted by the plan-update worker thread; neither carries a payload.
     */
    private static final int UPLOAD_FEED_PLAN_SUCCESS = 103;
    private static final int UPLOAD_FEED_PLAN__FAIL = 104;

    /**
     * MSG_GET_FEEDBACK is posted 3000 ms after each polling reply or error, and immediately after
     * a successful feed; handling it starts the next fetch with polling kept on.
     */
    private static final int MSG_GET_FEEDBACK = 105;
    private static final int MSG_GET_FEEDBACK_ONCE = 106;

    private Intent mReceiverIntent = new Intent("com.belrivan.wjpet.action.DEVICE_STATUS");

    /**
     * Created in onCreate on the main thread, so worker-thread results and delayed polls are
     * handled on the main looper, where the views are updated.
     */
    private FeedHandler mHandler;
    private PullToRefreshScrollView mRefreshScrollView;
    private TextView hasFeedTv;
    private TextView surplusTv;
    private ImageView surplusIv;
    private TextView surplusTipTv;
    /**
     * Last feedback and feedremain strings taken from a current-sequence reply, kept as returned
     * and possibly empty; the reward button checks them before feeding.
     */
    private String feedback;
    private String feedremain;

    private ScrollGridView mScrollGridView;
    private ComFeedPlanAdapter mAdapter;

    private MyApplication mApplication;
    private TcpSocketClient mTcpSocketClient;

    /**
     * Holds whichever feed or plan-update wait dialog was shown last; each of the four result
     * messages dismisses it.
     */
    private ProgressDialog mWaitDialog;
    private boolean isBinding;

    /**
     * True only between onResume and onPause; a reply or error schedules the next poll only while
     * it is true.
     */
    private boolean isOnTop = false;

    /** Number of the last feedback fetch sent: only its reply shows the figures. */
    private int mFeedbackSeq;

    public FeedFragment() {
    }

    public static FeedFragment newInstance() {
        FeedFragment fragment = new FeedFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApplication = (MyApplication) getActivity().getApplication();
        mHandler = new FeedHandler(this);

        setContentLayout(R.layout.equ_feed);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Debug builds show the stored device uuid each time the page resumes.
        if (LogUtils.isDebug) {
            String uuid = SharedPrefsUtil.getInstance(getActivity()).getString("uuid", "");
            ToastUtils.shortToast(getActivity(), "uuid = " + uuid);
        }

        this.isOnTop = true;

        // A one-shot fetch fills the figures at once, then waitAndGetFeedback starts the repeating
        // poll. When both are out, the poll's fetch holds the newer sequence number, so only its
        // reply updates the views; the one-shot reply still closes the progress and refresh
        // indicators.
        getFeedFeedback(true);
        waitAndGetFeedback();

        // Each resume also reloads the plan grid, showing the progress dialog until that request
        // ends.
        loadCurrFeedPlan();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing this stops the polling loop after the next reply or error.
        this.isOnTop = false;
    }

    @Override
    protected void findViews() {
        super.findViews();

        mRefreshScrollView = (PullToRefreshScrollView) rootView.findViewById(R.id.refreshScrollView);
        hasFeedTv = (TextView) rootView.findViewById(R.id.tv_has_feed);
        surplusTv = (TextView) rootView.findViewById(R.id.tv_surplus);
        surplusIv = (ImageView) rootView.findViewById(R.id.iv_surplus);
        surplusTipTv = (TextView) rootView.findViewById(R.id.tv_surplus_tip);
        mScrollGridView = (ScrollGridView) rootView.findViewById(R.id.scrollGridView);
    }

    @Override
    protected void initData() {
        super.initData();

        mAdapter = new ComFeedPlanAdapter(getActivity());
        mScrollGridView.setAdapter(mAdapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.belrivan.wjpet.action.FEED_PLAN");
        getActivity().registerReceiver(mFeedPlanReceiver, filter);
    }

    /**
     * Starts the feedback polling loop at once if the socket is available. Otherwise it starts
     * from mFeedbackConnectListener once the socket connects.
     */
    private void waitAndGetFeedback() {
        HeartbeatService.getInstance().getSocket();
        // When the socket is already up the poll starts now; otherwise mFeedbackConnectListener
        // starts it on the first successful connect and then unregisters itself.
        if (HeartbeatService.getInstance().isSocketAvailble()) {
            getFeedFeedback(false);
        } else {
            // If the page is destroyed before the connect succeeds, onDestroy removes this
            // listener, so no poll starts for a page that is gone.
            HeartbeatService.getInstance().addSocketConnectListener(mFeedbackConnectListener);
            HeartbeatService.getInstance().connectSocket();
        }
    }

    @Override
    protected void setListeners() {
        super.setListeners();

        mRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // The pull-to-refresh label shows the current date and time in abbreviated form.
                String label = DateUtils.formatDateTime(getActivity(),
                        System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
                        | DateUtils.FORMAT_SHOW_DATE
                        | DateUtils.FORMAT_ABBREV_ALL);
                // Update the LastUpdatedLabel
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

                // One-shot fetch: it schedules no further poll. Its newer sequence number makes
                // the reply of any poll fetch already in flight be ignored for display, while that
                // poll still schedules its next round.
                getFeedFeedback(true);

                loadCurrFeedPlan();
            }
        });

        // All four buttons share onClick, which dispatches on the view id.
        rootView.findViewById(R.id.ibtn_his_datas).setOnClickListener(this);
        rootView.findViewById(R.id.ibtn_reward).setOnClickListener(this);
        rootView.findViewById(R.id.ibtn_video).setOnClickListener(this);
        rootView.findViewById(R.id.btn_make_plan).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_his_datas: {
                // 查看历史数据
                startActivity(HisDataActivity.class);
            }
            break;

            case R.id.ibtn_reward: {
                // 打赏
                if (HeartbeatService.getInstance().getStatus() == HeartbeatService.STATUS_ONLINE) {
                    // Feeding is refused when the tray figure is above 30 or the bucket figure is
                    // below 10, as last reported; an empty figure skips its check. Example:
                    // feedback "25" and feedremain "500" pass both checks and reach waitAndFeed,
                    // while feedback "31" stops at the first toast.
                    if (!StringUtils.isEmpty(feedback) && Integer.parseInt(feedback) > 30) {
                        ToastUtils.shortToast(getActivity(), "食盘里面有剩余！");
                    } else if (!StringUtils.isEmpty(feedremain) && Integer.parseInt(feedremain) < 10) {
                        ToastUtils.shortToast(getActivity(), "粮桶食物不足！");
                    } else {
                        waitAndFeed();
                    }
                } else {
                    // Any status other than online is split in two: waiting asks the user to wait,
                    // and every other status offers the diagnosis page.
                    if (HeartbeatService.getInstance().getStatus() == HeartbeatService.STATUS_WAITING) {
                        onWaiting();
                    } else {
                        onStartDiagnosis();
                    }
                }
            }
            break;

            case R.id.ibtn_video: {
                // 视频直播
                if (HeartbeatService.getInstance().getStatus() == HeartbeatService.STATUS_ONLINE) {
                    startActivity(VideoActivity.class);
                } else {
                    if (HeartbeatService.getInstance().getStatus() == HeartbeatService.STATUS_WAITING) {
                        onWaiting();
                    } else {
                        onStartDiagnosis();
                    }
                }
            }
            break;

            case R.id.btn_make_plan: {
                // 制定喂食方案
                if (HeartbeatService.getInstance().getStatus() == HeartbeatService.STATUS_ONLINE) {
                    startActivityForResult(PlanTabsActivity.class, REQUEST_CODE_PLAN);
                } else {
                    if (HeartbeatService.getInstance().getStatus() == HeartbeatService.STATUS_WAITING) {
                        onWaiting();
                    } else {
                        onStartDiagnosis();
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The receiver registered in initData is unregistered only while the fragment still has an
        // activity.
        if (getActivity() != null && mFeedPlanReceiver != null) {
            getActivity().unregisterReceiver(mFeedPlanReceiver);
        }
        // the poll of a page that is gone ends here: neither its next fetch nor a later connect starts it,
        // and the reply of a fetch still out no longer counts (it would read the detached page's resources)
        mHandler.removeMessages(MSG_GET_FEEDBACK);
        mFeedbackSeq++;
        HeartbeatService.getInstance().removeSocketConnectListener(mFeedbackConnectListener);
        // a feed or plan update still waiting for the connect is dropped with the page too
        HeartbeatService.getInstance().removeSocketConnectListener(mFeedConnectListener);
        HeartbeatService.getInstance().removeSocketConnectListener(mUpdatePlanConnectListener);
    }

    private void getFeedFeedback(final boolean once) {
        // Each call takes a new sequence number. The reply handler compares it with mFeedbackSeq,
        // so only the reply of the last call made, and not one invalidated by onDestroy, updates
        // the views or shows a failure toast.
        final int seq = ++mFeedbackSeq;
        String url = RequestUtil.getAbsoluteUrl("searchDevice");
        Map<String, String> params = new HashMap<>();
        // The stored user id is the only parameter of the request.
        params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", ""));
        CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(
                Method.POST, url, params,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        LogUtils.d(getActivity(), "食量反馈：" + response);
                        // Every reply, current or stale, closes the progress dialog and ends a
                        // pull-to-refresh.
                        dismissProgressDialog();
                        mRefreshScrollView.onRefreshComplete();

                        // An empty or missing reply shows an error toast and schedules no next
                        // poll, because scheduling happens only in the other branch, so the
                        // polling loop ends here.
                        if (response == null || response.length() == 0) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                        } else {
                            final String status = response.optString("status");
                            // Replies may come out of order (Volley sends a request it held back
                            // beside later ones): one sent before a later fetch holds older figures.
                            if (seq == mFeedbackSeq && StringUtils.equals(status, "1")) {
                                JSONObject jsonObj = response.optJSONObject("obj");

                                String feeded = jsonObj.optString("feeded");
                                // An empty feeded or feedback figure is shown as 0, but the
                                // feedback field itself keeps the empty string, so the reward
                                // check on it is skipped.
                                hasFeedTv.setText(String.format(getString(R.string.com_weight_g), StringUtils.isEmpty(feeded) ? "0" : feeded));
                                feedback = jsonObj.optString("feedback");
                                surplusTv.setText(String.format(getString(R.string.com_weight_g), StringUtils.isEmpty(feedback) ? "0" : feedback));

                                feedremain = jsonObj.optString("feedremain");
                                // The bucket image is set even when feedremain is empty; the tip
                                // text below then keeps its previous text and color.
                                switchImageResource(feedremain);
                                if (!StringUtils.isEmpty(feedremain)) {
                                    // At 300 or less the tip turns red; 301 and above use the gray
                                    // text color.
                                    if (Integer.parseInt(feedremain) <= 300) {
                                        surplusTipTv.setTextColor(getResources().getColor(android.R.color.holo_red_light));
                                    } else {
                                        surplusTipTv.setTextColor(getResources().getColor(R.color.text_gray));
                                    }

                                    String surplusWeight = String.format(getString(R.string.com_weight_g), feedremain);
                                    surplusTipTv.setText("食物还剩余" + surplusWeight);
                                }
                            } else if (seq == mFeedbackSeq) {
                                // 获取信息失败
                                String describe = response.optString("describe");
                                // Falls back to a fixed message when the server gives no describe.
                                ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(describe) ? "获取食量反馈失败！" : describe);
                            }

                            // Scheduling does not depend on the sequence check, so a stale poll
                            // reply still schedules the next round. The handler's removeMessages
                            // call makes overlapping schedules collapse into one fetch.
                            if (!once && isOnTop) {
                                mHandler.sendEmptyMessageDelayed(MSG_GET_FEEDBACK, 3000);
                            }
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();
                mRefreshScrollView.onRefreshComplete();

                if (LogUtils.isDebug) {
                    // Errors here are shown only in debug builds, whereas plan loading shows them
                    // in every build.
                    showVolleyError(error);
                }

                // On a network error the next poll is scheduled as after a reply: only while the
                // fragment is resumed.
                if (!once && isOnTop) {
                    mHandler.sendEmptyMessageDelayed(MSG_GET_FEEDBACK, 3000);
                }
            }
        });

        // 20-second timeout, no retries and a backoff multiplier of 1. A slow request fails to the
        // error listener after one attempt, and the poll resumes 3 seconds later.
        jsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 0, 1.0f));

        RequestUtil.getFeedFeedback(getActivity(), jsonObjRequest);
    }

    private void switchImageResource(String feedremain) {
        // The image shows the remaining amount as a share of an 1800 capacity, in 11 steps of
        // about a tenth each. Example: "900" gives 0.5, which falls in (0.45, 0.55] and shows
        // equ_surplus_5; "0" shows equ_surplus_0; "1800" shows equ_surplus_10.
        if (!StringUtils.isEmpty(feedremain)) {
            //粮桶总容量
            double fullValue = 1800f;
            // A value above 1800 or below 0 gives a ratio that matches no branch, so the previous
            // image stays.
            double ratio = Integer.parseInt(feedremain) / fullValue;
            if (0d == ratio) {
                surplusIv.setImageResource(R.drawable.equ_surplus_0);
            } else if (0d < ratio && ratio <= 0.15) {
                surplusIv.setImageResource(R.drawable.equ_surplus_1);
            } else if (0.15 < ratio && ratio <= 0.25) {
                surplusIv.setImageResource(R.drawable.equ_surplus_2);
            } else if (0.25 < ratio && ratio <= 0.35) {
                surplusIv.setImageResource(R.drawable.equ_surplus_3);
            } else if (0.35 < ratio && ratio <= 0.45) {
                surplusIv.setImageResource(R.drawable.equ_surplus_4);
            } else if (0.45 < ratio && ratio <= 0.55) {
                surplusIv.setImageResource(R.drawable.equ_surplus_5);
            } else if (0.55 < ratio && ratio <= 0.65) {
                surplusIv.setImageResource(R.drawable.equ_surplus_6);
            } else if (0.65 < ratio && ratio <= 0.75) {
                surplusIv.setImageResource(R.drawable.equ_surplus_7);
            } else if (0.75 < ratio && ratio <= 0.85) {
                surplusIv.setImageResource(R.drawable.equ_surplus_8);
            } else if (0.85 < ratio && ratio <= 0.95) {
                surplusIv.setImageResource(R.drawable.equ_surplus_9);
            } else if (0.95 < ratio && ratio <= 1) {
                surplusIv.setImageResource(R.drawable.equ_surplus_10);
            }
        } else {
            // An empty figure shows the empty-bucket image.
            surplusIv.setImageResource(R.drawable.equ_surplus_0);
        }
    }

    private void loadCurrFeedPlan() {
        // Either listener below closes this dialog and ends a pull-to-refresh.
        FeedFragment.this.showProgressDialog(getActivity(), null, "1");

        String url = RequestUtil.getAbsoluteUrl("getFeedPlan");
        StringRequest stringRequest = new StringRequest(Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LogUtils.d(getActivity(), "当前喂食方案：" + response);
                        dismissProgressDialog();

                        mRefreshScrollView.onRefreshComplete();

                        if (StringUtils.isEmpty(response)) {
                            ToastUtils.shortToast(getActivity(), R.string.response_exception);
                        } else {
                            // A TypeToken subclass keeps the full ResponseBean<FeedPlanBean> type,
                            // which a plain class literal would lose to erasure, so Gson can build
                            // the objlist elements as FeedPlanBean.
                            Type type = new TypeToken<ResponseBean<FeedPlanBean>>() {
                            }.getType();
                            ResponseBean<FeedPlanBean> responseBean = GsonUtils.jsonToObject(response, type);
                            if (null == responseBean) {
                                ToastUtils.shortToast(getActivity(), R.string.response_exception);
                            } else if (StringUtils.equals(responseBean.status, "1")) {
                                List<FeedPlanBean> feedPlans = responseBean.objlist;
                                // An empty list empties the grid too.
                                mAdapter.appendToList(true, feedPlans);
                            } else {
                                ToastUtils.shortToast(getActivity(), StringUtils.isEmpty(responseBean.describe) ? "获取当前喂食方案失败！" : responseBean.describe);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissProgressDialog();

                mRefreshScrollView.onRefreshComplete();

                // Plan-loading errors are shown in every build, not only in debug builds.
                showVolleyError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                // A missing userId is sent as "" here too: getString turns the null default into "".
                params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", null));
                return params;
            }
        };

        RequestUtil.loadCurrFeedPlan(getActivity(), stringRequest);
    }

    private void waitAndFeed() {
        // The wait dialog stays open until a FEED_SUCCESS or FEED_FAIL message dismisses it.
        mWaitDialog = ProgressDialog.show(getActivity(), "打赏状态", "正在连接...");

        // 1.连接服务Socket
        HeartbeatService.getInstance().getSocket();

        // With no live socket, feeding is deferred to mFeedConnectListener, which feeds on the
        // first successful connect.
        if (HeartbeatService.getInstance().isSocketAvailble()) {
            feed();
        } else {
            HeartbeatService.getInstance().addSocketConnectListener(mFeedConnectListener);
            HeartbeatService.getInstance().connectSocket();
        }
    }

    private HeartbeatService.SocketConnectListener mFeedConnectListener = new HeartbeatService.SocketConnectListener() {
        @Override
        public void onSuccess() {
            feed();
            // Unregistering after feeding keeps a later reconnect from sending the feed command
            // again.
            HeartbeatService.getInstance().removeSocketConnectListener(mFeedConnectListener);
        }
    };

    private HeartbeatService.SocketConnectListener mFeedbackConnectListener = new HeartbeatService.SocketConnectListener() {
        @Override
        public void onSuccess() {
            getFeedFeedback(false);
            // Unregistering after the fetch keeps later reconnects from starting further poll
            // chains.
            HeartbeatService.getInstance().removeSocketConnectListener(mFeedbackConnectListener);
        }
    };

    private void feed() {
        // Socket I/O runs on a new thread because Android does not allow network calls on the main
        // thread; results return through mHandler.
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                Socket socket = HeartbeatService.getInstance().getSocket();

                try {
                    // 1.发送 cmd=EXE_FEED uuid userid feed_weight 打赏
                    Map<String, String> params = new HashMap<String, String>();
                    // The command is a flat JSON object of strings; feed_weight asks for a fixed
                    // 10 on each reward.
                    params.put("cmd", "EXE_FEED");
                    params.put("uuid", SharedPrefsUtil.getInstance(getActivity()).getString("uuid", ""));
                    params.put("userid", SharedPrefsUtil.getInstance(getActivity()).getString("userId", null));
                    params.put("feed_weight", "10");

                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    bw.write(GsonUtils.objectToJson(params));
                    // One zero character follows the JSON, and flush sends both before the reply
                    // is read on the same socket.
                    bw.write(0);
                    bw.flush();
                    // 2.接收 cmd status describe
                    InputStream is = socket.getInputStream();
                    byte[] buf = new byte[1024];
                    // One read of at most 1024 bytes is taken as the whole reply.
                    is.read(buf, 0, buf.length);

                    // Trimming drops the unused zero bytes after the reply, because trim removes
                    // characters up to the space character. Example: a 40-byte reply leaves 984
                    // zeros, which are cut away before parsing.
                    String data = (new String(buf)).trim();
                    LogUtils.d(TAG, "Socket响应结果：" + data);

                    if (!StringUtils.isEmpty(data)) {
                        JSONObject resObj = new JSONObject(data);

                        resObj.optString("cmd");
                        String status = resObj.optString("status");
                        String describe = resObj.optString("describe");

                        // Status "100" is the only success; any other status passes describe on to
                        // showDoFeedFail.
                        if (StringUtils.equals("100", status)) {
                            // 喂食成功
                            mHandler.sendEmptyMessage(FEED_SUCCESS);
                        } else {
                            // 喂食失败
                            Message msg = mHandler.obtainMessage(FEED_FAIL);
                            msg.obj = describe;
                            mHandler.sendMessage(msg);
                        }
                    } else {
                        // An empty reply fails without a describe, so FEED_FAIL only closes the
                        // dialog and shows no toast.
                        mHandler.sendEmptyMessage(FEED_FAIL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();

                    // On an I/O failure the socket is reconnected for the next feed and the wait ends
                    // in FEED_FAIL: the command may have reached the feeder, so it is not sent again.
                    HeartbeatService.getInstance().disconnectSocket();
                    HeartbeatService.getInstance().connectSocket();
                    mHandler.sendEmptyMessage(FEED_FAIL);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // An unparsable reply also fails without a describe, just like an empty reply.
                    mHandler.sendEmptyMessage(FEED_FAIL);
                }
            }
        }).start();
    }

    private void waitAndUpdateFeedPlan() {
        // Shares mWaitDialog with feeding; a plan result message dismisses whichever dialog was
        // shown last.
        mWaitDialog = ProgressDialog.show(getActivity(), "更新喂食方案", "正在连接...");

        // 1.连接服务Socket
        HeartbeatService.getInstance().getSocket();

        if (HeartbeatService.getInstance().isSocketAvailble()) {
            updateFeedPlan();
        } else {
            HeartbeatService.getInstance().addSocketConnectListener(mUpdatePlanConnectListener);
            HeartbeatService.getInstance().connectSocket();
        }
    }

    /**
     * Runs the plan update on the first successful connect, then unregisters so later reconnects
     * do not send it again.
     */
    private HeartbeatService.SocketConnectListener mUpdatePlanConnectListener = new HeartbeatService.SocketConnectListener() {
        @Override
        public void onSuccess() {
            updateFeedPlan();
            HeartbeatService.getInstance().removeSocketConnectListener(mUpdatePlanConnectListener);
        }
    };

    private void updateFeedPlan() {
        new Thread(new Runnable() {
            @SuppressWarnings("deprecation")
            @Override
            public void run() {
                try {
                    // Uses the same framing and single 1024-byte read as feed, but the command
                    // carries only cmd and uuid, and the result toast is the same whatever
                    // describe the device sends.
                    Socket socket = HeartbeatService.getInstance().getSocket();

                    // 1.发送 cmd=UPDATE_FEED_PLAN uuid 更新喂食方案
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("cmd", "UPDATE_FEED_PLAN");
                    params.put("uuid", SharedPrefsUtil.getInstance(getActivity()).getString("uuid", ""));
                    LogUtils.d(getActivity(), "params-->json=" + GsonUtils.objectToJson(params));
                    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                    bw.write(GsonUtils.objectToJson(params));
                    bw.write(0);
                    bw.flush();
                    // 2.接收 cmd status describe
                    InputStream is = socket.getInputStream();
                    byte[] buf = new byte[1024];
                    is.read(buf, 0, buf.length);

                    String data = (new String(buf)).trim();
                    LogUtils.d(TAG, "Socket响应结果：" + data);

                    if (!StringUtils.isEmpty(data)) {
                        JSONObject resObj = new JSONObject(data);

                        resObj.optString("cmd");
                        String status = resObj.optString("status");
                        resObj.optString("describe");

                        if (StringUtils.equals("100", status)) {
                            mHandler.sendEmptyMessage(UPLOAD_FEED_PLAN_SUCCESS);
                        } else {
                            // 上传喂食方案失败
                            mHandler.sendEmptyMessage(UPLOAD_FEED_PLAN__FAIL);
                        }
                    } else {
                        mHandler.sendEmptyMessage(UPLOAD_FEED_PLAN__FAIL);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Unlike feed, an I/O failure here does not reconnect the socket before
                    // reporting failure.
                    mHandler.sendEmptyMessage(UPLOAD_FEED_PLAN__FAIL);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(UPLOAD_FEED_PLAN__FAIL);
                }
            }
        }).start();
    }

    private void onStartDiagnosis() {
        // 弹出提示对话框
        // 去诊断
        ComDialog2 dialog = ComDialog2.newInstance("提示", "设备不在线", "诊断", "取消");
        // The positive button opens the diagnosis page.
        dialog.setPositiveListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtils.d(getActivity(), "---诊断---");
                startActivity(DiagnosticActivity.class);
            }
        });
        // TAG doubles as the dialog's fragment tag.
        dialog.show(getFragmentManager(), TAG);
    }

    private void onWaiting() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("设备正在连接，请稍等");
        // A null listener still lets the single confirm button close the dialog.
        builder.setPositiveButton("确认", null);
        builder.create().show();
    }

    private void showDoFeedFail(String des) {
        // Maps known device describe texts to do_feed_fail_msg entries 0 to 3, with "MCU busy!"
        // and "Busy!" sharing entry 1. Any other text shows nothing.
        String[] failMsg = getResources().getStringArray(R.array.do_feed_fail_msg);
        if (StringUtils.equals("No enough food!", des)) {
            ToastUtils.shortToast(getActivity(), failMsg[0]);
        } else if (StringUtils.equals("MCU busy!", des) || StringUtils.equals("Busy!", des)) {
            ToastUtils.shortToast(getActivity(), failMsg[1]);
        } else if (StringUtils.equals("failed", des)) {
            ToastUtils.shortToast(getActivity(), failMsg[2]);
        } else if (StringUtils.equals("Timeout!", des)) {
            ToastUtils.shortToast(getActivity(), failMsg[3]);
        }
    }

    private BroadcastReceiver mFeedPlanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A FEED_PLAN broadcast reloads the grid from the server and sends UPDATE_FEED_PLAN to
            // the device over the socket; the two run independently. The receiver lives from
            // initData to onDestroy, so it also acts while the page is paused.
            if (StringUtils.equals(action, "com.belrivan.wjpet.action.FEED_PLAN")) {
                loadCurrFeedPlan();

                waitAndUpdateFeedPlan();
            }
        }
    };

    /**
     * Handles worker-thread results and polls on the main looper. Each message is handled only
     * while the weakly held fragment is still reachable; results dismiss the wait dialog and
     * toast, while poll messages start a new fetch.
     */
    private class FeedHandler extends Handler {
        WeakReference<FeedFragment> mFragReference;

        FeedHandler(FeedFragment frag) {
            mFragReference = new WeakReference<FeedFragment>(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            FeedFragment frag = mFragReference.get();
            if (frag != null) {
                switch (msg.what) {
                    case FEED_SUCCESS: {
                        if (mWaitDialog != null) {
                            mWaitDialog.dismiss();
                        }
                        ToastUtils.shortToast(frag.getActivity(), "打赏成功！");
                        // After a successful feed, the figures are fetched at once and polling
                        // continues from that fetch.
                        mHandler.sendEmptyMessage(MSG_GET_FEEDBACK);
                    }
                    break;

                    case FEED_FAIL: {
                        if (mWaitDialog != null) {
                            mWaitDialog.dismiss();
                        }
                        // msg.obj is the device's describe, or null for empty, unparsable or
                        // failed replies.
                        frag.showDoFeedFail((String) msg.obj);
                    }
                    break;

                    case UPLOAD_FEED_PLAN_SUCCESS: {
                        if (mWaitDialog != null) {
                            mWaitDialog.dismiss();
                        }
                        ToastUtils.shortToast(frag.getActivity(), "更新喂食方案成功！");
                    }
                    break;

                    case UPLOAD_FEED_PLAN__FAIL: {
                        if (mWaitDialog != null) {
                            mWaitDialog.dismiss();
                        }
                        ToastUtils.shortToast(frag.getActivity(), "更新喂食方案失败！");
                    }
                    break;

                    case MSG_GET_FEEDBACK: {
                        // Dropping other queued polls first keeps a single chain running even when
                        // several replies each scheduled one.
                        mHandler.removeMessages(MSG_GET_FEEDBACK);
                        getFeedFeedback(false);
                    }
                    break;

                    case MSG_GET_FEEDBACK_ONCE: {
                        mHandler.removeMessages(MSG_GET_FEEDBACK);
                        getFeedFeedback(true);
                    }
                    break;

                    default:
                        break;
                }
            }
        }
    }
}
