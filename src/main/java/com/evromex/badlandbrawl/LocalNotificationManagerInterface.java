/*
 * Declares the notification manager's calls; by default the four-argument scheduleNotification
 * drops pushType and delegates, which LocalNotificationManager overrides.
 */
package com.evromex.badlandbrawl;

import android.content.Context;
import android.content.Intent;

public interface LocalNotificationManagerInterface
{
	void onCreate (Main main, Class<?> cls);
	void onReceive (Context context, Intent intent);
	void scheduleNotification (String title, String text, long delaySeconds);
	default void scheduleNotification (String title, String text, long delaySeconds, int pushType)
	{
		scheduleNotification(title, text, delaySeconds);
	}
	void cancelAllNotifications();
	void setAllowNotifications(boolean allow);
}
