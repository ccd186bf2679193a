/*
 * Checks which push events PushEventsStore records and how it drains them. Events come in from
 * notification taps, permission requests and resumes, and from direct calls into the store.
 * Entries are read back through the drain helpers from LocalNotificationManagerTest, which drop
 * the timestamps. Opened entries are compared only with the last opened uid, and permission
 * entries are recorded only when the state changes. When the queue is full, whole entries are
 * dropped.
 */
package com.evromex.badlandbrawl;

import static com.evromex.badlandbrawl.LocalNotificationManagerTest.drained;
import static com.evromex.badlandbrawl.LocalNotificationManagerTest.entries;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import engine.Journal;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class PushEventsStoreTest
{
	private final Context app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void clearJournal()
	{
		Journal.clear();
	}

	/** Fires the next alarm and gives the tap intent of the notification it posts. */
	private Intent fireAndTap()
	{
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Fires the earliest alarm and finds what it posted by the notification id the alarm
		// carried.
		ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		int id = shadowOf(alarm.operation).getSavedIntent().getIntExtra(LocalNotificationManager.NOTIFICATION_ID, 0);
		// Notifications are looked up under the package name as tag together with that id.
		return shadowOf(shadowOf(notifications).getNotification("com.evromex.badlandbrawl", id).contentIntent).getSavedIntent();
	}

	@Test
	public void tapsRecordOneOpenedEntryPerUidAndDrainOnce()
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		NativeInterface.JNI_createNotificationWithSubject("Chest", "Ready", 60, 7);
		NativeInterface.JNI_createNotificationWithSubject("Raid", "Defend", 120, 8);
		game.pause();
		Intent chest = fireAndTap();
		Intent raid = fireAndTap();
		// Throws away the two fired entries so that only open events are left.
		drained();

		// The chest tap is handled twice over two resumes yet recorded once. The raid intent, used
		// as a fresh launch intent, adds its own entry.
		game.newIntent(chest).resume().pause();
		game.newIntent(chest).resume().pause().stop().destroy();
		Robolectric.buildActivity(BadlandBrawl.class, raid).setup();
		assertEquals(Arrays.asList("2,7,0,0", "2,8,0,1"), drained());
		// A second drain returns the empty string.
		assertEquals("", NativeInterface.JNI_pushEventsDrain());
	}

	@Test
	public void permissionRequestAndResumesRecordChangesOnly()
	{
		ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		NativeInterface.JNI_requestNotificationPermission();
		shadowOf(Looper.getMainLooper()).idle();
		PermissionsRequest request = shadowOf(game.get()).getLastRequestedPermission();
		assertEquals(Main.REQUEST_CODE_POST_NOTIFICATIONS, request.requestCode);
		assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, request.requestedPermissions);
		shadowOf(notifications).setNotificationsEnabled(false);
		game.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED});
		game.pause().resume();
		// The denied request and the following resume give "4,0,0,1" and then "4,0,0,0".
		assertEquals(Arrays.asList("4,0,0,1", "4,0,0,0"), drained());

		shadowOf(game.get()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		shadowOf(notifications).setNotificationsEnabled(true);
		game.pause().resume();
		NativeInterface.JNI_requestNotificationPermission();
		shadowOf(Looper.getMainLooper()).idle();
		// Once the permission is granted, no new request is made, and the resume records one
		// change.
		assertSame(request, shadowOf(game.get()).getLastRequestedPermission());
		assertEquals(Collections.singletonList("4,0,0,1"), drained());
	}

	@Test
	public void openedUidsAreComparedWithTheLastOneOnly()
	{
		// Only the last uid is compared. A, A, B, A, null, null records A, B, A, null, null, which
		// is 5 entries. A repeated A counts again after B, and null is never merged.
		for (String uid : new String[] {"A", "A", "B", "A", null, null})
			PushEventsStore.appendOpenedOnce(app, uid, 1, 2, 0);
		assertEquals(Collections.nCopies(5, "2,1,2,0"), entries(PushEventsStore.drain(app)));
	}

	@Test
	public void aFullQueueDropsWholeEntriesAndKeepsPermissionForLater()
	{
		// 500 entries go over the 8 KiB limit, so the drain holds only whole entries, ending in
		// ';'. The permission and opened entries added after them are not in it.
		for (int i = 0; i < 500; i++)
			PushEventsStore.append(app, PushEventsStore.KIND_FIRED, 0, 0, 1);
		PushEventsStore.reportPermission(app, false);
		PushEventsStore.appendOpenedOnce(app, "C", 1, 0, 0);
		String full = PushEventsStore.drain(app);
		assertTrue(full.length() <= 8 * 1024 && full.endsWith(";"));
		assertEquals(Collections.nCopies(full.split(";").length, "3,0,0,1"), entries(full));

		// After the drain, two more "denied" reports give a single "4,0,0,0", and "C" is not
		// recorded again because it matches the last opened uid.
		PushEventsStore.reportPermission(app, false);
		PushEventsStore.reportPermission(app, false);
		PushEventsStore.appendOpenedOnce(app, "C", 1, 0, 0);
		assertEquals(Collections.singletonList("4,0,0,0"), entries(PushEventsStore.drain(app)));
	}
}
