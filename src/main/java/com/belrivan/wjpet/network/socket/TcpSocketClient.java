/*
 * Holds the loopback host and the 30000 ms connect timeout that HeartbeatService reads. It also
 * offers a lazily created singleton that keeps a Context.
 */
package com.belrivan.wjpet.network.socket;

import android.content.Context;

import java.net.Socket;

/**
 * Socket连接全局数据
 */
public class TcpSocketClient {
    private static TcpSocketClient mTcpSocketClient;
    private Context mContext;
    private final static String TAG = TcpSocketClient.class.getSimpleName();

    public static final String LOCAL_HOST = "127.0.0.1";
    public static final int TIMEOUT = 30 * 1000;

    private Socket mSocket;

    private TcpSocketClient(Context context) {
        mContext = context;
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static TcpSocketClient getInstance(Context context) {
        if (mTcpSocketClient == null) {
            synchronized (TcpSocketClient.class) {
                if (mTcpSocketClient == null) {
                    mTcpSocketClient = new TcpSocketClient(context);
                }
            }
        }

        return mTcpSocketClient;
    }

}
