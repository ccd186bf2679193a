/*
 * Bridges the Android Java side and the game's native library in both directions. The private and
 * public native declarations receive events that Java code reports: keyboard input, lifecycle and
 * memory events, sign-in results, ad outcomes and popup presses, each reached through a thin
 * static wrapper. The JNI_ methods go the other way, reaching Android services and the managers
 * held by Main.getInstance(). Most of them check the instance and manager for null and then do
 * nothing, or return false or "Unknown". View work is posted with runOnUiThread, and init must run
 * before native code relies on the file directories or on EXTERNAL_DIR.
 */
package com.evromex.badlandbrawl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.evromex.utils.ApplicationUtil;
import com.evromex.utils.EvromexVideoView;
import com.evromex.utils.EvromexWebView;
import com.evromex.utils.MSDKManagerInterface;
import com.evromex.utils.SimplePopupDialog;
import com.evromex.utils.StaticUtils;
import com.evromex.utils.VirtualKeyboardHandler;

import java.io.UnsupportedEncodingException;

import org.fmod.FMOD;

public class NativeInterface
{
	/**
	 * Stays null until the background thread started by init has handed the directories to native
	 * code, and then holds the same external path that native code received.
	 */
	public static String EXTERNAL_DIR;            // you can save files here;
	private static String TAG = "BadRoyale";
	/**
	 * Cache for JNI_getAndroidID; starts empty and is filled with the "ad_"-prefixed id the first
	 * time Settings returns one.
	 */
	private static String m_androidID = "";

	/**
	 * Only starts the directory thread and returns at once, so the directories are not yet known
	 * when this call returns.
	 */
	public static void init(Context context)
	{
		setupDirectories(context);
	}

	// Resolves the internal and external file directories off the main thread and passes them to native code
	private static void setupDirectories(final Context context)
	{
		new Thread(() -> {
			try
			{
				String filesDirectory = context.getFilesDir().getAbsolutePath();
				// getExternalFilesDir(null) returns null when shared storage is unavailable, and
				// in that case the internal files directory is used for both paths.
				String externalDirectory;
				if (context.getExternalFilesDir(null) != null)
				{
					externalDirectory = context.getExternalFilesDir(null).getAbsolutePath();
				}
				else
				{
					externalDirectory = filesDirectory;
				}
				// Even a non-null external path is replaced by the internal one unless the storage
				// state is exactly MEDIA_MOUNTED, so read-only or removed storage also falls back.
				String externalStorageState = Environment.getExternalStorageState();
				if (externalDirectory == null || !Environment.MEDIA_MOUNTED.equals(externalStorageState))
				{
					externalDirectory = filesDirectory;
				}
				// Native code receives the paths before EXTERNAL_DIR is set, so a Java reader that
				// sees a non-null EXTERNAL_DIR knows native already has them. Any exception,
				// including one from this native call, is dropped and leaves EXTERNAL_DIR null.
				nativeSetFileDirectories(filesDirectory, externalDirectory);
				EXTERNAL_DIR = externalDirectory;
			}
			catch (Exception e)
			{
			}
		}).start();
	}

	public void init()
	{
	}

	/**
	 * Upper limit on the height of bitmaps made by JNI_textAsBitmap. A layout 3000 pixels tall
	 * gets a 2048-pixel bitmap, and lines below that row are cut off.
	 */
	private static final int MAX_TEXTURE_HEIGHT = 2048;

	/**
	 * This group of keyboard callbacks hands fonts, sizes, text and selection ranges to native
	 * code unchanged, with no checks on the Java side.
	 */
	public static void keyboardSizeChanged(float fontSize, float height)
	{
		nativeKeyboardSizeChanged(fontSize, height);
	}

	public static void inputTextChanged(String text)
	{
		nativeInputTextChanged(text);
	}

	public static void inputKeyboardDismissed()
	{
		nativeInputKeyboardDismissed();
	}
	
	public static void inputOkPressed()
	{
		nativeInputOkPressed();
	}

	public static void inputSelectionChanged(int start, int end)
	{
		nativeInputSelectionChanged(start, end);
	}

	/**
	 * Native query with no Java wrapper in this class; any caller uses the native result directly.
	 */
	public native static boolean isFacebookCloudBuild();

	public static void onBackPressed()
	{
		nativeOnBackPressed();
	}

	/**
	 * Catching Throwable also absorbs Errors such as a missing native implementation, which the
	 * other wrappers let propagate to their caller.
	 */
	public static void setDisplayInfo(float density)
	{
		try
		{
			nativeSetDisplayInfo(density);
		}
		catch (Throwable e)
		{
			// Non-critical
		}
	}

	/**
	 * Returns the native result as is; the Java side adds no fallback when the string has no
	 * translation.
	 */
	public static String getLocalizedString(String sourceString)
	{
		return nativeGetLocalizedString(sourceString);
	}

	public static void saveGame()
	{
		nativeSaveGame();
	}

	public static void logDebuggerException(String message)
	{
		nativeLogDebuggerException(message);
	}

	public static void onDisplayCutouts(int[] cutouts)
	{
		nativeOnDisplayCutouts(cutouts);
	}

	public static void onResume()
	{
		nativeOnResume();
	}

	public static void simplePopupPressed(int index)
	{
		nativeSimplePopupPressed(index);
	}

	public static void simpleUrlPopupCancel()
	{
		nativeSimpleUrlPopupCancel();
	}

	public static void simpleUrlPopupOk()
	{
		nativeSimpleUrlPopupOk();
	}

	/**
	 * Native entry points. The private ones can only be reached through the static wrappers in
	 * this class; the public ones can also be called directly from other classes.
	 */
	private static native String nativeGetLocalizedString(String sourceString);

	private static native void nativeSaveGame();

	private static native void nativeHandleDeepLinkURL(String url);

	private static native void nativeGooglePlaySignInSucceeded(String id, String name);
	private static native void nativeGooglePlaySignInFailed();
	private static native void nativeGooglePlayNotAllowedToSignIn();
	private static native void nativeGooglePlaySignedOut();
	private static native void nativeGooglePlayInited(int status);

	// Tencent MSDK Callbacks
	private static native void nativeTencentAddFriend(String id, String message);
	private static native void nativeTencentShowMessage(String message);

	private static native void nativeTencentSignInSucceeded(String id, String token, String error, String errorMessage);

	private static native void nativeTencentClearLoginFlag();

	private static native void nativeTencentLoggedOut();

	/**
	 * The launch time stamp is passed as an int, so callers must fit their value into 32 bits.
	 */
	private static native void nativeTencentSetLaunchParameter(String from, int timeStamp, String showAd);

	private static native void nativeTencentSetAppStoreTencent();

	private static native void nativeTencentSetDiffLogin();

	public static native void nativeSetAppStoreFacebook();
	public static native void nativeSetAppStoreSamsung();

	private static native void nativeUnityAdsShown(String placementId);

	private static native void nativeUnityAdsSkipped(String placementId);

	private static native void nativeUnityAdsError(String placementId);

	private static native void nativeSimpleUrlPopupOk();

	private static native void nativeSimpleUrlPopupCancel();
	
	private static native void nativeSimplePopupPressed(int index);

	private static native void nativeSetDisplayInfo(float density);

	/**
	 * totalMem is the byte count from ActivityManager.MemoryInfo, not megabytes.
	 */
	private static native void nativeSetDeviceMemoryInfo(long totalMem, boolean isLowRamDevice);

	private static native void nativeSetFileDirectories(String filesDirectory, String externalDirectory);

	/**
	 * Low-latency support arrives as 1 or 0 rather than a boolean; see JNI_initAudio.
	 */
	private static native void nativeInitFmod(int supportsLowLatency);

	private static native void nativeOnResume();

	private static native void nativeOnTrimMemory(int level);
	
	private static native void nativeOnScreenShotTaken();

	private static native void nativeOnDisplayCutouts(int[] cutouts);

	private static native void nativeOnBackPressed();

	public static native void nativeInputKeyboardDismissed();

	public static native void nativeInputOkPressed();

	public static native void nativeInputSelectionChanged(int start, int end);

	public static native void nativeInputTextChanged(String text);

	public static native void nativeKeyboardSizeChanged(float fontSize, float height);

    private static native void nativeSetFirebaseRegistrationToken(String registrationToken);

    private static native void nativeLogDebuggerException(String message);
	
	/**
	 * Passes the current Main instance, which may be null, to PushEventsStore.drain and returns
	 * its string unchanged.
	 */
	public static String JNI_pushEventsDrain()
	{
		return PushEventsStore.drain(Main.getInstance());
	}

	/**
	 * Sign-in and deep-link results are forwarded unchanged; the native side decides what each
	 * outcome means.
	 */
	public static void handleDeepLinkURL(String url)
	{
		nativeHandleDeepLinkURL(url);
	}

	public static void googlePlaySignInSucceeded(String id, String name)
	{
		nativeGooglePlaySignInSucceeded(id, name);
	}

	public static void googlePlaySignInFailed()
	{
		nativeGooglePlaySignInFailed();
	}

	public static void googlePlayNotAllowedToSignIn()
	{
		nativeGooglePlayNotAllowedToSignIn();
	}

	public static void googlePlaySignedOut()
	{
		nativeGooglePlaySignedOut();
	}

	public static void googlePlayInited(int status)
	{
		nativeGooglePlayInited(status);
	}

	/**
	 * Maps a numeric platform code onto the two CHANNEL values. A code equal to
	 * CHANNEL.QQ.getValue() checks QQ availability, for example. Any other code, or a missing Main
	 * or MSDK manager, gives false.
	 */
	public static boolean JNI_isPlatformInstalledTencent(int platform)
	{
		if (Main.getInstance() != null && Main.getInstance().getMsdkManager() != null)
		{
			MSDKManagerInterface.CHANNEL weChat = MSDKManagerInterface.CHANNEL.WECHAT;
			if (platform == weChat.getValue())
			{
				return Main.getInstance().getMsdkManager().isPlatformAvailable(weChat);
			}
			MSDKManagerInterface.CHANNEL qq = MSDKManagerInterface.CHANNEL.QQ;
			if (platform == qq.getValue())
			{
				return Main.getInstance().getMsdkManager().isPlatformAvailable(qq);
			}
		}
		return false;
	}

	/**
	 * Login, share, auto-login and URL requests are dropped silently when Main or its MSDK manager
	 * is absent, so the native caller gets no error and no callback.
	 */
	public static void JNI_loginWeChat()
	{
		if (Main.getInstance() != null && Main.getInstance().getMsdkManager() != null)
		{
			Main.getInstance().getMsdkManager().loginWeChat();
		}
	}

	public static void JNI_loginQQ()
	{
		if (Main.getInstance() != null && Main.getInstance().getMsdkManager() != null)
		{
			Main.getInstance().getMsdkManager().loginQQ();
		}
	}

	public static void JNI_shareMessageTencent(int type, String title, String description, String URL, String ImagePath)
	{
		if (Main.getInstance() != null && Main.getInstance().getMsdkManager() != null)
		{
			Main.getInstance().getMsdkManager().shareMessage(type, title, description, URL, ImagePath);
		}
	}

	public static void JNI_tryAutoLoginTencent()
	{
		if (Main.getInstance() != null && Main.getInstance().getMsdkManager() != null)
		{
			Main.getInstance().getMsdkManager().tryMsdkAutoLogin();
		}
	}

	public static void JNI_fetchFriendsTencent()
	{
	}

	public static void JNI_switchUserTencent(boolean local)
	{
	}

	public static void JNI_openUrlTencent(String url)
	{
		if (Main.getInstance() != null && Main.getInstance().getMsdkManager() != null)
		{
			Main.getInstance().getMsdkManager().openWebSite(url);
		}
	}

	/**
	 * Results coming back from the MSDK side are handed to native code with their arguments
	 * unchanged; error and errorMessage travel with the id and token in a single call.
	 */
	public static void tencentSignInSucceeded(String id, String token, String error, String errorMessage)
	{
		nativeTencentSignInSucceeded(id, token, error, errorMessage);
	}

	public static void tencentAddFriend(String id, String message)
	{
		nativeTencentAddFriend(id, message);
	}

	public static void tencentShowMessage(String message)
	{
		nativeTencentShowMessage(message);
	}

	public static void tencentClearLoginFlag()
	{
		nativeTencentClearLoginFlag();
	}

	public static void tencentLoggedOut()
	{
		nativeTencentLoggedOut();
	}
	public static void tencentSetLaunchParameter(String from, int timeStamp, String showAd)
	{
		nativeTencentSetLaunchParameter(from, timeStamp, showAd);
	}

	/**
	 * These set the app store flag on the native side and take no arguments; which store is active
	 * is decided by whichever of them is called.
	 */
	public static void setAppStoreTencent()
	{
		nativeTencentSetAppStoreTencent();
	}

	public static void setTencentDiffLogin()
	{
		nativeTencentSetDiffLogin();
	}

	public static void setAppStoreFacebook()
	{
		nativeSetAppStoreFacebook();
	}
	public static void setAppStoreSamsung()
	{
		nativeSetAppStoreSamsung();
	}

	/**
	 * Reports false both when the user is not logged in and when Main or its MSDK manager does not
	 * exist yet.
	 */
	public static boolean JNI_isLoggedInTencent()
	{
		if (Main.getInstance() != null && Main.getInstance().getMsdkManager() != null)
		{
			return Main.getInstance().getMsdkManager().isLoggedIn();
		}
		return false;
	}

	public static boolean JNI_isLoggingInTencent()
	{
		return false;
	}

	public static void JNI_logoutTencent()
	{
		if (Main.getInstance() != null && Main.getInstance().getMsdkManager() != null)
		{
			Main.getInstance().getMsdkManager().letUserLogout();
		}
	}

	/**
	 * Reads the device id from Settings.Secure once and caches it with an "ad_" prefix, so an id
	 * "abc123" is returned as "ad_abc123". If Settings returns null, "" is returned and the cache
	 * stays empty, so the next call queries again. Main.getInstance() is used without a null check
	 * here.
	 */
	public static String JNI_getAndroidID()
	{
		String androidID = m_androidID;
		// Once the cache holds a prefixed id, it is returned without querying Settings again.
		if (androidID != null && androidID != "")
		{
			return androidID;
		}
		String secureId = Settings.Secure.getString(Main.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		if (secureId != null)
		{
			m_androidID = "ad_" + secureId;
			return m_androidID;
		}
		return "";
	}

	public static String JNI_getModelName()
	{
		return Build.MODEL;
	}

    /**
     * "Unknown" is returned when Main or its analytics manager is missing, so native code always
     * receives a non-null string from this path.
     */
    public static String JNI_getConnectionSpeedTypeString()
    {
        if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
        {
            return Main.getInstance().getAnalyticsManager().getConnectionSpeedTypeString();
        }
        else
        {
        	return "Unknown";
		}
    }

	public static String JNI_getCountryName()
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			return Main.getInstance().getAnalyticsManager().getCountryName();
		}
		else
		{
			return "Unknown";
		}
	}
	
	/**
	 * Unlike most calls here, this one does not check Main.getInstance() for null.
	 */
	public static void JNI_vibrate()
	{
		Main.getInstance().vibrate();
	}

	/**
	 * FMOD is initialised only when checkInit reports it is not running yet, so repeated calls do
	 * not initialise it twice. The low-latency query runs after that init, and its result is sent
	 * to native code as 1 or 0.
	 */
	public static void JNI_initAudio()
	{
        if (!FMOD.checkInit())
        {
        	FMOD.init(Main.getInstance());
        }
        
        boolean supportsLowLatency = FMOD.supportsLowLatency();
        
        nativeInitFmod(supportsLowLatency ? 1 : 0);
	}

	/**
	 * false when Main or the analytics manager is missing, which native code cannot tell apart
	 * from disabled notifications.
	 */
	public static boolean JNI_pushNotificationsEnabled()
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			return Main.getInstance().getAnalyticsManager().pushNotificationsEnabled();
		}
		return false;
	}

	/**
	 * The analytics forwarders below all share one guard: without Main or its analytics manager
	 * the event is discarded and nothing is queued for later.
	 */
	public static void JNI_appsFlyerTrackEvent(String event)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().appsFlyerTrackEvent(event);
		}
	}

	/**
	 * Price and currency stay strings and are passed through unparsed, so their format is whatever
	 * the native caller sends.
	 */
	public static void JNI_appsFlyerTrackPurchase(String productId, String currency, String price, String orderId)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().appsFlyerTrackPurchase(productId, currency, price, orderId);
		}
	}

	public static void JNI_setSendingOk(boolean isSendingOk)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().setSendingOk(isSendingOk);
		}
	}

	public static void JNI_logActivateStateHelper(String event)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().logActivateStateHelper(event);
		}
	}
	
	public static void JNI_logLag(String lock_index_time_and_info)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().logLag(lock_index_time_and_info);
		}
	}

	public static void JNI_logIssuesInTutorial(int step, int numIf2Issues, int numIf4Issues)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().logIssuesInTutorial(step, numIf2Issues, numIf4Issues);
		}
	}

	public static void JNI_sendCustomEvent(String tag)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendCustomEvent(tag);
		}
	}

	public static void JNI_sendCustomEventAndLog(String tag)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendCustomEventAndLog(tag);
		}
	}

	/**
	 * Overload that adds a JSON parameter string; it is forwarded unparsed alongside the event
	 * name.
	 */
	public static void JNI_sendCustomEventAndLog(String event, String parametersInJson)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendCustomEventAndLog(event, parametersInJson);
		}
	}

	public static void JNI_logFullSynced(String syncDetails)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().logFullSynced(syncDetails);
		}
	}

	public static void JNI_logFullSyncedInFirstBattles(String syncDetails)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().logFullSyncedInFirstBattles(syncDetails);
		}
	}

	public static void JNI_logScreenShownHelper(String screenName)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().logScreenShownHelper(screenName);
		}
	}

    public static void JNI_logAssertHelper()
    {
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().logAssertHelper();
		}
	}

    public static void JNI_sendUserIdentifierHelperCrashlytics(String userID)
    {
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendUserIdentifierHelperCrashlytics(userID);
		}
	}

    public static void JNI_sendUserIdentifierHelperFirebase(String userID)
    {
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendUserIdentifierHelperFirebase(userID);
		}
	}

    /**
     * forceUpdate is passed through unchanged; this wrapper does not compare it with an earlier
     * identifier.
     */
    public static void JNI_sendUserIdentifierHelperAppsflyer(String userID, boolean forceUpdate)
    {
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendUserIdentifierHelperAppsflyer(userID, forceUpdate);
		}
	}

	/**
	 * Returns an int flag rather than a boolean. Devices matching the model prefix and
	 * manufacturer checked first always count as controller-only. Otherwise a device with the
	 * touchscreen feature gives 0, so a phone returns 0 and a box without a touchscreen returns 1.
	 * Main.getInstance() is used without a null check.
	 */
	public static int JNI_isControllerOnly()
	{
		if(Build.MODEL.startsWith("AFT") && Build.MANUFACTURER.equals("Amazon"))
			return 1;
		// Return false easily if device has a touchscreen
		if (Main.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
			return 0;

		return 1;
	}

	/**
	 * Play Services calls follow the same guard: false or no action when Main or its manager is
	 * missing. currentState is passed through unchanged.
	 */
	public static boolean JNI_isSignedInToPlayServices()
	{
		if (Main.getInstance() != null && Main.getInstance().getGooglePlayServicesManager() != null)
		{
			return Main.getInstance().getGooglePlayServicesManager().isSignedInToPlayServices();
		}
		else
		{
			return false;
		}
	}

	public static void JNI_signInToPlayServices(int currentState)
	{
		if (Main.getInstance() != null && Main.getInstance().getGooglePlayServicesManager() != null)
		{
			Main.getInstance().getGooglePlayServicesManager().signInToPlayServices(currentState);
		}
	}

	public static void JNI_signOutFromPlayServices()
	{
		if (Main.getInstance() != null && Main.getInstance().getGooglePlayServicesManager() != null)
		{
			Main.getInstance().getGooglePlayServicesManager().signOutFromPlayServices();
		}
	}

	/**
	 * Dereferences Main.getInstance() directly, so it needs the activity to exist.
	 */
	public static void JNI_setKeepScreenAwake(boolean shouldKeepScreenAwake)
	{
		Main.getInstance().setKeepScreenAwake(shouldKeepScreenAwake);
	}

	/**
	 * An ad is reported as not ready when the ads manager is missing, so native code will not try
	 * to show it.
	 */
	public static boolean JNI_isAdReady(String placementId)
	{
		if (Main.getInstance() != null && Main.getInstance().getUnityAdsManager() != null)
		{
			return Main.getInstance().getUnityAdsManager().isReady(placementId);
		}
		else
		{
			return false;
		}
	}

	public static void JNI_showAd(String placementId)
	{
		if (Main.getInstance() != null && Main.getInstance().getUnityAdsManager() != null)
		{
			Main.getInstance().getUnityAdsManager().show(placementId);
		}
	}

    /**
     * Shortcut for a notification without a subject: it passes null as the subject to the
     * three-argument scheduleNotification. The delay in seconds is passed through unchanged.
     */
    public static void JNI_createNotification(String text, int timeInSeconds)
    {
        if(Main.getInstance() != null && Main.getInstance().getLocalNotificationManager() != null)
        {
            Main.getInstance().getLocalNotificationManager().scheduleNotification(null, text, timeInSeconds);
        }
    }

	/**
	 * Adds a subject and a pushType to the notification; both are forwarded unchanged to the
	 * four-argument scheduleNotification.
	 */
	public static void JNI_createNotificationWithSubject(String subject, String text, int timeInSeconds, int pushType)
	{
		if(Main.getInstance() != null && Main.getInstance().getLocalNotificationManager() != null)
		{
			Main.getInstance().getLocalNotificationManager().scheduleNotification(subject, text, timeInSeconds, pushType);
		}
	}

    public static void JNI_clearAllNotifications()
    {
    	if(Main.getInstance() != null && Main.getInstance().getLocalNotificationManager() != null)
		{
			Main.getInstance().getLocalNotificationManager().cancelAllNotifications();
		}
    }

	/**
	 * URL checks, opening, screenshots and photo selection are delegated to ApplicationUtil with
	 * no null checks or thread changes here.
	 */
	public static boolean JNI_canOpenUrl(String url)
	{
		return ApplicationUtil.canOpenURL(url);
	}


	public static void JNI_openUrl(String openURL)
	{
		ApplicationUtil.openURL(openURL);
	}

	public static void JNI_saveScreenShotToPhotos()
	{
		ApplicationUtil.saveScreenShotToPhotos();
	}

	/**
	 * productId and the extra button ids are handed to SimplePopupDialog; a press is reported back
	 * to native code through simplePopupPressed.
	 */
	public static void JNI_showSimpleDialogOk(String title, String message, String okMessage, int productId)
	{
		SimplePopupDialog.showSimplePopupOk(title, message, okMessage, productId);
	}

	public static void JNI_showSimpleDialogOkWithExtraButtons(String title, String message, String okMessage, int productId, String No, int id1, String buyNow, int id2)
	{

		SimplePopupDialog.showSimplePopupOkWithExtraButtons(title, message, okMessage, productId, No, id1, buyNow, id2);

	}

	public static void JNI_hapticFeedback(int type)
	{
		Main.getInstance().hapticFeedback(type);
	}


	public static void JNI_selectPhotoForMessage()
	{
		ApplicationUtil.selectPhotoForMessage();
	}

	/**
	 * Returns 0 when the VIEW intent was started and -1 on any exception, for example when no app
	 * can handle the URI or when Main.getInstance() is null. Both cases are caught inside the try.
	 */
	public static int JNI_launchBrowser(java.lang.String url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			Main.getInstance().startActivity(intent);
		}
		catch (Exception ex)
		{
			return -1;
		}

		return 0;
	}

	/**
	 * Dereferences Main.getInstance() directly and leaves it to exit() to end the app.
	 */
	public static void JNI_killProcess()
	{
		Main.getInstance().exit();
	}

	/**
	 * All view work runs on the UI thread. The view is initialised only if it is not yet, then the
	 * window is created before show is called with the URL. Coordinates are cut to int toward
	 * zero, so x = 10.7 becomes 10.
	 */
	public static void JNI_launchVideoWindow(final String url, final float x, final float y, final float width, final float height, final boolean renderControls, final boolean loop, final boolean muted)
	{
		Main app = Main.getInstance();
		app.runOnUiThread(() -> {
			EvromexVideoView evromexVideoView = app.getEvromexVideoView();
			if (!evromexVideoView.isInitialized())
			{
				evromexVideoView.init();
			}
			Main.getInstance().getEvromexVideoView().createWindow((int) x, (int) y, (int) width, (int) height);
			Main.getInstance().getEvromexVideoView().show(url, renderControls, loop, muted);
		});
	}

	/**
	 * Unlike the video window calls, this does not hop to the UI thread here.
	 */
	public static void JNI_launchSplashVideo(final String url)
	{
		Main.getInstance().showSplashVideo(url);
	}

	/**
	 * Close, init and uninit are posted to the UI thread. Calls made from one non-UI thread
	 * therefore run in the order they were posted, and a call made on the UI thread runs at once.
	 */
	public static void JNI_closeVideoWindow()
	{
		Main app = Main.getInstance();
		app.runOnUiThread(() -> app.getEvromexVideoView().hide());
	}

	public static void JNI_initVideoWindow()
	{
		Main app = Main.getInstance();
		app.runOnUiThread(() -> app.getEvromexVideoView().init());
	}

	public static void JNI_uninitVideoWindow()
	{
		Main app = Main.getInstance();
		app.runOnUiThread(() -> app.getEvromexVideoView().uninit());
	}

	/**
	 * Returns the array from StaticUtils as is; its length and side order are set there.
	 */
	public static int[] JNI_getSafeAreaPadding()
	{
		return StaticUtils.getSafeAreaPadding();
	}

	/**
	 * Overload with a JSON parameter string, forwarded unparsed like the other analytics events.
	 */
	public static void JNI_sendCustomEvent(String event, String parametersInJson)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendCustomEvent(event, parametersInJson);
		}

	}

	public static void JNI_sendLevelStart(String levelName)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendLevelStart(levelName);
		}
	}

	public static void JNI_sendLevelEnd(String levelName, boolean success, String parametersInJson)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendLevelEnd(levelName, success, parametersInJson);
		}
	}

	public static void JNI_sendSignUp(String signMethod, boolean success, String additionalInfoInJson)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendSignUp(signMethod, success, additionalInfoInJson);
		}
	}

	public static void JNI_sendLogin(String signMethod, boolean success, String additionalInfoInJson)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendLogin(signMethod, success, additionalInfoInJson);
		}
	}
	public static void JNI_logAssertHelper(String assertString)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().logAssertHelper(assertString);
		}
	}
	public static void JNI_sendStartCheckout(String paymentMethod, String ProductAmountInJson, String additionalInfoInJson)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendStartCheckout(paymentMethod, ProductAmountInJson, additionalInfoInJson);
		}
	}
	public static void JNI_sendAddToCart(String paymentMethod, String productId, String productName, String productCategory, String productVariant, String productAmountInJson)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendAddToCart(paymentMethod, productId, productName, productCategory, productVariant, productAmountInJson);
		}
	}
	public static void JNI_sendAddToCart(String productId)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendAddToCart(productId);
		}
	}
	public static void JNI_sendPurchase(boolean success, String productId, String productName, String productOrderID, String productOrderIDSource, String productPriceBeforeTaxInJson, String productAmountInJson)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendPurchase(success, productId, productName, productOrderID, productOrderIDSource, productPriceBeforeTaxInJson, productAmountInJson);
		}
	}
	public static void JNI_sendContentView(String id, String name)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendContentView(id, name);
		}
	}

	public static void JNI_sendContentView(String id)
	{
		if(Main.getInstance() != null && Main.getInstance().getAnalyticsManager() != null)
		{
			Main.getInstance().getAnalyticsManager().sendContentView(id);
		}
	}

	/**
	 * Same UI-thread pattern as the video window: init, close and uninit are posted rather than
	 * run on the calling thread.
	 */
	public static void JNI_initEmbeddedBrowserWindow()
	{
		Main app = Main.getInstance();
		app.runOnUiThread(() -> app.getEvromexWebView().init());
	}

	/**
	 * The view is lazily initialised, then the URL is loaded before the window is created with
	 * coordinates cut to int and the forceUpdate flag.
	 */
	public static void JNI_launchEmbeddedBrowserWindow(final String url, final float x, final float y, final float width, final float height, final boolean forceUpdate)
	{
		Main app = Main.getInstance();
		app.runOnUiThread(() -> {
			EvromexWebView evromexWebView = app.getEvromexWebView();
			if (!evromexWebView.isInitialized())
			{
				evromexWebView.init();
			}
			Main.getInstance().getEvromexWebView().loadURL(url);
			Main.getInstance().getEvromexWebView().createWindow((int)x, (int)y, (int)width, (int)height, forceUpdate);
		});

	}

	public static void JNI_closeEmbeddedBrowserWindow()
	{
		Main app = Main.getInstance();
		app.runOnUiThread(() -> app.getEvromexWebView().hide());
	}

	public static void JNI_uninitEmbeddedBrowserWindow()
	{
		Main app = Main.getInstance();
		app.runOnUiThread(() -> app.getEvromexWebView().uninit());
	}

	/**
	 * Builds a plain-text share intent whose body is the subject, a space and the URL, so subject
	 * "Play" with URL u gives "Play u". It is shown through a chooser titled with title, and any
	 * failure is reported to Main.debuggerException instead of reaching the caller.
	 */
	public static void JNI_nativePostURLDialog(final String subject,
											   final String title,
											   final String URL,
											   final String tags,
											   final String imagePath)
	{		Context act = Main.getInstance();
		try
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// FLAG_ACTIVITY_NEW_DOCUMENT asks the system to open the share target as its own
			// document task instead of inside the game's task.
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

			String shareBody = subject + " " + URL;
			shareIntent.putExtra(Intent.EXTRA_TITLE, title);
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

			act.startActivity(Intent.createChooser(shareIntent, title));
		}
		catch (Exception e)
		{
			Main.debuggerException(e);
		}
	}

	/**
	 * Reads the visible field of VirtualKeyboardHandler directly; this wrapper adds no
	 * synchronisation.
	 */
	public static boolean JNI_isKeyboardOpen()
	{
		return VirtualKeyboardHandler.visible;
	}

	public static void JNI_showKeyboard()
	{
		VirtualKeyboardHandler.showKeyboard();
	}

	public static void JNI_hideKeyboard()
	{
		VirtualKeyboardHandler.hideKeyboard();
	}

	/**
	 * Raw bytes are handed over undecoded; VirtualKeyboardHandler.setText is responsible for
	 * turning them into text.
	 */
	public static void JNI_updateKeyboardText(byte[] utfBytes)
	{
		VirtualKeyboardHandler.setText(utfBytes);
	}

	public static void JNI_setMaxTextLength(int maxTextLength, int keyboardType)
	{
		VirtualKeyboardHandler.setMaxTextLength(maxTextLength, keyboardType);
	}

	/**
	 * The Helpshift calls below share one guard: they do nothing, or report false, when Main or
	 * its Helpshift manager is missing, and all arguments are forwarded unchanged.
	 */
	public static void JNI_helpshiftInit()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().init();
		}
	}

	public static void JNI_helpshiftInitCustomizedFlow()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().initCustomizedFlow();
		}
	}

	public static void JNI_helpshiftUninit()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().uninit();
		}
	}

	public static void JNI_helpshiftSetHelpshiftJson(String helpshiftJson)
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().setHelpshiftJson(helpshiftJson);
		}
	}

	public static void JNI_helpshiftLoginUser(String name, String email)
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().loginUser(name, email);
		}
	}

	public static void JNI_helpshiftLogoutUser()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().logoutUser();
		}
	}

	public static void JNI_helpshiftSetUserIdentifier(String userIdentifier)
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().setUserIdentifier(userIdentifier);
		}
	}

	public static void JNI_helpshiftShowFAQ()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().showFAQ();
		}
	}

	public static void JNI_helpshiftShowFAQSection(String faqSectionId)
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().showFAQSection(faqSectionId);
		}
	}

	public static void JNI_helpshiftShowSingleFAQ(String faqId)
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().showSingleFAQ(faqId);
		}
	}

	public static void JNI_helpshiftShowConversation()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().showConversation();
		}
	}

	public static void JNI_helpshiftRequestNotificationCount()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().requestNotificationCount();
		}
	}

	/**
	 * Command and value arrive as byte arrays and are passed on undecoded.
	 */
	public static void JNI_helpshiftSetLocalizedString(byte[] helpshiftCommand, byte[] helpshiftValue)
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().setLocalizedString(helpshiftCommand, helpshiftValue);
		}

	}

	public static void JNI_helpshiftRequestConversationActive()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().requestConversationActive();
		}
	}

	public static void JNI_helpshiftSetMetadata(String key, String value)
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().setMetadata(key, value);
		}
	}

	public static void JNI_helpshiftSetMetadataTags(String value)
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().setMetadataTags(value);
		}
	}

	public static void JNI_helpshiftUpdateNotificationCount()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().updateNotificationCount();
		}
	}

	public static void JNI_helpshiftClearMetadata()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().clearMetadata();
		}
	}

	public static boolean JNI_helpshiftIsVisible()
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			return Main.getInstance().getHelpshiftManager().isVisible();
		}
		else
		{
			return false;
		}
	}

	public static void JNI_helpshiftSetContactUsMode(int mode)
	{
		if (Main.getInstance() != null && Main.getInstance().getHelpshiftManager() != null)
		{
			Main.getInstance().getHelpshiftManager().setContactUsMode(mode);
		}
	}

	/**
	 * Renders text into an ARGB_8888 bitmap using a font from the assets. The text is wrapped at
	 * boundingWidth only when it would not fit on one line. Returns null when decoding fails or
	 * when the final width or height is zero.
	 */
	public static Bitmap JNI_textAsBitmap(byte[] utfBytes, String fontPath, float fontSize, int boundingWidth, int red, int green, int blue, int alpha)
	{
		Bitmap retBmp = null;
		String text;
		try
		{
			// Any failure to decode the bytes as UTF-8 returns null before a font is loaded.
			text = new String(utfBytes, "UTF-8");
		}
		catch (UnsupportedEncodingException exception)
		{
			//Important! In case some old devices don't support UTF-8
			return null;
		}
		catch (Exception e)
		{
			//All Other Exceptions
			return null;
		}

		Paint paint = new Paint();

		Typeface font = Typeface.createFromAsset(Main.getInstance().getApplicationContext().getAssets(), fontPath);
		paint.setTypeface(font);
		paint.setTextSize(fontSize);
		// The colour channels are ints taken as given, with alpha first for setARGB.
		paint.setARGB(alpha, red, green, blue);
		paint.setTextAlign(Paint.Align.LEFT);

		// create the bitmap
		int textWidth = (int) (paint.measureText(text) + 0.5f); // round
		// The width shrinks to the text's own width when no bound is given or the text fits. Text
		// measuring 300 with a bound of 500 gets width 300 on one line; with a bound of 200 it
		// wraps at 200. Empty text measures 0, so the width becomes 0.
		if (boundingWidth <= 0 || textWidth <= boundingWidth)
			boundingWidth = textWidth;
		TextPaint textPaint = new TextPaint(paint);
		// The 1.1 spacing multiplier and includePad true make the layout, and so the bitmap,
		// slightly taller than the bare lines.
		Layout layout = new StaticLayout(text, textPaint, boundingWidth, Layout.Alignment.ALIGN_NORMAL, 1.1f, 0, true);
		int height = layout.getHeight();
		// A zero width or height yields null instead of a bitmap.
		if (height > 0 && boundingWidth > 0)
		{
			// Height is capped at MAX_TEXTURE_HEIGHT. At 4 bytes per pixel, a 200-wide capped
			// bitmap takes 200 × 2048 × 4 = 1,638,400 bytes.
			retBmp = Bitmap.createBitmap(boundingWidth, height > MAX_TEXTURE_HEIGHT ? MAX_TEXTURE_HEIGHT : height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(retBmp);
			layout.draw(canvas);
		}

		return retBmp;
	}

	/**
	 * Ad outcomes are passed to native code with the placement id unchanged.
	 */
	public static void onUnityAdsShown(String placementId)
	{
		nativeUnityAdsShown(placementId);
	}

	public static void onUnityAdsSkipped(String placementId)
	{
		nativeUnityAdsSkipped(placementId);
	}

	public static void onUnityAdsError(String placementId)
	{
		nativeUnityAdsError(placementId);
	}

	/**
	 * The OK and Cancel presses come back to native code through simpleUrlPopupOk and
	 * simpleUrlPopupCancel.
	 */
	public static void JNI_showSimpleUrlDialogOkCancel(final String title,
													   final String contents,
                                                       final String okMessage,
                                                       final String cancelMessage,
                                                       final String URL)
	{
		SimplePopupDialog.showSimpleUrlPopupOkCancel(title, contents, okMessage, cancelMessage, URL);
	}

	/**
	 * Returns without doing anything when Main is missing. Otherwise the cap change is posted to
	 * the UI thread, so it has not been applied yet when this method returns.
	 */
	public static void JNI_setFrameRateCap(boolean capped)
	{
		Main appMain = Main.getInstance();
		if(appMain == null)
			return;
		appMain.runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					appMain.applyFrameRateCap(capped);
				}
			}
		);
	}

	/**
	 * Same pattern as the frame-rate cap: nothing without Main, otherwise the permission request
	 * runs later on the UI thread.
	 */
	public static void JNI_requestNotificationPermission()
	{
		final Main appMain = Main.getInstance();
		if(appMain == null)
			return;
		appMain.runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					appMain.requestNotificationPermission();
				}
			}
		);
	}

	public static void onScreenShotTaken()
	{
		nativeOnScreenShotTaken();
	}

	/**
	 * Reports total memory in bytes and the low-RAM flag to native code. If the ActivityManager
	 * service is missing, native code is never told. Any Throwable, including a failing native
	 * call, is swallowed.
	 */
	public static void setDeviceMemoryInfo(Context ctx)
	{
		try
		{
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			if (am == null)
			{
				return;
			}

			ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(memInfo);
			nativeSetDeviceMemoryInfo(memInfo.totalMem, am.isLowRamDevice());
		}
		catch (Throwable e)
		{
			// Non-critical
		}
	}

	/**
	 * The token is forwarded unchanged; nothing in this class stores it.
	 */
	public static void setFirebaseRegistrationToken(String registrationToken){
		nativeSetFirebaseRegistrationToken(registrationToken);
	}

	/**
	 * The trim level is passed to native code as received, with no filtering on the Java side.
	 */
	public static void onTrimMemory(int level)
	{
		nativeOnTrimMemory(level);
	}
}
