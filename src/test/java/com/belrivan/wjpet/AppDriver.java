package com.belrivan.wjpet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;

import android.widget.Button;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.ui.activity.account.EditInfoActivity;
import com.belrivan.wjpet.ui.activity.account.LoginActivity;
import com.belrivan.wjpet.ui.activity.account.RegisterActivity;
import com.belrivan.wjpet.ui.activity.release.EditPicActivity;
import com.belrivan.wjpet.ui.activity.release.UploadPicActivity;
import com.belrivan.wjpet.util.SharedPrefsUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** Drives the app as a person would: starts screens from the intents the app sends, types, taps, waits. */
public final class AppDriver {
	private AppDriver() {
	}

	/** The screens opened since the fresh start. */
	private static final List<ActivityController<?>> sScreens = new ArrayList<>();

	/** The stand-in server up, and the app's settings and request queue as on a fresh install. */
	public static void freshStart() {
		sScreens.clear();
		StandInServer.start();
		// the server holds its seed data only, whatever earlier tests did
		StandInServer.reset();
		SharedPrefsUtil.getInstance(RuntimeEnvironment.getApplication()).clear();
		// the app's in-process broadcasts start afresh: screens of earlier tests (never destroyed) still listen on the old manager
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// and so does the request queue: replies an earlier test left undelivered would hold back later requests to the same address,
		// or reach its closed screens during this test
		RequestQueue queue = appQueue();
		if (queue != null) {
			dropReplies();
			queue.stop();
			ReflectionHelpers.setStaticField(RequestUtil.class, "mRequestQueue", null);
		}
	}

	/** Drops the app's replies still on their way: after a test ends, one would reach the next test's start. */
	public static void dropReplies() {
		RequestQueue queue = appQueue();
		if (queue != null) {
			queue.cancelAll(request -> true);
		}
	}

	/**
	 * Pulls up once with the phone offline: the app's requests fail as with no network until the error shows, then the
	 * real queue is back.
	 */
	public static void pullUpOffline(View root, int id) throws InterruptedException {
		RequestQueue online = appQueue();
		RequestQueue none = new RequestQueue(new NoCache(), request -> {
			throw new NoConnectionError();
		});
		none.start();
		ReflectionHelpers.setStaticField(RequestUtil.class, "mRequestQueue", none);
		pull(root, id, false);
		waitForToast("网络连接失败，请检查网络设置");
		none.stop();
		ReflectionHelpers.setStaticField(RequestUtil.class, "mRequestQueue", online);
	}

	public static void pullUpOffline(Activity activity, int id) throws InterruptedException {
		pullUpOffline(activity.getWindow().getDecorView(), id);
	}

	/** The app's request queue, or null before its first request. */
	private static RequestQueue appQueue() {
		return ReflectionHelpers.getStaticField(RequestUtil.class, "mRequestQueue");
	}

	public static <T extends Activity> T launch(Class<T> cls) {
		return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	public static <T extends Activity> T launch(Class<T> cls, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		sScreens.add(controller);
		System.out.println("screen: " + cls.getSimpleName());
		return controller.get();
	}

	/** Leaves the app: every screen opened since the fresh start pauses, stops and is destroyed, the last first. */
	public static void closeScreens() {
		for (int i = sScreens.size() - 1; i >= 0; i--) {
			sScreens.get(i).close();
		}
		sScreens.clear();
		idle();
	}

	/** The next screen that {@code from} started, opened as the system would. */
	public static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen was started from " + from.getClass().getSimpleName(), next);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return launch(cls, next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Asserts that the next screen started from {@code from} is {@code cls}, and opens it. */
	public static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Activity next = follow(from);
		assertEquals(cls, next.getClass());
		return cls.cast(next);
	}

	/** {@code screen} has closed: hands its result back to {@code caller}, which started it for a result. */
	public static void returnResult(Activity caller, Activity screen) {
		assertTrue(screen.getClass().getSimpleName() + " is still open", screen.isFinishing());
		shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		idle();
	}

	public static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	public static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the app's clock run on, for its delayed posts. */
	public static void later(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (System.currentTimeMillis() < end) {
				idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out waiting for " + what + " (last toast: " + latestToast() + ")");
	}

	/** Runs the main looper until every request the app has sent has had its reply delivered (and those that sent). */
	public static void settle() {
		waitFor("the app's replies", () -> {
			RequestQueue queue = appQueue();
			if (queue == null) {
				return true;
			}
			Set<?> sent = ReflectionHelpers.getField(queue, "mCurrentRequests");
			synchronized (sent) {
				return sent.isEmpty();
			}
		});
	}

	public static void waitForToast(final String text) {
		waitFor("toast " + text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
			}
		});
	}

	public static void waitForNextScreen(final Activity from) {
		waitFor("a screen started from " + from.getClass().getSimpleName(), new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
	}

	public static String latestToast() {
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	private static int sPhoneCount;

	/** A mobile number no test has used yet. */
	public static String newPhone() {
		return String.format("139%08d", (System.currentTimeMillis() / 10 + (sPhoneCount++) * 7919) % 100000000);
	}

	/** Signs a new user up from the main screen, as a new user would; returns on the main screen. */
	public static Activity signUp(String phone, String password, String nickname) {
		Activity main = launch(MainActivity.class);
		tap(main, R.id.btn_my);
		Activity login = follow(main, LoginActivity.class);
		tap(login, R.id.btn_register);
		Activity register = follow(login, RegisterActivity.class);
		return completeSignUp(register, phone, password, nickname);
	}

	/** Fills the sign-up screen and the nickname step; returns the main screen it opens. */
	public static Activity completeSignUp(Activity register, String phone, String password, String nickname) {
		type(register, R.id.et_mobile_num, phone);
		tap(register, R.id.btn_get_sms_code);
		waitFor("the SMS code", () -> StandInServer.lastCaptcha(phone) != null
				&& !((Button) register.findViewById(R.id.btn_get_sms_code)).isEnabled());
		// the code arrives by SMS: the person reads it and types it
		settle();
		type(register, R.id.et_sms_code, StandInServer.lastCaptcha(phone));
		type(register, R.id.et_password, password);
		// the app may not have the code's reply yet on a busy machine ("手机号码不正确！"): tap again, as a person would
		waitFor("the nickname step", () -> {
			tap(register, R.id.btn_register);
			return shadowOf(register).peekNextStartedActivity() != null;
		});
		EditInfoActivity editInfo = follow(register, EditInfoActivity.class);
		type(editInfo, R.id.et_nickname, nickname);
		tap(editInfo, R.id.btn_action);
		waitForNextScreen(editInfo);
		return follow(editInfo, MainActivity.class);
	}

	/** Logs in with phone and password from the login screen. */
	public static void logIn(Activity login, String phone, String password) {
		type(login, R.id.et_account, phone);
		type(login, R.id.et_password, password);
		tap(login, R.id.btn_login);
	}

	public static SharedPrefsUtil prefs() {
		return SharedPrefsUtil.getInstance(RuntimeEnvironment.getApplication());
	}

	/** Taps {@code buttonId} (a release button) and answers the gallery with the picture at {@code path}; returns the edit screen once it shows the picture. */
	public static EditPicActivity pickPicture(Activity from, int buttonId, String path) {
		tap(from, buttonId);
		return answerPick(from, shadowOf(from).getNextStartedActivity(), path);
	}

	/** Answers the gallery {@code pick} that {@code from} opened with the picture at {@code path}; returns the edit screen once it shows the picture. */
	public static EditPicActivity answerPick(Activity from, Intent pick, String path) {
		ArrayList<String> chosen = new ArrayList<>();
		chosen.add(path);
		shadowOf(from).receiveResult(pick, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", chosen));
		EditPicActivity editor = follow(from, EditPicActivity.class);
		// the picture loads apart from the screen; a user taps 完成 once it shows (with a label, what shows is what is uploaded)
		ImageView picture = (ImageView) editor.findViewById(R.id.iv_picture);
		waitFor("the picked picture", () -> picture.getDrawable() != null);
		return editor;
	}

	/** Taps 完成 on the edit screen, waits for the upload, describes the picture and publishes it; returns the main screen. */
	public static Activity publishPicture(EditPicActivity editor, String description) {
		tap(editor, R.id.btn_action);
		later(300);
		waitForNextScreen(editor);
		UploadPicActivity upload = waitForUpload(follow(editor, UploadPicActivity.class));
		type(upload, R.id.et_theme_des, description);
		tap(upload, R.id.ll_release);
		waitForNextScreen(upload);
		return follow(upload, MainActivity.class);
	}

	/** The upload screen shows no sign of its upload ending: its flag is read. */
	public static UploadPicActivity waitForUpload(final UploadPicActivity upload) {
		waitFor("the upload", () -> {
			java.lang.reflect.Field done = UploadPicActivity.class.getDeclaredField("isUploadImg");
			done.setAccessible(true);
			return done.getBoolean(upload);
		});
		return upload;
	}

	/** Posts a form to the stand-in server as any client would; returns the reply's body. */
	public static String post(String action, String form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + action)
					.openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Drags a pull-to-refresh view down from its top (or up from its end), as a finger does. */
	public static void pull(View root, int id, boolean down) throws InterruptedException {
		PullToRefreshBase<?> view = (PullToRefreshBase<?>) root.findViewById(id);
		View inner = view.getRefreshableView();
		if (inner instanceof ScrollView) {
			inner.scrollTo(0, down ? 0 : Integer.MAX_VALUE);
		} else {
			((ListView) inner).setSelection(down ? 0 : ((ListView) inner).getCount() - 1);
		}
		later(20);
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f, y = view.getHeight() / 4f * (down ? 1 : 3), step = (down ? 1 : -1) * view.getHeight() / 40f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * step, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, y + 20 * step, 0));
		for (long end = System.currentTimeMillis() + 400; System.currentTimeMillis() < end; Thread.sleep(10)) {
			later(16);
		}
	}

	public static void pull(Activity activity, int id, boolean down) throws InterruptedException {
		pull(activity.getWindow().getDecorView(), id, down);
	}
}
