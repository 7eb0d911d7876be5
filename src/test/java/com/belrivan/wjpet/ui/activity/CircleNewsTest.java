/*
 * Drives the app's circle screens and news pages end to end under Robolectric, on a screen tall
 * enough that every list row is laid out at once. Each test sets up data through the app's own
 * screens (sign-up, login, taps) or by posting straight to the server, then waits until the views
 * reflect it. The helpers fall into two groups: view readers that find rows, texts, drawables and
 * empty-state markers, and server posters that release pictures, comment, praise, change a city or
 * check a follow. The signed-in user lives in the shared preferences, so helpers that switch users
 * clear them first and read the current id back from them. Started screens are checked as intents
 * taken from the Robolectric shadow, or followed into the next activity.
 */
package com.belrivan.wjpet.ui.activity;

import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.later;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.logIn;
import static com.belrivan.wjpet.AppDriver.newPhone;
import static com.belrivan.wjpet.AppDriver.post;
import static com.belrivan.wjpet.AppDriver.prefs;
import static com.belrivan.wjpet.AppDriver.pull;
import static com.belrivan.wjpet.AppDriver.settle;
import static com.belrivan.wjpet.AppDriver.signUp;
import static com.belrivan.wjpet.AppDriver.tap;
import static com.belrivan.wjpet.AppDriver.waitFor;
import static com.belrivan.wjpet.AppDriver.waitForNextScreen;
import static com.belrivan.wjpet.AppDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.adapter.news.PraiseAdapter;
import com.belrivan.wjpet.bean.news.PraiseBean;
import com.belrivan.wjpet.ui.activity.account.LoginActivity;
import com.belrivan.wjpet.ui.activity.circle.CircleTabsActivity;
import com.belrivan.wjpet.ui.activity.circle.PersonListActivity;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.ui.activity.picture.LabelDetailActivity;
import com.belrivan.wjpet.ui.activity.picture.PicDetailActivity;
import com.belrivan.wjpet.ui.fragment.news.CommentFragment;
import com.belrivan.wjpet.ui.fragment.news.NoticeListFragment;
import com.belrivan.wjpet.ui.fragment.news.PraiseFragment;
import com.dalvoza.android.network.gson.GsonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The circle (find friends, person lists, subscribed labels) and the news (comments, notices, praises) from the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CircleNewsTest {
	/** Seeded users: 豆豆妈 (泰迪, 上海, most followed, pictures 1-3) and 旺财爸爸 (上海). */
	private static final String DOUDOU = "10001", WANGCAI = "10002";

	@Before
	public void setUp() {
		// Runs before every test, so no test depends on what an earlier one signed up, followed or
		// posted.
		AppDriver.freshStart();
	}

	@After
	public void tearDown() {
		// Runs after every test, whether it passed or failed.
		AppDriver.dropReplies();
	}

	// ---- the app, driven ----

	/** A new user signs up through the app (after whoever was signed in); returns the main screen. */
	private static Activity newUser(String nickname, String phone) {
		// Clearing the preferences drops the previous login, so the sign-up below starts from a
		// signed-out app.
		prefs().clear();
		// The password is always "pw", which logInAgain relies on. The nickname gets the phone's
		// tail from index 7 onward; for an eleven-digit phone that is the last four digits, so
		// "阿A" becomes "阿A" plus four digits. That is why later checks compare nicknames with
		// startsWith.
		return signUp(phone, "pw", nickname + phone.substring(7));
	}

	private static String me() {
		// The id of whoever signed up or logged in last, or an empty string when no one is signed
		// in.
		return prefs().getString("userId", "");
	}

	private static Activity logInAgain(String phone) {
		// With the preferences cleared the app is signed out, so the tap on the "my" button below
		// leads to the login screen rather than a profile.
		prefs().clear();
		Activity main = launch(MainActivity.class);
		tap(main, R.id.btn_my);
		// Fails here if the tap opened anything other than the login screen.
		LoginActivity login = follow(main, LoginActivity.class);
		logIn(login, phone, "pw");
		waitForNextScreen(login);
		return follow(login, MainActivity.class);
	}

	private static CircleTabsActivity openCircle(Activity main) {
		tap(main, R.id.btn_circle);
		return follow(main, CircleTabsActivity.class);
	}

	/** Taps each avatar of a find-friends row; the profiles they open (not opened). */
	private static List<Intent> avatars(Activity circle, int rowId) {
		// The row is a plain container whose direct children are the avatar views.
		ViewGroup row = (ViewGroup) circle.findViewById(rowId);
		List<Intent> opened = new ArrayList<>();
		for (int i = 0; i < row.getChildCount(); i++) {
			row.getChildAt(i).performClick();
			// Each click is read at once, because getNextStartedActivity removes the intent it
			// returns. The list therefore keeps the click order, and a click that starts nothing
			// adds a null.
			opened.add(shadowOf(circle).getNextStartedActivity());
		}
		return opened;
	}

	private static List<String> ids(List<Intent> profiles) {
		List<String> ids = new ArrayList<>();
		for (Intent i : profiles) {
			// Every avatar must open a profile screen; any other target fails the test before its
			// id is collected.
			assertEquals(MyActivity.class.getName(), i.getComponent().getClassName());
			ids.add(i.getStringExtra("userId"));
		}
		return ids;
	}

	private static void waitForRows(Activity circle) {
		// The recommend and newest rows must each hold four avatars. The city row is not waited on
		// because it can rightly stay empty for a user with no city, as the empty-lists test
		// shows.
		waitFor("the three rows", () -> ((ViewGroup) circle.findViewById(R.id.ll_recommend)).getChildCount() == 4
				&& ((ViewGroup) circle.findViewById(R.id.ll_new_person)).getChildCount() == 4);
		// and the city row's reply, which may come last
		settle();
	}

	/** A page of the news, by its fragment. */
	private static View news(FragmentActivity main, Class<? extends Fragment> page) {
		// The news pages are fragments of the main activity, so the first fragment of the
		// requested class is taken. Its view is returned as the page's root.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (page.isInstance(f)) {
				return f.getView();
			}
		}
		// Reached when no fragment of that class has been added yet, for example before the news
		// tab was tapped.
		throw new AssertionError("no page " + page.getSimpleName());
	}

	private static void showNewsPage(Activity main, int index) {
		((ViewGroup) main.findViewById(R.id.ll_page_tabs)).getChildAt(index).performClick();
		// Gives the page switch time to finish before the caller reads the page.
		later(600);
	}

	@SuppressWarnings("unchecked")
	private static ListView list(View root) {
		// The refresh view only wraps the list, so rows, clicks and headers are read from the
		// inner ListView it returns.
		return ((PullToRefreshBase<ListView>) root.findViewById(R.id.refreshListView)).getRefreshableView();
	}

	/** The rows of a list (the screen is tall enough for all of them). */
	private static List<View> rows(View root, int textId) {
		// Lets pending layout run so freshly bound rows are present as children.
		later(20);
		ListView list = list(root);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only children holding the given text view count as rows, which skips headers,
			// footers and empty-state views that lack it.
			if (list.getChildAt(i).findViewById(textId) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static List<String> texts(View root, int textId) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(root, textId)) {
			texts.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return texts;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int drawn(ImageView view) {
		// Compares by the resource a drawable was built from, since two drawables from the same
		// resource are not equal objects.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private static boolean noData(View root) {
		// Each list screen shows its empty-state view by making it visible; hidden or gone both
		// count as having data.
		return root.findViewById(R.id.tv_no_datas).getVisibility() == View.VISIBLE;
	}

	// ---- the server, as the other screens and the other user's phone send it ----

	private static String release(String userId) throws Exception {
		// Releases a picture as the other screens would and returns the id the server gives it in
		// obj.id. The picture name is URL-encoded because it is Chinese text inside a form body.
		return new JSONObject(post("saveEmotion", "userid=" + userId + "&url=p1&name=" + URLEncoder.encode("我的猫", "UTF-8")))
				.getJSONObject("obj").getString("id");
	}

	private static void comment(String from, String pictureId, String content) throws Exception {
		// Posts a top-level comment (isreply=0) from the given user on the given picture. Only the
		// content varies between calls.
		post("pubComment", "fromuserid=" + from + "&emotionid=" + pictureId + "&type=1&publishtype=G&imageurl=dc1&isreply=0&content="
				+ URLEncoder.encode(content, "UTF-8"));
	}

	private static void praise(String from, String pictureId) {
		post("praise", "fromuserid=" + from + "&emotionid=" + pictureId);
	}

	private static void setCity(String userId, String cityId) throws Exception {
		// The current nickname is fetched first and sent back unchanged with the new city id, so
		// only the city changes.
		JSONObject info = new JSONObject(post("userInfo", "userid=" + userId)).getJSONObject("obj");
		post("modifyUserInfo", "userid=" + userId + "&nickname=" + URLEncoder.encode(info.getString("nickname"), "UTF-8") + "&cityid=" + cityId);
	}

	private static boolean follows(String from, String to) {
		// Looks for the followed id as a JSON field in the first page of up to 100 followed users.
		// It is a text match on the raw reply, not a parsed list.
		return post("myAttentionList", "userid=" + from + "&page=1&pageSize=100").contains("\"userid\":\"" + to + "\"");
	}

	// ---- the circle and the news ----

	@Test
	public void findFriendsShowsThreeRowsOpensProfilesReloadsAndLeadsToTheFullLists() throws Exception {
		// A signs up first, so when B signs up just after, A is the newest user other than B.
		newUser("阿A", newPhone());
		String a = me();
		Activity main = newUser("阿B", newPhone());
		// Puts B in the same city as the two seeded users, whom the city row then lists first.
		setCity(me(), "3101");
		CircleTabsActivity circle = openCircle(main);
		waitForRows(circle);
		assertEquals(DOUDOU, ids(avatars(circle, R.id.ll_recommend)).get(0));
		assertEquals(Arrays.asList(DOUDOU, WANGCAI), ids(avatars(circle, R.id.ll_city)).subList(0, 2));
		Intent newest = avatars(circle, R.id.ll_new_person).get(0);
		// The newest row starts with A and not with B itself, even though B signed up later.
		assertEquals(a, newest.getStringExtra("userId"));
		// The profile intent carries whether the viewer already follows that person, and B does
		// not follow A yet.
		assertEquals("N", newest.getStringExtra("isAttention"));

		// B follows A elsewhere; pulling down reloads the rows
		post("addAttention", "fromuserid=" + me() + "&touserid=" + a);
		// The follow goes straight to the server, so the row only changes once a pull-down reloads
		// it.
		pull(circle.getWindow().getDecorView(), R.id.refreshScrollView, true);
		// The same avatar must now carry "Y", which proves the row was rebuilt from a new reply.
		waitFor("the reloaded row", () -> "Y".equals(avatars(circle, R.id.ll_new_person).get(0).getStringExtra("isAttention")));

		int[] buttons = {R.id.btn_recommend_more, R.id.btn_city_more, R.id.btn_new_person_more};
		String[][] extras = {{"recommend", "达人推荐", "recommendList"}, {"city", "同城小伙伴", "nearUserList"},
				{"new_person", "最新报到", "newUserList"}};
		// Each "more" button opens the same list screen, told apart only by its type tag, title
		// and URL extras.
		for (int i = 0; i < 3; i++) {
			tap(circle, buttons[i]);
			Intent list = shadowOf(circle).getNextStartedActivity();
			assertEquals(PersonListActivity.class.getName(), list.getComponent().getClassName());
			assertEquals(Arrays.asList(extras[i]),
					Arrays.asList(list.getStringExtra("typeTag"), list.getStringExtra("title"), list.getStringExtra("url")));
		}
	}

	@Test
	public void aPersonListPagesByFiveFollowsAndOpensProfilesAndPictures() throws Exception {
		Activity main = newUser("小C", newPhone());
		setCity(me(), "3101");
		CircleTabsActivity circle = openCircle(main);
		waitForRows(circle);
		tap(circle, R.id.btn_city_more);
		PersonListActivity city = follow(circle, PersonListActivity.class);
		View root = city.getWindow().getDecorView();
		assertEquals("同城小伙伴", text(root, R.id.tv_title));
		// The list loads asynchronously, so the test waits for at least the two seeded people
		// before reading names.
		waitFor("the people of the city", () -> texts(root, R.id.tv_nickname).size() >= 2);
		assertEquals(Arrays.asList("豆豆妈", "旺财爸爸"), texts(root, R.id.tv_nickname).subList(0, 2));
		// Every row of this list must be in the user's city, not only the first two.
		for (String c : texts(root, R.id.tv_city)) {
			assertEquals("上海市", c);
		}
		View doudou = rows(root, R.id.tv_nickname).get(0);
		assertEquals("泰迪", text(doudou, R.id.tv_type));

		ImageView attention = (ImageView) doudou.findViewById(R.id.ibtn_attention);
		// The icon starts as not followed. After the click it turns to followed at once, before
		// the server confirms; the wait below then checks the server and the broadcast.
		assertEquals(R.drawable.com_attention_no, drawn(attention));
		attention.performClick();
		assertEquals(R.drawable.com_attention_yes, drawn(attention));
		waitFor("the follow", () -> follows(me(), DOUDOU));
		// The follow must also be announced as an app-wide broadcast with this action, which other
		// screens can react to.
		waitFor("the broadcast", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.belrivan.wjpet.action.ATTENTION".equals(i.getAction())));

		doudou.findViewById(R.id.circleImageView).performClick();
		Intent profile = shadowOf(city).getNextStartedActivity();
		assertEquals(DOUDOU, profile.getStringExtra("userId"));
		ViewGroup pictures = (ViewGroup) doudou.findViewById(R.id.ll_pictures);
		// One thumbnail for each of the seeded user's three pictures.
		assertEquals(3, pictures.getChildCount());
		pictures.getChildAt(0).performClick();
		// The first thumbnail opens picture 3, the highest of the seeded 1 to 3.
		assertEquals("3", follow(city, PicDetailActivity.class).getIntent().getStringExtra("imgId"));

		// the newest people: five a page, more by pulling up, the first page again by pulling down
		tap(circle, R.id.btn_new_person_more);
		PersonListActivity newest = follow(circle, PersonListActivity.class);
		View all = newest.getWindow().getDecorView();
		// The circle activity is still alive behind the city list, so its button can be tapped
		// again. A page holds five people.
		waitFor("the first page", () -> rows(all, R.id.tv_nickname).size() == 5);
		// a pull-up that fails (no network) is asked again by the next one
		AppDriver.pullUpOffline(all, R.id.refreshListView);
		// false pulls up for the next page; true, below, pulls down and reloads the first page.
		pull(all, R.id.refreshListView, false);
		waitFor("the next page", () -> rows(all, R.id.tv_nickname).size() > 5);
		pull(all, R.id.refreshListView, true);
		waitFor("the first page again", () -> rows(all, R.id.tv_nickname).size() == 5);
	}

	@Test
	public void subscribedLabelsListTheirPicturesPageByFiveAndOpenTheLabelWithItsName() throws Exception {
		Activity main = newUser("小D", newPhone());
		for (int label = 1; label <= 6; label++) {
			// Subscribes to labels 1 to 6 on the server, one more than a page of five holds.
			post("isSub", "userid=" + me() + "&activityid=" + label + "&issub=Y");
		}
		CircleTabsActivity circle = openCircle(main);
		tap(circle, R.id.rbtn_tab_right);
		View root = circle.getWindow().getDecorView();
		// The label list is the circle's second tab, so it only loads after the tap on the right
		// tab.
		waitFor("the first five labels", () -> texts(root, R.id.tv_name).size() == 5);
		assertEquals(Arrays.asList("萌宠日常", "晒晒我家狗", "喵星人集合", "宠物美食", "遛狗时光"), texts(root, R.id.tv_name));
		View first = rows(root, R.id.tv_name).get(0);
		assertEquals("晒出宝贝的日常瞬间。", text(first, R.id.tv_content));
		// Asks the server for up to four joined users of label 1, the same page size the row's
		// picture strip seems to show.
		int joined = new JSONObject(post("joinActUserList", "activityid=1&page=1&pageSize=4")).getJSONArray("objlist").length();
		assertTrue(joined > 0);
		// The strip must hold exactly as many pictures as that reply has entries.
		assertEquals(joined, ((ViewGroup) first.findViewById(R.id.ll_pictures)).getChildCount());

		// Pulling up brings the sixth label, proving the list pages by five.
		pull(root, R.id.refreshListView, false);
		waitFor("the sixth label", () -> texts(root, R.id.tv_name).size() == 6);

		ListView list = list(root);
		// The adapter position is offset by the list's header views, so the header count is the
		// position of the first data row.
		list.performItemClick(first, list.getHeaderViewsCount(), 0);
		Intent label = shadowOf(circle).getNextStartedActivity();
		assertEquals(LabelDetailActivity.class.getName(), label.getComponent().getClassName());
		assertEquals("1", label.getStringExtra("labelId"));
		assertEquals("萌宠日常", label.getStringExtra("labelName"));
	}

	@Test
	public void circleTabsSwitchByTapAndSwipeAndTheIndicatorFollows() {
		CircleTabsActivity circle = openCircle(launch(MainActivity.class));
		ViewPager pager = (ViewPager) circle.findViewById(R.id.viewPager);
		View left = circle.findViewById(R.id.rbtn_tab_left), right = circle.findViewById(R.id.rbtn_tab_right);
		assertEquals("发现好友", ((TextView) left).getText().toString());
		assertEquals("订阅标签", ((TextView) right).getText().toString());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.tab_indicator_ic, shadowOf(left.getBackground()).getCreatedFromResId());

		tap(circle, R.id.rbtn_tab_right);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(R.drawable.tab_indicator_ic, shadowOf(right.getBackground()).getCreatedFromResId());
		assertNull(left.getBackground());

		// a swipe back to the first page
		pager.beginFakeDrag();
		// Ten drags of a fifteenth of the width move two thirds of a page to the right, enough to
		// settle back on the first page.
		for (int i = 0; i < 10; i++) {
			pager.fakeDragBy(pager.getWidth() / 15f);
		}
		pager.endFakeDrag();
		// Leaves time for the pager to animate and for the indicator to follow.
		later(1000);
		assertEquals(0, pager.getCurrentItem());
		assertEquals(R.drawable.tab_indicator_ic, shadowOf(left.getBackground()).getCreatedFromResId());
		assertNull(right.getBackground());
	}

	@Test
	public void newsListsCommentsNoticesAndPraisesAndStoresWhatWasLastSeen() throws Exception {
		newUser("评论者", newPhone());
		String b = me();
		// B's nickname is read from the server because sign-up adds the phone's digits to it.
		String bName = new JSONObject(post("userInfo", "userid=" + b)).getJSONObject("obj").getString("nickname");
		FragmentActivity main = (FragmentActivity) newUser("阿E", newPhone());
		String picture = release(me());
		// Eleven comments, one more than the first page of ten shows.
		for (int i = 1; i <= 11; i++) {
			comment(b, picture, "第" + i + "条");
		}
		praise(b, picture);
		tap(main, R.id.btn_news);

		View comments = news(main, CommentFragment.class);
		// Comments come newest first, ten to a page.
		waitFor("ten comments", () -> rows(comments, R.id.tv_content).size() == 10);
		View newest = rows(comments, R.id.tv_content).get(0);
		// The newest row shows the commenter's name, the last comment and a time of "刚刚" since it
		// was just posted.
		assertEquals(Arrays.asList(bName, "第11条", "刚刚"),
				Arrays.asList(text(newest, R.id.tv_title), text(newest, R.id.tv_content), text(newest, R.id.tv_time)));
		String newestTime = new JSONObject(post("getComtList", "userid=" + me() + "&page=1&pageSize=1")).getJSONArray("objlist")
				.getJSONObject(0).getString("createtime");
		// Showing the comments stores the newest comment's server time as the last one seen.
		assertEquals(newestTime, prefs().getString("msgCommentTime", ""));
		// a pull-up that fails (no network) is asked again by the next one
		AppDriver.pullUpOffline(comments, R.id.refreshListView);
		pull(comments, R.id.refreshListView, false);
		waitFor("the eleventh", () -> rows(comments, R.id.tv_content).size() == 11);
		// Loading an older page must not move that stored time.
		assertEquals(newestTime, prefs().getString("msgCommentTime", ""));
		ListView list = list(comments);
		// Opening a comment opens the picture it was left on.
		list.performItemClick(newest, list.getHeaderViewsCount(), 0);
		assertEquals(picture, follow(main, PicDetailActivity.class).getIntent().getStringExtra("imgId"));

		View notices = news(main, NoticeListFragment.class);
		// The four notices are seeded on the server and listed newest first.
		waitFor("the notices", () -> rows(notices, R.id.tv_title).size() == 4);
		assertEquals(Arrays.asList("春季驱虫提醒", "版本更新", "#睡姿大赛# 开始啦", "欢迎来到旺角"), texts(notices, R.id.tv_title));
		assertEquals("6小时前", text(rows(notices, R.id.tv_title).get(0), R.id.tv_time));
		// The stored notice time is the newest notice's time, six hours ago, within a minute
		// either way.
		assertEquals(System.currentTimeMillis() - 6 * 3600000L, Long.parseLong(prefs().getString("msgNoticeTime", "0")), 60000);

		// The praises are the third page, index 2, of the news tabs.
		showNewsPage(main, 2);
		View praises = news(main, PraiseFragment.class);
		waitFor("the praise", () -> rows(praises, R.id.tv_nickname).size() == 1);
		View praiser = rows(praises, R.id.tv_nickname).get(0);
		assertEquals(bName, text(praiser, R.id.tv_nickname));
		// The stored praise time must fall within the last minute, since the praise was just made.
		assertTrue(Long.parseLong(prefs().getString("msgPraiseTime", "0")) > System.currentTimeMillis() - 60000);
		ImageView attention = (ImageView) praiser.findViewById(R.id.ibtn_attention);
		assertEquals(R.drawable.com_attention_no, drawn(attention));
		attention.performClick();
		waitFor("the follow back", () -> follows(me(), b));

		// a row reused for a picture whose praisers are gone shows none of the earlier ones
		View row = list(praises).getChildAt(list(praises).getHeaderViewsCount());
		// A fresh adapter binds into the praise list's first data row, so the row's old praisers
		// can be checked after reuse.
		PraiseAdapter adapter = new PraiseAdapter(main);
		adapter.appendToList(Arrays.asList((PraiseBean) GsonUtils.jsonToObject("{\"url\":\"p1\",\"praiselist\":[]}", PraiseBean.class)));
		// Binding a picture with an empty praiser list into the used row must remove the praisers
		// it showed before.
		adapter.getView(0, row, list(praises));
		// No praiser views are left in the reused row.
		assertEquals(0, ((ViewGroup) row.findViewById(R.id.ll_content_layout)).getChildCount());
		// a praiser whose follow flag is missing shows as not followed, and a tap follows
		adapter.appendToList(true, Arrays.asList((PraiseBean) GsonUtils.jsonToObject(
				"{\"url\":\"p1\",\"praiselist\":[{\"fromuserid\":\"" + WANGCAI + "\",\"createtime\":\"0\"}]}", PraiseBean.class)));
		// Rebinds the same row with one praiser whose JSON has no follow flag. Its button must
		// still work and follow that user.
		adapter.getView(0, row, list(praises));
		((ViewGroup) row.findViewById(R.id.ll_content_layout)).getChildAt(0).findViewById(R.id.ibtn_attention).performClick();
		waitFor("the follow", () -> follows(me(), WANGCAI));
	}

	// ---- empty lists, and news needs an account ----

	@Test
	public void emptyListsSayNoDataAndNewsAsksForLogin() throws Exception {
		// Signed out, the news button leads to the login screen instead of the news.
		Activity loggedOut = launch(MainActivity.class);
		tap(loggedOut, R.id.btn_news);
		follow(loggedOut, LoginActivity.class);

		// a new user: no city, no labels, no pictures
		FragmentActivity main = (FragmentActivity) newUser("小空", newPhone());
		CircleTabsActivity circle = openCircle(main);
		waitForRows(circle);
		// With no city set, the city row has no avatars.
		assertEquals(0, ((ViewGroup) circle.findViewById(R.id.ll_city)).getChildCount());
		View labels = circle.getWindow().getDecorView();
		// No labels subscribed, so the label page shows its empty state; the decor view reaches it
		// without switching tabs.
		waitFor("no labels", () -> noData(labels));
		tap(circle, R.id.btn_city_more);
		PersonListActivity city = follow(circle, PersonListActivity.class);
		View people = city.getWindow().getDecorView();
		waitFor("no one", () -> noData(people));
		// A pull-down on an empty list shows the no-data toast and adds no rows.
		pull(people, R.id.refreshListView, true);
		waitForToast("暂无数据");
		assertTrue(rows(people, R.id.tv_nickname).isEmpty());

		tap(main, R.id.btn_news);
		View comments = news(main, CommentFragment.class);
		waitFor("no comments", () -> noData(comments));
		showNewsPage(main, 2);
		View praises = news(main, PraiseFragment.class);
		waitFor("no praises", () -> noData(praises));
		// Empty comment and praise lists store no last-seen times, so both stay unset.
		assertEquals("", prefs().getString("msgCommentTime", ""));
		assertEquals("", prefs().getString("msgPraiseTime", ""));
	}

	// ---- two new users, from finding each other to each other's news ----

	@Test
	public void twoNewUsersFindEachOtherFollowSubscribeAndSeeEachOthersCommentsAndPraises() throws Exception {
		// The phones are kept so each user can log in again later.
		String phoneA = newPhone(), phoneB = newPhone();
		newUser("阿甲", phoneA);
		String a = me();
		// A needs a picture for B to comment on and praise.
		String pictureA = release(a);

		// B finds A among the newest, follows from A's profile, subscribes to a label
		Activity mainB = newUser("阿乙", phoneB);
		String b = me();
		String pictureB = release(b);
		CircleTabsActivity circle = openCircle(mainB);
		waitForRows(circle);
		((ViewGroup) circle.findViewById(R.id.ll_new_person)).getChildAt(0).performClick();
		MyActivity profileA = follow(circle, MyActivity.class);
		// The newest row's first avatar is A, not B itself, as in the find-friends test.
		assertEquals(a, profileA.getIntent().getStringExtra("userId"));
		// The profile loads asynchronously; its nickname starts with 阿甲 and ends with the phone's
		// digits.
		waitFor("A's profile", () -> ((TextView) profileA.findViewById(R.id.tv_nickname)).getText().toString().startsWith("阿甲"));
		tap(profileA, R.id.ibtn_action);
		waitFor("B follows A", () -> follows(b, a));

		// The label screen is launched directly with its id and name, as a label row would open
		// it.
		LabelDetailActivity label = launch(LabelDetailActivity.class, new Intent(mainB, LabelDetailActivity.class)
				.putExtra("labelId", "8").putExtra("labelName", "睡姿大赛"));
		waitFor("the label", () -> "睡姿大赛".equals(((TextView) label.findViewById(R.id.tv_label_name)).getText().toString()));
		tap(label, R.id.ibtn_action);
		waitForToast("订阅成功！");
		tap(circle, R.id.rbtn_tab_right);
		View labels = circle.getWindow().getDecorView();
		// The label list only shows the new subscription after a pull-down reload.
		pull(labels, R.id.refreshListView, true);
		waitFor("the subscribed label", () -> texts(labels, R.id.tv_name).equals(Arrays.asList("睡姿大赛")));

		// B comments on and praises A's picture (as the feed's screens send them)
		comment(b, pictureA, "好可爱");
		praise(b, pictureA);

		// A finds B, sees B's comment and praise, follows back from the praise, and answers
		FragmentActivity mainA = (FragmentActivity) logInAgain(phoneA);
		CircleTabsActivity circleA = openCircle(mainA);
		waitForRows(circleA);
		// From A's side, B is now the newest other user.
		assertEquals(b, ids(avatars(circleA, R.id.ll_new_person)).get(0));
		// A does not follow B yet, so the praiser's icon shows not followed.
		seeInNews(mainA, "阿乙", "好可爱", "N");
		ImageView followBack = (ImageView) rows(news(mainA, PraiseFragment.class), R.id.tv_nickname).get(0).findViewById(R.id.ibtn_attention);
		// The follow-back is tapped on the praise row itself.
		followBack.performClick();
		waitFor("A follows B", () -> follows(a, b));
		comment(a, pictureB, "谢谢");
		praise(a, pictureB);

		// B sees A's comment and praise, A shown as followed
		seeInNews((FragmentActivity) logInAgain(phoneB), "阿甲", "谢谢", "Y");
	}

	/** The news shows one comment and one praise, from the user whose nickname starts so. */
	private static void seeInNews(FragmentActivity main, String from, String content, String followed) {
		// Expects exactly one comment and one praise, so it suits a user with a fresh picture and
		// a single visitor.
		tap(main, R.id.btn_news);
		View comments = news(main, CommentFragment.class);
		waitFor("the comment", () -> rows(comments, R.id.tv_content).size() == 1);
		View comment = rows(comments, R.id.tv_content).get(0);
		// startsWith is used because nicknames end with the phone's digits.
		assertTrue(text(comment, R.id.tv_title).startsWith(from));
		assertEquals(content, text(comment, R.id.tv_content));
		showNewsPage(main, 2);
		View praises = news(main, PraiseFragment.class);
		waitFor("the praise", () -> rows(praises, R.id.tv_nickname).size() == 1);
		View praiser = rows(praises, R.id.tv_nickname).get(0);
		assertTrue(text(praiser, R.id.tv_nickname).startsWith(from));
		// "Y" expects the followed icon and any other value the not-followed one.
		assertEquals("Y".equals(followed) ? R.drawable.com_attention_yes : R.drawable.com_attention_no,
				drawn((ImageView) praiser.findViewById(R.id.ibtn_attention)));
	}
}
