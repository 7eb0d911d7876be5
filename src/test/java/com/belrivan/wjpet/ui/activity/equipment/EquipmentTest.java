/*
 * Runs the feeder screens end to end from MainActivity for newly signed-up users, against
 * StandInServer and the SDK classes the tests drive directly (NetSdk, T2u, MCClient). Setup sets
 * the device id that NetSdk's Wi-Fi configuration reports. Teardown signs out through
 * SettingsActivity before closing the screens, so every test must leave settings able to open.
 * openFeeder sets tabs, openWifiStep sets add, and addWith needs both. Timed behaviour such as the
 * status poll and the offline wait moves only as tests call later inside waitFor.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import static com.belrivan.wjpet.AppDriver.closeScreens;
import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.idle;
import static com.belrivan.wjpet.AppDriver.later;
import static com.belrivan.wjpet.AppDriver.latestToast;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.logIn;
import static com.belrivan.wjpet.AppDriver.newPhone;
import static com.belrivan.wjpet.AppDriver.prefs;
import static com.belrivan.wjpet.AppDriver.returnResult;
import static com.belrivan.wjpet.AppDriver.settle;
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
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.basic.G;
import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.equipment.HisDataBean;
import com.belrivan.wjpet.bean.equipment.RemindMsgBean;
import com.belrivan.wjpet.network.Libt2uUtil;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.ui.activity.account.LoginActivity;
import com.belrivan.wjpet.ui.activity.my.SettingsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mechat.mechatlibrary.MCClient;
import com.vveye.T2u;
import com.xm.GlobalData;
import com.xm.NetSdk;
import com.xm.javaclass.SDK_SWifiInfo;
import com.xm.video.MySurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import standin.server.StandInServer;

/**
 * The feeder against the stand-in server, feeder, tunnel and camera SDK, from the main screen as a new user goes.
 * The heartbeat's clock is the test's, so two minutes offline pass when the test lets them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.belrivan.wjpet.network.socket")
public class EquipmentTest {
	/**
	 * The id the configured feeder reports; the same value is bound on the server and stored as
	 * uuid after pairing.
	 */
	private static final String FEEDER = "02:00:00:00:00:0b";
	/**
	 * Set by openFeeder and openWifiStep; addWith hands results back through both, so they must be
	 * set in that order.
	 */
	private EquipmentTabsActivity tabs;
	private AddDeviceActivity add;

	@Before
	public void setUp() {
		// Every test starts with this feeder as the device Wi-Fi configuration finds.
		// aNewUserPairsTheFeeder changes it partway through and then sets it back.
		AppDriver.freshStart();
		NetSdk.setWifiConfigDevice(FEEDER);
	}

	/** Signs out through settings (the heartbeat and the link end), then leaves the app (the status poll ends). */
	@After
	public void leave() {
		// Settings is launched directly, so teardown works on whatever screen the test ended.
		SettingsActivity settings = launch(SettingsActivity.class);
		tap(settings, R.id.btn_sign_out);
		waitForNextScreen(settings);
		closeScreens();
		AppDriver.dropReplies();
	}

	/**
	 * The nickname is 喂食 plus the phone's characters from index 7 on; for example, 13912345678
	 * gives 喂食5678.
	 */
	private static Activity newUser() {
		String phone = newPhone();
		return signUp(phone, "pw1234", "喂食" + phone.substring(7));
	}

	private EquipmentTabsActivity openFeeder(Activity main) {
		tap(main, R.id.btn_equipment);
		tabs = follow(main, EquipmentTabsActivity.class);
		// a late reply's toast would stand over the toasts of the next screens
		settle();
		return tabs;
	}

	/** Posts to the server as the signed-in user, as the app's other screens do. */
	private static void post(String name, String form) throws Exception {
		// The body is built by hand, with the userid from prefs first and then the form, sent as
		// UTF-8 without URL-encoding, so form values must hold no & or =. The \A delimiter reads
		// the whole reply as one token, which must contain status 1.
		HttpURLConnection c = (HttpURLConnection) new URL(RequestUtil.getAbsoluteUrl(name)).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("userid=" + prefs().getString("userId", "") + "&" + form).getBytes("UTF-8"));
		assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"status\":\"1\""));
	}

	/**
	 * Reads a view on the tabs screen, so tabs must already be set.
	 */
	private String text(int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}

	/** The unpaired page's add, steps 1 and 2, with the phone on the WEP Wi-Fi "Home": the Wi-Fi step. */
	private AddDevice3 openWifiStep() {
		return openWifiStep("Home");
	}

	/** The same, on the Wi-Fi of this name; with null, the name can't be read. */
	private AddDevice3 openWifiStep(String ssid) {
		// The connection gets the given name, or no name when the argument is null. A scan result
		// for Home with WEP capabilities is always offered, whatever the connected name is.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null) {
			shadowOf(info).setSSID(ssid);
		}
		shadowOf(wifi).setConnectionInfo(info);
		shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "[WEP][ESS]", -40, 2412)));
		// The add screen and the Wi-Fi step are launched by hand from the recorded result intents,
		// and the two next taps pass steps 1 and 2.
		tap(tabs, R.id.ibtn_add);
		add = launch(AddDeviceActivity.class, shadowOf(tabs).getNextStartedActivityForResult().intent);
		tap(add, R.id.btn_next);
		tap(add, R.id.btn_next);
		return launch(AddDevice3.class, shadowOf(add).getNextStartedActivityForResult().intent);
	}

	/** Adds with this password: the feeder is found, linked and bound; the screens hand back to the tabs. */
	private void addWith(AddDevice3 wifi, String password) {
		// Each round of the wait advances NetSdk's configuration delay, so the search can finish.
		// The step's result then goes to add, and add's result goes to the tabs, innermost first.
		type(wifi, R.id.et_wifi_password, password);
		tap(wifi, R.id.btn_add);
		waitFor("the feeder found", () -> {
			later(NetSdk.WIFI_CONFIG_DELAY_MS);
			return wifi.isFinishing();
		});
		returnResult(add, wifi);
		returnResult(tabs, add);
		// the screen binds the feeder in the background as it closes: a first read before that is in leaves it to the page's next poll
		waitFor("the feed status", () -> {
			// Each round moves time three seconds so the page polls again.
			later(3000);
			return text(R.id.tv_surplus_tip).startsWith("食物还剩余");
		});
	}

	private void pairedFeeder() {
		openFeeder(newUser());
		addWith(openWifiStep(), "home123456");
	}

	/** Pulls the page down and lets go: the library then calls the page's refresh listener. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private void pullDown() throws Exception {
		// The listener is a private field of the library view, so it is read by reflection and
		// called directly instead of through a touch gesture.
		PullToRefreshBase view = (PullToRefreshBase) tabs.findViewById(R.id.refreshScrollView);
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
		f.setAccessible(true);
		((PullToRefreshBase.OnRefreshListener) f.get(view)).onRefresh(view);
	}

	private static ListAdapter adapter(Activity a) {
		// The list wraps its adapter to support headers, so the app's own adapter is unwrapped
		// before items are counted or read.
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.refreshListView)).getRefreshableView();
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	private int surplusImage() {
		// The resource the drawable was created from tells which fill image is shown.
		return shadowOf(((ImageView) tabs.findViewById(R.id.iv_surplus)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theTabsShowAPairedFeederAndTheReminders() throws Exception {
		// The binding is posted straight to the server, then the preferences are cleared and the
		// user logs in again through the equipment button, so the tabs must load the bound feeder
		// from the server.
		String phone = newPhone();
		signUp(phone, "pw1234", "喂食" + phone.substring(7));
		post("bindDevice", "uuid=" + FEEDER);
		prefs().clear();
		Activity main = launch(MainActivity.class);
		tap(main, R.id.btn_equipment);
		LoginActivity login = follow(main, LoginActivity.class);
		logIn(login, phone, "pw1234");
		waitForNextScreen(login);
		openFeeder(follow(login, MainActivity.class));
		waitFor("the feed status", () -> text(R.id.tv_surplus_tip).equals("食物还剩余1500g"));
		// With a feeder bound, the add button is not in the view tree at all.
		assertNull(tabs.findViewById(R.id.ibtn_add));
		// The right tab shows the reminder list and hides the status, and the left tab brings the
		// status back.
		tap(tabs, R.id.rbtn_tab_right);
		assertFalse(tabs.findViewById(R.id.tv_surplus_tip).isShown());
		assertTrue(tabs.findViewById(R.id.refreshListView).isShown());
		tap(tabs, R.id.rbtn_tab_left);
		assertTrue(tabs.findViewById(R.id.tv_surplus_tip).isShown());
		assertFalse(tabs.findViewById(R.id.refreshListView).isShown());
	}

	@Test
	public void unpairedShowsTheRecommendedPlanAndOpensBuyAndAdd() throws Exception {
		Activity main = newUser();
		// The profile is posted before the tabs open, so the recommended plan has a pet to plan
		// for: a 5kg adult weight and three grid items.
		post("modifyUserInfo", "nickname=Bichon&cityid=1101&breedid=1&pettypeid=102&age=5&weight=3");
		openFeeder(main);
		waitFor("the recommended plan", () -> !text(R.id.tv_future).isEmpty());
		assertEquals("成年体重：5kg", text(R.id.tv_future));
		assertTrue(text(R.id.tv_standard).startsWith("标准体重："));
		assertEquals(3, ((GridView) tabs.findViewById(R.id.scrollGridView)).getCount());
		// Buy opens BuyEquActivity with a plain start, while add is started for a result, so only
		// the recorded intent's component is checked.
		tap(tabs, R.id.ibtn_buy);
		follow(tabs, BuyEquActivity.class);
		tap(tabs, R.id.ibtn_add);
		assertEquals(AddDeviceActivity.class.getName(), shadowOf(tabs).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void aNewUserPairsTheFeeder() {
		openFeeder(newUser());
		AddDevice3 wifi = openWifiStep();
		// The name field shows the connected name wrapped in double quotes.
		assertEquals("\"Home\"", ((TextView) wifi.findViewById(R.id.et_wifi_name)).getText().toString());
		// An empty password and the password home-12345 are each refused at once with a toast.
		tap(wifi, R.id.btn_add);
		assertEquals("密码不能为空！", latestToast());
		type(wifi, R.id.et_wifi_password, "home-12345");
		tap(wifi, R.id.btn_add);
		assertEquals("密码错误！", latestToast());
		NetSdk.setWifiConfigDevice(""); // a device that reports no id
		type(wifi, R.id.et_wifi_password, "home123456");
		tap(wifi, R.id.btn_add);
		// With no device id reported, the search ends in the failure toast and no uuid is stored.
		waitFor("the failure", () -> {
			later(NetSdk.WIFI_CONFIG_DELAY_MS);
			return "配置失败，请重试！".equals(latestToast());
		});
		assertEquals("", prefs().getString("uuid", ""));

		NetSdk.setWifiConfigDevice(FEEDER);
		addWith(wifi, "home123456");
		// The SSID and password NetSdk last sent must be the network name without quotes and the
		// typed password.
		SDK_SWifiInfo sent = NetSdk.getLastWifiConfig();
		assertEquals("Home", G.BytesToStr(sent.st_0_wifiSsid, 0, sent.st_0_wifiSsid.length));
		assertEquals("home123456", G.BytesToStr(sent.st_1_wifiPassword, 0, sent.st_1_wifiPassword.length));
		assertEquals(FEEDER, prefs().getString("uuid", ""));
		// Pairing must have broadcast the device-status action; one matching intent among all
		// those sent is enough.
		boolean told = false;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told |= EquipmentTabsActivity.ACTION_DEVICE_STATUS.equals(i.getAction());
		}
		assertTrue(told);
		assertNull(tabs.findViewById(R.id.ibtn_add));
		// The bowl of a newly paired feeder shows 0g.
		assertEquals("0g", text(R.id.tv_has_feed));
	}

	@Test
	public void theWifiStepClosesWhenTheWifiNameCantBeRead() {
		openFeeder(newUser());
		AddDevice3 wifi = openWifiStep(null);
		// When the name can't be read, the step shows a toast and closes itself at once.
		assertEquals("请确认wifi已经打开或到安全设置中把定位权限打开", latestToast());
		assertTrue(wifi.isFinishing());
	}

	@Test
	public void theFeedStatusPollsReloadsAndShowsThePlan() throws Exception {
		Activity main = newUser();
		post("modifyUserInfo", "nickname=Bichon&cityid=1101&breedid=1&pettypeid=102&age=5&weight=3");
		openFeeder(main);
		addWith(openWifiStep(), "home123456");
		// A new pairing shows 0g in the bowl and 1500g left, which picks the fill image
		// equ_surplus_8.
		assertEquals("0g", text(R.id.tv_surplus));
		assertEquals("食物还剩余1500g", text(R.id.tv_surplus_tip));
		assertEquals(R.drawable.equ_surplus_8, surplusImage());
		// setFeederLevels takes the bin's grams and then the bowl's. Here 900g picks
		// equ_surplus_5, and 200g later picks equ_surplus_1.
		StandInServer.setFeederLevels(900, 0);
		waitFor("the next poll", () -> {
			later(3000);
			return text(R.id.tv_surplus_tip).equals("食物还剩余900g");
		});
		assertEquals(R.drawable.equ_surplus_5, surplusImage());
		StandInServer.setFeederLevels(200, 0);
		pullDown();
		waitFor("the reload", () -> text(R.id.tv_surplus_tip).equals("食物还剩余200g"));
		assertEquals(R.drawable.equ_surplus_1, surplusImage());
		// At 200g the remaining-food text is drawn in red.
		assertEquals(tabs.getResources().getColor(android.R.color.holo_red_light), ((TextView) tabs.findViewById(R.id.tv_surplus_tip)).getCurrentTextColor());

		// a plan set from here goes to the grid and to the feeder
		tap(tabs, R.id.btn_make_plan);
		// The plan pages are found by the tag a FragmentPagerAdapter gives them:
		// android:switcher:, the pager id, and the position, where 0 is the recommended plan.
		PlanTabsActivity plans = launch(PlanTabsActivity.class, shadowOf(tabs).getNextStartedActivityForResult().intent);
		String tag = "android:switcher:" + R.id.viewPager + ":0";
		waitFor("the recommended plan", () -> {
			Fragment f = plans.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null && ((GridView) f.getView().findViewById(R.id.scrollGridView)).getCount() == 3;
		});
		// Confirming must send UPDATE_FEED_PLAN to the feeder, after which the tabs' grid shows
		// the three items.
		plans.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.btn_confirm).performClick();
		waitForToast("更新喂食方案成功！");
		assertTrue(StandInServer.lastFeederCommand().contains("UPDATE_FEED_PLAN"));
		waitFor("the plan shown", () -> ((GridView) tabs.findViewById(R.id.scrollGridView)).getCount() == 3);
	}

	@Test
	public void feedingNowMovesFoodToTheBowl() {
		// Feeding now sends EXE_FEED, and then the bowl gains 10g, shown in both tv_has_feed and
		// tv_surplus, while the bin drops from 1500g to 1490g.
		pairedFeeder();
		tap(tabs, R.id.ibtn_reward);
		waitForToast("打赏成功！");
		assertTrue(StandInServer.lastFeederCommand().contains("EXE_FEED"));
		waitFor("the feed shown", () -> text(R.id.tv_has_feed).equals("10g"));
		assertEquals("10g", text(R.id.tv_surplus));
		assertEquals("食物还剩余1490g", text(R.id.tv_surplus_tip));
	}

	@Test
	public void feedingNowIsRefusedWithFoodInTheBowlOrTooLittleInTheBinAndShowsTheFeedersFailure() throws Exception {
		pairedFeeder();
		// With 50g in the bowl, reward is refused at once with a toast.
		StandInServer.setFeederLevels(1500, 50);
		pullDown();
		waitFor("the bowl", () -> text(R.id.tv_surplus).equals("50g"));
		tap(tabs, R.id.ibtn_reward);
		assertEquals("食盘里面有剩余！", latestToast());
		// With 8g in the bin, reward is refused as too little food.
		StandInServer.setFeederLevels(8, 0);
		pullDown();
		waitFor("the bin", () -> text(R.id.tv_surplus_tip).equals("食物还剩余8g"));
		tap(tabs, R.id.ibtn_reward);
		assertEquals("粮桶食物不足！", latestToast());

		StandInServer.setFeederLevels(1500, 0);
		pullDown();
		waitFor("the bin", () -> text(R.id.tv_surplus_tip).equals("食物还剩余1500g"));
		// Only the next feeder command fails, with code 103 and the busy message, which the app
		// shows as a busy toast; the retry then succeeds.
		StandInServer.failNextFeederCommand("103", "MCU busy!");
		tap(tabs, R.id.ibtn_reward);
		waitForToast("设备正忙，请稍后再试！");
		tap(tabs, R.id.ibtn_reward);
		waitForToast("打赏成功！");
	}

	@Test
	public void anOfflineFeederOffersTheDiagnosticWhichAddsTheDeviceAgain() {
		pairedFeeder();
		T2u.DelPort((char) Libt2uUtil.devicePort); // the link to the feeder drops
		tap(tabs, R.id.ibtn_reward);
		// With the link down, reward shows a connecting alert instead of feeding.
		assertEquals("设备正在连接，请稍等", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// 121 seconds pass, just over the two minutes offline.
		later(121000);
		tap(tabs, R.id.ibtn_video);
		// The video button now shows the offline dialog fragment tagged FeedFragment, whose
		// positive button opens DiagnosticActivity.
		DialogFragment offline = (DialogFragment) tabs.getSupportFragmentManager().findFragmentByTag("FeedFragment");
		assertEquals("设备不在线", shadowOf((AlertDialog) offline.getDialog()).getMessage().toString());
		((AlertDialog) offline.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		DiagnosticActivity diagnostic = follow(tabs, DiagnosticActivity.class);
		// Solve problem opens the add flow again and finishes the diagnostic screen.
		tap(diagnostic, R.id.btn_solve_problem);
		follow(diagnostic, AddDeviceActivity.class);
		assertTrue(diagnostic.isFinishing());
	}

	@Test
	public void theVideoPlaysWithSoundOnOffAndHoldToTalk() {
		pairedFeeder();
		// The video port must exist before the video screen opens.
		waitFor("the video link", Libt2uUtil::hasVideoPortCreated);
		tap(tabs, R.id.ibtn_video);
		VideoActivity video = follow(tabs, VideoActivity.class);
		MySurfaceView surface = (MySurfaceView) video.findViewById(R.id.mySurfaceView);
		waitFor("the live video", surface::isPlaying);
		// Audio state 1 is on and 0 is off; the second tap turns the sound back on.
		assertEquals(1, surface.getAudioState());
		tap(video, R.id.audioctrl);
		assertEquals(0, surface.getAudioState());
		tap(video, R.id.audioctrl);

		View talk = video.findViewById(R.id.rl_bottom_layout);
		// Holding the bottom bar opens the intercom, shows the wave and mutes playback. A plain
		// ACTION_UP touch ends the intercom and restores both.
		talk.performLongClick();
		waitFor("the intercom", NetSdk.getInstance()::isVoiceComOpen);
		assertEquals(View.VISIBLE, video.findViewById(R.id.waveView).getVisibility());
		assertEquals(0, surface.getAudioState());
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertFalse(NetSdk.getInstance().isVoiceComOpen());
		assertEquals(View.GONE, video.findViewById(R.id.waveView).getVisibility());
		assertEquals(1, surface.getAudioState());

		// back from a pause the video plays again on the same login
		long login = GlobalData.mLoginId;
		// The activity's instrumentation is read from its private field, so pause and resume run
		// through the activity's own lifecycle calls.
		Instrumentation host = ReflectionHelpers.getField(video, "mInstrumentation");
		host.callActivityOnPause(video);
		// Pause stops playback and resume restarts it; an unchanged mLoginId shows that resuming
		// made no new login.
		assertFalse(surface.isPlaying());
		host.callActivityOnResume(video);
		waitFor("the video again", surface::isPlaying);
		assertEquals(login, GlobalData.mLoginId);
	}

	@Test
	public void theHistoryListsTheFeeds() {
		pairedFeeder();
		tap(tabs, R.id.ibtn_reward);
		waitForToast("打赏成功！");
		tap(tabs, R.id.ibtn_his_datas);
		HisDataActivity history = follow(tabs, HisDataActivity.class);
		// One feed gives one history row. Its bean's feeded is 10, and the row shows 10g and the
		// bean's feedtime as it is.
		waitFor("the feed listed", () -> adapter(history).getCount() == 1);
		HisDataBean feed = (HisDataBean) adapter(history).getItem(0);
		assertEquals("10", feed.feeded);
		View row = adapter(history).getView(0, null, (ViewGroup) history.findViewById(R.id.refreshListView));
		assertEquals("10g", ((TextView) row.findViewById(R.id.tv_feed_num)).getText().toString());
		assertEquals(feed.feedtime, ((TextView) row.findViewById(R.id.tv_time)).getText().toString());
	}

	@Test
	public void theRemindersListAndTheCustomerServiceOpens() {
		openFeeder(newUser());
		tap(tabs, R.id.rbtn_tab_right);
		// A new user gets three reminders, in this order.
		waitFor("the reminders", () -> adapter(tabs).getCount() == 3);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			titles.add(((RemindMsgBean) adapter(tabs).getItem(i)).title);
		}
		assertEquals("[清洁食盆, 定期称重, 喂食方案]", titles.toString());
		// The last child of rl_layout is clicked, and it must make exactly one new conversation
		// request to MCClient.
		int chats = MCClient.getInstance().getConversationRequests();
		ViewGroup page = (ViewGroup) tabs.findViewById(R.id.rl_layout);
		page.getChildAt(page.getChildCount() - 1).performClick();
		assertEquals(chats + 1, MCClient.getInstance().getConversationRequests());
	}
}
