/*
 * Tests a released picture's screens under Robolectric with native graphics on a 360x640 dp
 * screen: the full screen and its comment pager, the comment editor, a label's detail and a
 * picture's detail. Pictures are solid-colour JPEGs written by picture(). So every check on what a
 * view shows is a colour check: shows, draw and near compare a pixel with an expected RGB within a
 * tolerance. Users and pictures are created through the app with AppDriver, and the server is
 * queried directly with post and URL fetches to check what the app sent. Comments by the seed user
 * DOUDOU are posted straight to the server, so a picture has a comment before its full screen
 * opens.
 */
package com.belrivan.wjpet.ui.activity.picture;

import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.idle;
import static com.belrivan.wjpet.AppDriver.later;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.latestToast;
import static com.belrivan.wjpet.AppDriver.newPhone;
import static com.belrivan.wjpet.AppDriver.pickPicture;
import static com.belrivan.wjpet.AppDriver.post;
import static com.belrivan.wjpet.AppDriver.prefs;
import static com.belrivan.wjpet.AppDriver.publishPicture;
import static com.belrivan.wjpet.AppDriver.returnResult;
import static com.belrivan.wjpet.AppDriver.signUp;
import static com.belrivan.wjpet.AppDriver.tap;
import static com.belrivan.wjpet.AppDriver.type;
import static com.belrivan.wjpet.AppDriver.waitFor;
import static com.belrivan.wjpet.AppDriver.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.bean.picture.ComAttentionBean;
import com.belrivan.wjpet.network.ResponseBean;
import com.belrivan.wjpet.ui.activity.release.EditPicActivity;
import com.belrivan.wjpet.widgets.CusConvenientBanner;
import com.dalvoza.android.network.gson.GsonUtils;
import com.dalvoza.android.widgets.BubbleView;
import com.google.gson.reflect.TypeToken;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

/** A picture's screens: full screen with its comments, publishing a comment, a label's detail, a picture's detail. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class PictureScreensTest {
	/** Two released pictures' colours; com_bubble_1's and com_bubble_2's. */
	private static final int FIRST = 0x303030, SECOND = 0x6D4C41, BUBBLE = 0xFFF59D, BUBBLE_2 = 0xB3E5FC;
	/** 豆豆妈, a user of the seed. */
	private static final String DOUDOU = "10001";

	/**
	 * Set by signUpNew; the tests compare it with the nickname the full screen and detail screen
	 * show.
	 */
	private String mNickname;

	@Before
	public void setUp() {
		AppDriver.freshStart();
		// a phone's shared storage, where the comment screen writes the rendered comment
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown() {
		AppDriver.dropReplies();
	}

	/** Signs a new user up through the app; returns the main screen. */
	private Activity signUpNew() {
		// The nickname takes the phone's characters from index 7 on, so each signed-up user has
		// its own.
		String phone = newPhone();
		mNickname = "小七" + phone.substring(7);
		return signUp(phone, "pw123", mNickname);
	}

	/** A new user releases a picture of this colour through the app; returns that picture as the feed lists it. */
	private ComAttentionBean releaseAsNewUser(int colour, String description) throws Exception {
		// Signs up, releases a picture of this colour, then reads it back from the feed, so the
		// returned bean has the server's id for the picture.
		release(signUpNew(), colour, description);
		return myNewestPicture();
	}

	private static Activity release(Activity main, int colour, String description) throws Exception {
		EditPicActivity editor = pickPicture(main, R.id.btn_release, picture(colour));
		return publishPicture(editor, description);
	}

	/** The signed-in user's newest picture, from the recommend list as the feed gets it. */
	private static ComAttentionBean myNewestPicture() {
		// Lists page 1 of the recommend feed (5 items, type Y) and returns the first picture owned
		// by the current user. It relies on the server listing newest first; a picture outside
		// those 5 entries fails with an AssertionError.
		String me = prefs().getString("userId", "");
		ResponseBean<ComAttentionBean> list = GsonUtils.jsonToObject(post("getChoiceList", "page=1&pageSize=5&type=Y&userid=" + me),
				new TypeToken<ResponseBean<ComAttentionBean>>() {
				}.getType());
		for (ComAttentionBean bean : list.objlist) {
			if (me.equals(bean.userid)) {
				return bean;
			}
		}
		throw new AssertionError("not in the feed");
	}

	/** 豆豆妈 comments on the picture from her phone, with a picture the server has. */
	private static void commentAsDoudou(ComAttentionBean picture) {
		// Posts a non-reply comment from user 10001 whose picture is the server's dc1. Tests later
		// read dc1's centre colour with serverColour to recognise this comment on the full screen.
		post("pubComment", "fromuserid=" + DOUDOU + "&emotionid=" + picture.id + "&type=1&publishtype=G&imageurl=dc1&isreply=0&touserid=");
	}

	/** Opens the full screen as the feed's picture tap does. */
	private static FullScreenActivity openFullScreen(ComAttentionBean picture) {
		// The feed passes the whole bean as the "attentionBean" extra, so the full screen is
		// opened here without going through the feed.
		return launch(FullScreenActivity.class, new Intent(RuntimeEnvironment.getApplication(), FullScreenActivity.class)
				.putExtra("attentionBean", picture));
	}

	private static ViewPager pages(FullScreenActivity full) {
		return (ViewPager) ((ViewGroup) full.findViewById(R.id.convenientBanner)).getChildAt(0);
	}

	/** Opens the comment screen from the full screen's comment button or from the comment page shown. */
	private static CommentActivity openComment(FullScreenActivity full, boolean reply) {
		// Tapping the comment page shown opens the editor as a reply to that comment; idle lets
		// the click's started activity be recorded before follow looks for it.
		if (reply) {
			pages(full).getChildAt(0).performClick();
			idle();
		} else {
			tap(full, R.id.btn_action);
		}
		return follow(full, CommentActivity.class);
	}

	private static void pickFromGrid(CommentActivity comment, int pagerId, int position) {
		// FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so this
		// finds the grid on page 0 of the given pager. The position is passed as both the item's
		// position and its id.
		GridView grid = (GridView) comment.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":0")
				.getView().findViewById(R.id.gridView);
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	private static BubbleView addBubble(CommentActivity comment, int position, String text) {
		// later(50) gives the bubble tab time to show its pager before the grid is looked up. The
		// new BubbleView is read as the last child of the picture frame, which is where the editor
		// puts the bubble just added.
		tap(comment, R.id.rbtn_bubble);
		later(50);
		pickFromGrid(comment, R.id.bubbleViewPager, position);
		type(comment, R.id.editText, text);
		ViewGroup frame = (ViewGroup) comment.findViewById(R.id.rl_picture_layout);
		return (BubbleView) frame.getChildAt(frame.getChildCount() - 1);
	}

	/** Picks the second sticker and waits until its picture shows over the picture; returns its colour. */
	private static int addSticker(CommentActivity comment) throws Exception {
		// Position 1 is the second sticker, whose picture on the server is dc2. Each poll redraws
		// the whole frame and samples the point at 3/10 of its width and height until that point
		// is near dc2's centre colour.
		tap(comment, R.id.rbtn_sticker);
		waitFor("the stickers", () -> comment.findViewById(R.id.ll_sticker).getVisibility() == View.VISIBLE);
		later(50);
		pickFromGrid(comment, R.id.stickerViewPager, 1);
		final int colour = serverColour("dc2");
		final View frame = comment.findViewById(R.id.rl_picture_layout);
		waitFor("the sticker's picture", () -> {
			later(20);
			Bitmap shown = draw(frame);
			return near(shown.getPixel(shown.getWidth() * 3 / 10, shown.getHeight() * 3 / 10), colour);
		});
		return colour;
	}

	/** Taps 发布 and waits until the comment is published and the screen closes with RESULT_OK. */
	private static void publish(CommentActivity comment) {
		// Publishing must show the success toast, finish the editor and set RESULT_OK;
		// returnResult then hands that result back to the full screen.
		tap(comment, R.id.btn_action);
		waitForToast("评论发布成功！");
		assertTrue(comment.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(comment).getResultCode());
	}

	private static JSONArray comments(ComAttentionBean picture) throws Exception {
		// Page 1 of the picture's comments, at most 6; the tests treat index 0 as the comment just
		// sent.
		return new JSONObject(post("getComList", "page=1&pageSize=6&emotionid=" + picture.id)).getJSONArray("objlist");
	}

	// ---- the screens ----

	@Test
	public void fullScreenShowsThePictureAndItsCommentsAndReloadsThemAfterCommenting() throws Exception {
		// The picture and DOUDOU's comment both exist before the full screen opens, so the pager
		// starts with one page.
		ComAttentionBean picture = releaseAsNewUser(FIRST, "午后的猫");
		commentAsDoudou(picture);
		final FullScreenActivity full = openFullScreen(picture);
		assertEquals(mNickname, ((TextView) full.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals("午后的猫", ((TextView) full.findViewById(R.id.tv_content)).getText().toString());
		// A picture released during the test is expected to show the label the app uses for a
		// just-posted time.
		assertEquals("刚刚", ((TextView) full.findViewById(R.id.tv_time)).getText().toString());
		waitFor("the picture", () -> shows(full.findViewById(R.id.iv_picture), FIRST));
		final int doudou = serverColour("dc1");
		// The pager's adapter is set only after the comments load, so the wait checks the adapter
		// before it reads page 0.
		waitFor("豆豆妈's comment", () -> pages(full).getAdapter() != null && shows(pages(full).getChildAt(0), doudou));

		CommentActivity comment = openComment(full, false);
		// Opened from the comment button, the editor is told the type "comment", unlike the reply
		// path.
		assertEquals("comment", comment.getIntent().getStringExtra("type"));
		// Bubble position 1 is com_bubble_2, so the new comment's page is recognised by BUBBLE_2.
		addBubble(comment, 1, "好可爱");
		publish(comment);
		returnResult(full, comment);
		// After the result comes back the list reloads: 2 pages, with the new comment first.
		waitFor("the reloaded comments", () -> pages(full).getAdapter().getCount() == 2 && shows(pages(full).getChildAt(0), BUBBLE_2));
		// one dot a comment
		assertEquals(2, ((ViewGroup) ((ViewGroup) full.findViewById(R.id.convenientBanner)).getChildAt(1)).getChildCount());
	}

	@Test
	public void aReplyRendersTheBubbleUploadsItAndGoesToTheCommenter() throws Exception {
		ComAttentionBean picture = releaseAsNewUser(FIRST, "午后的猫");
		commentAsDoudou(picture);
		final FullScreenActivity full = openFullScreen(picture);
		waitFor("豆豆妈's comment", () -> pages(full).getAdapter() != null);
		// The reply path opens the editor from the comment page shown; the title view must show
		// the reply title.
		CommentActivity reply = openComment(full, true);
		assertEquals("回复", ((TextView) reply.findViewById(R.id.tv_title)).getText().toString());

		addSticker(reply);
		addBubble(reply, 0, "好可爱");
		publish(reply);
		// The reply is stored from the current user to DOUDOU with isreply "1", and its content is
		// the typed text after a prefix that names the user replied to.
		JSONObject sent = comments(picture).getJSONObject(0);
		assertEquals(prefs().getString("userId", ""), sent.getString("fromuserid"));
		assertEquals(DOUDOU, sent.getString("touserid"));
		assertEquals("1", sent.getString("isreply"));
		assertEquals("回复豆豆妈：好可爱", sent.getString("content"));
		// the comment's picture is the bubble, rendered
		Bitmap bubble = BitmapFactory.decodeStream(new URL(server() + sent.getString("url") + ".jpg").openStream());
		assertTrue(near(bubble.getPixel(4, 4), BUBBLE));
	}

	@Test
	@Config(qualifiers = "w360dp-h320dp")
	public void labelDetailShowsTheLabelItsPicturesAndReleasesUnderIt() throws Exception {
		// This test's config overrides the height to 320 dp, so the label page is taller than the
		// screen and can scroll.
		signUpNew();
		// as the hot list's label tap opens it
		Intent open = new Intent(RuntimeEnvironment.getApplication(), LabelDetailActivity.class).putExtra("labelId", "3")
				.putExtra("labelName", "喵星人集合");
		final LabelDetailActivity label = launch(LabelDetailActivity.class, open);
		final GridView grid = (GridView) label.findViewById(R.id.scrollGridView);
		// The label name comes from the server, so the wait also needs at least one grid cell
		// before the explanation is checked.
		waitFor("the label", () -> "喵星人集合".equals(((TextView) label.findViewById(R.id.tv_label_name)).getText().toString())
				&& grid.getCount() > 0);
		assertEquals("分享主子的高冷与呆萌。", ((TextView) label.findViewById(R.id.tv_explanation)).getText().toString());

		// the title bar darkens as the page scrolls up (a short screen, for the page to scroll)
		View titleBar = label.findViewById(R.id.rl_title_bar);
		// At the top of the page the title bar's background colour is fully transparent.
		assertEquals(0, Color.alpha(((ColorDrawable) titleBar.getBackground()).getColor()));
		int top = label.getResources().getDimensionPixelSize(R.dimen.pic_label_detail_top);
		label.findViewById(R.id.scrollView).scrollTo(0, top / 4);
		// Scrolling a quarter of pic_label_detail_top must give an alpha near 0x3F, within 2. That
		// matches alpha rising in proportion to the scroll: 255 / 4 = 63.75, and 0x3F is 63.
		assertEquals(0x3F, Color.alpha(((ColorDrawable) titleBar.getBackground()).getColor()), 2);

		// Releasing from a label page passes the label's id and name on to the editor, so the
		// published picture joins that label.
		EditPicActivity editor = pickPicture(label, R.id.ibtn_release, picture(SECOND));
		assertEquals("3", editor.getIntent().getStringExtra("labelId"));
		assertEquals("喵星人集合", editor.getIntent().getStringExtra("labelName"));
		publishPicture(editor, "喵");
		// A new LabelDetailActivity with the same intent loads from the server again, so the
		// picture just published must be the first cell.
		final LabelDetailActivity again = launch(LabelDetailActivity.class, open);
		final GridView joined = (GridView) again.findViewById(R.id.scrollGridView);
		waitFor("the joined pictures, newest first", () -> joined.getCount() > 0 && shows(cell(joined, 0), SECOND));
		joined.performItemClick(joined.getChildAt(0), 0, 0);
		// A grid tap opens the picture's detail with its id as "imgId"; it must equal the newest
		// picture of this user.
		assertEquals(myNewestPicture().id, follow(again, PicDetailActivity.class).getIntent().getStringExtra("imgId"));
	}

	@Test
	public void picDetailShowsThePictureAndItsOwnersOtherPictures() throws Exception {
		// Releases FIRST and then SECOND; the detail opens on the newest picture, SECOND.
		release(release(signUpNew(), FIRST, "第一张"), SECOND, "第二张");
		// as the label's grid, the news comments and the other pictures open it
		final PicDetailActivity detail = launch(PicDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PicDetailActivity.class).putExtra("imgId", myNewestPicture().id));
		final GridView others = (GridView) detail.findViewById(R.id.scrollGridView);
		// The other-pictures grid must hold only FIRST, so the picture shown is left out of its
		// owner's other pictures.
		waitFor("the picture and the other one", () -> shows(detail.findViewById(R.id.iv_picture), SECOND) && others.getCount() == 1
				&& shows(cell(others, 0), FIRST));
		assertEquals(mNickname, ((TextView) detail.findViewById(R.id.tv_nickname)).getText().toString());
		assertEquals("第二张", ((TextView) detail.findViewById(R.id.tv_content)).getText().toString());

		cell(others, 0).performClick();
		// Tapping another picture finishes this detail and opens a new PicDetailActivity for it,
		// rather than reloading in place.
		assertTrue(detail.isFinishing());
		final PicDetailActivity first = follow(detail, PicDetailActivity.class);
		waitFor("the other picture's detail", () -> "第一张".equals(((TextView) first.findViewById(R.id.tv_content)).getText().toString())
				&& shows(first.findViewById(R.id.iv_picture), FIRST));
	}

	// ---- refusals, and the subscribe toggle ----

	@Test
	public void publishingNeedsABubbleOrAStickerOnThePicture() throws Exception {
		ComAttentionBean picture = releaseAsNewUser(FIRST, "午后的猫");
		CommentActivity comment = openComment(openFullScreen(picture), false);
		tap(comment, R.id.btn_action);
		// With nothing added, publishing is refused with a toast.
		assertEquals("您还没有评论任何内容！", latestToast());
		// a bubble added, then deleted
		addBubble(comment, 0, "好").findViewById(R.id.ibtn_delete).performClick();
		// The toast history is cleared so that the next latestToast can only be a toast shown by
		// the second tap.
		ShadowToast.reset();
		tap(comment, R.id.btn_action);
		assertEquals("您还没有评论任何内容！", latestToast());
		assertFalse(comment.isFinishing());

		// a sticker alone is the comment
		int sticker = addSticker(comment);
		publish(comment);
		JSONArray sent = comments(picture);
		// The sticker alone was published as a single comment, and its uploaded picture's centre
		// must be the sticker's colour.
		assertEquals(1, sent.length());
		Bitmap image = BitmapFactory.decodeStream(new URL(server() + sent.getJSONObject(0).getString("url") + ".jpg").openStream());
		assertTrue(near(image.getPixel(image.getWidth() / 2, image.getHeight() / 2), sticker));
	}

	@Test
	public void subscribeAndUnsubscribeFlipTheIconAndStay() {
		// Each toggle launches the label screen again, so the icon it starts with shows the
		// subscription state the server kept from the step before.
		signUpNew();
		Intent open = new Intent(RuntimeEnvironment.getApplication(), LabelDetailActivity.class).putExtra("labelId", "1")
				.putExtra("labelName", "萌宠日常");
		// pic_subscribe_no's and pic_subscribe_yes's colours; each time the screen opens with what the server keeps
		toggle(open, 0xF5A623, "订阅成功！", 0x4CAF50);
		toggle(open, 0x4CAF50, "取消订阅成功！", 0xF5A623);
		toggle(open, 0xF5A623, "订阅成功！", 0x4CAF50);
	}

	/**
	 * Waits until the icon shows the colour before, taps it and waits for the toast. The icon must
	 * already show the colour after by then, with no further wait.
	 */
	private static void toggle(Intent open, final int before, String toast, int after) {
		final LabelDetailActivity label = launch(LabelDetailActivity.class, open);
		waitFor("the subscribe icon", () -> shows(label.findViewById(R.id.ibtn_action), before));
		tap(label, R.id.ibtn_action);
		waitForToast(toast);
		assertTrue(shows(label.findViewById(R.id.ibtn_action), after));
	}

	// ---- pictures ----

	/** A real small JPEG of this colour in the app's files, for the gallery to hand back. */
	private static String picture(int colour) throws Exception {
		// A 240x240 opaque bitmap of one colour, saved as a quality-90 JPEG named by the colour in
		// hex; for example FIRST is written to 303030.jpg.
		Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF000000 | colour);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), Integer.toHexString(colour) + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getAbsolutePath();
	}

	private static String server() {
		// The app's server base URL from resources; picture names and comment urls are appended to
		// it directly.
		return RuntimeEnvironment.getApplication().getString(R.string.server_url);
	}

	/** The colour of a picture the server has. */
	private static int serverColour(String name) throws Exception {
		// The centre pixel is taken as the picture's colour, since JPEG edges can drift more.
		Bitmap bitmap = BitmapFactory.decodeStream(new URL(server() + name + ".jpg").openStream());
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static View cell(GridView grid, int position) {
		// Each grid cell's picture is the cell's R.id.imageView, not the cell itself.
		return grid.getChildAt(position).findViewById(R.id.imageView);
	}

	/** The view (an image view, or one with a picture as its background) shows a picture of this colour. */
	private static boolean shows(View view, int colour) {
		// An ImageView's drawable is used when it has one, otherwise the background. Anything that
		// is not a BitmapDrawable counts as not showing yet, so polling callers keep waiting until
		// the picture has loaded.
		Drawable d = view instanceof ImageView && ((ImageView) view).getDrawable() != null ? ((ImageView) view).getDrawable()
				: view.getBackground();
		if (!(d instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
		return near(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2), colour);
	}

	private static Bitmap draw(View view) {
		// Renders the view at its laid-out size into a new bitmap, so it is only called on views
		// that have been laid out.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	private static boolean near(int colour, int rgb) {
		// Each of red, green and blue must differ by less than 24, and alpha is ignored; this
		// absorbs JPEG and scaling error. For example 0x303030 is near 0x3A2B30, whose red differs
		// by 10 and green by 5.
		return Math.abs(Color.red(colour) - Color.red(rgb)) < 24 && Math.abs(Color.green(colour) - Color.green(rgb)) < 24
				&& Math.abs(Color.blue(colour) - Color.blue(rgb)) < 24;
	}
}
