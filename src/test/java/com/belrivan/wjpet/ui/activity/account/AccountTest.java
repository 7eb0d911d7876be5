/*
 * Runs the account screens end to end against StandInServer: phone sign-up and log in, Weibo and
 * QQ log in through ShareSDK, password reset by SMS code, and the refusals that come from the
 * forms and from the server. Tests build on AppDriver helpers that sign up, type, tap and wait,
 * and they read the stored login back through prefs(). Because signOutLocally only clears the
 * preferences, a later openLogin finds the my button leading to LoginActivity.
 */
package com.belrivan.wjpet.ui.activity.account;

import static com.belrivan.wjpet.AppDriver.completeSignUp;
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import standin.server.StandInServer;

/** The account screens against the stand-in server: sign up, log in, third-party log in, reset. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		AppDriver.freshStart();
	}

	@After
	public void tearDown() {
		AppDriver.dropReplies();
	}

	/**
	 * Reaches LoginActivity the way a signed-out user does, by tapping the my button on
	 * MainActivity.
	 */
	private LoginActivity openLogin() {
		Activity main = launch(MainActivity.class);
		tap(main, R.id.btn_my);
		return follow(main, LoginActivity.class);
	}

	/**
	 * Clears every stored preference, which drops the userId and login type without telling the
	 * server.
	 */
	private void signOutLocally() {
		prefs().clear();
	}

	/** What the server answers a wrong SMS code. */
	private static final String BAD_CODE = "验证码错误或已过期！";

	/**
	 * Returns a code that always differs from the last one the server sent to this phone: if that
	 * code was 000000 it gives 111111, otherwise 000000. A code must already have been sent to the
	 * phone, because lastCaptcha's result is dereferenced.
	 */
	private static String wrongCode(String phone) {
		return StandInServer.lastCaptcha(phone).equals("000000") ? "111111" : "000000";
	}

	@Test
	public void signUpStoresTheLoginAndThePhoneLogsIn() {
		String phone = newPhone();
		signUp(phone, "secret1", "小黄");
		// signUp leaves the new user's id in the preferences, and the empty default marks that
		// none was stored.
		String userId = prefs().getString("userId", "");
		assertFalse(userId.isEmpty());

		signOutLocally();
		LoginActivity login = openLogin();
		logIn(login, phone, "secret1");
		waitForNextScreen(login);
		follow(login, MainActivity.class);
		// The same user id comes back, the stored account is the phone number, and loginType 0
		// marks a phone log in.
		assertEquals(userId, prefs().getString("userId", ""));
		assertEquals(phone, prefs().getString("account", ""));
		assertEquals("0", prefs().getString("loginType", ""));
	}

	@Test
	public void thirdPartyLogInBindsAPhoneThenLogsIn() {
		// Presets weibo_fan as the signed-in Weibo user that ShareSDK hands back when the Weibo
		// button authorises.
		ShareSDK.setSignedInUser(SinaWeibo.NAME, "weibo_fan", "tok-123", "");
		LoginActivity login = openLogin();
		tap(login, R.id.btn_weibo);
		waitForNextScreen(login);
		// A Weibo user with no bound phone is sent to RegisterActivity with loginType 1, and
		// completeSignUp binds a fresh phone to that user.
		RegisterActivity register = follow(login, RegisterActivity.class);
		assertEquals("1", register.getIntent().getStringExtra("loginType"));
		Activity main = completeSignUp(register, newPhone(), "pw2", "weibo_fan");
		String userId = prefs().getString("userId", "");

		// a later Weibo log in finds the bound account
		signOutLocally();
		login = openLogin();
		tap(login, R.id.btn_weibo);
		waitForNextScreen(login);
		follow(login, MainActivity.class);
		assertEquals(userId, prefs().getString("userId", ""));
		// loginType 1 is kept for the third-party log in.
		assertEquals("1", prefs().getString("loginType", ""));
	}

	@Test
	public void thirdPartyLogInWithNoUserReportsTheError() {
		// After a reset no ShareSDK user is set, so the QQ authorisation ends in the error toast
		// and no screen starts.
		ShareSDK.reset();
		LoginActivity login = openLogin();
		tap(login, R.id.btn_qq);
		waitForToast("授权操作遇到错误！");
		assertNull(shadowOf(login).getNextStartedActivity());

		// the phone log in after it goes out as a phone log in
		logIn(login, "12", "x");
		waitForToast("手机号码格式不正确！");
	}

	@Test
	public void resetPasswordLogsInWithTheNewOneOnly() {
		String phone = newPhone();
		signUp(phone, "oldpass", "阿花");
		signOutLocally();

		LoginActivity login = openLogin();
		tap(login, R.id.btn_forgot_pwd);
		ForgotPwdActivity forgot = follow(login, ForgotPwdActivity.class);
		type(forgot, R.id.et_account, phone);
		tap(forgot, R.id.btn_get_sms_code);
		// The test waits until the server has recorded a code for the phone, then settles the
		// app's pending work before typing.
		waitFor("the SMS code", () -> StandInServer.lastCaptcha(phone) != null);
		AppDriver.settle();
		// the server judges the code typed
		type(forgot, R.id.et_sms_code, wrongCode(phone));
		type(forgot, R.id.et_new_password, "newpass");
		tap(forgot, R.id.btn_submit);
		waitForToast(BAD_CODE);
		// The real code is typed over the wrong one, and an accepted reset finishes the screen.
		type(forgot, R.id.et_sms_code, StandInServer.lastCaptcha(phone));
		tap(forgot, R.id.btn_submit);
		waitFor("the reset", forgot::isFinishing);

		// The login screen is still open under the reset screen; the server refuses the old
		// password and accepts the new one.
		logIn(login, phone, "oldpass");
		waitForToast(StandInServer.WRONG_PASSWORD);
		logIn(login, phone, "newpass");
		waitForNextScreen(login);
		follow(login, MainActivity.class);
	}

	@Test
	public void logInRefusals() {
		LoginActivity login = openLogin();
		// The first three refusals come from local checks, in order: empty account, a number of
		// the wrong length (seven digits here), then empty password. Each toast is read at once,
		// without waiting.
		logIn(login, "", "x");
		assertEquals("请输入账号！", AppDriver.latestToast());
		logIn(login, "1391234", "x");
		assertEquals("手机号码格式不正确！", AppDriver.latestToast());
		logIn(login, "13912345678", "");
		assertEquals("请输入密码！", AppDriver.latestToast());

		String phone = newPhone();
		signUp(phone, "right", "小白");
		signOutLocally();
		login = openLogin();
		logIn(login, phone, "wrong");
		waitForToast(StandInServer.WRONG_PASSWORD);
		// A wrong password keeps the user on the login screen.
		assertNull(shadowOf(login).getNextStartedActivity());

		// the next try shows its progress dialog again
		login.findViewById(R.id.btn_login).performClick();
		// Clicking the button directly lets the dialog be checked at once, before the reply closes
		// it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		waitFor("the reply", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void signUpRefusesABadCode() {
		LoginActivity login = openLogin();
		tap(login, R.id.btn_register);
		RegisterActivity register = follow(login, RegisterActivity.class);
		String phone = newPhone();
		type(register, R.id.et_mobile_num, phone);
		tap(register, R.id.btn_get_sms_code);
		waitFor("the SMS code", () -> StandInServer.lastCaptcha(phone) != null);
		AppDriver.settle();
		type(register, R.id.et_sms_code, wrongCode(phone));
		type(register, R.id.et_password, "pw");
		tap(register, R.id.btn_register);
		// the code goes with the sign-up, and the server refuses it
		EditInfoActivity editInfo = follow(register, EditInfoActivity.class);
		type(editInfo, R.id.et_nickname, "小错");
		tap(editInfo, R.id.btn_action);
		// After the server's refusal nothing opens and no userId is stored, while the register
		// screen underneath still holds the typed code.
		waitForToast(BAD_CODE);
		assertNull(shadowOf(editInfo).getNextStartedActivity());
		assertEquals("", prefs().getString("userId", ""));
		assertTrue(((EditText) register.findViewById(R.id.et_sms_code)).getText().length() > 0);
	}
}
