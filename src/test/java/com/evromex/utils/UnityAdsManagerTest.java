/*
 * Exercises the Unity Ads path reached through NativeInterface. Setup runs only create(), so each
 * test decides when the activity starts and resumes. After start, resume and an idle, a placement
 * counts as ready. Showing it opens an AlertDialog that the tests expect to close either after a
 * minute of looper time or through its negative button. Each outcome is read from the Journal as a
 * shown, skipped or error entry carrying the placement id.
 */
package com.evromex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.NativeInterface;

import engine.Journal;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UnityAdsManagerTest
{
	private ActivityController<BadlandBrawl> game;

	@Before
	public void create()
	{
		Journal.clear();
		// Stopping at create() lets tests call the natives before the start and resume that
		// initialise ads.
		game = Robolectric.buildActivity(BadlandBrawl.class).create();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog ad()
	{
		// Gives null when no alert dialog has been shown in the current test, which the null
		// asserts rely on.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void adIsReadyOnceInitialisedAndShowsToTheEndOrSkipped()
	{
		assertFalse(NativeInterface.JNI_isAdReady("rewarded"));
		game.start().resume();
		idle();
		assertTrue(NativeInterface.JNI_isAdReady("rewarded"));

		NativeInterface.JNI_showAd("rewarded");
		idle();
		assertTrue(ad().isShowing());
		// Moves the paused main looper's clock ahead one minute and runs the delayed tasks that
		// fall due. The ad is expected to have played to its end and closed within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertFalse(ad().isShowing());
		assertArrayEquals(new Object[] {"rewarded"}, Journal.calls("nativeUnityAdsShown").get(0));

		NativeInterface.JNI_showAd("interstitial");
		idle();
		ad().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertArrayEquals(new Object[] {"interstitial"}, Journal.calls("nativeUnityAdsSkipped").get(0));
		// A skipped ad must not also be journalled as shown, so the count stays at the rewarded
		// ad's one entry.
		assertEquals(1, Journal.calls("nativeUnityAdsShown").size());
		assertFalse(Journal.called("nativeUnityAdsError"));
	}

	@Test
	public void failedLoadOrShowIsAnError()
	{
		game.start().resume();
		idle();
		ConnectivityManager network = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The live network info is kept so it can be restored for the second case.
		NetworkInfo online = network.getActiveNetworkInfo();
		// With no active network, the test expects loading to fail and the rewarded placement to
		// be journalled as an error.
		shadowOf(network).setActiveNetworkInfo(null);
		NativeInterface.JNI_showAd("rewarded");
		idle();
		assertArrayEquals(new Object[] {"rewarded"}, Journal.calls("nativeUnityAdsError").get(0));

		// Loaded, but the game's activity is finishing when the ad would show.
		shadowOf(network).setActiveNetworkInfo(online);
		NativeInterface.JNI_showAd("interstitial");
		// The activity finishes before the queued show work runs, so that work finds the activity
		// finishing. It must report an error and open no dialog.
		game.get().finish();
		idle();
		assertArrayEquals(new Object[] {"interstitial"}, Journal.calls("nativeUnityAdsError").get(1));
		assertNull(ad());
	}

	@Test
	public void showDoesNothingBeforeInitialisation()
	{
		// Calling before start and resume must open no dialog and journal none of the three
		// outcomes.
		NativeInterface.JNI_showAd("rewarded");
		idle();
		assertNull(ad());
		assertFalse(Journal.called("nativeUnityAdsShown") || Journal.called("nativeUnityAdsSkipped")
				|| Journal.called("nativeUnityAdsError"));
	}
}
