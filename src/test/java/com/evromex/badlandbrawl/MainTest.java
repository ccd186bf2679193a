/*
 * Checks how the activity lifecycle and deep links reach native code. Each test launches
 * BadlandBrawl and then reads the Journal to see which native calls were made, how many times and
 * with which arguments. Links go to nativeHandleDeepLinkURL: the launch link once, a new link at
 * once while resumed, and only the newest link on resume after a pause.
 */
package com.evromex.badlandbrawl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import engine.Journal;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainTest
{
	@Before
	public void clearJournal()
	{
		Journal.clear();
	}

	private static Intent link(String url)
	{
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	private static List<Object[]> deepLinks()
	{
		return Journal.calls("nativeHandleDeepLinkURL");
	}

	@Test
	public void launchRunsTheLifecycleIntoNativeCode() throws Exception
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		// BadlandBrawl is a Main, and Main exposes the live instance and a running flag
		// statically.
		Main main = game.get();
		assertSame(main, Main.getInstance());
		assertTrue(Main.isRunning());
		assertNotNull(main.getAnalyticsManager());
		assertNotNull(main.getHelpshiftManager());
		assertNotNull(main.getGooglePlayServicesManager());
		assertNotNull(main.getUnityAdsManager());
		assertNotNull(main.getFirebaseManager());
		assertNotNull(main.getLocalNotificationManager());
		assertNotNull(main.getKeyboardDialog());

		game.pause().stop().destroy();
		assertFalse(Main.isRunning());
		// nativeSetFileDirectories can arrive after the lifecycle calls, so the test waits for it
		// up to 100 × 20 ms = 2 s.
		for (int i = 0; i < 100 && !Journal.called("nativeSetFileDirectories"); i++)
			Thread.sleep(20);

		assertArrayEquals(new Object[] {"badlandbrawl"}, Journal.calls("loadNativeCode").get(0));
		assertTrue(Journal.called("nativeSetDeviceMemoryInfo"));
		assertTrue(Journal.called("nativeSetDisplayInfo"));
		Object[] directories = Journal.calls("nativeSetFileDirectories").get(0);
		assertEquals(main.getFilesDir().getAbsolutePath(), directories[0]);
		assertNotNull(directories[1]);
		// One launch through to destroy gives exactly one resume and one save.
		assertEquals(1, Journal.calls("nativeOnResume").size());
		assertEquals(1, Journal.calls("nativeSaveGame").size());
	}

	@Test
	public void launchLinkIsDeliveredOnResumeOnce()
	{
		ActivityController<BadlandBrawl> game =
				Robolectric.buildActivity(BadlandBrawl.class, link("badlandbrawl://invite/42")).setup();
		// A second resume must not deliver the launch link again.
		game.pause().resume();
		assertEquals(1, deepLinks().size());
		assertArrayEquals(new Object[] {"badlandbrawl://invite/42"}, deepLinks().get(0));
	}

	@Test
	public void newLinkGoesAtOnceWhileRunningAndWaitsForResumeWhilePaused()
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		game.newIntent(link("badlandbrawl://a"));
		assertEquals(1, deepLinks().size());

		// While paused, link b is replaced by c, and only c is delivered on resume.
		game.pause();
		game.newIntent(link("badlandbrawl://b"));
		game.newIntent(link("badlandbrawl://c"));
		assertEquals(1, deepLinks().size());
		game.resume();
		assertEquals(2, deepLinks().size());
		assertArrayEquals(new Object[] {"badlandbrawl://c"}, deepLinks().get(1));
	}
}
