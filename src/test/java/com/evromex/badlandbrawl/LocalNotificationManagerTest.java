/*
 * Checks local notifications from scheduling to posting and clearing. Native calls schedule
 * RTC_WAKEUP alarms, and firing an alarm delivers its broadcast. Whether a notification is posted
 * depends on whether the game is in the foreground, and each firing is recorded as an event the
 * game drains. drained and entries are package-level statics because PushEventsStoreTest imports
 * them.
 */
package com.evromex.badlandbrawl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import engine.Journal;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNotification;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationManagerTest
{
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void clearJournal()
	{
		Journal.clear();
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private NotificationManager notifications()
	{
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Fires the alarm as Android does: its PendingIntent's broadcast reaches the receiver. */
	private void fire(ScheduledAlarm alarm)
	{
		alarms().fireAlarm(alarm);
		// The idle lets the broadcast reach its receiver before the caller inspects notifications
		// or events.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** What the game drains, as entries without their timestamps. */
	static List<String> drained()
	{
		// A drain empties the queue, so callers also use it just to throw away events recorded
		// earlier.
		return entries(NativeInterface.JNI_pushEventsDrain());
	}

	static List<String> entries(String drained)
	{
		List<String> entries = new ArrayList<>();
		// Drained text is entries ending in ';'. Each entry loses its last comma field, so
		// "3,7,0,1,<time>" becomes "3,7,0,1". Empty pieces, from the trailing ';' or an empty
		// drain, are skipped.
		for (String entry : drained.split(";"))
			if (!entry.isEmpty())
				entries.add(entry.substring(0, entry.lastIndexOf(',')));
		return entries;
	}

	@Test
	public void alarmsPostWhileAwayRecordWhileRunningAndClear()
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		// Throws away any events the launch itself recorded.
		drained();
		// now is read before scheduling, so an alarm for d seconds must trigger between d*1000 and
		// d*1000+4999 ms later; 60 s gives 60_000 to 64_999.
		long now = System.currentTimeMillis();
		NativeInterface.JNI_createNotification("Come back", 60);
		NativeInterface.JNI_createNotificationWithSubject("Chest", "Your chest is ready", 3600, 7);
		List<ScheduledAlarm> scheduled = alarms().getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(AlarmManager.RTC_WAKEUP, scheduled.get(0).type);
		assertTrue(scheduled.get(0).triggerAtTime - now >= 60_000 && scheduled.get(0).triggerAtTime - now < 65_000);
		assertTrue(scheduled.get(1).triggerAtTime - now >= 3_600_000 && scheduled.get(1).triggerAtTime - now < 3_605_000);

		// Fired while the game is in the foreground, this alarm posts nothing but is still
		// recorded, as "3,0,0,0". The one fired after the pause is posted and recorded as
		// "3,7,0,1", carrying push type 7.
		fire(scheduled.get(0));
		assertEquals(0, notifications().getActiveNotifications().length);
		game.pause();
		fire(scheduled.get(1));
		assertEquals(Arrays.asList("3,0,0,0", "3,7,0,1"), drained());
		Notification posted = shadowOf(notifications()).getAllNotifications().get(0);
		ShadowNotification shadow = shadowOf(posted);
		assertEquals("Chest", shadow.getContentTitle());
		assertEquals("Your chest is ready", shadow.getContentText());
		assertEquals(R.drawable.ic_notification, posted.getSmallIcon().getResId());
		// A tap opens BadlandBrawl with the push type and a uid starting with "local_".
		Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
		assertEquals(BadlandBrawl.class.getName(), tap.getComponent().getClassName());
		assertEquals(7, tap.getIntExtra("push_type", 0));
		assertTrue(tap.getStringExtra("push_uid").startsWith("local_"));

		NativeInterface.JNI_createNotification("Later", 60);
		// Clearing cancels every pending alarm, including the one just set, but leaves the already
		// posted notification.
		NativeInterface.JNI_clearAllNotifications();
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		assertEquals(1, notifications().getActiveNotifications().length);
		// The package-replaced broadcast removes the notification that clearing left.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, notifications().getActiveNotifications().length);
	}

	@Test
	public void idRangeAndIdsOutliveAProcessRestart() throws Exception
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		NativeInterface.JNI_createNotification("a", 60);
		NativeInterface.JNI_createNotification("b", 120);
		game.pause().stop().destroy();
		// The process ends: a new one starts counting from nothing.
		Field counter = NotificationID.class.getDeclaredField("idCounter");
		counter.setAccessible(true);
		int lastId = ((AtomicInteger) counter.get(null)).getAndSet(0);

		Robolectric.buildActivity(BadlandBrawl.class).setup();
		// Clearing in the new process still cancels the alarms scheduled before the restart.
		NativeInterface.JNI_clearAllNotifications();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		NativeInterface.JNI_createNotification("c", 60);
		Intent c = shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent();
		assertEquals(lastId + 1, c.getIntExtra(LocalNotificationManager.NOTIFICATION_ID, 0));
		NativeInterface.JNI_clearAllNotifications();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
	}
}
