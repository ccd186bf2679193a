/*
 * Declares the analytics reporting contract the game calls into: custom events, purchases,
 * checkout, level start and end, login and sign-up, screen views, diagnostic logs, and
 * user-identifier setup for several reporting back ends. ClassHandler gets an implementation by
 * reflection through a public no-argument constructor of
 * com.evromex.badlandbrawl.AnalyticsManager. It returns null when that fails, so callers must cope
 * with having no instance.
 */
package com.evromex.badlandbrawl;

import android.app.Application;
import android.content.Context;

public interface AnalyticsManagerInterface
{
	/**
	 * Implicitly public static final, so implementations and callers share this one string
	 * constant.
	 */
	String UNKNOWN = "Unknown";

	void appsFlyerTrackEvent(String eventName);

	/**
	 * Revenue is passed as a String, as prices are in the other purchase methods, so any number
	 * formatting happens at the caller.
	 */
	void appsFlyerTrackPurchase(String contentId, String contentType, String revenue, String currency);

	String getConnectionSpeedTypeString();

	String getCountryName();

	void logActivateStateHelper(String eventName);

	void logAssertHelper();

	void logAssertHelper(String msg);

	void logFullSynced(String syncType);

	void logFullSyncedInFirstBattles(String syncType);

	void logIssuesInTutorial(int stage, int issue, int value);

	void logLag(String lagTime);

	void logScreenShownHelper(String nativeScreenName);

	/**
	 * The enabled flag is passed once at creation together with both the Application and a
	 * Context.
	 */
	void onCreate(Application app, Context context, boolean analyticsEnabled);

	boolean pushNotificationsEnabled();

	void sendAddToCart(String attributes);

	void sendAddToCart(String price, String currency, String itemName, String itemType, String itemId, String attributes);

	void sendContentView(String contentView);

	void sendContentView(String contentView, String attributes);

	void sendCustomEvent(String event);

	void sendCustomEvent(String event, String nativeParameters);

	void sendCustomEventAndLog(String event);

	void sendCustomEventAndLog(String event, String nativeParameters);

	void sendLevelEnd(String level, boolean success, String value);

	void sendLevelStart(String level);

	void sendLogin(String method, boolean success, String failReason);

	void sendPurchase(boolean successful, String price, String currency, String itemName, String itemType, String itemId, String attributes);

	void sendSignUp(String method, boolean success, String failReason);

	void sendStartCheckout(String productId, String price, String currency);

	void sendUserIdentifierHelperAppsflyer(String userId, boolean reportNow);

	void sendUserIdentifierHelperCrashlytics(String userId);

	void sendUserIdentifierHelperFirebase(String userId);

	void setSendingOk(boolean sendingOk);
}
