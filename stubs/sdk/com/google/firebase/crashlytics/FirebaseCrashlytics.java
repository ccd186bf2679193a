package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics: keeps the breadcrumbs, custom keys, recorded exceptions and
 * user id in memory, where a run reads them. It sends no reports and keeps none between runs.
 */
public final class FirebaseCrashlytics
{
	private static FirebaseCrashlytics instance;

	public final List<String> logs = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, String> customKeys = Collections.synchronizedMap(new HashMap<>());
	public final List<Throwable> exceptions = Collections.synchronizedList(new ArrayList<>());
	public volatile String userId;

	public static synchronized FirebaseCrashlytics getInstance()
	{
		if (instance == null)
		{
			instance = new FirebaseCrashlytics();
		}
		return instance;
	}

	/**
	 * No crash report of an earlier run is kept here, so there is none to find.
	 */
	public boolean didCrashOnPreviousExecution()
	{
		return false;
	}

	public void setCustomKey(String key, String value)
	{
		customKeys.put(key, value);
	}

	public void log(String message)
	{
		logs.add(message);
	}

	public void recordException(Throwable throwable)
	{
		if (throwable != null)
		{
			exceptions.add(throwable);
		}
	}

	public void setUserId(String id)
	{
		userId = id;
	}
}
