package com.evromex.badlandbrawl;

import com.evromex.playservices.GooglePlayServicesManagerInterface;
import com.evromex.utils.ApplicationUtilAdsInterface;
import com.evromex.utils.FacebookAdsManagerInterface;
import com.evromex.utils.FirebaseMessagingManagerInterface;
import com.evromex.utils.GCloudManagerInterface;
import com.evromex.utils.MSDKManagerInterface;
import com.evromex.utils.PurchaseManager;
import com.evromex.utils.UnityAdsManagerInterface;

/*
 
 We can't reference classes that don't exist because they won't compile, so we have to use runtime invocation instead.
 
 Do not ever change names of any classes that are being dynamically referenced, otherwise they will not be found!
 
 */

class ClassHandler
{
	public static String TAG = "ClassHandler";

	/**
	 * Each getter builds a new instance on every call and returns null when the class is absent or
	 * cannot be constructed, so callers must null-check.
	 */
	static AnalyticsManagerInterface getAnalyticsManager()
	{
		return (AnalyticsManagerInterface) getInstance("com.evromex.badlandbrawl.AnalyticsManager");
	}

	static ApplicationUtilAdsInterface getApplicationUtilAds()
	{
		return (ApplicationUtilAdsInterface) getInstance("com.evromex.utils.ApplicationUtilAds");
	}

	public static FacebookAdsManagerInterface getFacebookAdsManager()
	{
		return (FacebookAdsManagerInterface) getInstance("com.evromex.utils.FacebookAdsManager");
	}

	static FacebookManagerInterface getFacebookManager()
	{
		return (FacebookManagerInterface) getInstance("com.evromex.badlandbrawl.FacebookManager");
	}

	static FirebaseMessagingManagerInterface getFirebaseManager()
	{
		return (FirebaseMessagingManagerInterface) getInstance("com.evromex.utils.FirebaseMessagingManager");
	}

	static GCloudManagerInterface getGCloudManager()
	{
		return (GCloudManagerInterface) getInstance("com.evromex.utils.GCloudManager");
	}

	static GooglePlayServicesManagerInterface getGooglePlayServicesManager()
	{
		return (GooglePlayServicesManagerInterface) getInstance("com.evromex.playservices.GooglePlayServicesManager");
	}

	static HelpshiftManagerInterface getHelpshiftManager()
	{
		return (HelpshiftManagerInterface) getInstance("com.evromex.badlandbrawl.HelpshiftManager");
	}

	/**
	 * useFacebook selects one of two notification implementations; either may be absent and give
	 * null.
	 */
	static LocalNotificationManagerInterface getLocalNotificationManager(boolean useFacebook)
	{
		if (useFacebook)
			return (LocalNotificationManagerInterface) getInstance("com.evromex.utils.FacebookNotifications");
		else
			return (LocalNotificationManagerInterface) getInstance("com.evromex.badlandbrawl.LocalNotificationManager");
	}

	static MSDKManagerInterface getMSDKManager()
	{
		return (MSDKManagerInterface) getInstance("com.evromex.utils.MSDKManager");
	}

	static PurchaseManager getPurchaseManagerDummy(Main main)
	{
		return (PurchaseManager) getInstance("com.evromex.utils.PurchaseManagerDummy", main);
	}

	static PurchaseManager getPurchaseManagerFacebook(Main main)
	{
		return (PurchaseManager) getInstance("com.evromex.utils.PurchaseManagerFacebook", main);
	}

	static PurchaseManager getPurchaseManagerGoogle(Main main, String key)
	{
		return (PurchaseManager) getInstance("com.evromex.utils.PurchaseManagerGoogle", main, key);
	}

	static PurchaseManager getPurchaseManagerSamsung(Main main)
	{
		return (PurchaseManager) getInstance("com.evromex.utils.PurchaseManagerSamsung", main);
	}

	static PurchaseManager getPurchaseManagerTencent(Main main)
	{
		return (PurchaseManager) getInstance("com.evromex.utils.PurchaseManagerTencent", main);
	}

	static UnityAdsManagerInterface getUnityAdsManager()
	{
		return (UnityAdsManagerInterface) getInstance("com.evromex.utils.UnityAdsManager");
	}

	/**
	 * The constructor is looked up by the runtime classes of params, any subclass of Main taken as
	 * Main; other supertype or interface parameters do not match. For example, PurchaseManagerGoogle needs a
	 * constructor taking (Main, String). Any failure yields null.
	 */
	private static <T> T getInstance(String name, Object... params)
	{
		try
		{
			Class<?> classToInvestigate = Class.forName(name);
			Class<?>[] parameterTypes = new Class[params.length];
			for (int i = 0; i < params.length; i++)
			{
				// A null argument throws here and is caught below, so passing null always returns
				// null.
				parameterTypes[i] = params[i] instanceof Main ? Main.class : params[i].getClass();
			}

			// The cast to T is unchecked. A class that exists but lacks the expected interface
			// fails at the getter's cast, outside this try.
			return (T) classToInvestigate.getConstructor(parameterTypes).newInstance(params);
		}
		catch (Exception e)
		{
			// Class missing or not constructible: no instance.
		}
		return null;
	}
};
