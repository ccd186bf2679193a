package com.evromex.badlandbrawl;

/**
 * Empty hook called before a notification channel is created.
 */
abstract public class NotificationChannelSupport {
	/**
	 * Does nothing; onCreate calls it right before creating the channel.
	 */
	public static void ensureChannelSupport() {}
}
