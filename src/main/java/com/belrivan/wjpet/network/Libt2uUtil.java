/*
 * Opens tunnels through the T2u service so the app reaches a device, found by uuid, through ports
 * on this phone. T2u is set up once per process before any query or mapping. createP2PForDevice
 * runs the query and the command-port mapping on a new thread and reports the outcome as a Handler
 * message. createVideoChannel maps the video port on the caller's thread and reports to a
 * registered listener, keeping the result in a volatile flag that deletePort clears.
 */
package com.belrivan.wjpet.network;

import android.content.Context;
import android.os.Handler;

import com.belrivan.wjpet.MyApplication;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.vveye.T2u;

/**
 * T2u P2P通道：把设备（按 uuid 查找）的命令端口和视频端口映射到本机。
 * 命令端口 devicePort 供心跳与喂食的 socket 使用，视频端口 34567 供 XM 视频登录使用。
 */
public class Libt2uUtil {
	/** 设备命令端口（设备端与本机映射端相同） */
	public static int devicePort = 9090;
	/** 设备视频端口（VideoActivity 登录 127.0.0.1:34567） */
	private static final int VIDEO_PORT = 34567;

	/** 结果：查询设备失败、设备不在线、通道已建立、端口映射失败 */
	public static final int QUERY_FAIL = 1001;
	public static final int DEVICE_OFFLINE = 1002;
	public static final int CREATE_SUCCESS = 1003;
	public static final int ADD_PORT_FAIL = 1004;

	/** T2u 服务的端口和密钥（服务器地址为字符串资源 t2u_server） */
	private static final char T2U_SERVER_PORT = 8000;
	private static final String T2U_KEY = "YOUR_T2U_KEY";

	private static boolean isInit = false;
	private static volatile boolean isVideoPortCreated = false;
	private static VideoChannelListener mVideoChannelListener;

	/** T2u 只初始化一次，Query/AddPort 之前必须调用 */
	private static synchronized void init(Context context) {
		// synchronized together with the flag, so concurrent first calls from the worker and
		// heartbeat threads initialise T2u only once.
		if (!isInit) {
			T2u.Init(context.getString(R.string.t2u_server), T2U_SERVER_PORT, T2U_KEY);
			isInit = true;
		}
	}

	/**
	 * 为已保存的设备（prefs "uuid"）建立命令端口通道，在子线程中进行，结果以 what 发给 handler：
	 * 1003 成功，1001 查询失败，1002 设备不在线，1004 端口映射失败
	 */
	public static void createP2PForDevice(final Context context, final Handler handler) {
		final String uuid = SharedPrefsUtil.getInstance(context).getString("uuid", "");
		// Only the application context is handed to the thread, so the thread does not keep a
		// finished activity alive.
		final Context appContext = context.getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				init(appContext);
				// The sign of Query's result decides the outcome: negative means a failed lookup,
				// zero an offline device, and positive an online one. Only then is the port
				// mapped, using the same number on both sides.
				int state = T2u.Query(uuid);
				if (state < 0) {
					handler.sendEmptyMessage(QUERY_FAIL);
				} else if (state == 0) {
					handler.sendEmptyMessage(DEVICE_OFFLINE);
				} else if (T2u.AddPort(uuid, (char) devicePort, (char) devicePort) > 0) {
					handler.sendEmptyMessage(CREATE_SUCCESS);
				} else {
					handler.sendEmptyMessage(ADD_PORT_FAIL);
				}
			}
		}).start();
	}

	/** 建立视频端口通道（在心跳线程中调用），结果告知视频通道监听器 */
	public static void createVideoChannel(String uuid) {
		init(MyApplication.getInstance());
		// The flag is volatile because it is written on the heartbeat thread and read from other
		// threads through hasVideoPortCreated.
		isVideoPortCreated = T2u.AddPort(uuid, (char) VIDEO_PORT, (char) VIDEO_PORT) > 0;
		// The listener is read once into a local, so a concurrent setVideoChannelListener(null)
		// cannot null it between the check and the call.
		VideoChannelListener listener = mVideoChannelListener;
		if (listener != null) {
			if (isVideoPortCreated) {
				listener.onChannelCreateSuccess();
			} else {
				listener.onChannelCreateFail();
			}
		}
	}

	public static boolean hasVideoPortCreated() {
		return isVideoPortCreated;
	}

	public static void setVideoChannelListener(VideoChannelListener listener) {
		mVideoChannelListener = listener;
	}

	/** 删除本机端口的映射 */
	public static void deletePort(int port) {
		T2u.DelPort((char) port);
		// Only the video port resets the flag; deleting the command port leaves it untouched.
		if (port == VIDEO_PORT) {
			isVideoPortCreated = false;
		}
	}

	public interface VideoChannelListener {
		void onChannelCreateSuccess();

		void onChannelCreateFail();
	}
}
