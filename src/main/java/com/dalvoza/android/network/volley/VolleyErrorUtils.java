/*
 * Maps a Volley error to a message for the user by testing its class in a fixed order. A null
 * error or any unlisted type falls through to the generic retry message.
 */
package com.dalvoza.android.network.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * 把 Volley 的错误类型转换成给用户看的提示文字
 */
public class VolleyErrorUtils {

	public static String getMessage(VolleyError error) {
		if (error instanceof TimeoutError) {
			return "网络请求超时，请稍后重试";
		} else if (error instanceof NoConnectionError) {
			// NoConnectionError is a NetworkError, so it is tested first.
			return "网络连接失败，请检查网络设置";
		} else if (error instanceof AuthFailureError) {
			return "身份验证失败，请重新登录";
		} else if (error instanceof ServerError) {
			return "服务器繁忙，请稍后重试";
		} else if (error instanceof NetworkError) {
			// Only reached by NetworkError subclasses other than NoConnectionError, which is
			// matched above.
			return "网络异常，请稍后重试";
		} else if (error instanceof ParseError) {
			return "数据解析失败";
		}
		return "请求失败，请稍后重试";
	}
}
