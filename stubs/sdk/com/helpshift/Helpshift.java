package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Helpshift support SDK: keeps the install arguments, the logged-in user and
 * each support screen shown with the config it was given, where a run reads them, and the
 * registered push token and every support push handed to it. Each push from Helpshift (origin
 * "helpshift") is one more unread message; showing the conversation reads them. Events reach
 * the listener on the main thread: "helpshiftSessionStarted" when the first screen of a session
 * is shown, "helpshiftSessionEnded" when the user leaves them (endSession),
 * "receivedUnreadMessageCount" with "count", and "conversationStatus" with "open".
 */
public final class Helpshift
{
	private static final int MIN_SDK_VERSION = Build.VERSION_CODES.LOLLIPOP;

	/** One support screen shown: "conversation", "faqs", "faqSection" or "singleFaq". */
	public static final class Screen
	{
		public final String kind;
		public final String id;
		public final Map<String, Object> config;

		Screen(String kind, String id, Map<String, Object> config)
		{
			this.kind = kind;
			this.id = id;
			this.config = config;
		}
	}

	public static volatile Application application;
	public static volatile String platformId;
	public static volatile String domain;
	public static volatile Map<String, Object> installConfig;
	public static volatile Map<String, String> user;
	public static volatile int unreadCount;
	public static volatile boolean sessionActive;
	public static final List<Screen> screens = Collections.synchronizedList(new ArrayList<>());
	public static volatile String pushToken;
	public static final List<Map<String, String>> pushes = Collections.synchronizedList(new ArrayList<>());
	private static volatile HelpshiftEventsListener listener;

	/**
	 * Needs a supported Android version, an application, a platform id and a bare domain name.
	 */
	public static void install(Application app, String platform, String supportDomain, Map<String, Object> config)
			throws UnsupportedOSVersionException, HelpshiftInstallException
	{
		if (Build.VERSION.SDK_INT < MIN_SDK_VERSION)
		{
			throw new UnsupportedOSVersionException("Android " + Build.VERSION.SDK_INT + " is not supported");
		}
		if (app == null)
		{
			throw new HelpshiftInstallException("no application");
		}
		if (platform == null || platform.trim().isEmpty())
		{
			throw new HelpshiftInstallException("no platform id");
		}
		if (supportDomain == null || !supportDomain.matches("[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+"))
		{
			throw new HelpshiftInstallException("invalid domain: " + supportDomain);
		}
		platformId = platform;
		domain = supportDomain;
		installConfig = config != null ? new HashMap<>(config) : new HashMap<>();
		application = app;
	}

	/**
	 * Logs in the user named by "userId"; false, and nothing changes, before install or without
	 * a user id.
	 */
	public static boolean login(Map<String, String> userConfig)
	{
		if (application == null || userConfig == null || userConfig.get("userId") == null || userConfig.get("userId").isEmpty())
		{
			return false;
		}
		user = new HashMap<>(userConfig);
		return true;
	}

	public static void logout()
	{
		user = null;
	}

	public static void setHelpshiftEventsListener(HelpshiftEventsListener eventsListener)
	{
		listener = eventsListener;
	}

	/**
	 * Reports the unread count. Nothing is kept on a server here, so either source gives the
	 * local count.
	 */
	public static void requestUnreadMessageCount(boolean fromServer)
	{
		Map<String, Object> data = new HashMap<>();
		data.put("count", unreadCount);
		report("receivedUnreadMessageCount", data);
	}

	public static void registerPushToken(String token)
	{
		pushToken = token;
	}

	public static void handlePush(Map<String, String> data)
	{
		if (application == null || data == null || !"helpshift".equals(data.get("origin")))
		{
			return;
		}
		pushes.add(new HashMap<>(data));
		unreadCount++;
		requestUnreadMessageCount(false);
	}

	public static void showConversation(Activity activity, Map<String, Object> config)
	{
		if (show(activity, "conversation", null, config))
		{
			unreadCount = 0;
			Map<String, Object> data = new HashMap<>();
			data.put("open", true);
			report("conversationStatus", data);
		}
	}

	public static void showFAQs(Activity activity, Map<String, Object> config)
	{
		show(activity, "faqs", null, config);
	}

	public static void showFAQSection(Activity activity, String sectionId, Map<String, Object> config)
	{
		show(activity, "faqSection", sectionId, config);
	}

	public static void showSingleFAQ(Activity activity, String faqId, Map<String, Object> config)
	{
		show(activity, "singleFaq", faqId, config);
	}

	/**
	 * The user leaves the support screens.
	 */
	public static void endSession()
	{
		if (sessionActive)
		{
			sessionActive = false;
			report("helpshiftSessionEnded", new HashMap<>());
		}
	}

	/**
	 * The support server refuses the logged-in user, for the given reason.
	 */
	public static void refuseUser(final HelpshiftAuthenticationFailureReason reason)
	{
		final HelpshiftEventsListener target = listener;
		if (target != null && user != null)
		{
			new Handler(Looper.getMainLooper()).post(() -> target.onUserAuthenticationFailure(reason));
		}
	}

	private static boolean show(Activity activity, String kind, String id, Map<String, Object> config)
	{
		if (application == null || activity == null)
		{
			return false;
		}
		screens.add(new Screen(kind, id, config != null ? new HashMap<>(config) : new HashMap<>()));
		if (!sessionActive)
		{
			sessionActive = true;
			report("helpshiftSessionStarted", new HashMap<>());
		}
		return true;
	}

	private static void report(final String eventName, final Map<String, Object> data)
	{
		final HelpshiftEventsListener target = listener;
		if (target != null)
		{
			new Handler(Looper.getMainLooper()).post(() -> target.onEventOccurred(eventName, data));
		}
	}
}
