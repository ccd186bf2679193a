package com.evromex.badlandbrawl;

import android.app.Application;

/**
 * Loaded by class name through ClassHandler, so the implementing class name must not change.
 */
public interface HelpshiftManagerInterface
{
	/**
	 * Removes both metadata values and tags; only screens shown afterwards are affected.
	 */
	void clearMetadata();

	void init();

	void initCustomizedFlow();

	boolean isVisible();

	/**
	 * Log in a user.
	 * @param userId id identifying the user
	 * @param userName optional user name, can be null or empty
	 */
	void loginUser(String userId, String userName);

	void logoutUser();

	/**
	 * Installs and registers SDK
	 *
	 * @param app to retrieve application context
	 */
	void onCreate(Application app);

	void onResume();

	void requestConversationActive();

	/**
	 * Requests unread notification count via SDK API
	 * Response is async, SDK will trigger receivedUnreadMessageCount event with the result
	 */
	void requestNotificationCount();

	/**
	 * Set contact us mode
	 */
	void setContactUsMode(int mode);

	/**
	 * Set optional json command
	 */
	void setHelpshiftJson(String json);

	/**
	 * Stores a localized text
	 * @param key key of localized text
	 * @param value localized text value
	 */
	void setLocalizedString(byte[] key, byte[] value);

	/**
	 * Allows to add metadata values (strings) to support requests
	 */
	void setMetadata(String key, String value);

	/**
	 * Allows to add tags to support requests, single parameter with all tags separated by commas
	 * For example "one,two,three"
	 */
	void setMetadataTags(String tagsCommaSeparated);

	void setUserIdentifier(String userId);

	/**
	 * Triggers support conversation screen
	 */
	void showConversation();

	/**
	 * Triggers full faq screen
	 */
	void showFAQ();

	/**
	 * Triggers faq screen for given section
	 */
	void showFAQSection(String section);

	/**
	 * Triggers faq screen for one, given faq
	 */
	void showSingleFAQ(String faq);

	void uninit();

	/**
	 * Pushes the stored count to native code. requestNotificationCount only asks the SDK, whose
	 * later event leads here.
	 */
	void updateNotificationCount();

}
