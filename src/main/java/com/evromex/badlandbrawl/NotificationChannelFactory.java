package com.evromex.badlandbrawl;

import android.app.NotificationChannel;

/**
 * Creates an Android notification channel; only call on API 26 and later.
 */
abstract public class NotificationChannelFactory {
	/**
	 * Callers check SDK_INT against O first, as onCreate does.
	 */
	public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
