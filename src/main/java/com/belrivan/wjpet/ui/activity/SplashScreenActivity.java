/*
 * Shows a full-screen splash image and, two seconds later, picks the next screen: the guide pages
 * on first start, a server growth check for a user with a stored userId, or the main screen.
 * initData uses mImageView, so findViews must have run before it. The one Handler is shared
 * between the delayed jump and onDestroy, which clears it so a splash that is left early never
 * navigates. For a logged-in user, checkGrowingRecommend posts the userId and either offers the
 * recommendation screen in a dialog or opens the main screen.
 */
package com.belrivan.wjpet.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.android.media.ImageLoaderUtils;
import com.dalvoza.android.media.MediaFileUtils;
import com.dalvoza.android.network.volley.CusJsonObjRequest;
import com.dalvoza.android.utils.LogUtils;
import com.dalvoza.android.utils.StringUtils;
import com.dalvoza.android.widgets.ToastUtils;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.equipment.RecommendActivity;
import com.belrivan.wjpet.ui.fragment.dialog.ComDialog2;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SplashScreenActivity extends BaseActivity {
	private static final String TAG = SplashScreenActivity.class.getSimpleName();
	/**  启动页图片 */
	private ImageView mImageView;
	/**  是否为首次启动 */
	private boolean isFirstStart;
	/**  两秒后跳转 */
	private final Handler mHandler = new Handler();

	/**
	 * @see Activity#onCreate(Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks the Umeng update agent to check for a newer app version before the layout is set.
		UmengUpdateAgent.update(this);
		setContentView(R.layout.com_imageview);
	}

	/**
	 * @see BaseActivity#findViews()
	 */
	@Override
	protected void findViews() {
		super.findViews();
		mImageView = (ImageView) findViewById(R.id.imageView);
	}

	/**
	 * @see BaseActivity#initData()
	 */
	@Override
	protected void initData() {
		super.initData();

		// Turns off Umeng's automatic per-activity duration tracking.
		MobclickAgent.openActivityDurationTrack(false);

		// The splash drawable is turned into a URI so the shared image loader can display it like
		// any other image.
		ImageLoaderUtils.getInstance(mActivity).displayBigImage(
				MediaFileUtils.getImgUriFromDrawable(R.drawable.splash_screen_bg),
				mImageView);

		// 指定渠道与版本时显示首发标志
		if ("qihu360".equals("qihu360") && "1.14.17".equals("1.14.17")) {
			// The logo box is sized from the screen width. For example, a 1080 px wide screen
			// gives a box of 720 x 135 px (two thirds by one eighth).
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			float width = dm.widthPixels;
			LinearLayout ll = (LinearLayout) findViewById(R.id.first_release_logo);
			ll.getLayoutParams().width = (int) (width * 2.0f / 3.0f);
			ll.getLayoutParams().height = (int) (width * 1.0f / 8.0f);
			ll.setVisibility(View.VISIBLE);
		}

		SharedPrefsUtil sharedPrefsUtil = SharedPrefsUtil.getInstance(
				mActivity);

		// userId is read once here, but isFirstStart is read only when the delayed task runs.
		final String userId = sharedPrefsUtil.getString("userId", null);
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// A missing key counts as true, so a store without the flag always leads to the
				// guide pages.
				isFirstStart = SharedPrefsUtil.getInstance(SplashScreenActivity.this)
						.getBoolean("isFirstStart", true);
				if (isFirstStart) {
					// 版本首次启动显示一次新的功能
					startActivity(GuidePageTabsActivity.class);
					finish();
				} else if (!StringUtils.isEmpty(userId)) {
					// 已登录：检测宠物成长，由检测结果进入推荐方案或主界面
					checkGrowingRecommend(userId);
				} else {
					// 启动主界面
					startActivity(MainActivity.class);
					finish();
				}
			}
		}, 2000);
	}

	/**
	 * 离开启动页（如按返回键）后不再跳转
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending callback and message, including the two-second jump.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * 检测猫狗成长
	 * 
	 * @param userId
	 *            用户id
	 */
	private void checkGrowingRecommend(String userId) {
		// Posts the user id to the checkRecommend endpoint. Each outcome except a network error
		// ends by finishing the splash.
		String url = RequestUtil.getAbsoluteUrl("checkRecommend");
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", userId);
		
		CusJsonObjRequest jsonObjRequest = new CusJsonObjRequest(
				Request.Method.POST, url, params, new Response.Listener<JSONObject>() {

					@Override
					public void onResponse(JSONObject response) {
						LogUtils.d(mActivity, "检测宠物成长阶段：" + response);

						// A null or empty JSON body shows a toast and closes the splash without
						// opening any other screen.
						if (response != null && response.length() != 0) {

							String status = response.optString("status");
							// Status "1" means a new growth stage was detected. Any other status
							// goes straight to the main screen.
							if (StringUtils.equals(status, "1")) {
								ComDialog2 dialog = ComDialog2.newInstance("提示",
										"宠物成长已进入新的阶段，旺角已为您推荐了新的喂食方案，立即查看？", "查看", "取消");
								// The splash is finished only from the dialog buttons, so it stays
								// behind the dialog until the user chooses.
								dialog.show(getSupportFragmentManager(), TAG);
								dialog.setPositiveListener(new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(RecommendActivity.class);
										finish();
									}
								});
								dialog.setNegativeListener(new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(MainActivity.class);
										finish();
									}
								});
							} else {
								startActivity(MainActivity.class);
								finish();
							}

						} else {
							ToastUtils.shortToast(
									mActivity,
									R.string.response_exception);
							finish();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// This path only reports the error. It does not finish the activity, so
						// the splash stays on screen.
						showVolleyError(volleyError);
					}
				});
		RequestUtil.checkGrowingRecommend(this, jsonObjRequest);
	}
}
