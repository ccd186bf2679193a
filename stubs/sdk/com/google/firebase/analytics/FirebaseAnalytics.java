package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Analytics: keeps every logged event, the user id and the user properties
 * in memory, where a run reads them.
 */
public final class FirebaseAnalytics
{
	/** The event names the game logs. */
	public static final class Event
	{
		public static final String ADD_TO_CART = "add_to_cart";
		public static final String BEGIN_CHECKOUT = "begin_checkout";
		public static final String LEVEL_END = "level_end";
		public static final String LEVEL_START = "level_start";
		public static final String LOGIN = "login";
		public static final String SIGN_UP = "sign_up";
	}

	/** One logged event: its name and a copy of its parameters. */
	public static final class LoggedEvent
	{
		public final String name;
		public final Bundle params;

		LoggedEvent(String name, Bundle params)
		{
			this.name = name;
			this.params = params;
		}
	}

	private static FirebaseAnalytics instance;

	public final List<LoggedEvent> events = Collections.synchronizedList(new ArrayList<>());
	public final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<>());
	public volatile String userId;

	public static synchronized FirebaseAnalytics getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new FirebaseAnalytics();
		}
		return instance;
	}

	public void logEvent(String name, Bundle params)
	{
		events.add(new LoggedEvent(name, params != null ? new Bundle(params) : new Bundle()));
	}

	public void setUserId(String id)
	{
		userId = id;
	}

	/**
	 * A null value removes the property.
	 */
	public void setUserProperty(String name, String value)
	{
		if (value == null)
		{
			userProperties.remove(name);
		}
		else
		{
			userProperties.put(name, value);
		}
	}
}
