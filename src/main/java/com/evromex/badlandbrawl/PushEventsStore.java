package com.evromex.badlandbrawl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persistent queue of push telemetry entries, stored in shared preferences
 * as "kind,pushType,categoryId,flag,timestampSeconds;" records.
 *
 * Opened entries are de-duplicated by push UID: the same UID is recorded
 * only once in a row.
 */
public final class PushEventsStore
{
	public static final int KIND_RECEIVED = 1;
	public static final int KIND_OPENED = 2;
	// Recorded when a scheduled notification alarm fires.
	public static final int KIND_FIRED = 3;
	// Notification permission snapshot. The last field carries the state:
	// 1 = granted, 0 = denied.
	public static final int KIND_PERMISSION = 4;

	private static final String PREFS_NAME = "push_events";
	private static final String KEY_PENDING = "pending";
	private static final String KEY_LAST_OPENED_UID = "last_opened_uid";
	// 0=denied, 1=granted, absent/-1=not yet reported this install.
	private static final String KEY_PERMISSION_REPORTED = "perm_reported";
	private static final int MAX_PENDING_LENGTH = 8 * 1024;

	private PushEventsStore()
	{
	}

	public static synchronized void append(Context context, int kind, int pushType, int categoryId, int flag)
	{
		if (context == null)
			return;

		SharedPreferences prefs = prefs(context);
		String pending = prefs.getString(KEY_PENDING, "");
		String entry = kind + "," + pushType + "," + categoryId + "," + flag + "," + (System.currentTimeMillis() / 1000) + ";";
		// When the queue is full, the new entry is dropped whole, never truncated. A fired entry
		// "3,0,0,1," plus a ten-digit timestamp and ";" is 19 characters, so about 431 fit.
		if ((pending.length() + entry.length()) > MAX_PENDING_LENGTH)
			return;

		prefs.edit().putString(KEY_PENDING, pending + entry).apply();
	}

	public static synchronized void appendOpenedOnce(Context context, String pushUID, int pushType, int categoryId, int flag)
	{
		if (context == null)
			return;

		// A null or empty UID skips de-duplication and is always appended.
		if (pushUID != null && !pushUID.isEmpty())
		{
			SharedPreferences prefs = prefs(context);
			String last = prefs.getString(KEY_LAST_OPENED_UID, null);
			// Only the most recent UID is kept, so opening A, B, A records A twice.
			if (pushUID.equals(last))
			{
				return;
			}
			// Saved before append, so an entry dropped because the queue is full still marks this
			// UID as seen.
			prefs.edit().putString(KEY_LAST_OPENED_UID, pushUID).apply();
		}

		append(context, KIND_OPENED, pushType, categoryId, flag);
	}

	/**
	 * Returns accumulated entries and clears the queue.
	 */
	public static synchronized String drain(Context context)
	{
		if (context == null)
			return "";

		SharedPreferences prefs = prefs(context);
		String pending = prefs.getString(KEY_PENDING, "");
		if (!pending.isEmpty())
		{
			// Reading and clearing happen under the same lock as append, so no entry added in
			// between is lost.
			prefs.edit().remove(KEY_PENDING).apply();
		}
		return pending;
	}

	private static SharedPreferences prefs(Context context)
	{
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static int parseInt(Object fcmDataValue)
	{
		// Anything other than an Integer or a numeric String, including null, yields 0.
		if (fcmDataValue instanceof Integer)
			return (Integer) fcmDataValue;
		if (fcmDataValue instanceof String)
		{
			try
			{
				return Integer.parseInt((String) fcmDataValue);
			}
			catch (NumberFormatException ignored)
			{
			}
		}
		return 0;
	}

	/**
	 * Records the current notification permission state when it differs
	 * from the last reported one.
	 */
	public static synchronized void reportPermission(Context context, boolean granted)
	{
		if (context == null)
			return;

		SharedPreferences prefs = prefs(context);
		int state = granted ? 1 : 0;
		// An absent key reads as -1, which never equals 0 or 1, so the first report always
		// records.
		int previous = prefs.getInt(KEY_PERMISSION_REPORTED, -1);
		if (previous == state)
			return;

		String pending = prefs.getString(KEY_PENDING, "");
		String entry = KIND_PERMISSION + ",0,0," + state + "," + (System.currentTimeMillis() / 1000) + ";";
		// When full, neither the entry nor the state is saved, so a later call tries again.
		if ((pending.length() + entry.length()) > MAX_PENDING_LENGTH)
			return;

		prefs.edit().putString(KEY_PENDING, pending + entry).putInt(KEY_PERMISSION_REPORTED, state).apply();
	}
}
