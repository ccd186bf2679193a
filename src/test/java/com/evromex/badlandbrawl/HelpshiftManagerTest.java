/*
 * Checks the game's Helpshift bridge under Robolectric. Calls go in through NativeInterface and
 * HelpshiftManager, and the test reads back what reached the Helpshift class's static fields and
 * which calls into native code the Journal recorded. Each screen shown is appended to
 * Helpshift.screens in order, so lastScreenConfig gives the configuration sent with the most
 * recent one. Pushes, session ends, auth failures and resumes report to native code only once the
 * main looper is idled, so every check of those calls follows an idle().
 */
package com.evromex.badlandbrawl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.evromex.utils.FirebaseMessagingManager;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;

import engine.Journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftManagerTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp()
	{
		// Journal is global, so it is cleared first; otherwise earlier tests' calls would show up
		// in supportCounts and in the Journal.calls reads.
		Journal.clear();
		// Helpshift's state is static on both sides and outlives a test in this sandbox.
		ReflectionHelpers.setStaticField(HelpshiftManager.class, "m_installed", false);
		ReflectionHelpers.setStaticField(HelpshiftManager.class, "m_isVisible", false);
		ReflectionHelpers.setStaticField(HelpshiftManager.class, "m_opened", false);
		ReflectionHelpers.setStaticField(HelpshiftManager.class, "m_tags", new ArrayList<String>());
		// The metadata map is emptied in place, while m_tags gets a new empty list.
		ReflectionHelpers.<Map<?, ?>>getStaticField(HelpshiftManager.class, "m_customMetadata").clear();
		Helpshift.application = null;
		Helpshift.user = null;
		Helpshift.unreadCount = 0;
		Helpshift.sessionActive = false;
		Helpshift.screens.clear();
	}

	private static void idle()
	{
		// Runs the tasks queued on the main looper so the bridge's posted work reaches Journal
		// before the assertions that follow.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Collects the first argument of each nativeSetSupportCount call, oldest first, so [1, 0]
	 * means a count of 1 was sent and then a count of 0.
	 */
	private static List<Object> supportCounts()
	{
		List<Object> counts = new ArrayList<>();
		for (Object[] call : Journal.calls("nativeSetSupportCount"))
			counts.add(call[0]);
		return counts;
	}

	private static Map<String, Object> lastScreenConfig()
	{
		// Throws if no screen has been shown yet, so it is read only after a show call.
		return Helpshift.screens.get(Helpshift.screens.size() - 1).config;
	}

	@Test
	public void supportCallsFromTheGame()
	{
		// onCreate is called by hand here, and the next two assertions show it installs Helpshift
		// against this application.
		app.onCreate();
		assertSame(app, Helpshift.application);
		assertTrue(HelpshiftManager.isInstalled());
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();

		NativeInterface.JNI_helpshiftLoginUser("player-7", "Ann");
		assertEquals("player-7", Helpshift.user.get("userId"));
		assertEquals("Ann", Helpshift.user.get("userName"));

		Bundle push = new Bundle();
		push.putString("origin", "helpshift");
		// A data message whose origin is "helpshift" makes native code hear a count of 1 once the
		// looper is idled.
		Robolectric.setupService(FirebaseMessagingManager.class).onMessageReceived(new RemoteMessage(push));
		idle();
		assertEquals(Collections.singletonList(1), supportCounts());

		NativeInterface.JNI_helpshiftSetMetadata("level", "12");
		NativeInterface.JNI_helpshiftSetMetadataTags("vip,android");
		// Mode 3 gives NEVER here; the next test shows that 1 gives AFTER_VIEWING_FAQS and 7 gives
		// ALWAYS. The tag string "vip,android" is split at the comma into two tags.
		NativeInterface.JNI_helpshiftSetContactUsMode(3);
		NativeInterface.JNI_helpshiftShowConversation();
		idle();
		assertEquals("conversation", Helpshift.screens.get(0).kind);
		assertEquals("NEVER", lastScreenConfig().get("enableContactUs"));
		assertArrayEquals(new String[] { "vip", "android" }, (String[]) lastScreenConfig().get("tags"));
		assertEquals(Collections.singletonMap("level", "12"), lastScreenConfig().get("customMetadata"));
		assertTrue(NativeInterface.JNI_helpshiftIsVisible());

		// Ending the session marks the screens hidden and sends a count of 0.
		Helpshift.endSession();
		idle();
		assertFalse(NativeInterface.JNI_helpshiftIsVisible());
		assertEquals(Arrays.asList(1, 0), supportCounts());
		// Back in the game after the support screens, the count is asked once more.
		game.pause().resume();
		// Two pause and resume cycles add only one more 0, so the count is re-sent once after
		// leaving support, not on every resume.
		game.pause().resume();
		idle();
		assertEquals(Arrays.asList(1, 0, 0), supportCounts());

		Helpshift.refuseUser(HelpshiftAuthenticationFailureReason.REASON_INVALID_AUTH_TOKEN);
		idle();
		// Native code gets the id of the refused user and 1 for REASON_INVALID_AUTH_TOKEN.
		assertArrayEquals(new Object[] { "player-7", 1 }, Journal.calls("nativeAuthenticationFailed").get(0));
		NativeInterface.JNI_helpshiftLogoutUser();
		assertNull(Helpshift.user);
	}

	@Test
	public void screenConfigFollowsTheLatestModeAndTags()
	{
		Robolectric.buildActivity(BadlandBrawl.class).setup();
		NativeInterface.JNI_helpshiftSetContactUsMode(1);
		NativeInterface.JNI_helpshiftSetMetadataTags("a,b");
		// A second tags call replaces the first rather than adding to it, so only "c" is sent.
		NativeInterface.JNI_helpshiftSetMetadataTags("c");
		NativeInterface.JNI_helpshiftShowFAQSection("billing");
		assertEquals("billing", Helpshift.screens.get(0).id);
		assertEquals("AFTER_VIEWING_FAQS", lastScreenConfig().get("enableContactUs"));
		assertArrayEquals(new String[] { "c" }, (String[]) lastScreenConfig().get("tags"));

		// Mode 7 gives ALWAYS, and after clearing metadata the config has no "tags" key at all
		// rather than an empty array.
		NativeInterface.JNI_helpshiftSetContactUsMode(7);
		NativeInterface.JNI_helpshiftClearMetadata();
		NativeInterface.JNI_helpshiftShowFAQ();
		assertEquals("ALWAYS", lastScreenConfig().get("enableContactUs"));
		assertFalse(lastScreenConfig().containsKey("tags"));
	}

	@Test
	public void failedInstallsLeaveHelpshiftUninstalled()
	{
		Robolectric.buildActivity(BadlandBrawl.class);
		int sdk = Build.VERSION.SDK_INT;
		// On the KitKat SDK level the install is refused. The finally block restores SDK_INT even
		// if install throws, so later tests see the real level.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
		try
		{
			HelpshiftManager.install(app);
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertFalse(HelpshiftManager.isInstalled());
		// A null application is refused as well, without an exception.
		HelpshiftManager.install(null);
		assertFalse(HelpshiftManager.isInstalled());
		// While nothing is installed, login and showing a conversation do nothing: no user is set
		// and no screen is recorded.
		NativeInterface.JNI_helpshiftLoginUser("player-7", null);
		NativeInterface.JNI_helpshiftShowConversation();
		assertNull(Helpshift.user);
		assertTrue(Helpshift.screens.isEmpty());

		// The failed attempts leave nothing behind that blocks a later install.
		HelpshiftManager.install(app);
		assertTrue(HelpshiftManager.isInstalled());
	}
}
