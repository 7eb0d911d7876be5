/*
 * Drives the app's start from the activity the package manager resolves as the launcher. The
 * splash hands over to the guide pager on a first start, and to MainActivity once the isFirstStart
 * preference is false. Each test begins with AppDriver.freshStart and ends by dropping queued
 * replies. Screen changes are checked only after the test advances app time with later.
 */
package com.belrivan.wjpet.ui.activity;

import static com.belrivan.wjpet.AppDriver.follow;
import static com.belrivan.wjpet.AppDriver.launch;
import static com.belrivan.wjpet.AppDriver.later;
import static com.belrivan.wjpet.AppDriver.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrivan.wjpet.AppDriver;
import com.belrivan.wjpet.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/** The start: the manifest's launcher, the guide on a first start, the main screen after it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		AppDriver.freshStart();
	}

	@After
	public void tearDown() {
		AppDriver.dropReplies();
	}

	/** The manifest's launcher activity, as the system would find it. */
	@SuppressWarnings("unchecked")
	private Activity startLauncher() throws Exception {
		// Resolving by action, launcher category and this app's package finds the activity the
		// manifest marks as launcher, so the test follows the manifest rather than a fixed class.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
		// Exactly one launcher activity must resolve; a second launcher entry in the manifest
		// fails here.
		assertEquals(1, found.size());
		// The resolved class name is loaded by reflection, hence the unchecked cast to an Activity
		// subclass.
		return launch((Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name));
	}

	@Test
	public void firstStartShowsTheGuideThenMain() throws Exception {
		Activity splash = startLauncher();
		assertEquals(SplashScreenActivity.class, splash.getClass());
		// The next screen is only looked for after two seconds of app time have passed on the
		// splash.
		later(2000);
		GuidePageTabsActivity guide = follow(splash, GuidePageTabsActivity.class);
		assertTrue(splash.isFinishing());

		((ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(2);
		// After the pager is moved to its third page (index 2), half a second passes before the
		// guide must have opened MainActivity.
		later(500);
		follow(guide, MainActivity.class);
		// The guide's hand-off must clear the flag; the default true makes a missing key fail the
		// assertion as well.
		assertFalse(prefs().getBoolean("isFirstStart", true));
	}

	@Test
	public void laterStartGoesStraightToMain() throws Exception {
		// With the flag already false, the splash skips the guide.
		prefs().setBoolean("isFirstStart", false);
		Activity splash = startLauncher();
		later(2000);
		follow(splash, MainActivity.class);
	}

	@Test
	public void backOnTheSplashLeavesTheApp() throws Exception {
		Activity splash = startLauncher();
		// Back is pressed before the two seconds pass; once screens are closed and the delay has
		// elapsed, the splash must not have started anything.
		splash.onBackPressed();
		AppDriver.closeScreens();
		later(2000);
		assertNull(shadowOf(splash).getNextStartedActivity());
	}

	/** On the narrowest screen, 320 dp, each label of the bottom bar shows whole on one line. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w320dp-h470dp")
	public void theBottomBarLabelsShowWholeAt320dp() {
		prefs().setBoolean("isFirstStart", false);
		ViewGroup bar = (ViewGroup) launch(MainActivity.class).findViewById(R.id.ll_tabs);
		// Every child of ll_tabs is cast to TextView, so a child of another type fails the test.
		for (int i = 0; i < bar.getChildCount(); i++) {
			TextView label = (TextView) bar.getChildAt(i);
			String text = label.getText().toString();
			// Each label's message is its own text, and three checks apply: one line, no
			// ellipsized characters on it, and a drawn width inside the view width less both
			// paddings. For example, a 64 px label with 4 px padding on each side allows at most
			// 56 px of text.
			assertEquals(text, 1, label.getLineCount());
			assertEquals(text, 0, label.getLayout().getEllipsisCount(0));
			assertTrue(text, label.getLayout().getLineWidth(0) <= label.getWidth() - label.getTotalPaddingLeft() - label.getTotalPaddingRight());
		}
	}
}
