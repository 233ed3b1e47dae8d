/*
 * Robolectric test of the app start. The manifest's launcher intent opens the splash, which shows
 * the installed version, starts the notification service and, after a delay, opens the guide or
 * the tab host. The splash helper runs twice in one test: the first pass goes through the guide to
 * the tabs, and the second, in the same app state, must go straight to the tabs.
 */
package com.rt.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardserver.CardServer;

/** Splash with version and notification service, guide on the first run, tabs later. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private CardServer server;

	@Before
	public void setUp() throws Exception {
		// A fresh backend per test, which also clears the static login state.
		server = TestSupport.backend();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Launches from the launcher intent and checks the version label and the started service. It
	 * then idles the looper 1.5 s so the splash's delayed step fires, and returns the activity
	 * intent it started.
	 */
	private Intent splash() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.rt.main");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		assertEquals("当前版本：1.0", ((TextView) splash.findViewById(R.id.versionNumber)).getText().toString());
		assertEquals(NotificationService.class.getName(),
				shadowOf(splash).getNextStartedService().getComponent().getClassName());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		return shadowOf(splash).getNextStartedActivity();
	}

	@Test
	public void firstRunShowsGuideThenTabsLaterRunsGoStraightToTabs() {
		Intent guide = splash();
		assertEquals(MyGuideViewActivity.class.getName(), guide.getComponent().getClassName());
		MyGuideViewActivity guideScreen = Robolectric.buildActivity(MyGuideViewActivity.class, guide).setup().get();
		// startApp is the guide's button handler, called here with a null view.
		guideScreen.startApp(null);
		Intent tabs = shadowOf(guideScreen).getNextStartedActivity();
		assertEquals(MainTabActivity.class.getName(), tabs.getComponent().getClassName());
		// The notification extra is the string "false" when the tabs are not opened from a
		// notification.
		assertEquals("false", tabs.getStringExtra("notification"));
		// The tab host is set up as it would be after the guide, before the second splash.
		Robolectric.buildActivity(MainTabActivity.class, tabs).setup();

		Intent later = splash();
		assertEquals(MainTabActivity.class.getName(), later.getComponent().getClassName());
		assertEquals("false", later.getStringExtra("notification"));
	}
}
