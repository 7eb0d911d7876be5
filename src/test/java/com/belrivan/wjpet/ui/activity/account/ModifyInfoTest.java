/*
 * Drives ModifyInfoActivity, the profile form opened from MyActivity, against StandInServer. It
 * covers filling the fields from the profile, wheel pickers that set both the button text and its
 * tag, rows that depend on the breed, the avatar path from image chooser through crop to upload,
 * saving, and the required-field toasts. openForm sets the my field and reopen reuses it, so
 * reopen works only after openForm in the same test. A media-store provider and JPEGs written with
 * ImageIO supply the picture for the avatar test.
 */
package com.belrivan.wjpet.ui.activity.account;

import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.idle;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.later;
import static com.belrivan.wjpet.AppDriver.latestToast;
import static com.belrivan.wjpet.AppDriver.newPhone;
import static com.belrivan.wjpet.AppDriver.prefs;
import static com.belrivan.wjpet.AppDriver.settle;
import static com.belrivan.wjpet.AppDriver.signUp;
import static com.belrivan.wjpet.AppDriver.tap;
import static com.belrivan.wjpet.AppDriver.type;
import static com.belrivan.wjpet.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;
import com.belrivan.wjpet.network.RequestUtil;
import com.belrivan.wjpet.ui.activity.my.MyActivity;
import com.belrivan.wjpet.ui.fragment.dialog.WheelDialog;
import com.dalvoza.android.image.MultiImageSelectorActivity;
import com.dalvoza.android.views.wheel.AbWheelAdapter;
import com.dalvoza.android.views.wheel.AbWheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The profile form (ModifyInfoActivity) against the stand-in server, for users who signed up through the app. */
@RunWith(RobolectricTestRunner.class)
public class ModifyInfoTest {
	/**
	 * The profile screen reached by openForm; reopen taps its profile row again, so this field
	 * must be set first.
	 */
	private MyActivity my;

	@Before
	public void setUp() {
		AppDriver.freshStart();
	}

	@After
	public void tearDown() {
		AppDriver.dropReplies();
	}

	/** Signs a user up and opens the form from the profile row of "my" screen; returns once the form is loaded. */
	private ModifyInfoActivity openForm(String nickname) {
		Activity main = signUp(newPhone(), "pw", nickname);
		tap(main, R.id.btn_my);
		my = follow(main, MyActivity.class);
		return reopen();
	}

	/**
	 * Opens the form from my, waits until both the nickname field is filled and the profile is
	 * cached, then settles, so assertions never see a half-loaded form.
	 */
	private ModifyInfoActivity reopen() {
		tap(my, R.id.ll_user_info);
		ModifyInfoActivity form = follow(my, ModifyInfoActivity.class);
		waitFor("the profile", () -> text(form, R.id.et_nickname).length() > 0 && prefs().getUserInfo() != null);
		settle();
		return form;
	}

	/**
	 * Works for buttons too, since Button extends TextView.
	 */
	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns one of View's VISIBLE, INVISIBLE or GONE constants.
	 */
	private static int shown(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** Opens a button's picker, turns its wheels (province then city for the city picker) to the items, confirms. */
	private static void pick(ModifyInfoActivity form, int buttonId, String... items) {
		// The picker is a dialog fragment tagged ModifyInfoActivity. Two items select the city
		// picker's two wheels, province then city, and one item selects the single wheel.
		tap(form, buttonId);
		View dialog = form.getSupportFragmentManager().findFragmentByTag("ModifyInfoActivity").getView();
		int[] wheels = items.length == 2 ? new int[] {R.id.wheelView1, R.id.wheelView2} : new int[] {R.id.wheelView};
		for (int w = 0; w < items.length; w++) {
			AbWheelView wheel = (AbWheelView) dialog.findViewById(wheels[w]);
			AbWheelAdapter adapter = wheel.getAdapter();
			int i = 0;
			// An item matches when it equals the wanted text or ends in a dash followed by it; for
			// the wanted 12, both 12 and x-12 match. The scan stops at the first match.
			while (i < adapter.getItemsCount() && !adapter.getItem(i).equals(items[w]) && !adapter.getItem(i).endsWith("-" + items[w])) {
				i++;
			}
			// Running past the last item means there was no match, and the failure names the
			// wanted item.
			assertTrue(items[w] + " is not in the picker", i < adapter.getItemsCount());
			wheel.setCurrentItem(i);
		}
		// Confirm applies the wheel choices, and idle lets the main looper run what the click
		// posted before the buttons are read.
		dialog.findViewById(R.id.btn_confirm).performClick();
		idle();
	}

	/**
	 * Checks the shown text and the tag, which holds the chosen id. The tag is compared with
	 * equals, so a String tag matches only a String.
	 */
	private static void assertButton(Activity a, int id, String text, Object tag) {
		assertEquals(text, text(a, id));
		assertEquals(tag, a.findViewById(id).getTag());
	}

	@Test
	public void openingFillsTheFormAndCachesTheProfile() {
		ModifyInfoActivity form = openForm("阿福");
		// The nickname from sign-up fills both the field and the cached profile; no city or age
		// was set, so those buttons are empty.
		assertEquals("阿福", text(form, R.id.et_nickname));
		assertEquals("阿福", prefs().getUserInfo().nickname);
		assertEquals("", text(form, R.id.btn_city));
		assertEquals("", text(form, R.id.btn_age));
		// no breed yet: no types to pick and no dog food row
		assertEquals(View.GONE, shown(form, R.id.rl_type));
		assertEquals(View.GONE, shown(form, R.id.rl_food_brands));
		// The action button stays hidden until something on the form changes.
		assertEquals(View.GONE, shown(form, R.id.btn_action));
	}

	@Test
	public void pickersFillTheButtonsAndABreedReloadsTheTypes() {
		ModifyInfoActivity form = openForm("豆豆");
		pick(form, R.id.btn_race, "狗狗");
		// Choosing the dog breed loads its types from the server, so the test waits for the type
		// row. The food-brand row and the action button show along with it.
		waitFor("the dog types", () -> shown(form, R.id.rl_type) == View.VISIBLE);
		assertEquals(View.VISIBLE, shown(form, R.id.rl_food_brands));
		assertEquals(View.VISIBLE, shown(form, R.id.btn_action));
		pick(form, R.id.btn_type, "柯基");
		pick(form, R.id.btn_city, "广东省", "深圳市");
		pick(form, R.id.btn_age, "6月");
		pick(form, R.id.btn_weight, "12");
		pick(form, R.id.btn_food_brands, "冠能");
		assertButton(form, R.id.btn_race, "狗狗", "1");
		assertButton(form, R.id.btn_type, "柯基", "103");
		assertButton(form, R.id.btn_city, "深圳市", "4403");
		assertEquals("6月", text(form, R.id.btn_age));
		// The weight 12 is shown as 12kg, and unlike the other pickers its tag is not checked.
		assertEquals("12kg", text(form, R.id.btn_weight));
		assertButton(form, R.id.btn_food_brands, "冠能", "2");

		// Switching to cat hides the dog-food row at once; settle lets the cat types arrive before
		// the type picker opens.
		pick(form, R.id.btn_race, "猫咪");
		assertEquals(View.GONE, shown(form, R.id.rl_food_brands));
		settle();
		pick(form, R.id.btn_type, "布偶猫");
		assertButton(form, R.id.btn_type, "布偶猫", "203");
	}

	@Test
	public void aPickWithNoProfileFillsItsOwnButton() {
		// no one logged in: the profile request fails and no profile is cached
		ModifyInfoActivity form = launch(ModifyInfoActivity.class);
		// Settling lets the failing profile request finish before the picker opens.
		settle();
		tap(form, R.id.btn_age);
		// a second picker made meanwhile for another button
		WheelDialog.newInstance("选择体重", (Button) form.findViewById(R.id.btn_weight));
		// The dialog found by the tag is still the age picker, so confirming it must change only
		// the age button.
		View dialog = form.getSupportFragmentManager().findFragmentByTag("ModifyInfoActivity").getView();
		((AbWheelView) dialog.findViewById(R.id.wheelView)).setCurrentItem(0);
		dialog.findViewById(R.id.btn_confirm).performClick();
		idle();
		// The first age item fills btn_age, the weight button stays empty, and the action button
		// shows even though no profile was loaded.
		assertEquals(form.getResources().getStringArray(R.array.pet_age_array)[0], text(form, R.id.btn_age));
		assertEquals("", text(form, R.id.btn_weight));
		assertEquals(View.VISIBLE, shown(form, R.id.btn_action));
	}

	@Test
	public void aNewAvatarIsPickedCroppedUploadedAndSaved() throws Exception {
		ModifyInfoActivity form = openForm("球球");
		// a picture on the device, in the host's media store on mounted storage
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "dog.jpg");
		photo.getParentFile().mkdirs();
		// The file holds a real 24 by 24 JPEG, the width the avatar check later expects.
		Files.write(photo.toPath(), jpeg(0x3366CC));
		// Every query to the media store authority gets the one-row cursor from MediaStoreWith.
		ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreWith(photo));
		// The image-reading permission is granted before the chooser opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_MEDIA_IMAGES");

		tap(form, R.id.circleImageView);
		// The avatar tap starts the chooser for a result. Robolectric only records started
		// activities, so the test launches the chooser itself from the captured intent.
		IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
		MultiImageSelectorActivity selector = launch(MultiImageSelectorActivity.class, chooser.intent);
		ViewGroup content = (ViewGroup) selector.findViewById(android.R.id.content);
		// The grid is found by position, as the first child of the content view's first child, so
		// a layout change there breaks this lookup.
		GridView grid = (GridView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1); // cell 0 is the camera
		// Picking one image finishes the chooser, and its result code and intent are handed back
		// to the form.
		assertTrue(selector.isFinishing());
		shadowOf(form).receiveResult(chooser.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());

		// the host's crop screen writes the square picture where it was asked to
		IntentForResult crop = shadowOf(form).getNextStartedActivityForResult();
		// The crop must come with request code 1003 and the picked file's uri as its data.
		assertEquals(1003, crop.requestCode);
		assertEquals(Uri.fromFile(photo), crop.intent.getData());
		byte[] cropped = jpeg(0xCC3333);
		// The output extra names where the crop result must go. Writing the second JPEG there
		// plays the crop, and RESULT_OK with no intent lets the form take that file.
		Files.write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()).toPath(), cropped);
		shadowOf(form).receiveResult(crop.intent, Activity.RESULT_OK, null);
		// The action button showing is taken as the end of the upload.
		waitFor("the upload", () -> shown(form, R.id.btn_action) == View.VISIBLE);

		// A city is required for saving, so one is picked before the action button is tapped.
		pick(form, R.id.btn_city, "北京市", "北京市");
		tap(form, R.id.btn_action);
		waitFor("the save", form::isFinishing);

		ModifyInfoActivity again = reopen();
		// the app caches the profile on a thread of its own
		waitFor("the cached avatar", () -> prefs().getUserInfo().headicon != null && !prefs().getUserInfo().headicon.isEmpty());
		String headicon = prefs().getUserInfo().headicon;
		// The cached headicon is joined to the server url with .jpg appended. The fetched file
		// must be byte for byte the cropped JPEG, so the upload sent the file unchanged.
		try (InputStream in = new URL(RequestUtil.getServerUrl() + headicon + ".jpg").openStream()) {
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0; ) {
				got.write(b);
			}
			assertArrayEquals(cropped, got.toByteArray());
		}
		ImageView avatar = (ImageView) again.findViewById(R.id.circleImageView);
		// The reopened form must show the avatar as a bitmap 24 pixels wide, the size of the
		// uploaded picture.
		waitFor("the avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 24);
	}

	@Test
	public void savingSendsTheFormAndReturnsOk() {
		ModifyInfoActivity form = openForm("毛毛");
		type(form, R.id.et_nickname, "毛毛二号");
		// The button is checked only after 1.5 s of app time following the typing.
		later(1500);
		assertEquals(View.VISIBLE, shown(form, R.id.btn_action));
		// this user signed up with no breed
		pick(form, R.id.btn_city, "浙江省", "杭州市");
		tap(form, R.id.btn_action);
		waitFor("the save", form::isFinishing);
		// Saving closes the form with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());

		// Reopening waits for the profile again, so the new nickname and the city with its tag
		// show that the save reached the server.
		ModifyInfoActivity again = reopen();
		assertEquals("毛毛二号", text(again, R.id.et_nickname));
		assertButton(again, R.id.btn_city, "杭州市", "3301");
	}

	@Test
	public void theFormRefusesMissingFields() {
		ModifyInfoActivity form = openForm("点点");
		// The checks run in a fixed order (nickname, city, then a dog's age, weight and food
		// brand), and each tap shows only the first missing field.
		type(form, R.id.et_nickname, "");
		tap(form, R.id.btn_action);
		assertEquals("请输入昵称！", latestToast());
		type(form, R.id.et_nickname, "点点");
		tap(form, R.id.btn_action);
		assertEquals("请选择所在城市！", latestToast());

		// a dog also needs its age, weight and food brand
		pick(form, R.id.btn_city, "四川省", "成都市");
		pick(form, R.id.btn_race, "狗狗");
		tap(form, R.id.btn_action);
		assertEquals("请选择年龄！", latestToast());
		pick(form, R.id.btn_age, "3月");
		tap(form, R.id.btn_action);
		assertEquals("请选择体重！", latestToast());
		pick(form, R.id.btn_weight, "8");
		tap(form, R.id.btn_action);
		assertEquals("请选择狗粮品牌！", latestToast());
		// After settling, none of the refusals may have closed the form.
		settle();
		assertFalse(form.isFinishing());
	}

	/**
	 * Builds a 24 by 24 JPEG of one colour. The loop walks the pixels row by row, with i % 24 as
	 * the column and i / 24 as the row; for example, i = 25 sets column 1, row 1.
	 */
	private static byte[] jpeg(int rgb) throws Exception {
		BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 24 * 24; i++) {
			img.setRGB(i % 24, i / 24, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** The host's media store, holding one picture. */
	private static class MediaStoreWith extends ContentProvider {
		private final File photo;

		MediaStoreWith(File photo) {
			this.photo = photo;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query, whatever its uri, projection, selection or order, gets a new cursor
			// with one row holding the photo's absolute path in the DATA column.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {photo.getAbsolutePath()});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as JPEG.
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Nothing is stored, and null reports that no row was made.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
