package com.appsflyer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the AppsFlyer SDK: keeps the dev key, the logged events, the customer user id and
 * each session start in memory, where a run reads them, and reports this install's conversion data
 * to the listener on the main thread when a session starts. The install's Play referrer
 * ("utm_source=...&utm_campaign=...") is installReferrer, which a run may supply; an install with
 * no referrer is organic.
 */
public class AppsFlyerLib
{
	/** One logged event: its name and a copy of its values. */
	public static final class LoggedEvent
	{
		public final String name;
		public final Map<String, Object> values;

		LoggedEvent(String name, Map<String, Object> values)
		{
			this.name = name;
			this.values = values;
		}
	}

	private static AppsFlyerLib instance;

	public volatile String devKey;
	public volatile String customerUserId;
	public volatile String installReferrer;
	public final List<LoggedEvent> events = Collections.synchronizedList(new ArrayList<>());
	/** The customer user id that each started session carried. */
	public final List<String> starts = Collections.synchronizedList(new ArrayList<>());
	private AppsFlyerConversionListener listener;

	public static synchronized AppsFlyerLib getInstance()
	{
		if (instance == null)
		{
			instance = new AppsFlyerLib();
		}
		return instance;
	}

	public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context)
	{
		devKey = key;
		listener = conversionListener;
		return this;
	}

	public void logEvent(Context context, String name, Map<String, Object> values)
	{
		events.add(new LoggedEvent(name, values != null ? new HashMap<>(values) : new HashMap<>()));
	}

	public void setCustomerUserId(String id)
	{
		customerUserId = id;
	}

	/**
	 * A session without a dev key fails its conversion lookup.
	 */
	public void start(Context context)
	{
		starts.add(customerUserId);
		final AppsFlyerConversionListener target = listener;
		if (target == null)
		{
			return;
		}
		final String key = devKey;
		final Map<String, Object> data = conversionData(installReferrer);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (key == null || key.isEmpty())
			{
				target.onConversionDataFail("no dev key");
			}
			else
			{
				target.onConversionDataSuccess(data);
			}
		});
	}

	private static Map<String, Object> conversionData(String referrer)
	{
		Map<String, Object> data = new HashMap<>();
		if (referrer == null || referrer.isEmpty())
		{
			data.put("af_status", "Organic");
			return data;
		}
		data.put("af_status", "Non-organic");
		for (String pair : referrer.split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq <= 0)
			{
				continue;
			}
			String name = pair.substring(0, eq);
			String value;
			try
			{
				value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
			catch (Exception e)
			{
				continue;
			}
			if (name.equals("utm_source"))
			{
				data.put("media_source", value);
			}
			else if (name.equals("utm_campaign"))
			{
				data.put("campaign", value);
			}
		}
		return data;
	}
}
