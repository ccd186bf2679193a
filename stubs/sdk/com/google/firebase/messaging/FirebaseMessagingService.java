package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service base class
 * (com.google.firebase.messaging.FirebaseMessagingService). The push service starts the app's
 * subclass with a MESSAGING_EVENT intent, whose extras become the RemoteMessage handed to
 * onMessageReceived, or with a NEW_TOKEN intent (see FirebaseMessaging), handed to onNewToken.
 */
public class FirebaseMessagingService extends Service
{
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	public void onMessageReceived(RemoteMessage remoteMessage)
	{
	}

	public void onNewToken(String token)
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (ACTION_MESSAGING_EVENT.equals(intent.getAction()))
				onMessageReceived(new RemoteMessage(intent.getExtras()));
			else if (FirebaseMessaging.ACTION_NEW_TOKEN.equals(intent.getAction()))
				onNewToken(intent.getStringExtra(FirebaseMessaging.EXTRA_TOKEN));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
