/*
 * Tests drive the feeding-plan screens under Robolectric for a freshly signed-up user whose pet
 * age and weight are written to the profile by a direct form post. The tests open the plan tabs
 * and read the pager's fragment views only after waitFor sees the asynchronous replies land.
 * Confirming a plan finishes the tabs screen, shows a toast and broadcasts FEED_PLAN, and the
 * tests then relaunch the tabs to read what the server saved. setUp resets the app and tearDown
 * drops queued replies, so each test starts from the same state.
 */
package com.belrivan.wjpet.ui.activity.equipment;

import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.idle;
import static com.belrivan.wjpet.AppDriver.later;
import static com.belrivan.wjpet.AppDriver.latestToast;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.newPhone;
import static com.belrivan.wjpet.AppDriver.prefs;
import static com.belrivan.wjpet.AppDriver.returnResult;
import static com.belrivan.wjpet.AppDriver.settle;
import static com.belrivan.wjpet.AppDriver.signUp;
import static com.belrivan.wjpet.AppDriver.tap;
import static com.belrivan.wjpet.AppDriver.waitFor;
import static com.belrivan.wjpet.AppDriver.waitForNextScreen;
import static com.belrivan.wjpet.AppDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.equipment.FeedPlanBean;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.ui.activity.SplashScreenActivity;
import com.dalvoza.android.views.wheel.AbWheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/** Feeding plans against the stand-in server: the tabs, the recommended plan, my plan, the growth check at start. */
@RunWith(RobolectricTestRunner.class)
public class PlanTest {
	/**
	 * Set by signUpWithPet and read by setPet, so setPet needs a sign-up earlier in the same test.
	 */
	private String mNickname;

	@Before
	public void setUp() {
		AppDriver.freshStart();
	}

	@After
	public void tearDown() {
		AppDriver.dropReplies();
	}

	/** A new user signed up through the app, with a Bichon of this age (months) and weight (kg) in the profile. */
	private void signUpWithPet(String age, String weight) throws IOException {
		String phone = newPhone();
		// Takes the characters from index 7 on; for an 11-digit number that is the last four
		// digits.
		mNickname = "主人" + phone.substring(7);
		signUp(phone, "pw1234", mNickname);
		setPet(age, weight);
	}

	/** Saves the pet in the profile as the profile screen (ModifyInfoActivity) sends it. */
	private void setPet(String age, String weight) throws IOException {
		// Posts the profile form straight to modifyUserInfo. City, breed and pet type are fixed,
		// and only age and weight vary between tests.
		HttpURLConnection c = (HttpURLConnection) new URL(RequestUtil.getAbsoluteUrl("modifyUserInfo")).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("userid=" + prefs().getString("userId", "") + "&nickname=" + URLEncoder.encode(mNickname, "UTF-8")
				+ "&cityid=1101&breedid=1&pettypeid=102&age=" + age + "&weight=" + weight).getBytes("UTF-8"));
		// The "\\A" delimiter makes the whole reply a single token, and the save counts only if
		// the reply carries status "1".
		assertTrue(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next().contains("\"status\":\"1\""));
	}

	/** The view of a page (0 recommended, 1 mine) once the pager has made it. */
	private static View page(PlanTabsActivity tabs, int position) {
		// This is the tag FragmentPagerAdapter gives its pages. The fragment and its view exist
		// only once the pager has instantiated that position, which is why the wait checks both.
		String tag = "android:switcher:" + R.id.viewPager + ":" + position;
		waitFor("page " + position, () -> {
			Fragment f = tabs.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null;
		});
		return tabs.getSupportFragmentManager().findFragmentByTag(tag).getView();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static void click(View page, int id) {
		page.findViewById(id).performClick();
		idle();
	}

	private static View recommended(PlanTabsActivity tabs) {
		View rec = page(tabs, 0);
		// The description stays empty until the recommendation reply arrives, so non-empty text
		// marks the page as loaded.
		waitFor("the recommended plan", () -> !text(rec, R.id.tv_body_des).isEmpty());
		return rec;
	}

	/** My plan's page, once it lists this many meals. */
	private static View mine(PlanTabsActivity tabs, int meals) {
		tap(tabs, R.id.rbtn_tab_right);
		View mine = page(tabs, 1);
		// With meals 0 this can be met before the plan reply arrives, which is why the empty-plan
		// test calls settle afterwards.
		waitFor(meals + " meals", () -> ((ListView) mine.findViewById(R.id.listView)).getCount() == meals);
		return mine;
	}

	/** "time grams" of each meal listed. */
	private static String meals(View mine) {
		// Reads the adapter's items rather than the laid-out rows, so every meal counts even if it
		// is off screen; the result looks like "07:30:00 32, 12:30:00 32".
		Adapter a = ((ListView) mine.findViewById(R.id.listView)).getAdapter();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++) {
			FeedPlanBean b = (FeedPlanBean) a.getItem(i);
			s.append(i == 0 ? "" : ", ").append(b.timeconvert).append(' ').append(b.feed_weight);
		}
		return s.toString();
	}

	private static void confirmAndClose(PlanTabsActivity tabs, View page) {
		click(page, R.id.btn_confirm);
		// The screen finishes only after the server accepts the plan; only then are the toast and
		// the broadcast checked.
		waitFor("the plans to close", tabs::isFinishing);
		assertEquals("方案确认成功！", latestToast());
		boolean told = false;
		// Scans every broadcast the application has sent for the FEED_PLAN action.
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			told |= "com.belrivan.wjpet.action.FEED_PLAN".equals(i.getAction());
		}
		assertTrue("FEED_PLAN was not sent", told);
	}

	private static MealEditActivity openMeal(PlanTabsActivity tabs) {
		// The tabs started the meal screen for a result; launching that recorded intent gives a
		// live MealEditActivity carrying the same extras.
		return launch(MealEditActivity.class, shadowOf(tabs).getNextStartedActivityForResult().intent);
	}

	/** Picks the time and the amount on the meal screen, confirms, and hands the meal back to the plans. */
	private static void setMeal(PlanTabsActivity tabs, MealEditActivity meal, int hour, int minute, int grams) {
		tap(meal, R.id.btn_time);
		Dialog d = ShadowDialog.getLatestDialog();
		((TimePicker) d.findViewById(R.id.timePicker)).setHour(hour);
		((TimePicker) d.findViewById(R.id.timePicker)).setMinute(minute);
		d.findViewById(R.id.btn_confirm).performClick();
		tap(meal, R.id.btn_feed_num);
		d = ShadowDialog.getLatestDialog();
		((AbWheelView) d.findViewById(R.id.wheelView)).setCurrentItem(grams - 1);
		d.findViewById(R.id.btn_confirm).performClick();
		tap(meal, R.id.btn_confirm);
		// Delivers the meal screen's result to the tabs, which update my plan's list in place.
		returnResult(tabs, meal);
	}

	/**
	 * After each switch, only the selected tab keeps a background drawable.
	 */
	@Test
	public void theTabsSwitchBetweenTheRecommendedPlanAndMine() throws IOException {
		signUpWithPet("5", "3");
		PlanTabsActivity tabs = launch(PlanTabsActivity.class);
		ViewPager pager = (ViewPager) tabs.findViewById(R.id.viewPager);
		recommended(tabs);
		mine(tabs, 0);
		assertEquals(1, pager.getCurrentItem());
		assertNull(tabs.findViewById(R.id.rbtn_tab_left).getBackground());
		assertNotNull(tabs.findViewById(R.id.rbtn_tab_right).getBackground());
		tap(tabs, R.id.rbtn_tab_left);
		assertEquals(0, pager.getCurrentItem());
		assertNull(tabs.findViewById(R.id.rbtn_tab_right).getBackground());
	}

	/**
	 * A 5-month, 3 kg pet gets the growth-stage plan of three meals. After confirming, the
	 * relaunched tabs list them as my plan: 3 × 32 g = 96 g.
	 */
	@Test
	public void confirmingTheRecommendedPlanMakesItMine() throws IOException {
		signUpWithPet("5", "3");
		PlanTabsActivity tabs = launch(PlanTabsActivity.class);
		View rec = recommended(tabs);
		assertEquals("成长期：体型标准，请继续保持", text(rec, R.id.tv_body_des));
		assertEquals("当前体重：3kg", text(rec, R.id.tv_now_weight));
		assertEquals("成年体重：5kg", text(rec, R.id.tv_future));
		assertEquals(3, ((GridView) rec.findViewById(R.id.scrollGridView)).getCount());
		confirmAndClose(tabs, rec);

		View mine = mine(launch(PlanTabsActivity.class), 3);
		assertEquals("07:30:00 32, 12:30:00 32, 18:30:00 32", meals(mine));
		assertEquals("共3餐，总计96g", text(mine, R.id.tv_total_num));
	}

	/**
	 * Replaces the 12:30 meal with 06:15 and 50 g, which the list then shows first, giving 50 + 32
	 * + 32 = 114 g. Adding 21:00 and 40 g makes four meals and 154 g, and at four meals the add
	 * button is hidden.
	 */
	@Test
	public void editingAMealAndAddingOneSavesMyPlan() throws IOException {
		signUpWithPet("5", "3");
		PlanTabsActivity tabs = launch(PlanTabsActivity.class);
		confirmAndClose(tabs, recommended(tabs));

		tabs = launch(PlanTabsActivity.class);
		View mine = mine(tabs, 3);
		ListView list = (ListView) mine.findViewById(R.id.listView);
		// Position 1 is the second meal, the 12:30 one.
		list.performItemClick(null, 1, 1);
		MealEditActivity meal = openMeal(tabs);
		assertEquals("12:30", text(meal.findViewById(android.R.id.content), R.id.btn_time));
		assertEquals("32g", text(meal.findViewById(android.R.id.content), R.id.btn_feed_num));
		setMeal(tabs, meal, 6, 15, 50);
		assertEquals("06:15:00 50, 07:30:00 32, 18:30:00 32", meals(mine));
		assertEquals("共3餐，总计114g", text(mine, R.id.tv_total_num));

		click(mine, R.id.ibtn_add);
		setMeal(tabs, openMeal(tabs), 21, 0, 40);
		assertEquals("共4餐，总计154g", text(mine, R.id.tv_total_num));
		assertEquals(View.GONE, mine.findViewById(R.id.ibtn_add).getVisibility());
		confirmAndClose(tabs, mine);

		mine = mine(launch(PlanTabsActivity.class), 4);
		assertEquals("06:15:00 50, 07:30:00 32, 18:30:00 32, 21:00:00 40", meals(mine));
	}

	/**
	 * Recreating the activity while the time dialog is open stands for a screen turn. The picked
	 * time must then reach the new instance that meal.get() returns.
	 */
	@Test
	public void aTimePickedAfterTheScreenTurnsShowsOnTheTurnedScreen() {
		ActivityController<MealEditActivity> meal = Robolectric.buildActivity(MealEditActivity.class).setup();
		tap(meal.get(), R.id.btn_time);
		meal.recreate();
		idle();
		Dialog d = ShadowDialog.getLatestDialog();
		((TimePicker) d.findViewById(R.id.timePicker)).setHour(9);
		((TimePicker) d.findViewById(R.id.timePicker)).setMinute(5);
		d.findViewById(R.id.btn_confirm).performClick();
		assertEquals("09:05", text(meal.get().findViewById(android.R.id.content), R.id.btn_time));
	}

	/**
	 * The first start with 3 months and 1.5 kg goes straight to the main screen. After the pet
	 * changes to 4 months and 2 kg, the next start shows an offer dialog instead. Accepting it
	 * opens RecommendActivity, and cancelling that goes on to the main screen.
	 */
	@Test
	public void aNewGrowthStageAtStartOffersTheNewRecommendedPlan() throws IOException {
		signUpWithPet("3", "1.5");
		SplashScreenActivity first = launch(SplashScreenActivity.class);
		// Advances the clock past the splash screen's delay.
		later(2000);
		waitForNextScreen(first);
		follow(first, MainActivity.class);

		setPet("4", "2");
		SplashScreenActivity splash = launch(SplashScreenActivity.class);
		later(2000);
		waitFor("the offer", () -> splash.getSupportFragmentManager().findFragmentByTag("SplashScreenActivity") != null);
		// While the offer is showing, the splash has started no other screen.
		assertNull(shadowOf(splash).peekNextStartedActivity());
		DialogFragment offer = (DialogFragment) splash.getSupportFragmentManager().findFragmentByTag("SplashScreenActivity");
		((AlertDialog) offer.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		RecommendActivity rec = follow(splash, RecommendActivity.class);
		View content = rec.findViewById(android.R.id.content);
		waitFor("the new plan", () -> text(content, R.id.tv_body_des).startsWith("成长期"));
		tap(rec, R.id.btn_cancel);
		follow(rec, MainActivity.class);
	}

	/**
	 * A 2-month, 1.5 kg pet starts with an empty plan of my own, which confirm refuses while the
	 * screen stays open. Confirming the recommendation then saves four meals, and the add button
	 * is hidden at four.
	 */
	@Test
	public void anEmptyPlanIsRefusedAndAFifthMealCannotBeAdded() throws IOException {
		signUpWithPet("2", "1.5");
		PlanTabsActivity tabs = launch(PlanTabsActivity.class);
		View rec = recommended(tabs);
		View mine = mine(tabs, 0);
		// Lets the plan reply arrive, because mine(tabs, 0) can return before it does.
		settle();
		assertEquals(0, ((ListView) mine.findViewById(R.id.listView)).getCount());
		assertEquals(View.VISIBLE, mine.findViewById(R.id.ibtn_add).getVisibility());
		click(mine, R.id.btn_confirm);
		waitForToast("喂食方案不能为空！");
		assertFalse(tabs.isFinishing());

		tap(tabs, R.id.rbtn_tab_left);
		confirmAndClose(tabs, rec);
		mine = mine(launch(PlanTabsActivity.class), 4);
		assertEquals(View.GONE, mine.findViewById(R.id.ibtn_add).getVisibility());
	}
}
