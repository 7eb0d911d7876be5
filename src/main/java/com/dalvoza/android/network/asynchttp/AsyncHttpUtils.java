/*
 * Sends POST requests through one AsyncHttpClient shared by the whole process, passing Context,
 * URL, params and handler straight to it.
 */
package com.dalvoza.android.network.asynchttp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

/**
 * android-async-http 的共享客户端（用于文件上传）
 */
public class AsyncHttpUtils {

	/**
	 * Created when the class loads and reused by every post call.
	 */
	private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

	public static void post(Context context, String url, RequestParams params,
			ResponseHandlerInterface responseHandler) {
		CLIENT.post(context, url, params, responseHandler);
	}
}
