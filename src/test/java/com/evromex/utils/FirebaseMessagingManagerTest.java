/*
 * Tests how the game handles Firebase registration tokens and push messages. A push is delivered
 * by building FirebaseMessagingManager with a messaging-event intent, as the push service does.
 * Token reports are read from Journal and from Helpshift's recorded token. Notifications posted
 * while the game is paused are inspected, as are pushes passed on to Helpshift and the event log
 * drained through JNI_pushEventsDrain.
 */
package com.evromex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.NativeInterface;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import engine.Journal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMessagingManagerTest
{
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void clearJournal()
	{
		Journal.clear();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Object> tokens()
	{
		List<Object> tokens = new ArrayList<>();
		// Keeps the first argument of each token callback, in call order.
		for (Object[] call : Journal.calls("nativeSetFirebaseRegistrationToken"))
			tokens.add(call[0]);
		return tokens;
	}

	/** Starts the messaging service with a message, as the push service does. */
	private void push(String... extras)
	{
		Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setClass(app, FirebaseMessagingManager.class);
		// Extras come as key, value pairs; an odd count makes extras[i + 1] run past the end of
		// the array.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		Robolectric.buildService(FirebaseMessagingManager.class, intent).create().startCommand(0, 1);
	}

	private Notification posted()
	{
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the notification by the package tag and id 0; the assertions read each new push
		// here, so a later push replaces the earlier one.
		return shadowOf(manager).getNotification("com.evromex.badlandbrawl", 0);
	}

	private List<String> drained()
	{
		List<String> entries = new ArrayList<>();
		// Each entry loses its text from the last comma on, so "1,3,12,0,x" compares as
		// "1,3,12,0". An empty drain splits into one empty entry, where lastIndexOf gives -1 and
		// substring throws.
		for (String entry : NativeInterface.JNI_pushEventsDrain().split(";"))
			entries.add(entry.substring(0, entry.lastIndexOf(',')));
		return entries;
	}

	@Test
	public void theInstallTokenReachesNativeCodeAndHelpshift()
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		idle();
		// Launch reports a token to native code, and Helpshift receives the same one.
		String token = (String) tokens().get(0);
		assertEquals(token, Helpshift.pushToken);
		// Launch also starts the service with a new-token intent; running it reports the same
		// token a second time.
		Intent newToken = shadowOf(app).getNextStartedService();
		assertEquals(FirebaseMessagingManager.class.getName(), newToken.getComponent().getClassName());
		Robolectric.buildService(FirebaseMessagingManager.class, newToken).create().startCommand(0, 1);
		assertEquals(Arrays.asList(token, token), tokens());

		game.pause().stop().destroy();
		// A relaunch reports the token a third time but starts no service.
		Robolectric.buildActivity(BadlandBrawl.class).setup();
		idle();
		assertEquals(Arrays.asList(token, token, token), tokens());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void pushesArePostedOnlyWhileTheGameIsAwayAndHelpshiftsHandedOn()
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		idle();
		// Drains the events from launch, so the final check sees only this test's pushes.
		NativeInterface.JNI_pushEventsDrain();
		String[] sale = {RemoteMessage.NOTIFICATION_TITLE, "Sale", RemoteMessage.NOTIFICATION_BODY, "Half price",
				"push_type", "3", "campaign_id", "12"};
		push(sale);
		// While the game is resumed no notification is posted.
		assertNull(posted());
		game.pause();
		push(sale);
		ShadowNotification shown = shadowOf(posted());
		assertEquals("Sale", shown.getContentTitle());
		assertEquals("Half price", shown.getContentText());
		Intent tap = shadowOf(posted().contentIntent).getSavedIntent();
		assertEquals(BadlandBrawl.class.getName(), tap.getComponent().getClassName());
		assertEquals(3, tap.getIntExtra("push_type", 0));
		assertEquals(12, tap.getIntExtra("campaign_id", 0));
		assertTrue(tap.getStringExtra("push_uid").startsWith("remote_"));

		// A push with only a data text gets the game's name as its title and that text as its
		// body.
		push("data", "Your clan needs you", "push_type", "4");
		assertEquals("Badland Brawl", shadowOf(posted()).getContentTitle());
		assertEquals("Your clan needs you", shadowOf(posted()).getContentText());
		int handed = Helpshift.pushes.size();
		// A push with origin helpshift goes to Helpshift with its extras and adds no drained
		// event.
		push("origin", "helpshift", "alert", "New reply");
		assertEquals("New reply", Helpshift.pushes.get(handed).get("alert"));
		// Three events: the sale in the foreground with last field 0, the sale while paused with
		// 1, and the clan push with campaign 0 and 1.
		assertEquals(Arrays.asList("1,3,12,0", "1,3,12,1", "1,4,0,1"), drained());
	}
}
