/*
 * A Volley request that sends its parameters as a form body and parses the reply into a
 * JSONObject. Volley calls getParams when it builds the body and parseNetworkResponse to turn the
 * bytes into a result and a cache entry. It then calls deliverResponse with the parsed object.
 * Encoding or JSON failures become a ParseError, which goes to the error listener instead.
 */
package com.dalvoza.android.network.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 以表单提交参数、以 JSONObject 返回结果的 Volley 请求。
 * An empty reply body gives an empty JSONObject.
 */
public class CusJsonObjRequest extends Request<JSONObject> {

	private final Map<String, String> mParams;
	private final Response.Listener<JSONObject> mListener;

	public CusJsonObjRequest(int method, String url, Map<String, String> params,
			Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		mParams = params;
		mListener = listener;
	}

	@Override
	protected Map<String, String> getParams() throws AuthFailureError {
		return mParams;
	}

	@Override
	protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
		try {
			// The charset comes from the Content-Type header and falls back to UTF-8 when none is
			// given.
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
			// A blank or whitespace-only body becomes an empty object instead of raising a
			// JSONException.
			JSONObject result = json.trim().length() == 0 ? new JSONObject() : new JSONObject(json);
			// The cache headers of the reply decide how long Volley may reuse this entry.
			return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
		} catch (UnsupportedEncodingException e) {
			return Response.error(new ParseError(e));
		} catch (JSONException e) {
			return Response.error(new ParseError(e));
		}
	}

	@Override
	protected void deliverResponse(JSONObject response) {
		// With a null listener, a successful result is dropped silently.
		if (mListener != null) {
			mListener.onResponse(response);
		}
	}
}
