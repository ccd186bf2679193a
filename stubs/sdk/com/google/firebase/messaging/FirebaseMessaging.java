package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

/**
 * Stand-in for Firebase Cloud Messaging's entry point (com.google.firebase.messaging.FirebaseMessaging):
 * getToken() gives the task holding this install's registration token, made once and kept in the app's
 * preferences. A newly made token is also handed to the app's messaging service (the service that
 * declares the MESSAGING_EVENT action), as the push service does, so that its onNewToken runs.
 */
public class FirebaseMessaging
{
	public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";
	public static final String EXTRA_TOKEN = "token";
	private static final String PREFS_NAME = "firebase_messaging";
	private static final String KEY_TOKEN = "token";

	private static FirebaseMessaging instance;
	private final Context context;

	private FirebaseMessaging(Context context)
	{
		this.context = context;
	}

	public static synchronized FirebaseMessaging getInstance()
	{
		Context context = FirebaseApp.getInstance().getApplicationContext();
		if (instance == null || instance.context != context)
			instance = new FirebaseMessaging(context);
		return instance;
	}

	/**
	 * The task with this install's token.
	 */
	public synchronized Task<String> getToken()
	{
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String token = prefs.getString(KEY_TOKEN, null);
		if (token == null)
		{
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString(KEY_TOKEN, token).apply();
			deliverNewToken(token);
		}
		return Tasks.forResult(token);
	}

	private void deliverNewToken(String token)
	{
		Intent query = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(context.getPackageName());
		for (ResolveInfo info : context.getPackageManager().queryIntentServices(query, 0))
		{
			Intent intent = new Intent(ACTION_NEW_TOKEN);
			intent.setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
			intent.putExtra(EXTRA_TOKEN, token);
			context.startService(intent);
		}
	}
}
