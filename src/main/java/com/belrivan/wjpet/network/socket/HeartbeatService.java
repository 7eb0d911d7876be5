package com.belrivan.wjpet.network.socket;

import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.belrivan.wjpet.MyApplication;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.vveye.T2u;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Socket心跳包发送线程及网络状态管理
 */
public class HeartbeatService {

    /**连接超时时间*/
    private static final int RETRY_TIME = 120000;
    /**
     * Number of resends allowed after a failed bind send, counted in retryOldHeart. Starting from
     * 0, that allows up to four sends in all.
     */
    private static final int OLD_HEART_RETRY_TIME = 3;

    /**
     * Created eagerly. getInstance also re-reads uuid from SharedPreferences on every call, so
     * createVideoChannel uses the value from the latest getInstance.
     */
    private static HeartbeatService instance = new HeartbeatService();
    private static List<OnlineStatusListener> mListenerList = new CopyOnWriteArrayList<OnlineStatusListener>();
    private static String uuid;

    private static SocketAddress address;

    private static final String TAG = HeartbeatService.class.getSimpleName();

    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_OFFLINE = -1;

    public static final long TIME_INTERVAL_SHORT = 1000L;
    public static final long TIME_INTERVAL_LONG = 10000L;

    private static final int CONNECT_STATE_IDLE = 0;
    private static final int CONNECT_STATE_CONNECTING = 1;

    private volatile Socket mSocket;
    private int mConnectState = CONNECT_STATE_IDLE;
    private List<SocketConnectListener> mSocketConnectListenerList = new CopyOnWriteArrayList<SocketConnectListener>();
    /**
     * Holds the time of the first missed poll, or of the drop from online, and 0 means none
     * recorded yet. setStatus reports offline once more than RETRY_TIME (120000 ms, two minutes)
     * has passed since then.
     */
    private long disconnectTime = 0;
    private static int mStatus = STATUS_WAITING;
    private long mInterval = TIME_INTERVAL_SHORT;
    /**
     * Volatile so the poll loop sees stopHeartbeat's write. The loop then ends after its current
     * sleep.
     */
    private volatile boolean isWorking = false; // 线程标志
    /**
     * True while the bind message is still to be sent. ConnectThread sends it after connecting,
     * and isSocketAvailble reports false until it is cleared.
     */
    private boolean mNeedOldHeartbeat = false;
    private int retryOldHeart = 0;


    private HeartbeatService() {
    }

    public static HeartbeatService getInstance() {
        address = new InetSocketAddress("127.0.0.1", Libt2uUtil.devicePort);
        uuid = SharedPrefsUtil.getInstance(MyApplication.getInstance()).getString("uuid", null);
        return instance;
    }

    public int getStatus() {
        // Polls on the caller's thread and goes through setStatus, so this call can start a
        // connect and fire listeners just as a heartbeat tick does.
        int status = T2u.PortStatus((char)Libt2uUtil.devicePort);
        setStatus(status);
        return mStatus;
    }

    //设置状态监听器
    public static void addListener(OnlineStatusListener listener) {
        mListenerList.add(listener);
    }

    public static void removeListener(OnlineStatusListener listener) {
        mListenerList.remove(listener);
    }

    public void clearListener() {
        mListenerList.clear();
    }

    public synchronized void connectSocket() {
        LogUtils.d("socket", "disconnectSocket->");
        if (mConnectState == CONNECT_STATE_IDLE) {
            // Set before the thread runs, so a call meanwhile (heartbeat or page) starts no second
            // ConnectThread, whose bind would read another command's reply off the socket.
            mConnectState = CONNECT_STATE_CONNECTING;
            Thread connectThread = new ConnectThread();
            connectThread.start();
        }
    }

    public void addSocketConnectListener(SocketConnectListener listener) {
        mSocketConnectListenerList.add(listener);
    }

    public void removeSocketConnectListener(SocketConnectListener listener) {
        mSocketConnectListenerList.remove(listener);
    }

    public synchronized void disconnectSocket() {
        LogUtils.d("socket", "disconnectSocket->");
        if (null != mSocket) {
            try {
                mSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A closed Socket cannot be reconnected, so the field is nulled and the next getSocket
            // builds a fresh one.
            mSocket = null;
            mConnectState = CONNECT_STATE_IDLE;
        }
    }

    private void setStatus(int status) {
        // Compares the old mStatus with the new reading before mStatus is updated below. With
        // mStatus WAITING (0) and status 1 it connects. With mStatus ONLINE and status 0 it drops
        // the socket and stamps disconnectTime, so the two-minute window starts at the drop.
        if (mStatus != STATUS_ONLINE && status > 0) {
            connectSocket();
        } else if (mStatus == STATUS_ONLINE && status < 1) {
            disconnectSocket();
            disconnectTime = System.currentTimeMillis(); //记录断线时间
        }
        // The first positive poll calls online() and creates the video channel. Each later
        // positive poll calls online() again but creates no channel, because lastStatus is then
        // ONLINE.
        if (status > 0) {
            // 已连接
            int lastStatus = mStatus;
            mStatus = STATUS_ONLINE;
            if (mListenerList != null) {
                for (OnlineStatusListener listener : mListenerList) {
                    listener.online();
                }
            }
            if (lastStatus != STATUS_ONLINE) {
                LogUtils.d("dbshi", "---------111");
                Libt2uUtil.createVideoChannel(uuid);
            }

            mStatus = STATUS_ONLINE;
        } else if (disconnectTime == 0) {
//            设备断开第一次，记住这个时间，后边连接不上时，会一直尝试连接，在不超过两分钟
//            的时间内会超时
            disconnectTime = System.currentTimeMillis();
            // No listener is called on this first miss; waiting() starts with the next one.
            mStatus = STATUS_WAITING;
        } else if (System.currentTimeMillis() - disconnectTime > RETRY_TIME) {
//            超时，这时我就返回离线
            mStatus = STATUS_OFFLINE;
            // offine() fires on every poll past the window. At the 1000 ms interval that is about
            // once a second, once more than 120 s have passed since disconnectTime.
            if (mListenerList != null) {
                for (OnlineStatusListener listener : mListenerList) {
                    listener.offine();
                }
            }
        } else {
            mStatus = STATUS_WAITING;
            if (mListenerList != null) {
                for (OnlineStatusListener listener : mListenerList) {
                    listener.waiting();
                }
            }
        }
    }

    /**
     * Takes effect at the poll loop's next sleep. TIME_INTERVAL_SHORT (1000 ms) and
     * TIME_INTERVAL_LONG (10000 ms) are the provided values.
     */
    public void setBeatInterval(long interval) {
        this.mInterval = interval;
    }

    /**
     * Creates an unconnected Socket when none exists. Synchronized so the poll thread, the connect
     * thread and callers all get the same instance.
     */
    public synchronized Socket getSocket() {
        if (mSocket == null) {
            mSocket = new Socket();
        }
        return mSocket;
    }

    /**
     * Reads the socket once (the poll thread may drop it meanwhile). Reports false while the bind
     * message is still pending.
     */
    public boolean isSocketAvailble() {
        Socket socket = getSocket();
        // getSocket never returns null, so a freshly created, unconnected socket simply gives
        // false here.
        return socket.isConnected() && !socket.isClosed() && !mNeedOldHeartbeat;
    }

    public void startHeartbeat(boolean needOldHeartbeat) {
        // The flag is set even when the thread is already running, so a later call can still ask
        // for a bind message on the next connect.
        mNeedOldHeartbeat = needOldHeartbeat;
        if (!isWorking) {
            LogUtils.d(TAG, "*********=====心跳检测开始=====*********");
            isWorking = true;
            Thread beatThread = new HeartbeatThread();
            beatThread.start();
        }

        // Resetting both values means the next miss starts a new two-minute window. It also means
        // the next positive poll counts as a new online transition, with a connect and a video
        // channel.
        disconnectTime = 0;
        mStatus = STATUS_WAITING;
    }

    public void stopHeartbeat() {
        // The static listener list is emptied, so every OnlineStatusListener must be added again
        // after a restart.
        isWorking = false;
        clearListener();
        try {
            Socket socket = mSocket;
            if (socket != null) {
                socket.close();
                mSocket = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送uuid 和userid 绑定
     */
    private void sendOneOldHeartbeat(){
        Map<String, String> map = new HashMap<>();
        map.put("cmd", "UUID_USERID");
        // The userid is read from preferences and may be null if none is stored.
        map.put("userid", SharedPrefsUtil.getInstance(MyApplication.getInstance()).getString("userId", null));
        String jsonStr = GsonUtils.objectToJson(map);

        try {
            Socket socket = getSocket();
            // The writer is not closed, since closing it would close the socket's output stream
            // and with it the socket.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            writer.write(jsonStr);
            // A single zero char is written after the JSON text.
            writer.write(0);
            writer.flush();

            InputStream inputStream = socket.getInputStream();
            byte[] buffer = new byte[1024];
            // This is a single read of up to 1024 bytes. mNeedOldHeartbeat is cleared after any
            // read that returns without an exception, whatever the reply holds.
            inputStream.read(buffer, 0, buffer.length);
            // trim removes chars up to U+0020, which strips the zero bytes left in the unused part
            // of the buffer.
            String res = new String(buffer).trim();
            if(!StringUtils.isEmpty(res)){

            }
            mNeedOldHeartbeat = false;
        } catch (IOException e) {
            e.printStackTrace();
            // Resends recursively on the same socket. Once the count is used up the flag is
            // cleared, so the method always returns with mNeedOldHeartbeat false.
            if(retryOldHeart < OLD_HEART_RETRY_TIME) {
                retryOldHeart ++ ;
                sendOneOldHeartbeat();
            }else {
                mNeedOldHeartbeat = false;
            }
        }
    }

    private class HeartbeatThread extends Thread {

        public HeartbeatThread() {
        }

        @Override
        public void run() {
            super.run();
            while (isWorking) {
                // The char cast keeps the low 16 bits, which covers the 0–65535 port range.
                int portStatus = T2u.PortStatus((char)(Libt2uUtil.devicePort));
                LogUtils.d("dbshi", "v=" + portStatus);
                setStatus(portStatus);
                try {
                    // An interrupt is only logged; only isWorking going false ends the loop.
                    Thread.sleep(mInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    private class ConnectThread extends Thread {

        public ConnectThread() {
        }

        @Override
        public void run() {
            LogUtils.d("socket", "ConnectThread begin");

            // A copy of its own: the poll thread may drop the shared socket while this one connects.
            Socket socket = getSocket();
            try {
                // Replaces the static address set in getInstance with LOCAL_HOST:9090.
                address = new InetSocketAddress(TcpSocketClient.LOCAL_HOST, 9090);
                // A socket that is already connected skips straight to the bind message and the
                // listeners.
                if (!socket.isConnected()) {
                    socket.connect(address, TcpSocketClient.TIMEOUT);
                }
                if(mNeedOldHeartbeat){
                    // The bind runs before the listeners, so they see isSocketAvailble true while
                    // the socket stays open.
                    sendOneOldHeartbeat();
                }

                // Listeners are called once the socket is connected.
                if (null != mSocketConnectListenerList) {
                    for (SocketConnectListener listener : mSocketConnectListenerList) {
                        listener.onSuccess();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // a failed connect leaves the socket closed: dropped, so the next attempt makes a new one
                disconnectSocket();
            }

            // Runs after both success and failure, so a later connectSocket can start another
            // thread.
            mConnectState = CONNECT_STATE_IDLE;

        }

    }

    /**
     * Called from setStatus, which runs on the HeartbeatThread or on a getStatus caller's thread.
     * Any UI work must therefore be posted to the main thread.
     */
    public interface OnlineStatusListener {
        void online();

        void waiting();

        void offine();
    }

    public interface SocketConnectListener {
        /**
         * Runs on the ConnectThread.
         */
        void onSuccess();
    }

}
