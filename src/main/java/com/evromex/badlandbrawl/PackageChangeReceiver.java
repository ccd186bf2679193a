/*
 * Clears every notification in the status bar when the app's own package is replaced by an update.
 */
package com.evromex.badlandbrawl;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageChangeReceiver extends BroadcastReceiver
{
	private static String TAG = "PackageChangeReceiver";
	
	private void removeAllNotificationsFromStatusBar (Context context)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			notificationManager.cancelAll();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// An intent with no action makes getAction() return null, and the resulting
			// NullPointerException is caught so nothing happens.
			if (intent.getAction().equals (Intent.ACTION_MY_PACKAGE_REPLACED))
			{
				removeAllNotificationsFromStatusBar (context);
			}
		}
		catch (NullPointerException ex)
		{
		}
	}
}
