/*
 * Tests sign users up through the app and seed posts and follows by posting forms directly to the
 * server's endpoints. They then read MyActivity, the fans list and the follow list from their
 * laid-out views. A follow tap changes the icon at once while its request runs asynchronously, so
 * follow state is checked on the server through myAttentionList. Tests switch users by clearing
 * prefs and signing up or logging in again.
 */
package com.belrivan.wjpet.ui.activity.my;

import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.later;
import static com.belrivan.wjpet.AppDriver.logIn;
import static com.belrivan.wjpet.AppDriver.newPhone;
import static com.belrivan.wjpet.AppDriver.prefs;
import static com.belrivan.wjpet.AppDriver.pull;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.ui.activity.account.LoginActivity;
import com.belrivan.wjpet.ui.activity.account.ModifyInfoActivity;
import com.dalvoza.android.views.wheel.AbWheelAdapter;
import com.dalvoza.android.views.wheel.AbWheelView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;

/** My profile, another user's profile, fans and follows, against the stand-in server. 10001 is a seeded user (豆豆妈, 3 pictures). */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {
	/**
	 * The follow target in most tests; its fan count is read before following rather than assumed.
	 */
	private static final String SEEDED = "10001";
	/**
	 * The main screen from sign-up or login; myProfile taps its button, so it must be set first.
	 */
	private Activity main;

	@Before
	public void setUp() {
		AppDriver.freshStart();
	}

	@After
	public void tearDown() {
		AppDriver.dropReplies();
	}

	/** Signs a new user up and opens the own profile from the main screen. */
	private MyActivity openMyProfile(String nickname) {
		main = signUp(newPhone(), "pw", nickname);
		return myProfile();
	}

	private MyActivity myProfile() {
		tap(main, R.id.btn_my);
		MyActivity my = follow(main, MyActivity.class);
		// The nickname stays empty until the profile reply fills the header.
		waitFor("my profile", () -> !text(my, R.id.tv_nickname).isEmpty());
		return my;
	}

	/** Another user's profile, opened as the lists' avatars open it. */
	private static MyActivity profileOf(Activity from, String userId, String isAttention) {
		// userId picks whose profile is shown, and isAttention ("N" or "Y") is the follow state
		// the screen starts with, which the last test uses to open screens whose state is stale.
		MyActivity other = launch(MyActivity.class,
				new Intent(from, MyActivity.class).putExtra("userId", userId).putExtra("isAttention", isAttention));
		waitFor("the profile", () -> !text(other, R.id.tv_nickname).isEmpty());
		return other;
	}

	private static String me() {
		// Sign-up and login store the user id here; with none stored this returns "".
		return prefs().getString("userId", "");
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int drawn(Drawable d) {
		// Returns the resource id the drawable was loaded from, so icons can be compared with
		// R.drawable ids.
		return shadowOf(d).getCreatedFromResId();
	}

	private static int followIcon(Activity profile) {
		return drawn(profile.findViewById(R.id.ibtn_action).getBackground());
	}

	/** The rows a list shows (laid out), each as the text of one of its views. */
	private static List<View> rows(Activity a, int listId, int textId) {
		// Advances the clock a little so pending layout and replies run before the children are
		// read.
		later(20);
		ViewGroup list = (ViewGroup) a.findViewById(listId);
		if (list instanceof PullToRefreshBase) {
			// The pull-to-refresh wrapper holds the real list inside, and only the inner view has
			// the rows as children.
			list = (ViewGroup) ((PullToRefreshBase<?>) list).getRefreshableView();
		}
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Keeps only children that hold the text view, which leaves out headers and footers;
			// since only laid-out children are read, this counts rows on screen, not adapter
			// items.
			if (list.getChildAt(i).findViewById(textId) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static List<String> texts(Activity a, int listId, int textId) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(a, listId, textId)) {
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	private static List<String> posts(Activity my) {
		return texts(my, R.id.scrollListView, R.id.tv_content);
	}

	/** One request to the stand-in, as another screen or another user's app sends it; the reply text. */
	private static String server(String name, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(RequestUtil.getAbsoluteUrl(name)).openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes("UTF-8"));
		// Returns the whole reply without checking its status, so callers decide what counts as
		// success.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	/** Releases a picture as the release screen does (it reuses a picture already on the file server). */
	private static void release(String userId, String name) throws Exception {
		assertTrue(server("saveEmotion", "userid=" + userId + "&url=p1&name=" + URLEncoder.encode(name, "UTF-8")).contains("\"status\":\"1\""));
	}

	private static boolean follows(String from, String to) throws Exception {
		// A page size of 100 brings the whole follow list in one reply, and a substring match on
		// the quoted userid tells whether the target is in it.
		return server("myAttentionList", "userid=" + from + "&page=1&pageSize=100").contains("\"userid\":\"" + to + "\"");
	}

	private static void waitForFollow(String from, String to, boolean follows) {
		// Polls the server, because a follow tap's request finishes after the icon has already
		// changed.
		waitFor(from + (follows ? " follows " : " no longer follows ") + to, () -> follows(from, to) == follows);
	}

	/** Turns the city picker's wheels to the province and city, and confirms. */
	private static void pickCity(ModifyInfoActivity form, String province, String city) {
		tap(form, R.id.btn_city);
		// The picker is a dialog fragment tagged with the activity's name.
		View dialog = form.getSupportFragmentManager().findFragmentByTag("ModifyInfoActivity").getView();
		int[] wheels = {R.id.wheelView1, R.id.wheelView2};
		String[] items = {province, city};
		for (int w = 0; w < 2; w++) {
			AbWheelView wheel = (AbWheelView) dialog.findViewById(wheels[w]);
			AbWheelAdapter adapter = wheel.getAdapter();
			int i = 0;
			// Matches the first item whose text ends with the wanted name, so an item with extra
			// text before the name still matches.
			while (!adapter.getItem(i).endsWith(items[w])) {
				i++;
			}
			wheel.setCurrentItem(i);
		}
		dialog.findViewById(R.id.btn_confirm).performClick();
		AppDriver.idle();
	}

	/**
	 * Six releases put the five newest on the first page, newest first, with today's date in the
	 * first row's time. The album count is 6 and both follow counts are 0.
	 */
	@Test
	public void myProfileListsMyPostsInPagesAndLeadsToSettingsAndTheForm() throws Exception {
		main = signUp(newPhone(), "pw", "小白");
		for (int i = 1; i <= 6; i++) {
			release(me(), "第" + i + "张");
		}
		MyActivity my = myProfile();
		assertFalse(my.getIntent().hasExtra("userId"));
		waitFor("my first page", () -> posts(my).size() == 5);
		assertEquals("小白", text(my, R.id.tv_nickname));
		assertEquals(Arrays.asList("6", "0", "0"),
				Arrays.asList(text(my, R.id.tv_album_count), text(my, R.id.tv_attention_count), text(my, R.id.tv_fans_count)));
		assertEquals(Arrays.asList("第6张", "第5张", "第4张", "第3张", "第2张"), posts(my));
		assertEquals(new SimpleDateFormat("MM月dd日").format(new Date()), texts(my, R.id.scrollListView, R.id.tv_time).get(0));

		// a pull-up with no network: the next one asks for that page again
		AppDriver.pullUpOffline(my, R.id.refreshScrollView);
		// false pulls up. After the offline pull fails, this pull still brings the second page
		// with the one remaining post, and a further pull only shows the no-more-data toast.
		pull(my, R.id.refreshScrollView, false);
		waitFor("the next page", () -> posts(my).size() == 6);
		assertEquals("第1张", posts(my).get(5));
		pull(my, R.id.refreshScrollView, false);
		waitForToast("没有更多数据了");
		assertEquals(6, posts(my).size());

		// pulling down starts again at the first page; each row shows its own post
		release(me(), "第7张");
		// true pulls down, which reloads from page 1, so the seventh post now leads and the list
		// is back to five rows.
		pull(my, R.id.refreshScrollView, true);
		waitFor("the first page again", () -> posts(my).size() == 5);
		assertEquals(Arrays.asList("第7张", "第6张", "第5张", "第4张", "第3张"), posts(my));
		assertEquals("7", text(my, R.id.tv_album_count));

		// a follow elsewhere (the praise list) tells the profile, which reloads its counts
		server("addAttention", "fromuserid=" + me() + "&touserid=" + SEEDED);
		// The ATTENTION broadcast makes the profile reload its counts; the quitAttention call
		// afterwards removes the follow again.
		my.sendBroadcast(new Intent("com.belrivan.wjpet.action.ATTENTION"));
		waitFor("the new count", () -> text(my, R.id.tv_attention_count).equals("1"));
		server("quitAttention", "fromuserid=" + me() + "&touserid=" + SEEDED);

		// On my own profile the action button opens settings; on another user's profile the same
		// button follows or unfollows.
		tap(my, R.id.ibtn_action);
		follow(my, SettingsActivity.class);

		// the profile row opens the form; a saved edit reloads the header
		tap(my, R.id.ll_user_info);
		ModifyInfoActivity form = follow(my, ModifyInfoActivity.class);
		waitFor("the form", () -> text(form, R.id.et_nickname).equals("小白"));
		// the pickers' lists come in replies of their own
		settle();
		type(form, R.id.et_nickname, "小白白");
		later(1500);
		pickCity(form, "上海市", "上海市");
		tap(form, R.id.btn_action);
		// The form finishes only after a successful save; returnResult then hands its result to
		// the profile, which reloads the header.
		waitFor("the save", form::isFinishing);
		returnResult(my, form);
		waitFor("the new nickname", () -> text(my, R.id.tv_nickname).equals("小白白"));
	}

	/**
	 * The icon flips on each tap before the server confirms it. After the server check, a
	 * pull-down re-reads the fan count, which goes to fans + 1 and then back to fans.
	 */
	@Test
	public void anotherUsersProfileFollowsAndUnfollows() throws Exception {
		MyActivity my = openMyProfile("小黑");
		MyActivity other = profileOf(my, SEEDED, "N");
		assertEquals("豆豆妈", text(other, R.id.tv_nickname));
		waitFor("the posts", () -> posts(other).size() == 3);
		assertEquals(View.VISIBLE, other.findViewById(R.id.ibtn_return).getVisibility());
		assertEquals(R.drawable.pic_subscribe_no, followIcon(other));
		int fans = Integer.parseInt(text(other, R.id.tv_fans_count));

		tap(other, R.id.ibtn_action);
		assertEquals(R.drawable.pic_subscribe_yes, followIcon(other));
		waitForFollow(me(), SEEDED, true);
		pull(other, R.id.refreshScrollView, true);
		waitFor("one more fan", () -> text(other, R.id.tv_fans_count).equals("" + (fans + 1)));

		tap(other, R.id.ibtn_action);
		assertEquals(R.drawable.pic_subscribe_no, followIcon(other));
		waitForFollow(me(), SEEDED, false);
		pull(other, R.id.refreshScrollView, true);
		waitFor("one fan less", () -> text(other, R.id.tv_fans_count).equals("" + fans));

		tap(other, R.id.ibtn_return);
		// The return button, visible only on another user's profile, finishes the screen.
		assertTrue(other.isFinishing());
	}

	/**
	 * A signs up, then B follows A from A's profile, and A logs back in to find one fan. Following
	 * back flips the icon at once, and after a pull-down the rebuilt row still shows it followed.
	 * The avatar opens B's profile as followed, and a second tap on the follow-back button
	 * unfollows.
	 */
	@Test
	public void myFansAreListedAndFollowedBack() throws Exception {
		String phone = newPhone();
		signUp(phone, "pwA", "阿A");
		String a = me();
		// Clearing prefs drops A's user id, so the next sign-up stores B's and me() returns B.
		prefs().clear();
		// another user follows A from A's profile
		Activity mainB = signUp(newPhone(), "pwB", "阿B");
		String b = me();
		tap(profileOf(mainB, a, "N"), R.id.ibtn_action);
		waitForFollow(b, a, true);
		prefs().clear();

		main = launch(MainActivity.class);
		tap(main, R.id.btn_my);
		// With no user stored, the profile button leads to login instead of the profile.
		LoginActivity login = follow(main, LoginActivity.class);
		logIn(login, phone, "pwA");
		waitForNextScreen(login);
		main = follow(login, MainActivity.class);
		MyActivity my = myProfile();
		assertEquals("1", text(my, R.id.tv_fans_count));

		tap(my, R.id.ll_fans);
		FansListActivity fans = follow(my, FansListActivity.class);
		assertEquals("粉丝", text(fans, R.id.tv_title));
		waitFor("my fan", () -> texts(fans, R.id.refreshListView, R.id.tv_nickname).equals(Arrays.asList("阿B")));
		ImageView followBack = (ImageView) rows(fans, R.id.refreshListView, R.id.tv_nickname).get(0).findViewById(R.id.ibtn_attention);
		assertEquals(R.drawable.com_attention_no, drawn(followBack.getDrawable()));
		followBack.performClick();
		assertEquals(R.drawable.com_attention_yes, drawn(followBack.getDrawable()));
		waitForFollow(a, b, true);

		pull(fans, R.id.refreshListView, false);
		waitForToast("没有更多数据了");
		pull(fans, R.id.refreshListView, true);
		waitFor("the list again", () -> rows(fans, R.id.refreshListView, R.id.tv_nickname).size() == 1);
		View row = rows(fans, R.id.refreshListView, R.id.tv_nickname).get(0);
		assertEquals(R.drawable.com_attention_yes, drawn(((ImageView) row.findViewById(R.id.ibtn_attention)).getDrawable()));

		row.findViewById(R.id.circleImageView).performClick();
		MyActivity profile = follow(fans, MyActivity.class);
		assertEquals(b, profile.getIntent().getStringExtra("userId"));
		assertEquals(R.drawable.pic_subscribe_yes, followIcon(profile));

		// Reuses the row found before the profile opened; its button now unfollows B.
		row.findViewById(R.id.ibtn_attention).performClick();
		waitForFollow(a, b, false);
	}

	/**
	 * After following the seeded user, the follow list shows only that user, and the avatar opens
	 * their profile as followed. Unfollowing there, then refreshing, empties the list with the
	 * no-data toast and view, and the count drops back to 0.
	 */
	@Test
	public void whomIFollowIsListedAndLeadsToTheirProfile() throws Exception {
		MyActivity my = openMyProfile("小花");
		MyActivity other = profileOf(my, SEEDED, "N");
		tap(other, R.id.ibtn_action);
		waitForFollow(me(), SEEDED, true);
		tap(other, R.id.ibtn_return);
		pull(my, R.id.refreshScrollView, true);
		waitFor("the count", () -> text(my, R.id.tv_attention_count).equals("1"));

		tap(my, R.id.ll_attention);
		AttentionListActivity list = follow(my, AttentionListActivity.class);
		assertEquals("关注", text(list, R.id.tv_title));
		waitFor("whom I follow", () -> texts(list, R.id.refreshListView, R.id.tv_nickname).equals(Arrays.asList("豆豆妈")));
		pull(list, R.id.refreshListView, false);
		waitForToast("没有更多数据了");

		rows(list, R.id.refreshListView, R.id.tv_nickname).get(0).findViewById(R.id.circleImageView).performClick();
		MyActivity profile = follow(list, MyActivity.class);
		assertEquals(SEEDED, profile.getIntent().getStringExtra("userId"));
		assertEquals(R.drawable.pic_subscribe_yes, followIcon(profile));
		tap(profile, R.id.ibtn_action);
		waitForFollow(me(), SEEDED, false);

		pull(list, R.id.refreshListView, true);
		waitForToast("暂无数据");
		assertEquals(View.VISIBLE, list.findViewById(R.id.tv_no_datas).getVisibility());
		assertTrue(rows(list, R.id.refreshListView, R.id.tv_nickname).isEmpty());
		pull(my, R.id.refreshScrollView, true);
		waitFor("the count", () -> text(my, R.id.tv_attention_count).equals("0"));
	}

	/**
	 * A new user sees the no-data toast with no posts, and empty fans and follow lists. Two
	 * profile screens opened as not followed both try to follow; the server refuses the second,
	 * and its icon goes back to not followed. A screen opened as followed after the unfollow is
	 * refused too, and its icon goes back to followed.
	 */
	@Test
	public void refusedFollowsPutTheIconBackAndEmptyListsSayNoData() throws Exception {
		MyActivity my = openMyProfile("小灰");
		waitForToast("暂无数据");
		assertTrue(posts(my).isEmpty());
		tap(my, R.id.ll_fans);
		FansListActivity fans = follow(my, FansListActivity.class);
		waitFor("no fans", () -> fans.findViewById(R.id.tv_no_datas).getVisibility() == View.VISIBLE);
		assertTrue(rows(fans, R.id.refreshListView, R.id.tv_nickname).isEmpty());
		tap(my, R.id.ll_attention);
		AttentionListActivity attention = follow(my, AttentionListActivity.class);
		waitFor("no follows", () -> attention.findViewById(R.id.tv_no_datas).getVisibility() == View.VISIBLE);

		// two screens of the same user; the second still thinks I don't follow
		MyActivity first = profileOf(my, SEEDED, "N");
		MyActivity second = profileOf(my, SEEDED, "N");
		tap(first, R.id.ibtn_action);
		waitForFollow(me(), SEEDED, true);
		tap(second, R.id.ibtn_action);
		waitForToast("您已经关注过TA了！");
		assertEquals(R.drawable.pic_subscribe_no, followIcon(second));

		// and one that still thinks I do, after I stopped
		tap(first, R.id.ibtn_action);
		waitForFollow(me(), SEEDED, false);
		MyActivity third = profileOf(my, SEEDED, "Y");
		tap(third, R.id.ibtn_action);
		waitForToast("您还没有关注TA！");
		assertEquals(R.drawable.pic_subscribe_yes, followIcon(third));
	}
}
