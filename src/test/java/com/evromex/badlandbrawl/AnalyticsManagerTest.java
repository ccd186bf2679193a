/*
 * Drives the analytics code through NativeInterface's JNI entry points around a BadlandBrawl
 * activity under Robolectric, then reads what the FirebaseAnalytics, FirebaseCrashlytics and
 * AppsFlyerLib instances recorded in their public fields and what Journal recorded of native
 * calls. setUp resets AnalyticsManager's statics by reflection and clears those records, so each
 * test starts with no manager created, sending off and an empty event queue. The tests cover event
 * and parameter naming, queueing before creation and dropping while sending is off, attribute
 * pairs, attribution strings, connection class and a build with analytics off.
 */
package com.evromex.badlandbrawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationManagerCompat;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import engine.Journal;
import engine.ShadowMain;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	private final FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(app);
	private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
	private final AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();

	@Before
	public void setUp()
	{
		// Journal holds the native calls the assertions later read through Journal.calls.
		Journal.clear();
		// AnalyticsManager keeps its state in statics, which outlive a test in this sandbox.
		ReflectionHelpers.setStaticField(AnalyticsManager.class, "m_analyticsManagerCreated", false);
		ReflectionHelpers.setStaticField(AnalyticsManager.class, "m_isSendingOk", false);
		// Events queued before a manager existed would otherwise be delivered into the next test.
		ReflectionHelpers.<ArrayList<?>>getStaticField(AnalyticsManager.class, "m_pendingEvents").clear();
		analytics.events.clear();
		analytics.userProperties.clear();
		crashlytics.logs.clear();
		crashlytics.exceptions.clear();
		appsFlyer.events.clear();
		appsFlyer.starts.clear();
		appsFlyer.installReferrer = null;
	}

	/**
	 * The varargs alternate key and value: assertEvent(1, "Match_End", "map", "Dust_Bowl") expects
	 * exactly one parameter, map = "Dust_Bowl".
	 */
	private void assertEvent(int index, String name, String... params)
	{
		FirebaseAnalytics.LoggedEvent event = analytics.events.get(index);
		assertEquals(name, event.name);
		assertEquals(params.length / 2, event.params.size());
		for (int i = 0; i < params.length; i += 2)
			assertEquals(params[i + 1], event.params.getString(params[i]));
	}

	@Test
	public void gameAnalyticsReachTheirServices()
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class);
		// Sent before setup creates the manager, so it is held and delivered during setup with its
		// space turned into an underscore.
		NativeInterface.JNI_sendCustomEvent("Boot Start", "build,debug");
		game.setup();
		assertEvent(0, "Boot_Start", "build", "debug");

		// Until this call, events sent after creation are dropped, as the queueing test shows.
		NativeInterface.JNI_setSendingOk(true);
		NativeInterface.JNI_sendCustomEventAndLog("Match: End", "map,Dust Bowl");
		NativeInterface.JNI_logScreenShownHelper("Shop");
		// The attribute pair "tier,2" arrives as tier = "2", next to an "ok" parameter carrying
		// the first argument as "true".
		NativeInterface.JNI_sendPurchase(true, "9.99", "EUR", "Gems", "iap", "gems_1", "tier,2");
		assertEquals(4, analytics.events.size());
		// The colon is dropped and spaces become underscores in both name and value, while the
		// Crashlytics log below keeps the raw "Match: End".
		assertEvent(1, "Match_End", "map", "Dust_Bowl");
		assertEvent(2, "Screen_Shop");
		assertEquals("true", analytics.events.get(3).params.getString("ok"));
		assertEquals("2", analytics.events.get(3).params.getString("tier"));
		assertEquals(Arrays.asList("Match: End", "Screen Shop"), crashlytics.logs);
		assertEquals("Screen Shop", crashlytics.customKeys.get("Screen"));

		NativeInterface.JNI_appsFlyerTrackEvent("af_tutorial_completion");
		NativeInterface.JNI_appsFlyerTrackPurchase("gems_1", "iap", "9.99", "EUR");
		assertEquals("af_tutorial_completion", appsFlyer.events.get(0).name);
		assertEquals("af_purchase", appsFlyer.events.get(1).name);
		assertEquals("9.99", appsFlyer.events.get(1).values.get("af_revenue"));
		assertEquals(engine.ShadowAnalyticsManager.APPSFLYER_DEV_KEY, appsFlyer.devKey);

		NativeInterface.JNI_sendUserIdentifierHelperAppsflyer("player-7", true);
		NativeInterface.JNI_sendUserIdentifierHelperCrashlytics("player-7");
		NativeInterface.JNI_sendUserIdentifierHelperFirebase("player-7");
		// The AppsFlyer start and the attribution result are posted to the main looper, so they
		// are only visible after it runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("player-7"), appsFlyer.starts);
		// With no install referrer set, the attribution string handed to native code is empty.
		assertEquals("", Journal.calls("nativeStoreAttributedUserData").get(0)[0]);
		assertEquals("player-7", crashlytics.userId);
		assertEquals("player-7", analytics.userId);

		NativeInterface.JNI_logAssertHelper("hp < 0");
		assertEquals("Assert, Reason: hp < 0", crashlytics.exceptions.get(0).getMessage());
		NativeInterface.JNI_logLag("lock 3");
		NativeInterface.JNI_logIssuesInTutorial(3, 2, 1);
		assertEquals("lock 3", analytics.userProperties.get("Lagged"));
		assertEquals("1002003", analytics.userProperties.get("Issues In Tutorial"));

		assertEquals("United States", NativeInterface.JNI_getCountryName());
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE,
						TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
		// TYPE_MOBILE with NETWORK_TYPE_LTE falls through the first switch of
		// getConnectionSpeedType and maps to "4G" in the second.
		assertEquals("4G", NativeInterface.JNI_getConnectionSpeedTypeString());
		// Compared with what the platform reports, not a fixed value.
		assertEquals(NotificationManagerCompat.from(app).areNotificationsEnabled(), NativeInterface.JNI_pushNotificationsEnabled());
	}

	@Test
	public void eventsQueueBeforeCreateAndDropAfterUntilSendingIsOk()
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class);
		// Two events are queued before setup and delivered; "Canyon" is dropped because sending is
		// not yet on, and "Muted" because it was turned off again, leaving three.
		NativeInterface.JNI_sendLevelStart("Desert");
		NativeInterface.JNI_sendCustomEventAndLog("Boot");
		game.setup();
		NativeInterface.JNI_sendLevelStart("Canyon");
		NativeInterface.JNI_setSendingOk(true);
		NativeInterface.JNI_sendCustomEvent("Later");
		NativeInterface.JNI_setSendingOk(false);
		NativeInterface.JNI_sendCustomEvent("Muted");

		assertEquals(3, analytics.events.size());
		assertEvent(0, FirebaseAnalytics.Event.LEVEL_START, "name", "Desert");
		assertEvent(1, "Boot");
		assertEvent(2, "Later");
		// The queued "Boot" went through sendCustomEventAndLog, yet no Crashlytics log is expected
		// from it.
		assertTrue(crashlytics.logs.isEmpty());
	}

	@Test
	public void attributesComeInPairsOrNotAtAll()
	{
		Robolectric.buildActivity(BadlandBrawl.class).setup();
		NativeInterface.JNI_setSendingOk(true);
		// "mode,ranked,map" has an odd number of items, so no parameters are sent at all; "mode"
		// alone below is dropped the same way.
		NativeInterface.JNI_sendCustomEvent("Odd", "mode,ranked,map");
		NativeInterface.JNI_sendContentView("Single", "mode");
		NativeInterface.JNI_sendLogin("Play Games", true, "Main Menu: Shop,Top Bar");

		assertEvent(0, "Odd");
		assertEvent(1, "Single");
		// The attribute pair is cleaned in both key and value: "Main Menu: Shop" becomes the key
		// Main_Menu_Shop and "Top Bar" the value Top_Bar.
		assertEvent(2, FirebaseAnalytics.Event.LOGIN, "name", "Play_Games", "Main_Menu_Shop", "Top_Bar");
	}

	@Test
	public void attributionAndConnectionFollowTheInstallAndNetwork()
	{
		Robolectric.buildActivity(BadlandBrawl.class).setup();
		// A referrer with utm_source and utm_campaign becomes "media_source=fb,campaign=spring";
		// without a source the first field is left empty, giving ",campaign=winter".
		appsFlyer.installReferrer = "utm_source=fb&utm_campaign=spring";
		NativeInterface.JNI_sendUserIdentifierHelperAppsflyer("player-7", true);
		appsFlyer.installReferrer = "utm_campaign=winter";
		NativeInterface.JNI_sendUserIdentifierHelperAppsflyer("player-7", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("media_source=fb,campaign=spring", Journal.calls("nativeStoreAttributedUserData").get(0)[0]);
		assertEquals(",campaign=winter", Journal.calls("nativeStoreAttributedUserData").get(1)[0]);

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("WiFi", NativeInterface.JNI_getConnectionSpeedTypeString());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED));
		assertEquals("2G", NativeInterface.JNI_getConnectionSpeedTypeString());
		// With no active network the class is "Unknown".
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("Unknown", NativeInterface.JNI_getConnectionSpeedTypeString());
	}

	/** A build whose library has analytics off. */
	@Implements(Main.class)
	public static class ShadowAnalyticsOff extends ShadowMain
	{
		/**
		 * Replaces the native switch so this test's activity runs with analytics off.
		 */
		@Implementation
		protected static boolean nativeIsAnalyticsEnabled()
		{
			return false;
		}
	}

	@Test
	@Config(shadows = ShadowAnalyticsOff.class)
	public void withAnalyticsOffDeviceFactsAreUnknown()
	{
		// Clearing the stored context keeps one left by an earlier test from answering for the
		// analytics-off build.
		ReflectionHelpers.setStaticField(AnalyticsManager.class, "m_context", null);
		Robolectric.buildActivity(BadlandBrawl.class).setup();
		assertEquals("Unknown", NativeInterface.JNI_getCountryName());
		assertEquals("Unknown", NativeInterface.JNI_getConnectionSpeedTypeString());
	}
}
