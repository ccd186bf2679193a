/*
 * Wraps the Helpshift support SDK. It installs the SDK once per process, keeps support-request
 * tags, metadata and the contact-us mode in static fields, and opens FAQ or conversation screens
 * with a config built from them. Because all state is static, the install call from
 * BrawlApplication and any instance created through ClassHandler share it. Login, logout, count
 * requests and screens all return early until install has succeeded. SDK events update visibility
 * and the unread count, which is pushed to native code through the JNI methods; authentication
 * failures are reported there with the last logged-in user id.
 */
package com.evromex.badlandbrawl;

import android.app.Application;
import android.content.pm.ActivityInfo;

import com.helpshift.Helpshift;
import com.helpshift.HelpshiftAuthenticationFailureReason;
import com.helpshift.HelpshiftEventsListener;
import com.helpshift.HelpshiftInstallException;
import com.helpshift.UnsupportedOSVersionException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HelpshiftManager implements HelpshiftManagerInterface, HelpshiftEventsListener
{
	public static String TAG = "HelpshiftManager";

	/**
	 * Maps the integer mode received by setContactUsMode to the string the SDK config expects
	 * under enableContactUs.
	 */
	public enum ContactUsMode
	{
		ContactUsModeAlways(0, "ALWAYS"),
		ContactUsModeAfterViewingFAQs(1, "AFTER_VIEWING_FAQS"),
		ContactUsModeAfterMarkingAnswerUnhelpful(2, "AFTER_MARKING_ANSWER_UNHELPFUL"),
		ContactUsModeUsNever(3, "NEVER");

		private final int value;
		private final String helpshiftValue;

		ContactUsMode(int value, String helpshiftValue)
		{
			this.value = value;
			this.helpshiftValue = helpshiftValue;
		}

		public String getHelpshiftValue()
		{
			return helpshiftValue;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Overloads the generated valueOf(String) with a lookup by integer; an unknown value such
		 * as 7 or -1 falls back to ContactUsModeAlways instead of failing.
		 */
		public static ContactUsMode valueOf(int value)
		{
			for (final ContactUsMode mode : ContactUsMode.values())
			{
				if (mode.value == value)
				{
					return mode;
				}
			}

			return ContactUsModeAlways;
		}
	}

	private static final String DOMAIN = "gamestudio-support.example";
	private static final String PLATFORM_ID = "HELPSHIFT_PLATFORM_ID_PLACEHOLDER";

	/**
	 * Set only after Helpshift.install returns without throwing, and checked before every SDK
	 * call.
	 */
	private static boolean m_installed;
	private static Map<String, String> m_customMetadata = new HashMap<>();
	/**
	 * Replaced as a whole by setMetadataTags and emptied by clearMetadata.
	 */
	private static ArrayList<String> m_tags = new ArrayList<>();
	private static ContactUsMode m_contactUsMode = ContactUsMode.ContactUsModeAlways;
	private static final Map<String, String> m_localizedStrings = new HashMap<>();
	private static String m_helpshiftJson = null;
	private static boolean m_conversationActive;
	private static int m_notificationCount;
	private static boolean m_isVisible;
	/**
	 * Set when a screen is shown; the next onResume clears it and requests the unread count once.
	 */
	private static boolean m_opened;
	private static String m_loggedInUserId = null;

	@Override
	public void clearMetadata()
	{
		m_customMetadata.clear();
		m_tags.clear();
	}

	/**
	 * Builds a fresh config on each call. Tags are the stored tags followed by extraTags, so
	 * stored [a, b] plus extra [c] gives [a, b, c]. The tags and customMetadata keys are left out
	 * when empty, and the metadata map is copied, so later setMetadata calls do not alter a config
	 * already handed out.
	 */
	private static Map<String, Object> createConfig(ArrayList<String> extraTags)
	{
		Map<String, Object> config = new HashMap<>();
		config.put("fullPrivacy", false);
		config.put("enableContactUs", m_contactUsMode.getHelpshiftValue());
		ArrayList<String> tags = new ArrayList<>();
		if (!m_tags.isEmpty())
		{
			tags.addAll(m_tags);
		}
		if (extraTags != null && !extraTags.isEmpty())
		{
			tags.addAll(extraTags);
		}
		if (!tags.isEmpty())
		{
			config.put("tags", tags.toArray(new String[0]));
		}
		if (!m_customMetadata.isEmpty())
		{
			config.put("customMetadata", new HashMap<>(m_customMetadata));
		}
		return config;
	}

	/**
	 * Synchronized together with the m_installed check, so concurrent calls install at most once;
	 * a failed install leaves the flag false, so a later call tries again.
	 */
	public static synchronized void install(Application application)
	{
		if (m_installed)
		{
			return;
		}

		Map<String, Object> installConfig = new HashMap<String, Object>();
		installConfig.put("screenOrientation", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		installConfig.put("enableInAppNotification", true);
		installConfig.put("enableLogging", false);

		try
		{
			Helpshift.install(application, PLATFORM_ID, DOMAIN, installConfig);
			m_installed = true;
		}
		catch (UnsupportedOSVersionException e)
		{
			// Not supported on this OS version; stays uninstalled.
		}
		catch (HelpshiftInstallException installException)
		{
			// Invalid install credentials; stays uninstalled.
		}
		catch (Exception e)
		{
			// Install failed; stays uninstalled.
		}
	}

	public static boolean isInstalled()
	{
		return m_installed;
	}

	@Override
	public void init()
	{
	}

	@Override
	public void initCustomizedFlow()
	{
	}

	@Override
	public void uninit()
	{
	}

	@Override
	public boolean isVisible()
	{
		return m_isVisible;
	}

	@Override
	public void loginUser(String userId, String userName)
	{
		if (!m_installed)
		{
			return;
		}

		Map<String, String> config = new HashMap<>();
		config.put("userId", userId);
		// The user name is optional, and a null or empty value is not sent.
		if (userName != null && !userName.isEmpty())
		{
			config.put("userName", userName);
		}

		// Remembered so that onUserAuthenticationFailure can report which user failed.
		m_loggedInUserId = userId;
		Helpshift.login(config);
	}

	@Override
	public void logoutUser()
	{
		if (!m_installed)
		{
			return;
		}
		Helpshift.logout();
		m_loggedInUserId = null;
	}

	@Override
	public void onCreate(Application application)
	{
		// Installs here as well in case the Application did not; the listener is registered only
		// once install has succeeded.
		if (!m_installed)
		{
				install(application);
		}

		if (m_installed)
		{
			Helpshift.setHelpshiftEventsListener(this);
		}
	}

	@Override
	public void onEventOccurred(String eventName, final Map<String, Object> data)
	{
		if (eventName == null)
		{
			return;
		}

		Object value;
		switch (eventName)
		{
			case "helpshiftSessionStarted":
				m_isVisible = true;
				break;
			case "receivedUnreadMessageCount":
				// The count must arrive as a Number; anything else leaves the stored count
				// unchanged and pushes nothing to native code.
				value = data != null ? data.get("count") : null;
				if (value instanceof Number)
				{
					m_notificationCount = ((Number) value).intValue();
					updateNotificationCount();
				}
				break;
			case "helpshiftSessionEnded":
				m_isVisible = false;
				// Ending a session asks for the count again, so the badge shows the count as it
				// stands after the session.
				requestNotificationCount();
				break;
			case "conversationStatus":
				value = data != null ? data.get("open") : null;
				// A missing or non-Boolean open value counts as no active conversation.
				m_conversationActive = (value instanceof Boolean) && ((Boolean) value);
				break;
			default:
				break;
		}
	}

	@Override
	public void onResume()
	{
		if (m_opened)
		{
			m_opened = false;
			requestNotificationCount();
		}
	}

	@Override
	public void onUserAuthenticationFailure(final HelpshiftAuthenticationFailureReason reason)
	{
		// Native code receives 1 for an invalid auth token and 0 for every other reason.
		final int type = reason == HelpshiftAuthenticationFailureReason.REASON_INVALID_AUTH_TOKEN ? 1 : 0;
		final String userId = m_loggedInUserId != null ? m_loggedInUserId : ""; // Send last logged in user id back to native
		nativeAuthenticationFailed(userId, type);
	}

	@Override
	public void requestConversationActive()
	{
	}

	@Override
	public void requestNotificationCount()
	{
		if (!m_installed)
		{
			return;
		}

		// Posted to the main activity's UI thread with failures swallowed; the answer comes back
		// later through onEventOccurred.
		Main main = Main.getInstance();
		main.runOnUiThread(() -> {
			try
			{
				Helpshift.requestUnreadMessageCount(true);
			}
			catch (Exception e)
			{
				// Ignored; count will be requested again later.
			}
		});
	}

	@Override
	public void setContactUsMode(int mode)
	{
		m_contactUsMode = ContactUsMode.valueOf(mode);
	}

	@Override
	public void setHelpshiftJson(String json)
	{
		m_helpshiftJson = json;
	}

	@Override
	public void setLocalizedString(byte[] key, byte[] value)
	{
		try
		{
			m_localizedStrings.put(new String(key, "UTF-8"), new String(value, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			Main.debuggerException(e);
		}
	}

	@Override
	public void setMetadata(String key, String value)
	{
		m_customMetadata.put(key, value);
	}

	@Override
	public void setMetadataTags(String tags)
	{
		// Replaces the tags rather than adding to them: "one,two" followed by "three" leaves only
		// [three]. Spaces are kept, so "a, b" gives "a" and " b", and an empty string gives a
		// single empty tag.
		String[] tagList = tags.split(",");
		m_tags = new ArrayList<>(Arrays.asList(tagList));
	}

	@Override
	public void setUserIdentifier(String userId)
	{
	}

	@Override
	public void showConversation()
	{
		// The config is built now, on the calling thread, so it captures the current tags,
		// metadata and mode before the show is posted.
		final Map<String, Object> config = createConfig(null);
		performShow(() -> Helpshift.showConversation(Main.getInstance(), config));
	}

	@Override
	public void showFAQ()
	{
		final Map<String, Object> config = createConfig(null);
		performShow(() -> Helpshift.showFAQs(Main.getInstance(), config));
	}

	@Override
	public void showFAQSection(String section)
	{
		final Map<String, Object> config = createConfig(null);
		performShow(() -> Helpshift.showFAQSection(Main.getInstance(), section, config));
	}

	@Override
	public void showSingleFAQ(String faq)
	{
		final Map<String, Object> config = createConfig(null);
		performShow(() -> Helpshift.showSingleFAQ(Main.getInstance(), faq, config));
	}

	/**
	 * Does nothing when the SDK is not installed. m_opened is set before the SDK call runs, so
	 * even a show that throws still triggers a count refresh on the next onResume.
	 */
	private void performShow(final Runnable action)
	{
		if (!m_installed)
		{
			return;
		}

		// Shown through the main activity, not the application context.
		Main.getInstance().runOnView(() -> {
			try
			{
				m_opened = true;
				action.run();
			}
			catch (Exception e)
			{
				// Ignored; nothing is shown.
			}
		});
	}

	@Override
	public void updateNotificationCount()
	{
		// Pushes the last received count, which is 0 before any event, then asks native code to
		// refresh its display.
		nativeSetSupportCount(m_notificationCount);
		nativeRefreshSupportCount();
	}

	/*JNI calls*/
	private static native void nativeAuthenticationFailed(String userId, int reason);
	private static native void nativeRefreshSupportCount();
	private static native void nativeSetSupportCount(int count);
}
