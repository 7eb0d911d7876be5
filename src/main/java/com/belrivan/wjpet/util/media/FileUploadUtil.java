/*
 * Uploads a file in two HTTP steps and reports the outcome to a caller's Handler.
 * initAndUploadFile posts a JSON body with type, suffix, optional image size and byte count to the
 * "initial" endpoint through Volley. When the reply has result "1" and a non-empty
 * conclusion.fileName, uploadFile posts the bytes as a multipart request to "upload" under that
 * name. The handler gets UPLOAD_SUCCESS with the file name as obj, or UPLOAD_FAILURE. The
 * singleton holds one shared progress dialog across calls.
 */
package com.belrivan.wjpet.util.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dalvoza.android.media.FileUtils;
import com.dalvoza.android.network.asynchttp.AsyncHttpUtils;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.BaseActivity;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 文本描述：文件上传公共类
 * 
 */
public class FileUploadUtil {
	// 上传成功
	public static final int UPLOAD_SUCCESS = 1;

	// 上传失败
	public static final int UPLOAD_FAILURE = 2;

	// 单例
	private static FileUploadUtil mFileUploadUtil = null;

	// 网络等待对话框
	private ProgressDialog mProgressDialog;

	/**
	 * Protected so callers go through getInstance, which keeps a single shared instance and
	 * dialog.
	 */
	protected FileUploadUtil() {

	}

	/**
	 * Double-checked creation: the lock is taken only while no instance exists yet, and later
	 * calls return the same object.
	 */
	public static FileUploadUtil getInstance() {
		// 双重检查加锁创建单例
		if (mFileUploadUtil == null) {
			synchronized (FileUploadUtil.class) {
				if (mFileUploadUtil == null) {
					mFileUploadUtil = new FileUploadUtil();
				}
			}
		}

		return mFileUploadUtil;
	}

	/**
	 * 初始化文件服务器
	 * 
	 * @param activity
	 *            使用的Activity
	 * @param fileType
	 *            说明：0，说明上传的是图片；1，说明上传的是音频；2，说明上传的是视频
	 * @param isShowDialog
	 *            isShowDialog 是否显示加载框
	 */
	public void initAndUploadFile(final Activity activity, int fileType,
			final byte[] datas, String imgWidth, String imgHeight,
			final Handler handler, final boolean isShowDialog) {
		String url = RequestUtil.getAbsoluteUrl("initial");
		final Map<String, String> params = new HashMap<String, String>();
		// An unknown fileType adds no type or suffix, so only fileSize is sent. Example: an image
		// with imgWidth "640" and a null imgHeight sends fileType IMAGE, fileSuffix jpg, imgWidth
		// 640 and fileSize.
		switch (fileType) {
		case FileUtils.TYPE_IMAGE: // 说明上传的是图片
			params.put("fileType", "IMAGE");
			params.put("fileSuffix", "jpg");
			if (!StringUtils.isEmpty(imgWidth)) {
				params.put("imgWidth", imgWidth);
			}
			if (!StringUtils.isEmpty(imgHeight)) {
				params.put("imgHeight", imgHeight);
			}
			break;
		case FileUtils.TYPE_AUDIO: // 说明上传的是音频
			params.put("fileType", "AUDIO");
			params.put("fileSuffix", "amr");
			break;
		case FileUtils.TYPE_VIDEO: // 说明上传的是视频
			params.put("fileType", "VIDEO");
			params.put("fileSuffix", "mp4");
			break;
		default:
			break;
		}
		// A null array is reported as size 0.
		params.put("fileSize",
				String.valueOf(datas == null ? 0 : datas.length));

		// The request body is passed as null here because getBody below supplies the real JSON.
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.POST, url, (JSONObject) null,
				new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(activity, "初始化文件服务器返回的数据：" + response);
						// Whenever the upload step is not reached, the handler is told UPLOAD_FAILURE.
						if (response != null && response.length() != 0) {
							String result = response.optString("result");
							if (StringUtils.equals(result, "1")) {
								// The name returned here is the one the file is stored under on
								// the server. It is reused in the upload step and in the success
								// message.
								String fileName = response.optJSONObject(
										"conclusion").optString("fileName");
								if (StringUtils.isEmpty(fileName)) {
									ToastUtils.shortToast(activity, "初始化文件服务器失败！");
									handler.sendEmptyMessage(UPLOAD_FAILURE);
								} else {
									uploadFile(activity, fileName, datas,
											handler, isShowDialog);
								}
							} else {
								handler.sendEmptyMessage(UPLOAD_FAILURE);
							}
						} else {
							ToastUtils.shortToast(activity,
									R.string.response_exception);
							handler.sendEmptyMessage(UPLOAD_FAILURE);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors are only shown when the activity extends BaseActivity. The
						// handler is told in either case.
						if (activity instanceof BaseActivity) {
							((BaseActivity) activity).showVolleyError(error);
						}
						handler.sendEmptyMessage(UPLOAD_FAILURE);
					}
				}) {
			@Override
			public byte[] getBody() {
				// The params map is serialised with Gson and encoded in the platform default
				// charset.
				String paramsJson = GsonUtils.objectToJson(params);
				return paramsJson.getBytes();
			}
		};

		// RequestUtil sends the request; until it answers, nothing else happens and no dialog is
		// shown.
		RequestUtil.initFileServer(activity, jsonObjectRequest);
	}

	/**
	 * 上传文件
	 * 
	 * @param activity
	 *            使用的Activity
	 * @param fileName
	 *            初始化文件服务器，返回的文件名称，文件在服务器上存储的名称
	 * @param datas
	 *            上传的文件字节数组
	 * @param isShowDialog
	 *            isShowDialog 是否显示加载框
	 */
	private void uploadFile(final Activity activity, final String fileName,
			final byte[] datas, final Handler handler,
			final boolean isShowDialog) {
		// The dialog appears only for the second step, so the initial server call runs without it.
		if (isShowDialog) {
			showProgressDialog(activity);
		}

		String url = RequestUtil.getAbsoluteUrl("upload");
		// Computed the same way as fileSize in the first step, so both steps report the same byte
		// count.
		String size = String.valueOf(datas == null ? 0 : datas.length);

		/**
		 * RequestParams 主要用来增加所要提交的参数
		 */
		RequestParams params = new RequestParams();
		params.put("fileName", fileName);
		// The whole array is sent in one request starting at position 0.
		params.put("position", "0");
		params.put("data", new ByteArrayInputStream(datas));
		params.put("size", size);
		params.put("isDeal", "0");
		params.put("dealImgSize", "");

		AsyncHttpUtils.post(activity, url, params, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				LogUtils.d(activity, "上传文件结果：" + response);

				// The dialog is closed before the handler is told, on both success and failure.
				if (isShowDialog) {
					dismissProgress();
				}

				// An empty response shows a toast and counts as a failure.
				if (response == null || response.length() == 0) {
					ToastUtils.shortToast(activity,
							R.string.response_exception);
					handler.sendEmptyMessage(UPLOAD_FAILURE);
				} else {
					if (StringUtils.equals("1",
							response.optString("result"))) {
						// Only this path delivers UPLOAD_SUCCESS; obj carries the server file name
						// for the caller.
						Message msg = handler.obtainMessage();
						msg.what = UPLOAD_SUCCESS;
						msg.obj = fileName;
						handler.sendMessage(msg);
					} else {
						handler.sendEmptyMessage(UPLOAD_FAILURE);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				LogUtils.d(activity, "上传文件结果：" + errorResponse);

				if (isShowDialog) {
					dismissProgress();
				}

				handler.sendEmptyMessage(UPLOAD_FAILURE);
			}

			// A failure whose body is not JSON (an error page) ends the same way.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// Forwarding with a null JSON body makes non-JSON failures close the dialog and
				// report UPLOAD_FAILURE like the JSON case.
				onFailure(statusCode, headers, throwable, (JSONObject) null);
			}
		});
	}

	/**
	 * 显示加载窗
	 */
	@SuppressLint("InlinedApi")
	private void showProgressDialog(Activity activity) {
		// An open dialog is reused, so a second upload while one is showing keeps the dialog built
		// with the first activity.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_LIGHT);
		}
		mProgressDialog.setMessage("正在上传文件...");
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * 关闭加载窗
	 */
	private void dismissProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			// Dropping the reference makes the next show build a new dialog for whichever activity
			// is then passed.
			mProgressDialog = null;
		}
	}
}
