/*
 * Schedules local notifications as wake-up alarms and posts them when the alarm broadcast comes
 * back. onCreate must run first: it stores the activity and launch class, decodes the large icon,
 * creates the channel on API 26 and later, clears the status bar, and restores the persisted alarm
 * ID range and the ID counter. scheduleNotification builds the finished Notification up front,
 * parcels it into a broadcast aimed at this class, and extends the stored range to the new ID.
 * onReceive unpacks and posts it, and cancelAllNotifications walks the range to cancel alarms.
 */
package com.evromex.badlandbrawl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evromex.utils.KeyStoreManager;

public class LocalNotificationManager extends BroadcastReceiver implements LocalNotificationManagerInterface
{
	private static String TAG = "PushNotificationManager";
	/**
	 * Intent extra keys written by scheduleNotification and read back by onReceive, so both sides
	 * must use the same strings.
	 */
	public static String NOTIFICATION_ID = "notification-id";
	public static String NOTIFICATION_TYPE = "notification-type";
	public static String NOTIFICATION = "notification";
	/**
	 * These keys go on the activity launch intent, not on the alarm broadcast.
	 */
	public static String EXTRA_PUSH_TYPE = "push_type";
	public static String EXTRA_PUSH_UID = "push_uid";
	public static String EXTRA_CAMPAIGN_ID = "campaign_id";
	
	// This static variable exists the lifetime of the app, even when the activity is killed
	private static boolean allowNotifications = true;
	
	/**
	 * Inclusive range of request codes whose alarms may still be pending. It is persisted through
	 * the key store so a later run can cancel them, and it stays 0..0 when nothing is stored.
	 */
	private int firstScheduledNotificationID = 0;
	private int lastScheduledNotificationID = 0;
		
	/**
	 * Used both to create the channel and in the notification builder, so the two must match.
	 */
	private static String CHANNEL_ID = "Badland Brawl";
    /**
     * Set only by onCreate; onReceive uses its own context parameter, which shadows this field.
     */
    private Main context;
	private Class<?> clazz;
	private Bitmap largeIcon; // notification icon
		
	public LocalNotificationManager ()
	{
	}
	
	public void onCreate (Main main, Class<?> cls)
	{
		context = main;
		clazz = cls;
		// Decoded once here and reused for every scheduled notification.
		largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);
		
		// NotificationChannel exists only from API 26, and on those versions a notification is
		// shown only if its channel exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			CharSequence name = context.getString (R.string.channel_name);
			String description = context.getString (R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannelSupport.ensureChannelSupport();
			NotificationChannel channel = NotificationChannelFactory.createChannel(CHANNEL_ID, name, importance);
			channel.setDescription (description);
			NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
				notificationManager.createNotificationChannel(channel);
		}
		removeAllNotificationsFromStatusBar();
		
		// Reads through context, so it must come after context is assigned above.
		loadScheduledNotificationIDRange();
		
		// Restores the counter so new IDs continue past the saved one instead of restarting at 1
		// and reusing request codes of alarms from earlier runs.
		NotificationID.load();
	}

	@Override
    public void onReceive (Context context, Intent intent)
    {
		// A missing extra reads as 0, the type the three-argument scheduleNotification uses.
		int pushType = intent.getIntExtra(NOTIFICATION_TYPE, 0);
		// The flag is static and starts true, so it holds only within the current process; after a
		// process restart, alarms post again.
		if (!allowNotifications)
		{
			// Notifications are disabled: record the fired alarm without posting it
			PushEventsStore.append(context, PushEventsStore.KIND_FIRED, pushType, 0, 0);
			return;
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
		Notification notification = intent.getParcelableExtra(NOTIFICATION);
		int id = intent.getIntExtra (NOTIFICATION_ID, 0);
		// Any exception from posting or from the telemetry write is swallowed, and then no fired
		// entry may be recorded.
		try
		{
			if (notificationManager != null)
			{
				// The fixed tag plus the ID identify the notification, so a later notify with the
				// same pair replaces it.
				notificationManager.notify("com.evromex.badlandbrawl", id, notification);
				// 1 if notifications are enabled at fire time, else 0
				boolean granted = NotificationManagerCompat.from(context).areNotificationsEnabled();
				PushEventsStore.append(context, PushEventsStore.KIND_FIRED, pushType, 0, granted ? 1 : 0);
			}
		}
		catch (SecurityException ex)
		{
		}
		catch (Exception ex)
		{
		}
    }

	private void loadScheduledNotificationIDRange()
	{
		// A missing or non-numeric value makes parseInt throw, and both fields keep their current
		// values; they are assigned only after both parse, so a half-valid pair is never applied.
		try
		{
			KeyStoreManager keyStoreManager = context.getKeyStoreManager();
			int first = Integer.parseInt(keyStoreManager.getKeyValue("firstScheduledNotificationID"));
			int last = Integer.parseInt(keyStoreManager.getKeyValue("lastScheduledNotificationID"));
			firstScheduledNotificationID = first;
			lastScheduledNotificationID = last;
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Called after each change so the range survives the process being killed.
	 */
	private void storeScheduledNotificationIDRange ()
	{
		KeyStoreManager keyStoreManager = context.getKeyStoreManager();
		keyStoreManager.storeKeyValue("firstScheduledNotificationID", Integer.toString(firstScheduledNotificationID));
		keyStoreManager.storeKeyValue("lastScheduledNotificationID", Integer.toString(lastScheduledNotificationID));
	}

	// Clears all notifications currently shown in the status bar
	private void removeAllNotificationsFromStatusBar()
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			notificationManager.cancelAll();
		}
	}
	
	// Cancels every scheduled alarm in the stored ID range and moves the range start past the last one
	@Override
	public void cancelAllNotifications()
	{
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Intent matching ignores extras, so this bare intent with the same component and request
		// code finds each scheduled alarm.
		Intent notificationIntent = new Intent(context, LocalNotificationManager.class);
		// Example: range 5..8 cancels request codes 5, 6, 7 and 8, then becomes 9..8, so a repeat
		// call loops zero times until scheduling sets a new last.
		for (int i = firstScheduledNotificationID; i <= lastScheduledNotificationID; i++)
		{
			PendingIntent pendingIntent = PendingIntent.getBroadcast (context, i, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			if (alarmManager != null)
				alarmManager.cancel(pendingIntent);
		}
		
		firstScheduledNotificationID = lastScheduledNotificationID + 1;
		storeScheduledNotificationIDRange();
	}
	
	/**
	 * Affects only posting in onReceive; scheduling still sets alarms while this is false.
	 */
	@Override
	public void setAllowNotifications(boolean allow)
	{
		allowNotifications = allow;
	}

	@Override
    public void scheduleNotification (String title, String text, long delaySeconds)
    {
		// Push type 0 marks notifications scheduled without a type.
		scheduleNotification(title, text, delaySeconds, 0);
	}
		
	@Override
	public void scheduleNotification (String title, String text, long delaySeconds, int pushType)
	{
		// Example: a delay of 60 gives the current time plus 60000 ms.
		long deliveryAt = System.currentTimeMillis() + delaySeconds * 1000;
		// This one ID serves as the request code of both PendingIntents, the posted notification
		// ID and the new end of the stored range.
		int id = NotificationID.getID();

		// Tapping the notification opens the game with the push type and a unique push UID attached
		Intent launchIntent = new Intent(context, clazz);
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		launchIntent.putExtra(EXTRA_PUSH_TYPE, pushType);
		// Example: ID 7 delivered at 12345 ms gives "local_7_12345", which stays distinct even if
		// the ID is later reused.
		launchIntent.putExtra(EXTRA_PUSH_UID, "local_" + id + "_" + deliveryAt);
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Title and text are fixed now, at scheduling time; a null or empty title falls back to
		// the game name, and setWhen shows the delivery time rather than the build time.
		Notification notification = (new NotificationCompat.Builder (context, CHANNEL_ID))
            .setLargeIcon (largeIcon)
            .setSmallIcon (R.drawable.ic_notification)
            .setContentText(text)
            .setContentTitle(title == null || title.isEmpty() ? "Badland Brawl" : title)
			.setPriority(Notification.PRIORITY_DEFAULT)
			.setAutoCancel (true)
			.setVibrate (new long[]{0, 500})
			.setWhen (deliveryAt)
            .setSound (Settings.System.DEFAULT_NOTIFICATION_URI)
			.setContentIntent(contentIntent)
            .build();
	
        Intent notificationIntent = new Intent(context, LocalNotificationManager.class);
        notificationIntent.putExtra(NOTIFICATION_ID, id);
        notificationIntent.putExtra(NOTIFICATION, notification);
        notificationIntent.putExtra(NOTIFICATION_TYPE, pushType);
        
        // FLAG_ONE_SHOT lets the broadcast be sent only once.
        PendingIntent pendingIntent = PendingIntent.getBroadcast (context, id, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService (Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device at the wall-clock time. If the service is missing, no alarm
        // is set but the ID is still consumed and stored.
        if (alarmManager != null)
			alarmManager.set (AlarmManager.RTC_WAKEUP, deliveryAt, pendingIntent);
		
		// Saved after each increment so the counter survives a restart.
		NotificationID.save();
		
		// Stored every time a scheduleNotification is called to make sure we don't miss out on records
		lastScheduledNotificationID = id;
		storeScheduledNotificationIDRange();
    }
}
