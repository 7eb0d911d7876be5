/*
 * Drives the app's settings screens end to end under Robolectric: each test reaches
 * SettingsActivity through the main screen and the "my" screen, acts on it, and then checks
 * preferences, toasts, dialogs and what StandInServer recorded. openSettingsWithFeeder first signs
 * up a new phone and binds a feeder uuid to it over plain HTTP. It then clears the preferences and
 * logs in again, so the main screen links the feeder before settings open. Tests that linked a
 * feeder end with signOut, and tearDown calls AppDriver.dropReplies after each test.
 */
package com.belrivan.wjpet.ui.activity.my;

import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.logIn;
import static com.belrivan.wjpet.AppDriver.newPhone;
import static com.belrivan.wjpet.AppDriver.prefs;
import static com.belrivan.wjpet.AppDriver.signUp;
import static com.belrivan.wjpet.AppDriver.tap;
import static com.belrivan.wjpet.AppDriver.type;
import static com.belrivan.wjpet.AppDriver.waitFor;
import static com.belrivan.wjpet.AppDriver.waitForNextScreen;
import static com.belrivan.wjpet.AppDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Switch;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.ui.activity.account.LoginActivity;
import com.belrivan.wjpet.ui.activity.equipment.CalibrateActivity;
import com.vveye.T2u;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import standin.server.StandInServer;

/** Settings, feedback, sign out and calibrate, against the stand-in server and feeder. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void setUp() {
		// Each test starts from what AppDriver.freshStart sets up, so the phones, preferences and
		// server state of one test are not relied on by the next.
		AppDriver.freshStart();
	}

	@After
	public void tearDown() {
		AppDriver.dropReplies();
	}

	/** A new user whose feeder was added logs in: the main screen links the feeder; then settings. */
	private SettingsActivity openSettingsWithFeeder() throws Exception {
		// The nickname takes the phone's characters from index 7 on, so each new phone gets its
		// own nickname.
		String phone = newPhone();
		signUp(phone, "secret1", "喂食君" + phone.substring(7));
		// what the add-device flow tells the server
		HttpURLConnection bind = (HttpURLConnection) new URL(RequestUtil.getAbsoluteUrl("bindDevice")).openConnection();
		bind.setDoOutput(true);
		try (OutputStream out = bind.getOutputStream()) {
			out.write(("userid=" + prefs().getString("userId", "") + "&uuid=FEEDER" + phone).getBytes(StandardCharsets.UTF_8));
		}
		// A bind that failed here would leave no feeder to link, and the wait further down would
		// time out with a less clear message.
		assertEquals(200, bind.getResponseCode());
		// Clearing the preferences drops the signed-up session, so tapping btn_my on the
		// relaunched main screen leads to LoginActivity, and the feeder is linked during that
		// login.
		prefs().clear();

		Activity main = launch(MainActivity.class);
		tap(main, R.id.btn_my);
		LoginActivity login = follow(main, LoginActivity.class);
		logIn(login, phone, "secret1");
		waitForNextScreen(login);
		main = follow(login, MainActivity.class);
		// Settings must not open before Libt2uUtil reports the video port created, or the sign-out
		// checks on the ports would race the link.
		waitFor("the feeder link", Libt2uUtil::hasVideoPortCreated);
		return openSettings(main);
	}

	/** The settings icon of "my" screen. */
	private static SettingsActivity openSettings(Activity main) {
		// Main screen, then its "my" button, then MyActivity's action icon; each follow asserts
		// that the expected activity was started.
		tap(main, R.id.btn_my);
		MyActivity my = follow(main, MyActivity.class);
		tap(my, R.id.ibtn_action);
		return follow(my, SettingsActivity.class);
	}

	/**
	 * Taps sign out, waits for the screen to change and returns the LoginActivity it started.
	 * Tests that linked a feeder call it last, so the link is closed again.
	 */
	private Activity signOut(SettingsActivity settings) {
		tap(settings, R.id.btn_sign_out);
		waitForNextScreen(settings);
		return follow(settings, LoginActivity.class);
	}

	/** From settings through the three steps to the reset; returns the dialog it ends with. */
	private AlertDialog calibrate(SettingsActivity settings, String expected) {
		// The first two taps step through the calibrate screen; the text the button shows before
		// the third tap is checked, and the third tap sends the reset. The dialog is then awaited
		// by its exact message.
		tap(settings, R.id.btn_calibrate);
		CalibrateActivity calibrate = follow(settings, CalibrateActivity.class);
		tap(calibrate, R.id.btn);
		tap(calibrate, R.id.btn);
		assertEquals("清零", ((TextView) calibrate.findViewById(R.id.btn)).getText().toString());
		tap(calibrate, R.id.btn);
		return waitForDialog(expected);
	}

	/**
	 * Polls until the latest AlertDialog carries this exact message. String.valueOf turns a
	 * missing message into "null", so the check stays false rather than throwing before the dialog
	 * is filled.
	 */
	private AlertDialog waitForDialog(String message) {
		waitFor("the dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void settingsShowTheVersionKeepTheRemindSwitchAndForgetTheDevice() throws Exception {
		SettingsActivity settings = openSettingsWithFeeder();
		TextView version = (TextView) settings.findViewById(R.id.tv_version);
		// The version label is compared as a whole string, so a change to the app's version name
		// must be made here too.
		assertEquals("当前版本：1.14.17", version.getText().toString());

		Switch remind = (Switch) settings.findViewById(R.id.switch_remind);
		// A new user starts with reminders off. Each click toggles the push service, and a freshly
		// launched SettingsActivity must read the saved state back as checked.
		assertFalse(remind.isChecked());
		remind.performClick();
		assertTrue(PushManager.isPushEnabled());
		assertTrue(((Switch) launch(SettingsActivity.class).findViewById(R.id.switch_remind)).isChecked());
		remind.performClick();
		assertFalse(PushManager.isPushEnabled());
		// The default passed here is true, so reading false proves that the second click stored
		// false, rather than that the key is absent.
		assertFalse(prefs().getBoolean("remindSwitch", true));

		// A long click on the version label clears the stored uuid and shows a toast; an empty
		// uuid preference is what the assert expects.
		version.performLongClick();
		assertEquals("忘记uuid成功", AppDriver.latestToast());
		assertEquals("", prefs().getString("uuid", ""));
		signOut(settings);
	}

	@Test
	public void feedbackIsPostedAndTheScreenCloses() {
		// Signs up without binding a feeder; the feedback path needs only a signed-in user.
		String phone = newPhone();
		SettingsActivity settings = openSettings(signUp(phone, "secret1", "反馈君" + phone.substring(7)));
		tap(settings, R.id.btn_feedback);
		FeedbackActivity feedback = follow(settings, FeedbackActivity.class);
		type(feedback, R.id.et_content, "喂食器很好用");
		tap(feedback, R.id.btn_action);
		waitForToast("意见反馈提交成功！");
		assertTrue(feedback.isFinishing());
		// The server must have received the typed text unchanged.
		assertEquals("喂食器很好用", StandInServer.lastFeedback());
	}

	@Test
	public void signOutClearsTheUserAndUnlinksTheFeeder() throws Exception {
		SettingsActivity settings = openSettingsWithFeeder();
		// Signing out must finish settings and start login with FLAG_ACTIVITY_CLEAR_TASK, so Back
		// cannot return to screens of the old user.
		Activity login = signOut(settings);
		assertTrue(ShadowToast.showedToast("退出帐号成功！"));
		assertTrue(settings.isFinishing());
		assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals("", prefs().getString("userId", ""));
		// With a default of true, reading false shows that sign-out wrote isFirstStart as false.
		assertFalse(prefs().getBoolean("isFirstStart", true));
		// Both ports must report status -1 after sign-out, and hasVideoPortCreated must be false,
		// so no feeder link is left open.
		assertEquals(-1, T2u.PortStatus((char) Libt2uUtil.devicePort));
		assertEquals(-1, T2u.PortStatus((char) 34567));
		assertFalse(Libt2uUtil.hasVideoPortCreated());
	}

	@Test
	public void calibrateResetsTheFeeder() throws Exception {
		SettingsActivity settings = openSettingsWithFeeder();
		// The reset must reach the feeder as a RESET_MCU command; the positive button closes the
		// success dialog before sign-out.
		AlertDialog done = calibrate(settings, "清零成功，请愉快的使用吧");
		assertTrue(StandInServer.lastFeederCommand().contains("RESET_MCU"));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		signOut(settings);
	}

	@Test
	public void refusals() throws Exception {
		// Both refusals run on a single feeder-linked settings screen, so only one sign-up is
		// needed.
		SettingsActivity settings = openSettingsWithFeeder();
		// an empty feedback is not sent
		tap(settings, R.id.btn_feedback);
		FeedbackActivity feedback = follow(settings, FeedbackActivity.class);
		tap(feedback, R.id.btn_action);
		// An empty feedback shows a toast and keeps the screen open, so the text can still be
		// typed.
		assertEquals("反馈内容不能为空！", AppDriver.latestToast());
		assertFalse(feedback.isFinishing());

		// the feeder refuses the reset: the dialog shows its status, and a retry resets
		StandInServer.failNextFeederCommand("103", "MCU busy!");
		AlertDialog failed = calibrate(settings, "清零失败，请重试 103");
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog("清零成功，请愉快的使用吧");
		signOut(settings);
	}
}
