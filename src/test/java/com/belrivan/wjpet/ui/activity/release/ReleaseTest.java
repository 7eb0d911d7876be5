/*
 * Tests releasing a picture under Robolectric with native graphics on a 360x640 dp screen. The
 * path runs from the main screen's entry through the gallery answer, the editor's stickers,
 * bubbles and labels, and the upload screen, to the main screen and the user's profile. setUp
 * writes a solid PICKED JPEG for the gallery to hand back, and checks on the rendered and uploaded
 * pictures are colour checks: near, count, stickerPixel and centre. Results are checked on both
 * sides, in the app's intents, broadcasts and views, and on the server through post and plain
 * GETs. ShareSDK is reset for each test so that getLastShareParams shows only what that test
 * shared.
 */
package com.belrivan.wjpet.ui.activity.release;

import static com.belrivan.wjpet.AppDriver.answerPick;
import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.idle;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.later;
import static com.belrivan.wjpet.AppDriver.newPhone;
import static com.belrivan.wjpet.AppDriver.post;
import static com.belrivan.wjpet.AppDriver.prefs;
import static com.belrivan.wjpet.AppDriver.signUp;
import static com.belrivan.wjpet.AppDriver.tap;
import static com.belrivan.wjpet.AppDriver.type;
import static com.belrivan.wjpet.AppDriver.waitFor;
import static com.belrivan.wjpet.AppDriver.waitForNextScreen;
import static com.belrivan.wjpet.AppDriver.waitForUpload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.ui.activity.MainActivity;
import com.belrivan.wjpet.ui.activity.account.LoginActivity;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.dalvoza.android.image.MultiImageSelectorActivity;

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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;

/** Releasing a picture: the main screen's entry, decorating, upload and publish, share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class ReleaseTest {
	/** The picked picture's colour, com_bubble_1's and label_bg_right's. */
	private static final int PICKED = 0x303030, BUBBLE = 0xFFF59D, LABEL = 0x455A64;

	/**
	 * Absolute path of the picked JPEG that setUp writes; the tests expect it back unchanged when
	 * nothing was added.
	 */
	private String mPickedPath;

	@Before
	public void setUp() throws Exception {
		AppDriver.freshStart();
		// Without this reset, share params left by an earlier test could satisfy or break the null
		// checks.
		ShareSDK.reset();
		// a phone's shared storage, where the editor saves the decorated picture
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// a real small JPEG in the app's files, for the gallery to hand back
		Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
		picture.eraseColor(0xFF000000 | PICKED);
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		mPickedPath = file.getAbsolutePath();
	}

	@After
	public void tearDown() {
		AppDriver.dropReplies();
	}

	/** Taps 发布 on the main screen and answers the gallery with the picture; returns the edit screen. */
	private EditPicActivity pickPicture(Activity main) {
		// Checks the gallery request before answering it: camera shown and select_count_mode 0.
		// answerPick returns the editor the picked picture opens.
		tap(main, R.id.btn_release);
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(MultiImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
		assertTrue(pick.getBooleanExtra("show_camera", false));
		assertEquals(0, pick.getIntExtra("select_count_mode", -1));
		return answerPick(main, pick, mPickedPath);
	}

	/**
	 * Signs up a new user and goes straight to the editor with the picked picture.
	 */
	private EditPicActivity openEditor() {
		String phone = newPhone();
		return pickPicture(signUp(phone, "pw123", "小七" + phone.substring(7)));
	}

	/** The view of a page of one of the editor's tabs. */
	private static View page(EditPicActivity editor, int pagerId, int page) {
		// FragmentPagerAdapter tags pages "android:switcher:<pager id>:<position>"; the page's
		// fragment must already exist, or getView is reached on null.
		return editor.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + page).getView();
	}

	private static void pickFromGrid(EditPicActivity editor, int pagerId, int page, int position) {
		GridView grid = (GridView) page(editor, pagerId, page).findViewById(R.id.gridView);
		grid.performItemClick(grid.getChildAt(position), position, position);
		idle();
	}

	/**
	 * Clicks the label at this position in the first label page's flow layout, then idles so the
	 * label is added before the caller continues.
	 */
	private static void pickLabel(EditPicActivity editor, int position) {
		((ViewGroup) page(editor, R.id.labelViewPager, 0).findViewById(R.id.flowLayout)).getChildAt(position).performClick();
		idle();
	}

	private static void openTab(EditPicActivity editor, int tabId, final int panelId) {
		// The tab's panel must be visible, and later(50) gives its pager time to create page
		// fragments before page() looks them up.
		tap(editor, tabId);
		waitFor("the tab's list", () -> editor.findViewById(panelId).getVisibility() == View.VISIBLE);
		later(50);
	}

	/** Picks the sticker at this place of the list and waits until it shows; returns its colour. */
	private static int addSticker(EditPicActivity editor, int page, int position) throws Exception {
		// The sticker pager is moved to the page first, so that page's fragment exists.
		openTab(editor, R.id.rbtn_sticker, R.id.ll_sticker);
		editor.<android.support.v4.view.ViewPager>findViewById(R.id.stickerViewPager).setCurrentItem(page);
		later(50);
		pickFromGrid(editor, R.id.stickerViewPager, page, position);
		// Sticker pictures on the server are numbered four to a page from 1: page 0 position 1 is
		// dc2, and page 1 position 0 is dc5.
		final int colour = centre(fetch("dc" + (page * 4 + position + 1) + ".jpg"));
		final View frame = editor.findViewById(R.id.rl_picture_layout);
		waitFor("the sticker's picture", () -> {
			later(20);
			return near(stickerPixel(draw(frame)), colour);
		});
		return colour;
	}

	/** Adds a sticker, a bubble with text over it and the label 喵星人集合 (id 3); returns the sticker's colour. */
	private static int decorate(EditPicActivity editor) throws Exception {
		// The sticker is added first, and the bubble and label later; assertDecorated then expects
		// each of them on the composed picture.
		int sticker = addSticker(editor, 0, 1);
		openTab(editor, R.id.rbtn_bubble, R.id.ll_bubble);
		pickFromGrid(editor, R.id.bubbleViewPager, 0, 0);
		type(editor, R.id.editText, "晒太阳");
		openTab(editor, R.id.rbtn_label, R.id.ll_label);
		pickLabel(editor, 2);
		return sticker;
	}

	/** Taps 完成 and returns the upload screen's intent. */
	private static Intent complete(EditPicActivity editor) {
		// later(300) lets the editor compose the picture before waiting for the next screen.
		// peekNextStartedActivity leaves the intent queued, so follow can still open the upload
		// screen.
		tap(editor, R.id.btn_action);
		later(300);
		waitForNextScreen(editor);
		return shadowOf(editor).peekNextStartedActivity();
	}

	/** Asserts the picture is the picked one with the sticker, the bubble and the label on it. */
	private static void assertDecorated(Bitmap picture, int sticker) {
		// A corner pixel must still be the picked picture, the sticker point its colour, and more
		// than 1000 and 100 pixels must be near the bubble and label colours.
		assertTrue(near(picture.getPixel(2, 2), PICKED));
		assertTrue(near(stickerPixel(picture), sticker));
		assertTrue(count(picture, BUBBLE) > 1000);
		assertTrue(count(picture, LABEL) > 100);
	}


	// ---- releasing a picture ----

	@Test
	public void releaseAsksForLoginThenOpensTheEditorWithThePickedPicture() {
		// Without a signed-in user, release leads to login instead of the gallery.
		Activity main = launch(MainActivity.class);
		tap(main, R.id.btn_release);
		follow(main, LoginActivity.class);

		EditPicActivity editor = openEditor();
		assertEquals(mPickedPath, editor.getIntent().getStringExtra("imgPath"));
		// Opened from the main screen, the editor has no label to join.
		assertFalse(editor.getIntent().hasExtra("labelId"));
	}

	@Test
	public void completeComposesWhatWasAddedOrPassesTheOriginal() throws Exception {
		EditPicActivity editor = openEditor();
		Intent plain = complete(editor);
		// Consumes the plain intent, so the next complete peeks at the decorated one rather than
		// this one.
		shadowOf(editor).getNextStartedActivity();
		assertEquals(UploadPicActivity.class.getName(), plain.getComponent().getClassName());
		assertEquals(mPickedPath, plain.getStringExtra("imgPath"));
		assertFalse(plain.hasExtra("labelId"));

		int sticker = decorate(editor);
		Intent decorated = complete(editor);
		assertEquals("3", decorated.getStringExtra("labelId"));
		String composed = decorated.getStringExtra("imgPath");
		// A decorated picture is composed into a new file under the public Pictures directory
		// instead of passing the original.
		assertTrue(composed.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
		assertDecorated(BitmapFactory.decodeFile(composed), sticker);
	}

	@Test
	public void publishTellsTheFeedAndThePictureIsInMyProfile() throws Exception {
		EditPicActivity editor = openEditor();
		int sticker = decorate(editor);
		complete(editor);
		// waitForUpload makes sure the picture is on the server before the description is typed
		// and release is tapped.
		UploadPicActivity upload = waitForUpload(follow(editor, UploadPicActivity.class));
		type(upload, R.id.et_theme_des, "午后的猫");
		final int[] released = {0};
		// Counts RELEASE broadcasts sent while the upload screen releases; exactly one is
		// expected.
		LocalBroadcastManager.getInstance(upload).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				released[0]++;
			}
		}, new IntentFilter("com.belrivan.wjpet.action.RELEASE"));
		tap(upload, R.id.ll_release);
		waitForNextScreen(upload);
		Activity main = follow(upload, MainActivity.class);
		// The main screen is started with fromTag "uploadPic".
		assertEquals("uploadPic", main.getIntent().getStringExtra("fromTag"));
		// LocalBroadcastManager delivers through the main looper, so idle runs the receiver before
		// the count is checked.
		idle();
		assertEquals(1, released[0]);
		assertTrue(upload.isFinishing());

		// my profile's list (the server's userEmotionList) holds it, with its picture
		JSONArray mine = new JSONObject(post("userEmotionList", "userid=" + prefs().getString("userId", "") + "&page=1&pageSize=10"))
				.getJSONArray("objlist");
		// The new user has only this picture, carrying the typed description and label id 3.
		assertEquals(1, mine.length());
		JSONObject picture = mine.getJSONObject(0);
		assertEquals("午后的猫", picture.getString("name"));
		assertEquals("3", picture.getString("activitylabelid"));
		assertDecorated(decode(fetch(picture.getString("url") + ".jpg")), sticker);

		// and my profile shows it
		tap(main, R.id.btn_my);
		MyActivity my = follow(main, MyActivity.class);
		// The profile loads its list asynchronously, so each poll waits 20 ms and looks for a
		// content view with the description.
		waitFor("the post in my profile", () -> {
			later(20);
			TextView name = (TextView) my.findViewById(R.id.tv_content);
			return name != null && "午后的猫".contentEquals(name.getText());
		});
	}

	@Test
	public void shareSendsTheUploadedPicture() throws Exception {
		EditPicActivity editor = openEditor();
		complete(editor);
		UploadPicActivity upload = follow(editor, UploadPicActivity.class);
		type(upload, R.id.et_theme_des, "看我");
		// before the upload has ended there is no picture to share yet
		tap(upload, R.id.ibtn_weibo);
		// Tapping share while the upload is still running must not reach ShareSDK.
		assertNull(ShareSDK.getLastShareParams());
		waitForUpload(upload);

		tap(upload, R.id.ibtn_weibo);
		Platform.ShareParams weibo = ShareSDK.getLastShareParams();
		assertEquals("看我", weibo.getText());
		// No decoration was added, so the shared image is the uploaded picked picture and its
		// centre must be PICKED.
		assertTrue(near(centre(fetchUrl(weibo.getImageUrl())), PICKED));

		tap(upload, R.id.ibtn_wechat);
		Platform.ShareParams wechat = ShareSDK.getLastShareParams();
		assertEquals("旺角", wechat.getTitle());
		assertTrue(near(centre(fetchUrl(wechat.getUrl())), PICKED));
	}

	@Test
	public void aLabelDraggedRightHasItsTextLeftOfTheDotAndHeldStillIsDeleted() {
		EditPicActivity editor = openEditor();
		openTab(editor, R.id.rbtn_label, R.id.ll_label);
		// Label position 2 is the same label that decorate adds.
		pickLabel(editor, 2);
		ViewGroup frame = editor.findViewById(R.id.rl_picture_layout);
		// The label just added is the frame's last child.
		View label = frame.getChildAt(frame.getChildCount() - 1);
		// A 100 px drag to the right over 50 ms; the label then lays its text out to the left of
		// its dot.
		touch(label, 100, 50);
		waitFor("the text left of the dot", () -> {
			later(20);
			return label.findViewById(R.id.textView).getRight() <= label.findViewById(R.id.imageView).getLeft();
		});
		// held still for 1.6 s: deleted, so nothing is left to compose
		touch(label, 0, 1600);
		assertNull(label.getParent());
		Intent plain = complete(editor);
		// With the label gone, complete passes the original file and no label id.
		assertEquals(mPickedPath, plain.getStringExtra("imgPath"));
		assertFalse(plain.hasExtra("labelId"));
	}

	/** A finger down on the view, moved {@code dx} px right {@code ms} later, and lifted. */
	private static void touch(View view, float dx, long ms) {
		// All three events share down time t and the same y. The move and the up happen ms later,
		// at x = 10 + dx in the view's own coordinates.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_MOVE, 10 + dx, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 10 + dx, 10, 0));
		idle();
	}

	// ---- refusals and paging ----

	@Test
	public void oneOfEachAndSharingNeedsADescription() throws Exception {
		EditPicActivity editor = openEditor();
		// After decorate, one label, one sticker and one bubble are on the picture; each second
		// choice is refused with its own toast.
		decorate(editor);
		openTab(editor, R.id.rbtn_label, R.id.ll_label);
		pickLabel(editor, 0);
		assertEquals("只能添加一个标签！", AppDriver.latestToast());
		openTab(editor, R.id.rbtn_sticker, R.id.ll_sticker);
		pickFromGrid(editor, R.id.stickerViewPager, 0, 0);
		assertEquals("只能选择一张贴纸！", AppDriver.latestToast());
		openTab(editor, R.id.rbtn_bubble, R.id.ll_bubble);
		pickFromGrid(editor, R.id.bubbleViewPager, 0, 1);
		assertEquals("只能添加一个气泡！", AppDriver.latestToast());

		complete(editor);
		UploadPicActivity upload = waitForUpload(follow(editor, UploadPicActivity.class));
		// Each of the three share buttons refuses without a description, and nothing reaches
		// ShareSDK.
		for (int id : new int[]{R.id.ibtn_weibo, R.id.ibtn_qzone, R.id.ibtn_wechat}) {
			tap(upload, id);
			assertEquals("请添加主题描述！", AppDriver.latestToast());
		}
		assertNull(ShareSDK.getLastShareParams());
	}

	@Test
	public void aStickerFromTheSecondPageShows() throws Exception {
		// the fifth sticker's own picture shows over the picture (addSticker waits for it)
		addSticker(openEditor(), 1, 0);
	}

	// ---- pictures ----

	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** A point on the sticker (placed in the middle, half the side) away from the label and bubble. */
	private static int stickerPixel(Bitmap picture) {
		// The point at 3/10 of width and height, which the existing comment places on the sticker
		// away from the label and bubble.
		return picture.getPixel(picture.getWidth() * 3 / 10, picture.getHeight() * 3 / 10);
	}

	private static int centre(byte[] image) {
		Bitmap bitmap = decode(image);
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	private static Bitmap decode(byte[] image) {
		// fetchUrl gives null for a non-200 reply, so a missing picture fails here with a clear
		// assertion instead of a decode error.
		assertNotNull(image);
		return BitmapFactory.decodeByteArray(image, 0, image.length);
	}

	private static boolean near(int colour, int rgb) {
		return Math.abs(Color.red(colour) - Color.red(rgb)) < 24 && Math.abs(Color.green(colour) - Color.green(rgb)) < 24
				&& Math.abs(Color.blue(colour) - Color.blue(rgb)) < 24;
	}

	private static int count(Bitmap picture, int rgb) {
		// Counts pixels near this colour across the whole bitmap; assertDecorated uses it as a
		// rough area for the bubble and the label.
		int n = 0;
		for (int y = 0; y < picture.getHeight(); y++) {
			for (int x = 0; x < picture.getWidth(); x++) {
				n += near(picture.getPixel(x, y), rgb) ? 1 : 0;
			}
		}
		return n;
	}

	// ---- the server, as any client reaches it ----

	private static String server() {
		return RuntimeEnvironment.getApplication().getString(R.string.server_url);
	}

	private static byte[] fetch(String name) throws Exception {
		return fetchUrl(server() + name);
	}

	/** The body of a GET, or null when the server has no such thing. */
	private static byte[] fetchUrl(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Any status other than 200 gives null; a caller that decodes the result runs it through
		// decode, which asserts it is not null.
		if (c.getResponseCode() != 200) {
			return null;
		}
		return readAll(c.getInputStream());
	}


	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// read returns -1 at the end of the stream, which ends the loop; with an 8192-byte buffer
		// it does not return 0 here.
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
