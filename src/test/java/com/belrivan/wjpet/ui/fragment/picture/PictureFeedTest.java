/*
 * These Robolectric tests drive the main screen's picture section through AppDriver helpers and
 * then check views, intents, drawables, toasts, saved files and server replies. A test launches
 * the app or signs up, waits for the hot page's banner, label flow and recommended list to load,
 * and then acts on a row. The view helpers work by id. rows() unwraps a PullToRefreshBase and
 * keeps only the children that carry tv_content, and the share and more dialogs are looked up by
 * their fragment tag. Pictures are compared by centre pixel colour within a per-channel tolerance,
 * because JPEG coding shifts colours slightly.
 */
package com.belrivan.wjpet.ui.fragment.picture;

import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.idle;
import static com.belrivan.wjpet.AppDriver.later;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.logIn;
import static com.belrivan.wjpet.AppDriver.newPhone;
import static com.belrivan.wjpet.AppDriver.pickPicture;
import static com.belrivan.wjpet.AppDriver.post;
import static com.belrivan.wjpet.AppDriver.prefs;
import static com.belrivan.wjpet.AppDriver.pull;
import static com.belrivan.wjpet.AppDriver.publishPicture;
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.picture.ComAttentionBean;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.ui.activity.account.LoginActivity;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.ui.activity.picture.CommentActivity;
import com.belrivan.wjpet.ui.activity.picture.FullScreenActivity;
import com.belrivan.wjpet.ui.activity.picture.LabelDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import standin.server.StandInServer;

/** The picture section of the main screen: hot (banner, hot labels, recommended) and followed feeds, a row's actions, share and more. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h2400dp")
public class PictureFeedTest {
	/** The newest seeded pictures, as the recommended list shows them. */
	private static final List<String> NEWEST = Arrays.asList("雪地撒欢", "第一次打疫苗", "晒太阳的豆豆", "偷吃被抓现行", "金毛的微笑");

	/**
	 * Each test starts from AppDriver.freshStart and a reset ShareSDK, so a share result or last
	 * share params set by one test cannot carry into the next.
	 */
	@Before
	public void setUp() {
		AppDriver.freshStart();
		ShareSDK.reset();
		// a phone's shared storage, where pictures are saved
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		AppDriver.dropReplies();
	}

	/**
	 * The nickname adds the phone's characters from index 7 on, so substring throws if newPhone
	 * ever returns fewer than seven characters.
	 */
	private static Activity signUpNew() {
		String phone = newPhone();
		return signUp(phone, "pw123", "小七" + phone.substring(7));
	}

	// ---- the screen ----

	private static ViewGroup labels(Activity main) {
		// The flow layout's children are TextView labels in the same order as the server's
		// getBannerList type=1 reply, as the hot page test asserts.
		return (ViewGroup) main.findViewById(R.id.flowLayout);
	}

	private static ViewPager banner(Activity main) {
		// The banner's ViewPager is the first child of the convenientBanner container, not the
		// container itself.
		return (ViewPager) ((ViewGroup) main.findViewById(R.id.convenientBanner)).getChildAt(0);
	}

	/** The rows a feed list shows: the hot page's (scrollListView) or the followed page's (refreshListView). */
	private static List<View> rows(Activity main, int listId) {
		// Calls later(20), the same call the hot page test uses to let 5000 ms pass, so that
		// queued list work gets a short run before the children are read.
		later(20);
		ViewGroup list = (ViewGroup) main.findViewById(listId);
		// The followed page's refreshListView wraps its list in a PullToRefreshBase, and its
		// refreshable view holds the rows; the hot page's list is read as it is.
		if (list instanceof PullToRefreshBase) {
			list = (ViewGroup) ((PullToRefreshBase<?>) list).getRefreshableView();
		}
		List<View> rows = new ArrayList<>();
		// A list has children only for rows it has laid out, which is why the class asks for a
		// 2400dp-high screen so that up to 13 rows fit.
		for (int i = 0; i < list.getChildCount(); i++) {
			// Only children with a tv_content view count as rows, so any other child, such as a
			// header or footer, is skipped.
			if (list.getChildAt(i).findViewById(R.id.tv_content) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	private static List<String> texts(Activity main, int listId, int textId) {
		List<String> texts = new ArrayList<>();
		for (View row : rows(main, listId)) {
			texts.add(text(row, textId));
		}
		return texts;
	}

	private static List<String> hot(Activity main) {
		return texts(main, R.id.scrollListView, R.id.tv_content);
	}

	/** The hot list's row, once the list has loaded. */
	private static View hotRow(final Activity main, int position) {
		// Five is the first page's length (NEWEST). Waiting for exactly five also fails if a page
		// were added twice.
		waitFor("the recommended list", () -> hot(main).size() == 5);
		return rows(main, R.id.scrollListView).get(position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void click(View row, int id) {
		row.findViewById(id).performClick();
		idle();
	}

	/** The dialog a row's share or more button opened. */
	private static DialogFragment dialog(Activity main) {
		// The share and more dialogs are both added under this tag, and the lookup returns null
		// once a dialog is dismissed, which the tests use to check that it closed.
		return (DialogFragment) ((MainActivity) main).getSupportFragmentManager().findFragmentByTag("RecommendAdapter");
	}

	/**
	 * dialog(main) must be showing after the first click, otherwise this throws a
	 * NullPointerException.
	 */
	private static void tapInDialog(Activity main, View row, int buttonId, int id) {
		click(row, buttonId);
		dialog(main).getDialog().findViewById(id).performClick();
		idle();
	}

	/** Opens the row owner's profile from the avatar and follows them. */
	private static void followOwner(Activity main, int position) {
		// Tapping the avatar opens MyActivity, and its userId extra names the owner who is then
		// followed with ibtn_action.
		click(hotRow(main, position), R.id.circleImageView);
		MyActivity profile = follow(main, MyActivity.class);
		final String owner = profile.getIntent().getStringExtra("userId");
		tap(profile, R.id.ibtn_action);
		// Polls the server's attention list for the signed-in user's id from prefs until the owner
		// appears. A pageSize of 50 holds all follows these tests make.
		waitFor("the follow", () -> post("myAttentionList", "page=1&pageSize=50&userid=" + prefs().getString("userId", ""))
				.contains("\"userid\":\"" + owner + "\""));
	}

	/** Releases a picture of this colour through the app from the main screen; returns the main screen it opens. */
	private static Activity release(Activity main, int colour, String description) throws Exception {
		// OR-ing with 0xFF000000 makes the colour opaque, so 0x303030 becomes 0xFF303030.
		Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF000000 | colour);
		// The name is the colour in lower-case hex, so 0x6D4C41 gives 6d4c41.jpg, and two releases
		// of one colour share a file.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), Integer.toHexString(colour) + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			// try-with-resources closes the stream, flushing the JPEG, before the path is passed
			// to the picker.
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return publishPicture(pickPicture(main, R.id.btn_release, file.getAbsolutePath()), description);
	}

	// ---- the feeds and a row's actions ----

	@Test
	public void hotShowsTheBannerTheHotLabelsAndTheRecommendedListInPages() throws Exception {
		final Activity main = launch(MainActivity.class);
		JSONArray hotLabels = new JSONObject(post("getBannerList", "type=1")).getJSONArray("objlist");
		// Waits for all three parts together because they load separately: the banner's adapter,
		// the 10 hot labels and the 5 recommended rows.
		waitFor("the hot page", () -> banner(main).getAdapter() != null && labels(main).getChildCount() == 10 && hot(main).size() == 5);
		assertEquals(3, banner(main).getAdapter().getCount());
		for (int i = 0; i < 10; i++) {
			// Each label shows its server name wrapped as "# name #".
			assertEquals("# " + hotLabels.getJSONObject(i).getString("name") + " #", ((TextView) labels(main).getChildAt(i)).getText());
		}
		assertEquals(NEWEST, hot(main));
		// the banner turns every 5 s
		later(5000);
		// After 5000 ms the banner has moved from item 0 to item 1.
		assertEquals(1, banner(main).getCurrentItem());

		// a pull-up that fails, with no network, is asked again by the next one
		AppDriver.pullUpOffline(main, R.id.refreshScrollView);
		pull(main, R.id.refreshScrollView, false);
		waitFor("the second page", () -> hot(main).size() == 10);
		pull(main, R.id.refreshScrollView, false);
		// Pages hold five rows each, and the third holds three, giving 5 + 5 + 3 = 13.
		waitFor("the last page", () -> hot(main).size() == 13);
		assertEquals("豆豆第一次穿小毛衣", hot(main).get(12));
		pull(main, R.id.refreshScrollView, false);
		// A fourth pull-up finds nothing and only toasts, leaving the 13 rows.
		waitForToast("没有更多数据了");
		// Passing true pulls down, which replaces the list with the first page instead of adding
		// it.
		pull(main, R.id.refreshScrollView, true);
		waitFor("the first page again", () -> hot(main).equals(NEWEST));

		// labels need a user
		labels(main).getChildAt(0).performClick();
		follow(main, LoginActivity.class);
		banner(main).getChildAt(0).performClick();
		follow(main, LoginActivity.class);

		final Activity mine = signUpNew();
		// Sign-up opens another main screen, whose hot page loads afresh.
		waitFor("the hot labels", () -> labels(mine).getChildCount() == 10 && banner(mine).getAdapter() != null);
		labels(mine).getChildAt(1).performClick();
		LabelDetailActivity label = follow(mine, LabelDetailActivity.class);
		assertEquals(hotLabels.getJSONObject(1).getString("id"), label.getIntent().getStringExtra("labelId"));
		assertEquals(hotLabels.getJSONObject(1).getString("name"), label.getIntent().getStringExtra("labelName"));
		banner(mine).getChildAt(0).performClick();
		label = follow(mine, LabelDetailActivity.class);
		// The banner's first page opens a fixed label from the seeded data instead of one from the
		// hot label list.
		assertEquals("1", label.getIntent().getStringExtra("labelId"));
		assertEquals("萌宠日常", label.getIntent().getStringExtra("labelName"));
	}

	@Test
	public void twoNewUsersSeeEachOthersPicturesAndTheFollowedFeedReloadsAfterARelease() throws Exception {
		String phoneA = newPhone();
		release(signUp(phoneA, "pwA", "阿A"), 0x303030, "阿A的猫");
		// Clearing prefs removes A's userId, so B's sign-up starts signed out.
		prefs().clear();

		final Activity mainB = signUp(newPhone(), "pwB", "阿B");
		// the picture button shows the section afresh; tapped twice at once, the pages of the first tap go before their replies come
		mainB.findViewById(R.id.btn_picture).performClick();
		tap(mainB, R.id.btn_picture);
		View first = hotRow(mainB, 0);
		assertEquals(Arrays.asList("阿A的猫", "阿A", "刚刚"),
				Arrays.asList(text(first, R.id.tv_content), text(first, R.id.tv_nickname), text(first, R.id.tv_time)));
		// B follows no one yet, so the followed page shows tv_no_datas.
		waitFor("the empty followed feed", () -> mainB.findViewById(R.id.tv_no_datas).getVisibility() == View.VISIBLE);
		// B follows A and 豆豆妈 (晒太阳的豆豆) from their avatars
		followOwner(mainB, 0);
		followOwner(mainB, 3);

		// B's release tells the followed feed on the screen B came from, which reloads
		final Activity released = release(mainB, 0x6D4C41, "阿B的狗");
		// The followed feed holds A's one picture and the three of the second owner, newest first,
		// and none of B's.
		waitFor("the followed feed", () -> texts(mainB, R.id.refreshListView, R.id.tv_content)
				.equals(Arrays.asList("阿A的猫", "晒太阳的豆豆", "今天的午饭是鸡胸肉", "豆豆第一次穿小毛衣")));
		assertEquals(View.GONE, mainB.findViewById(R.id.tv_no_datas).getVisibility());
		// Times are relative to now, from 刚刚 for A's just-released picture to two days.
		assertEquals(Arrays.asList("刚刚", "3小时前", "1天前", "2天前"), texts(mainB, R.id.refreshListView, R.id.tv_time));
		// The screen that the release returned lists B's picture first, then A's.
		assertEquals(Arrays.asList("阿B的狗", "阿A的猫"), hot(released).subList(0, 2));

		// A logs in again and sees B's picture
		prefs().clear();
		Activity start = launch(MainActivity.class);
		tap(start, R.id.btn_my);
		LoginActivity login = follow(start, LoginActivity.class);
		logIn(login, phoneA, "pwA");
		waitForNextScreen(login);
		View b = hotRow(follow(login, MainActivity.class), 0);
		assertEquals(Arrays.asList("阿B的狗", "阿B"), Arrays.asList(text(b, R.id.tv_content), text(b, R.id.tv_nickname)));
	}

	@Test
	public void aRowOpensThePictureTheOwnerAndTheCommentsAndPraiseAddsOne() throws Exception {
		final Activity main = signUpNew();
		// Row 2 is NEWEST's third picture, whose owner is seeded as 10001.
		final View row = hotRow(main, 2);
		assertEquals(Arrays.asList("晒太阳的豆豆", "豆豆妈", "3小时前"),
				Arrays.asList(text(row, R.id.tv_content), text(row, R.id.tv_nickname), text(row, R.id.tv_time)));

		click(row, R.id.iv_picture);
		// FullScreenActivity gets the row's whole bean, serialized under attentionBean.
		ComAttentionBean picture = (ComAttentionBean) follow(main, FullScreenActivity.class).getIntent().getSerializableExtra("attentionBean");
		assertEquals("晒太阳的豆豆", picture.name);
		click(row, R.id.circleImageView);
		assertEquals("10001", follow(main, MyActivity.class).getIntent().getStringExtra("userId"));
		click(row, R.id.tv_comment);
		CommentActivity comment = follow(main, CommentActivity.class);
		assertEquals("comment", comment.getIntent().getStringExtra("type"));
		// The comment screen is opened for the same picture id, with type "comment".
		assertEquals(picture.id, comment.getIntent().getStringExtra("id"));

		// The count is read before praising; parseInt throws if the text is not a number.
		final int praises = Integer.parseInt(text(row, R.id.tv_praise));
		TextView praise = (TextView) row.findViewById(R.id.tv_praise);
		// The left compound drawable (index 0) shows the praise state, checked by the resource it
		// was made from: pic_praise_n before and pic_praise_c after.
		assertEquals(R.drawable.pic_praise_n, shadowOf(praise.getCompoundDrawables()[0]).getCreatedFromResId());
		click(row, R.id.tv_praise);
		// The icon changes as soon as the click is idled, while the count waits for the server.
		assertEquals(R.drawable.pic_praise_c, shadowOf(praise.getCompoundDrawables()[0]).getCreatedFromResId());
		waitFor("one praise more", () -> text(row, R.id.tv_praise).equals("" + (praises + 1)));
		// the server keeps it: a reload shows it praised
		pull(main, R.id.refreshScrollView, true);
		// The row is fetched again after the reload because the old view may be bound to other
		// data.
		waitFor("the reload", () -> text(hotRow(main, 2), R.id.tv_praise).equals("" + (praises + 1)));
		praise = (TextView) hotRow(main, 2).findViewById(R.id.tv_praise);
		assertEquals(R.drawable.pic_praise_c, shadowOf(praise.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	@Test
	public void shareSendsThePictureAndToastsHowItEnded() throws Exception {
		Activity main = signUpNew();
		View row = hotRow(main, 0);
		// toasts and buttons pair by index, one for each of the four platforms.
		String[] toasts = {"分享到微信好友成功！", "分享到微信朋友圈成功！", "分享到新浪微博成功！", "分享到QQ空间成功！"};
		int[] buttons = {R.id.btn_wechat, R.id.btn_wechat_moments, R.id.btn_weibo, R.id.btn_qzone};
		for (int i = 0; i < 4; i++) {
			tapInDialog(main, row, R.id.ibtn_share, buttons[i]);
			waitForToast(toasts[i]);
			// Each share closes the dialog before the next one opens it again.
			assertNull(dialog(main));
		}
		// The loop ends with QZone, so the last share params are QZone's.
		Platform.ShareParams qzone = ShareSDK.getLastShareParams();
		assertEquals("雪地撒欢", qzone.getTitle());
		// the picture's own thumbnail
		String url = new JSONObject(post("getChoiceList", "page=1&pageSize=1")).getJSONArray("objlist").getJSONObject(0).getString("url");
		// The shared URL begins with server(); stripping that prefix leaves the name that centre()
		// fetches again, compared with the first picture's url plus .jpg.
		assertTrue(near(centre(url + ".jpg"), centre(qzone.getImageUrl().substring(server().length()))));

		// The next share reports an error, so its toast begins with 分享失败： followed by the error.
		ShareSDK.setNextShareResult(ShareSDK.SHARE_ERROR);
		tapInDialog(main, row, R.id.ibtn_share, R.id.btn_wechat);
		waitFor("the failure", () -> AppDriver.latestToast().startsWith("分享失败："));
		ShareSDK.setNextShareResult(ShareSDK.SHARE_CANCEL);
		tapInDialog(main, row, R.id.ibtn_share, R.id.btn_weibo);
		waitForToast("已取消分享！");
		// btn_cancel only closes the dialog, without sharing.
		tapInDialog(main, row, R.id.ibtn_share, R.id.btn_cancel);
		assertNull(dialog(main));
	}

	@Test
	public void moreSavesThePictureToTheGalleryAndReportsItOnce() throws Exception {
		Activity main = signUpNew();
		View row = hotRow(main, 0);
		tapInDialog(main, row, R.id.ibtn_more, R.id.btn_save_pic);
		waitForToast("图片保存成功！");
		// Lets 500 ms pass before checking that the dialog has closed.
		later(500);
		assertNull(dialog(main));
		// The picture lands in the public Pictures directory under wjpet, which works because
		// setUp mounted external storage.
		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "wjpet").listFiles();
		assertEquals(1, saved.length);
		// The name is IMG_, eight digits, an underscore, six digits and .jpg.
		assertTrue(saved[0].getName().matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		Bitmap picture = BitmapFactory.decodeFile(saved[0].getPath());
		String url = new JSONObject(post("getChoiceList", "page=1&pageSize=1")).getJSONArray("objlist").getJSONObject(0).getString("url");
		assertTrue(near(centre(url + ".jpg"), picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2)));

		// Reporting the same picture twice succeeds only the first time, and the second shows
		// 举报失败！.
		tapInDialog(main, row, R.id.ibtn_more, R.id.btn_report);
		waitForToast("举报成功！");
		later(500);
		tapInDialog(main, row, R.id.ibtn_more, R.id.btn_report);
		waitForToast("举报失败！");
		later(500);
		tapInDialog(main, row, R.id.ibtn_more, R.id.btn_cancel);
		assertNull(dialog(main));
	}

	// ---- the login gate, and praising twice ----

	@Test
	public void loggedOutARowAsksForLoginAndASecondPraiseIsRefused() throws Exception {
		// Launched without a user, the row is checked while logged out.
		Activity main = launch(MainActivity.class);
		View row = hotRow(main, 0);
		// Each of these five controls leads to LoginActivity, and the praise count stays "0".
		for (int id : new int[]{R.id.tv_praise, R.id.iv_picture, R.id.tv_comment, R.id.ibtn_share, R.id.ibtn_more}) {
			click(row, id);
			follow(main, LoginActivity.class);
		}
		assertEquals("0", text(row, R.id.tv_praise));
		// the avatar does not
		click(row, R.id.circleImageView);
		follow(main, MyActivity.class);

		main = signUpNew();
		final View mine = hotRow(main, 0);
		click(mine, R.id.tv_praise);
		waitFor("the praise", () -> text(mine, R.id.tv_praise).equals("1"));
		click(mine, R.id.tv_praise);
		// A second praise by the same user is refused with a toast, and the count stays at 1.
		waitForToast("您已经赞过啦！");
		assertEquals("1", text(mine, R.id.tv_praise));
	}

	// ---- pictures ----

	private static String server() {
		// The server base URL comes from a string resource, and both share URLs and centre() build
		// on it as a prefix.
		return RuntimeEnvironment.getApplication().getString(R.string.server_url);
	}

	/** The centre colour of a picture the server has. */
	private static int centre(String name) throws Exception {
		// Fetches and decodes the whole picture from the server; a null bitmap would throw at
		// getPixel.
		Bitmap bitmap = BitmapFactory.decodeStream(new URL(server() + name).openStream());
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static boolean near(int colour, int other) {
		// Alpha is ignored, and each colour channel must differ by less than 24. For example,
		// 0x303030 and 0x3A2A30 differ by 10, 6 and 0, so they count as near.
		return Math.abs(Color.red(colour) - Color.red(other)) < 24 && Math.abs(Color.green(colour) - Color.green(other)) < 24
				&& Math.abs(Color.blue(colour) - Color.blue(other)) < 24;
	}
}
