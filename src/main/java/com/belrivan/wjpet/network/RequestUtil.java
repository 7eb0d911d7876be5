/*
 * Holds one lazily created Volley queue for the whole app and enqueues requests that callers have
 * already built with a full URL, parameters and listeners. Every public enqueue method just
 * forwards to add; the endpoint named in its doc comment comes from the URL the caller put into
 * the request, not from the method. getServerUrl and getAbsoluteUrl read the server address from
 * resources through the application instance, so they work only after the Application has started.
 */
package com.belrivan.wjpet.network;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.belrivan.wjpet.MyApplication;
import com.belrivan.wjpet.R;

/**
 * 网络请求：地址由服务器设置（字符串资源 server_url）加上接口名组成，
 * 每个方法把调用者构造好的请求加入 Volley 队列
 */
public class RequestUtil {
	/**
	 * Created on the first add and shared by every method below; it then lives for the rest of the
	 * process.
	 */
	private static RequestQueue mRequestQueue;

	/** 服务器地址 */
	public static String getServerUrl() {
		// The address is read from resources on each call through MyApplication's static instance,
		// which is null until Application.onCreate has run.
		return MyApplication.getInstance().getString(R.string.server_url);
	}

	/** 接口的完整地址 */
	public static String getAbsoluteUrl(String name) {
		// No separator is inserted: a server_url ending in "/" with the name "login" gives that
		// URL followed directly by "login", so the resource must already end with whatever
		// separator the name needs.
		return getServerUrl() + name;
	}

	/**
	 * synchronized so two threads cannot both see a null queue and each create one; the
	 * application context is used so the queue does not hold on to the first caller's activity.
	 */
	private static synchronized void add(Context context, Request<?> request) {
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
		}
		// Volley starts dispatching the request as soon as it is added; the queue is never stopped
		// in this class.
		mRequestQueue.add(request);
	}

	/** addAttention */
	public static void addAttentionSomeone(Context context, Request<?> request) {
		// PersonListAdapter calls this method or cancelAttentionSomeone depending on the target
		// state; both enqueue in exactly the same way.
		add(context, request);
	}

	/** quitAttention */
	public static void cancelAttentionSomeone(Context context, Request<?> request) {
		add(context, request);
	}

	/** checkRecommend */
	public static void checkGrowingRecommend(Context context, Request<?> request) {
		add(context, request);
	}

	/** checkPhone */
	public static void checkMobileNum(Context context, Request<?> request) {
		add(context, request);
	}

	/** createFeedPlan */
	public static void confirmFeedPlan(Context context, Request<?> request) {
		add(context, request);
	}

	/** pubComment */
	public static void doComment(Context context, Request<?> request) {
		add(context, request);
	}

	/** userFeedback */
	public static void doFeedback(Context context, Request<?> request) {
		add(context, request);
	}

	/** praise */
	public static void doPraise(Context context, Request<?> request) {
		add(context, request);
	}

	/** saveEmotion */
	public static void doRelease(Context context, Request<?> request) {
		add(context, request);
	}

	/** report */
	public static void doReport(Context context, Request<?> request) {
		add(context, request);
	}

	/** searchDevice */
	public static void getFeedFeedback(Context context, Request<?> request) {
		add(context, request);
	}

	/** captcha */
	public static void getSMSCode(Context context, Request<?> request) {
		add(context, request);
	}

	/** getActInfo */
	public static void loadLabelDetail(Context context, Request<?> request) {
		add(context, request);
	}

	/** modifyUserInfo */
	public static void modifyUserInfo(Context context, Request<?> request) {
		add(context, request);
	}

	/** resetpwd */
	public static void resetPassword(Context context, Request<?> request) {
		add(context, request);
	}

	/** logout */
	public static void signOut(Context context, Request<?> request) {
		add(context, request);
	}

	/** isSub */
	public static void subscribeOrCancel(Context context, Request<?> request) {
		add(context, request);
	}

	/** initial */
	public static void initFileServer(Context context, Request<?> request) {
		add(context, request);
	}

	/** bindDevice */
	public static void bindDevice(Context context, Request<?> request) {
		add(context, request);
	}

	/** getEmotionList */
	public static void loadAttentionList(Context context, Request<?> request) {
		add(context, request);
	}

	/** recommendList */
	public static void loadCircleRecommendList(Context context, Request<?> request) {
		add(context, request);
	}

	/** nearUserList */
	public static void loadCityFriends(Context context, Request<?> request) {
		add(context, request);
	}

	/** getComList */
	public static void loadCommentList(Context context, Request<?> request) {
		add(context, request);
	}

	/** getComtList */
	public static void loadCommentListForNews(Context context, Request<?> request) {
		add(context, request);
	}

	/** getFeedPlan */
	public static void loadCurrFeedPlan(Context context, Request<?> request) {
		add(context, request);
	}

	/** getFeedHistory */
	public static void loadFeedHistory(Context context, Request<?> request) {
		add(context, request);
	}

	/** getfoodBrandList */
	public static void loadDogFoodBrand(Context context, Request<?> request) {
		add(context, request);
	}

	/** joinActUserList */
	public static void loadJoinPictures(Context context, Request<?> request) {
		add(context, request);
	}

	/** getActivitylabel */
	public static void loadLabels(Context context, Request<?> request) {
		add(context, request);
	}

	/** myAttentionList */
	public static void loadMyAttentionList(Context context, Request<?> request) {
		add(context, request);
	}

	/** newUserList */
	public static void loadNewPersons(Context context, Request<?> request) {
		add(context, request);
	}

	/** getNoticeList */
	public static void loadNoticeList(Context context, Request<?> request) {
		add(context, request);
	}

	/** recommendList/nearUserList/newUserList */
	public static void loadPersonList(Context context, Request<?> request) {
		// One method serves three list endpoints; which list is fetched depends entirely on the
		// URL inside the request.
		add(context, request);
	}

	/** getBreedList */
	public static void loadPetRace(Context context, Request<?> request) {
		add(context, request);
	}

	/** getPetType */
	public static void loadPetType(Context context, Request<?> request) {
		add(context, request);
	}

	/** getPicDetail */
	public static void loadPicDetail(Context context, Request<?> request) {
		add(context, request);
	}

	/** getBannerList */
	public static void loadPicLabels(Context context, Request<?> request) {
		add(context, request);
	}

	/** getPlace */
	public static void loadPlaceDatas(Context context, Request<?> request) {
		add(context, request);
	}

	/** getPraiseList */
	public static void loadPraiseList(Context context, Request<?> request) {
		add(context, request);
	}

	/** getChoiceList */
	public static void loadRecommendList(Context context, Request<?> request) {
		add(context, request);
	}

	/** scienceRecommend */
	public static void loadRecommendPlan(Context context, Request<?> request) {
		add(context, request);
	}

	/** userEmotionList */
	public static void loadReleasePictures(Context context, Request<?> request) {
		add(context, request);
	}

	/** getSysList */
	public static void loadRemindList(Context context, Request<?> request) {
		add(context, request);
	}

	/** getDecals */
	public static void loadStickers(Context context, Request<?> request) {
		add(context, request);
	}

	/** subLabelList */
	public static void loadSubscribeLabel(Context context, Request<?> request) {
		add(context, request);
	}

	/** userInfo */
	public static void loadUserInfo(Context context, Request<?> request) {
		add(context, request);
	}

	/** myFansList */
	public static void loadingFansList(Context context, Request<?> request) {
		add(context, request);
	}

	/** login */
	public static void login(Context context, Request<?> request) {
		add(context, request);
	}

	/** register */
	public static void register(Context context, Request<?> request) {
		// EditInfoActivity enqueues its register request here; Volley delivers the response to
		// that request's listeners on the main thread.
		add(context, request);
	}
}
