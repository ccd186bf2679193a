package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a received push message (com.google.firebase.messaging.RemoteMessage), made from the
 * extras of a MESSAGING_EVENT intent: the extras "notification.title" and "notification.body" form
 * the notification part (getNotification()), every other string extra is data.
 */
public class RemoteMessage
{
	public static final String NOTIFICATION_TITLE = "notification.title";
	public static final String NOTIFICATION_BODY = "notification.body";

	private final Map<String, String> data = new HashMap<>();
	private final Notification notification;

	public RemoteMessage(Bundle extras)
	{
		boolean hasNotification = false;
		if (extras != null)
		{
			for (String key : extras.keySet())
			{
				Object value = extras.get(key);
				if (key.equals(NOTIFICATION_TITLE) || key.equals(NOTIFICATION_BODY))
					hasNotification = true;
				else if (value instanceof String)
					data.put(key, (String) value);
			}
		}
		notification = hasNotification
				? new Notification(extras.getString(NOTIFICATION_TITLE), extras.getString(NOTIFICATION_BODY))
				: null;
	}

	public Map<String, String> getData()
	{
		return data;
	}

	/**
	 * The notification part, or null for a data-only message.
	 */
	public Notification getNotification()
	{
		return notification;
	}

	public static class Notification
	{
		private final String title;
		private final String body;

		Notification(String title, String body)
		{
			this.title = title;
			this.body = body;
		}

		public String getBody()
		{
			return body;
		}

		public String getTitle()
		{
			return title;
		}
	}
}
