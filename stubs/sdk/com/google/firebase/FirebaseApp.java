package com.google.firebase;

import android.content.Context;

/**
 * Stand-in for Firebase's app object (com.google.firebase.FirebaseApp): initializeApp keeps the
 * application context that the other Firebase stand-ins work in.
 */
public class FirebaseApp
{
	private static FirebaseApp defaultApp;
	private final Context applicationContext;

	private FirebaseApp(Context applicationContext)
	{
		this.applicationContext = applicationContext;
	}

	/**
	 * One app per application: a second call returns the app already made.
	 */
	public static synchronized FirebaseApp initializeApp(Context context)
	{
		Context applicationContext = context.getApplicationContext();
		if (defaultApp == null || defaultApp.applicationContext != applicationContext)
			defaultApp = new FirebaseApp(applicationContext);
		return defaultApp;
	}

	public static synchronized FirebaseApp getInstance()
	{
		if (defaultApp == null)
			throw new IllegalStateException("FirebaseApp is not initialized: call initializeApp first");
		return defaultApp;
	}

	public Context getApplicationContext()
	{
		return applicationContext;
	}
}
