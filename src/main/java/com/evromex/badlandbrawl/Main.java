/*
 * Hosts the game as a native activity: a static block loads the audio and game native libraries,
 * and the constructor picks service managers from ClassHandler depending on whether native code
 * reports a Facebook cloud build. onCreate then reads build flags from native code to decide which
 * of those managers are initialised, with China builds taking a separate path through
 * gcloudManager. The lifecycle callbacks forward to the managers and to NativeInterface, and
 * m_running records whether the activity is resumed, so deep links are either sent to native code
 * at once or kept in deeplinkURL until the next onResume. A static instance set in the constructor
 * lets native code and other classes reach the activity. Frame-rate control combines the display's
 * highest mode, the window's preferred refresh rate and the game surface captured in
 * surfaceCreated.
 */
package com.evromex.badlandbrawl;

import android.Manifest;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.Log;
import android.view.Surface;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;

import startup.ActivityInitializer;

import com.evromex.playservices.GooglePlayServicesManagerInterface;
import com.evromex.utils.ApplicationUtilAdsInterface;
import com.evromex.utils.DisplayCutoutUtil;
import com.evromex.utils.FacebookAdsManagerInterface;
import com.evromex.utils.FirebaseMessagingManagerInterface;
import com.evromex.utils.EvromexSplashVideoView;
import com.evromex.utils.EvromexVideoView;
import com.evromex.utils.EvromexWebView;
import com.evromex.utils.GCloudManagerInterface;
import com.evromex.utils.KeyStoreManager;
import com.evromex.utils.KeyboardDialog;
import com.evromex.utils.MSDKManagerInterface;
import com.evromex.utils.PurchaseManager;
import com.evromex.utils.SecurePreferences;
import com.evromex.utils.StaticUtils;
import com.evromex.utils.UnityAdsManagerInterface;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

import org.fmod.FMOD;


public class Main extends NativeActivity
{
	public static final int CHINA_BUILD_REQUEST_CHOOSE_PHOTO = 42001;
	private static final boolean USE_PURCHASE_MANAGER_GOOGLE = true;

	public static String TAG = "Badland Brawl";
	private static Main instance = null;		// Static instance variable is initialized in constructor

	static {
		// All three libraries share one try, so a failure stops the libraries after it from
		// loading; errors are only logged, the class still loads, and a later native call then
		// throws when it is made.
		try {
			System.loadLibrary("fmod");
			System.loadLibrary("fmodstudio");
			System.loadLibrary("badlandbrawl");
		} catch (Exception e) {
			Log.d(TAG, "Cannot load library:" + e.toString());
		} catch (UnsatisfiedLinkError e) {
			Log.d(TAG, "UnsatisfiedLinkError when loading native libs: " + e.toString());
		}
	}

	/**
	 * Build flags read once in onCreate; they decide which managers get their onCreate calls.
	 */
	private native static boolean nativeIsHelpshiftEnabled();
	private native static boolean nativeIsFacebookEnabled();
	private native static boolean nativeIsAnalyticsEnabled();
	private native static boolean nativeIsGooglePlayEnabled();
	private native static boolean nativeIsUnityAdsEnabled();
	private native static boolean nativeIsChinaBuild();
	private native static String nativeGetIapSecretKey();

	private GooglePlayServicesManagerInterface googlePlayServicesManager = null;
	private FacebookAdsManagerInterface facebookAdsManager = null;
	private FacebookManagerInterface facebookManager = null;
	private AnalyticsManagerInterface analyticsManager = null;
	private HelpshiftManagerInterface helpshiftManager = null;
	private UnityAdsManagerInterface unityAdsManager = null;
	private FirebaseMessagingManagerInterface firebaseManager = null;
	private ApplicationUtilAdsInterface applicationUtilAdsManager = null;
	private LocalNotificationManagerInterface localNotificationManager = null;
	private GCloudManagerInterface gcloudManager = null;
	private MSDKManagerInterface msdkManager = null;
	private KeyStoreManager keyStoreManager = null;
	private PurchaseManager purchaseManager;

	/**
	 * Static, so it outlives an activity instance: a recreated activity running onCreate again in
	 * the same process does not request the advertiser info a second time.
	 */
	private static boolean m_advertiserIdRequested = false;
	protected PowerManager.WakeLock m_wakeLock = null;
	private KeyboardDialog m_keyboardDialog = null;
	private NetworkManager networkManager;
	/**
	 * True from onResume until onPause; static so isRunning can answer without an instance.
	 */
	private static boolean m_running = false;

	private EvromexWebView evromexWebView;
	private EvromexVideoView evromexVideoView;
	/**
	 * -1 means not yet computed; setSystemUiVisibility fills it on its first call and reuses it on
	 * every later one.
	 */
	private int systemUIVisibilityParameters = -1;

	/**
	 * Deep link waiting for delivery to native code; an empty string means nothing is pending, and
	 * onResume clears it after sending.
	 */
	private String deeplinkURL;

	private boolean facebookEnabled;
	private boolean googlePlayServicesEnabled;
	private boolean unityAdsEnabled;
	private boolean chinaBuild;

	/**
	 * Each entry is one full printed stack trace added by debuggerException.
	 */
	private final ArrayList<String> m_debuggerExceptions = new ArrayList<>();
	private final int REQUEST_PERMISSIONS_ALL = 1;

	/**
	 * A null runnable is ignored; otherwise runOnUiThread runs it at once when already on the UI
	 * thread and posts it otherwise.
	 */
	public void runOnView(Runnable r) {
		if(r == null)
			return;

		runOnUiThread(r);
	}

	/**
	 * Protected so a subclass can opt out; with true, setSystemUiVisibility picks the hidden-bars
	 * sticky-immersive flag set.
	 */
	protected boolean useImmersiveMode() {
		return true;
	}


	/**
	 * Prints the stack trace into a string and adds it to the activity's list; it does nothing for
	 * a null exception or before the constructor has set the instance.
	 */
	public static void debuggerException(Exception e) {
		if(e == null)
			return;
		if(getInstance() != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String stack = sw.toString();

			getInstance().getDebuggerExceptions().add(stack);
		}
	}

	/**
	 * Catching Throwable also covers an UnsatisfiedLinkError when the game library failed to load,
	 * so the constructor still runs and treats the build as not a Facebook cloud build.
	 */
	private static boolean isFacebookCloudBuild() {
		try {
			return NativeInterface.isFacebookCloudBuild();
		} catch (Throwable t) {
			Log.d(TAG, "isFacebookCloudBuild native unavailable, defaulting to false: " + t);
			return false;
		}
	}
	
	/**
	 * Runs before onCreate, so every manager exists before any lifecycle callback. In a Facebook
	 * cloud build the ads manager is the Facebook one and the Google Play, Unity Ads, GCloud and
	 * MSDK managers stay null; otherwise the reverse holds for the first two. The instance is set
	 * first so getInstance is non-null for anything reached from here.
	 */
	public Main() {
		
		
	    instance = this;
	    if (!isFacebookCloudBuild()) {
		    googlePlayServicesManager = ClassHandler.getGooglePlayServicesManager();
		} else {
			facebookAdsManager = ClassHandler.getFacebookAdsManager();
	    }
	    facebookManager = ClassHandler.getFacebookManager();
	    analyticsManager = ClassHandler.getAnalyticsManager();
	    helpshiftManager = ClassHandler.getHelpshiftManager();
	    if (!isFacebookCloudBuild()) {
		    unityAdsManager = ClassHandler.getUnityAdsManager();
	    }
	    firebaseManager = ClassHandler.getFirebaseManager();
	    applicationUtilAdsManager = ClassHandler.getApplicationUtilAds();
	    localNotificationManager = ClassHandler.getLocalNotificationManager(isFacebookCloudBuild());
	    if (!isFacebookCloudBuild()) {
		    gcloudManager = ClassHandler.getGCloudManager();
		    msdkManager = ClassHandler.getMSDKManager();
	    }
	    keyStoreManager = new KeyStoreManager();
	    networkManager = new NetworkManager();
	    evromexWebView = new EvromexWebView(this);
	    evromexVideoView = new EvromexVideoView(this);
		deeplinkURL = "";
	}

	public static boolean isRunning() {
		return m_running;
	}

	private void turnOnStrictMode() {
	}

	public static Main getInstance() {
		return instance;
	}

	public KeyStoreManager getKeyStoreManager() {
		return keyStoreManager;
	}	
	
	/**
	 * Chooses the store by PurchaseManager.getPurchaseManagerType: 1, 2 and 3 first tell native
	 * code which store is in use, and any other value, including 0, builds the Google manager with
	 * the secret key and sets no store. For example, type 3 calls setAppStoreFacebook and then the
	 * Facebook factory; if that returns null, the dummy manager is used instead.
	 */
	protected PurchaseManager createPurchaseManager(String iapSecretKey) {
		int type = PurchaseManager.getPurchaseManagerType();
		PurchaseManager manager;
		switch (type) {
			case 1:	// samsung
				NativeInterface.setAppStoreSamsung();
				manager = ClassHandler.getPurchaseManagerSamsung(this);
				break;
			case 2:	// tencent
				NativeInterface.setAppStoreTencent();
				manager = ClassHandler.getPurchaseManagerTencent(this);
				break;
			case 3:	// facebook
				NativeInterface.setAppStoreFacebook();
				manager = ClassHandler.getPurchaseManagerFacebook(this);
				break;
			default:
				manager = ClassHandler.getPurchaseManagerGoogle(this, iapSecretKey);
		}
		if (manager == null) {
			manager = ClassHandler.getPurchaseManagerDummy(this);
		}
		return manager;
	}

	// Polled from native code to update the purchase manager before each frame
	public static void JNI_pollJava() {
		// Reads the static instance directly, so it needs the activity to be constructed;
		// purchaseManager stays null until onCreate, and frames before that skip the update.
		PurchaseManager manager = Main.instance.purchaseManager;
		if (manager != null) manager.updateBeforeFrame();
	}
	
	public ApplicationUtilAdsInterface getApplicationUtilAdsManager() { return applicationUtilAdsManager; }
	public LocalNotificationManagerInterface getLocalNotificationManager() { return localNotificationManager; }
	public GooglePlayServicesManagerInterface getGooglePlayServicesManager() { return googlePlayServicesManager; }
	public HelpshiftManagerInterface getHelpshiftManager() { return helpshiftManager; }
	public AnalyticsManagerInterface getAnalyticsManager() { return analyticsManager; }
	public FacebookManagerInterface getFacebookManager() { return facebookManager; }
	public UnityAdsManagerInterface getUnityAdsManager() { return unityAdsManager; }
	public FirebaseMessagingManagerInterface getFirebaseManager() { return firebaseManager; }
	public ArrayList<String> getDebuggerExceptions() { return m_debuggerExceptions; }
	public EvromexWebView getEvromexWebView() { return evromexWebView; }
	public EvromexVideoView getEvromexVideoView() { return evromexVideoView; }

	/**
	 * Only one lock is held at a time: repeated true calls do nothing while it is held, and false
	 * releases it and clears the field so the next true creates a new one. onPause and onDestroy
	 * both pass false, and if PowerManager is unavailable no lock is taken.
	 */
	public void setKeepScreenAwake(boolean keepAwake) {
		if (keepAwake) {
			if(m_wakeLock == null) {
				PowerManager pm = (PowerManager) getInstance().getSystemService(Context.POWER_SERVICE);
				if (pm != null) {
					m_wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG);
					m_wakeLock.acquire();
				}
			}
		}
		else {
			if(m_wakeLock != null) {
				m_wakeLock.release();
				m_wakeLock = null;
			}
		}
	}

	/**
	 * Below Android 13 there is no runtime notification permission, so only the current setting is
	 * reported. On 13 and above a granted permission is reported as true; otherwise the request's
	 * answer arrives in onRequestPermissionsResult under REQUEST_CODE_POST_NOTIFICATIONS.
	 */
	public void requestNotificationPermission() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			PushEventsStore.reportPermission(this, NotificationManagerCompat.from(this).areNotificationsEnabled());
			return;
		}

		if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
				== PackageManager.PERMISSION_GRANTED) {
			PushEventsStore.reportPermission(this, true);
			return;
		}

		try {
			requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
					REQUEST_CODE_POST_NOTIFICATIONS);
		} catch (Exception e) {
			Log.d(TAG, "requestNotificationPermission failed: " + e.toString());
		}
	}

	public static final int REQUEST_CODE_POST_NOTIFICATIONS = 9311;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only a first result of PERMISSION_GRANTED counts as granted, so an empty result array
		// from a cancelled request is reported as denied. Every request code, this one included,
		// is also passed on to gcloudManager.
		if (requestCode == REQUEST_CODE_POST_NOTIFICATIONS) {
			boolean granted = grantResults != null && grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED;
			PushEventsStore.reportPermission(this, granted);
		}
		if (gcloudManager != null) {
			gcloudManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	public KeyboardDialog getKeyboardDialog() { return m_keyboardDialog; }

	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
		NativeInterface.setDeviceMemoryInfo(this);

		// Report the highest supported display refresh rate to native code and apply the current cap.
		m_maxRefreshRate = queryMaxRefreshRate();
		NativeInterface.setDisplayInfo(m_maxRefreshRate);
		applyFrameRateCap(s_frameRateCapped);

    	//check if facebook auto login needed here
		if (isFacebookCloudBuild() && facebookManager != null) {
			facebookManager.autoLoginIfNeeded(this);
		}

		//Build preferences
		boolean helpshiftEnabled = nativeIsHelpshiftEnabled();
		boolean analyticsManagerEnabled = nativeIsAnalyticsEnabled();
		googlePlayServicesEnabled = nativeIsGooglePlayEnabled();
		facebookEnabled = nativeIsFacebookEnabled();
		unityAdsEnabled = nativeIsUnityAdsEnabled();
		chinaBuild = nativeIsChinaBuild();
	
    	// China builds skip the advertiser info request and analytics entirely.
    	if (!chinaBuild && applicationUtilAdsManager != null && !m_advertiserIdRequested) {
	    	applicationUtilAdsManager.requestAdvertiserInfoOnNewThread();
    		m_advertiserIdRequested = true;
    	}
    	if (!chinaBuild && analyticsManager != null && analyticsManagerEnabled) {
		    analyticsManager.onCreate(getApplication(), getApplicationContext(), true);
    	}
    	setupMainWindowDisplayMode();
    	
    	keyStoreManager.onCreate(this);

		// Initializer failures are recorded in the debugger list instead of aborting onCreate.
		try {
			ActivityInitializer.initialize(this);
		} catch (Exception e) {
			debuggerException(e);
		}

		// Create purchase manager
		purchaseManager = createPurchaseManager(nativeGetIapSecretKey());
		m_keyboardDialog = new KeyboardDialog(this);

		// In a China build only the local notification manager and gcloudManager are started here;
		// the Facebook ads manager is started whenever it exists, which happens only in Facebook
		// cloud builds.
		if (!chinaBuild) {
			if (helpshiftManager != null && helpshiftEnabled) {
				helpshiftManager.onCreate(getApplication());
			}
		}
		if (localNotificationManager != null) {
			localNotificationManager.onCreate(this, this.getClass());
		}
		if (!chinaBuild) {
			if (firebaseManager != null) {
				firebaseManager.onCreate(this);
			}
			if (googlePlayServicesManager != null && googlePlayServicesEnabled) {
				googlePlayServicesManager.onCreate(this);
			}
			if (facebookManager != null && facebookEnabled) {
				facebookManager.onCreate(this, getApplication());
			}
			if (unityAdsManager != null && unityAdsEnabled) {
				unityAdsManager.onCreate(this);
			}
		}
		if (chinaBuild && gcloudManager != null) {
			gcloudManager.onCreate(savedInstanceState);
		}
		if (facebookAdsManager != null) {
			facebookAdsManager.onCreate(this, getApplication(), true);
		}

		// The launch deep link is only stored here, because m_running is still false; onResume
		// delivers it. A launch intent without data yields null, which onResume skips.
		deeplinkURL = getDeepLinkURL(getIntent());

		// savedInstanceState is null only on a fresh start, so a recreated activity does not count
		// the same push open again.
		if (savedInstanceState == null) {
			handlePushOpenIntent(getIntent(), true);
		}
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent == null) {
			return;
		}
		// A push open from an intent sent to the running activity is recorded with isLaunch false.
		handlePushOpenIntent(intent, false);
		String dlUrl = getDeepLinkURL(intent);
		// While resumed the link goes straight to native code; otherwise it is stored, and the
		// onResume that follows delivers it.
		if (dlUrl != null) {
			if (isRunning()) {
				NativeInterface.handleDeepLinkURL(dlUrl);
			}
			else {
				deeplinkURL = dlUrl;
			}
		}
	}

	// Records a push notification open once, keyed by the message id or, failing that, the push uid.
	private void handlePushOpenIntent(Intent intent, boolean isLaunch) {
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		// Intents relaunched from history are never counted.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
			return;
		}
		try {
			int pushType = PushEventsStore.parseInt(intent.getExtras().get("push_type"));
			int campaignId = PushEventsStore.parseInt(intent.getExtras().get("campaign_id"));
			Object messageId = intent.getExtras().get("google.message_id");
			if (pushType == 0 && campaignId == 0 && messageId == null) {
				return;	// not opened from a push notification
			}
			Object pushUid = intent.getExtras().get("push_uid");
			// The message id takes priority: with message id "m1" and push uid "u1" the key is
			// "m1"; with neither, a null key is passed on.
			String dedupKey = (messageId != null) ? String.valueOf(messageId)
					: (pushUid != null) ? String.valueOf(pushUid) : null;
			PushEventsStore.appendOpenedOnce(this, dedupKey, pushType, campaignId, isLaunch ? 1 : 0);
		} catch (RuntimeException e) {
			// Never let analytics parsing break app launch.
		}
	}

	@Override
	protected void onDestroy()
    {
        // FMOD is closed before the managers are torn down; networkManager is set to null so that
        // onStart builds a new one if it runs again.
        FMOD.close();
    	networkManager = null;
    	
    	if (purchaseManager != null) {
    		purchaseManager.onDestroy();
    	}
		if (gcloudManager != null) {
			gcloudManager.onDestroy();
		}

		// Releases any wake lock still held before the activity goes away.
		setKeepScreenAwake(false);
    	super.onDestroy();
    }
    
    /**
     * The flags are computed once and then reapplied on every call; the visibility listener calls
     * this again whenever the bars reappear, so they are hidden again.
     */
    public void setSystemUiVisibility() {
    	if (systemUIVisibilityParameters == -1) {
    		if (useImmersiveMode()) {
				// both SYSTEM_UI_FLAG_IMMERSIVE and SYSTEM_UI_FLAG_IMMERSIVE_STICKY will make our application use full screen
	    		systemUIVisibilityParameters = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		    			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		    			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		    			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
		    			| View.SYSTEM_UI_FLAG_FULLSCREEN
		    			| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    		}
    		else {
    			// Without immersive mode the layout only extends under the status bar, and the
    			// bars stay visible.
    			systemUIVisibilityParameters = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
    		}
    	}
		getWindow().getDecorView().setSystemUiVisibility(systemUIVisibilityParameters);
    }

    /**
     * Handler() binds to the calling thread's Looper, so this must be called from a thread that
     * has one, such as the UI thread.
     */
    public void setSystemUiVisibilityDelayed(long delay) {
    	new Handler().postDelayed(this::setSystemUiVisibility, delay);
    }
    
    private void setupMainWindowDisplayMode() {
    	setSystemUiVisibility();
    	getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> setSystemUiVisibility());
    	// Display cutouts reach native code whenever the window's insets are applied.
    	getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
    		NativeInterface.onDisplayCutouts(DisplayCutoutUtil.getDisplayCutouts(this, insets));
    		// Returning the view's own inset handling keeps normal inset processing after native
    		// code has been told about the cutouts.
    		return v.onApplyWindowInsets(insets);
    	});
    }
    
    @Override
    protected void onPause() {

		setKeepScreenAwake(false);

		if (localNotificationManager != null) {
    		// Local notifications are allowed while the game is not in the foreground; onResume
    		// turns them off again.
    		localNotificationManager.setAllowNotifications(true);
		}
    	// The game is saved on every pause, before m_running is cleared.
    	NativeInterface.saveGame();
    	evromexWebView.onPause();
    	m_running = false;
		if (gcloudManager != null) {
			gcloudManager.onPause();
		}
       	super.onPause();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }
    
    @Override
    protected void onPostResume() {
       super.onPostResume();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	m_running = true;
		// Reporting on each resume picks up changes the player made in system settings while away.
		PushEventsStore.reportPermission(this, NotificationManagerCompat.from(this).areNotificationsEnabled());
    	evromexWebView.onResume();
		NativeInterface.onResume();
		if (localNotificationManager != null) {
    		localNotificationManager.setAllowNotifications(false);
		}
		if (helpshiftManager != null) {
			helpshiftManager.onResume();
		}
		if (googlePlayServicesManager != null && !chinaBuild && googlePlayServicesEnabled) {
			// Google Play's resume work runs on its own thread, off the UI thread.
			new Thread(() -> googlePlayServicesManager.onResume()).start();
		};

		// The pending link is sent once and then reset to empty so the next resume does not resend
		// it.
		if (deeplinkURL != null && !deeplinkURL.isEmpty()) {
			NativeInterface.handleDeepLinkURL(deeplinkURL);
			deeplinkURL = "";
		}
		if (gcloudManager != null) {
			gcloudManager.onResume();
		}
    }

    @Override
    protected void onStart()
    {
    	super.onStart();
		if (googlePlayServicesManager != null && !chinaBuild && googlePlayServicesEnabled) {
			googlePlayServicesManager.onStart();
		}
		// Native code is re-initialised with the activity on every start.
		NativeInterface.init(this);
    	if(networkManager == null)
    		networkManager = new NetworkManager();
    	networkManager.onStart(this);

		// Type 0 is the Google store: a failed billing connection is retried with init, and a
		// connected but unavailable billing service with known SKUs gets its product details
		// refreshed.
		if (purchaseManager != null && PurchaseManager.getPurchaseManagerType() == 0) {
			if (!purchaseManager.isConnectionBindSuccessful()) {
				purchaseManager.init();
			}
			else if (!purchaseManager.isBillingAvailable() && purchaseManager.getSkuCount() > 0) {
				PurchaseManager.updateDetails();
			}
		}
		if (purchaseManager != null) {
			// purchaseManager.onResume is driven from onStart, not onResume.
			purchaseManager.onResume();
		}
		if (gcloudManager != null) {
			gcloudManager.onStart();
		}
    }

	@Override
	protected void onRestart() {
		super.onRestart();
		if (gcloudManager != null) {
			gcloudManager.onRestart();
		}
	}

    @Override
    protected void onStop()
    {
    	super.onStop();
    	networkManager.onStop();
		if (gcloudManager != null) {
			gcloudManager.onStop();
		}
    }
	
    @Override
    public void onTrimMemory(int level) {
		super.onTrimMemory(level);

		// Forward critical memory pressure to native code so it can release memory.
		if (level == TRIM_MEMORY_RUNNING_CRITICAL || level >= TRIM_MEMORY_COMPLETE)
		{
			// Levels are ordered constants, and TRIM_MEMORY_COMPLETE is the highest one, so only
			// the critical running level and the complete level are forwarded; a level such as
			// TRIM_MEMORY_UI_HIDDEN is not.
			NativeInterface.onTrimMemory(level);
		}
    }
    
    public String getKeyValue(String k) {
    	return keyStoreManager.getKeyValue(k);
    }
    
    public SecurePreferences getSecurePreferencesTitan() {
    	return keyStoreManager.getSecurePreferencesTitan();
    }

	// Current game surface, used to apply the frame rate
	private Surface m_gameSurface = null;

	// Caps the window and game surface to the game frame rate, or lets them run at the display maximum.
	public void applyFrameRateCap(boolean capped) {
		// Stores the choice statically, then sets the window's preferred rate, then the surface's.
		// For example, capped gives 60, and uncapped on a display whose top mode is 120 Hz gives
		// 120. Window failures are swallowed, so the surface step still runs; from onCreate there
		// is no surface yet, and surfaceCreated applies it later.
		s_frameRateCapped = capped;
		try {
			android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.preferredRefreshRate = capped ? GAME_FRAME_RATE : m_maxRefreshRate;
			getWindow().setAttributes(lp);
		} catch (Throwable ignored) {}
		applySurfaceFrameRate(m_gameSurface);
	}

	private static final float GAME_FRAME_RATE = 60.0f;
	/**
	 * Static and volatile, so the choice survives activity recreation and is read consistently
	 * from any thread; it defaults to capped.
	 */
	private static volatile boolean s_frameRateCapped = true;
	/**
	 * Stays at 60 until onCreate stores the result of queryMaxRefreshRate.
	 */
	private volatile float m_maxRefreshRate = GAME_FRAME_RATE;

	private void applySurfaceFrameRate(Surface surface) {
		// Surface.setFrameRate exists only from Android 11, and a released or missing surface
		// cannot take a rate.
		if (surface == null || !surface.isValid())
			return;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.R)
			return;
		// The flag is read once so that the compatibility mode and the rate always agree.
		boolean capped = s_frameRateCapped;
		int compatibility = capped
				? Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE
				: Surface.FRAME_RATE_COMPATIBILITY_DEFAULT;
		float rate = capped ? GAME_FRAME_RATE : m_maxRefreshRate;
		try {
			// From Android 12 the three-argument overload requests that the rate change always be
			// applied.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
				surface.setFrameRate(rate,
						compatibility,
						Surface.CHANGE_FRAME_RATE_ALWAYS);
			} else {
				surface.setFrameRate(rate,
						compatibility);
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Starts from the current refresh rate and raises it to the fastest supported mode: with a
	 * current rate of 60 and modes of 60, 90 and 120, it returns 120. A null display or any error
	 * returns 60.
	 */
	private float queryMaxRefreshRate() {
		try {
			android.view.Display display = null;
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
				display = getDisplay();
			} else {
				//noinspection deprecation
				display = getWindowManager().getDefaultDisplay();
			}
			if (display == null)
				return GAME_FRAME_RATE;
			float current = display.getRefreshRate();
			float max = current;
			android.view.Display.Mode[] modes = display.getSupportedModes();
			for (android.view.Display.Mode m : modes) {
				if (m.getRefreshRate() > max)
					max = m.getRefreshRate();
			}
			return max;
		} catch (Throwable ignored) {
			return GAME_FRAME_RATE;
		}
	}

	@Override
	public void surfaceCreated(android.view.SurfaceHolder holder) {
		super.surfaceCreated(holder);
		// Kept so that later applyFrameRateCap calls can reach the surface.
		m_gameSurface = holder.getSurface();
		applySurfaceFrameRate(m_gameSurface);
	}

	@Override
	public void surfaceDestroyed(android.view.SurfaceHolder holder) {
		// Cleared before super so no later frame-rate call targets a destroyed surface.
		m_gameSurface = null;
		super.surfaceDestroyed(holder);
	}

	public void storeKeyValue(String k, String v) {
		keyStoreManager.storeKeyValue(k, v);
	}
	
    public void hapticFeedback(int type) {
    	StaticUtils.hapticFeedback(type);
    }
    
    /**
     * Returns false when no local notification manager exists; otherwise it returns the system
     * notification setting.
     */
    public boolean isPushNotificationsEnabled() {
    	if (localNotificationManager != null) {
    		return StaticUtils.areNotificationsEnabled(getApplicationContext());
    	}
    	return false;
    }
    
    public void vibrate() {
        Vibrator v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (v != null) {
        	 // Vibrate for 500 milliseconds
     	   	v.vibrate(500);
        }
    }

    public void exit() {
    	// Sends the task to the background instead of finishing the activity.
    	moveTaskToBack(true);
    }

	/**
	 * Starts a separate activity that plays the video named in the extras.
	 */
	public synchronized void showSplashVideo(String splashVideo){
    	Intent intent = new Intent(this, EvromexSplashVideoView.class);
    	intent.putExtra("type", "splashVideo");
    	intent.putExtra("name", splashVideo);
    	startActivity(intent);
	}

	private String getDeepLinkURL(Intent intent) {
		if (intent == null) return null;
		Uri uri = intent.getData();
		if (uri == null) return null;
		return  uri.toString();
	}

	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);
		// Outside China builds, results go to Google Play and Facebook when they are enabled;
		// China builds send them only to gcloudManager.
		if (!chinaBuild) {
			if (googlePlayServicesEnabled && googlePlayServicesManager != null) {
				googlePlayServicesManager.onActivityResult(requestCode, responseCode, intent);
			}
			if (facebookManager != null && facebookEnabled) {
				facebookManager.onActivityResult(requestCode, responseCode, intent);
			}
		}
		else {
			if (gcloudManager != null) {
				gcloudManager.onActivityResult(requestCode, responseCode, intent);
			}
		}
	}

	public void handleFocusGained() {
	}

	@Override
	public void onActivityReenter (int resultCode, Intent data) {
		super.onActivityReenter(resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// super is not called, so the system's default back handling never runs and native code
		// decides what back does.
		NativeInterface.onBackPressed();
	}

	public void tencentLoginDone() {
		// Applies only to the Tencent store (type 2). init is posted to the UI thread, the pending
		// SKU is cleared to empty so it is used only once, and a non-empty SKU is then bought.
		if (purchaseManager != null
				&& PurchaseManager.getPurchaseManagerType() == 2) {
			getInstance().runOnUiThread(() -> purchaseManager.init());
			String sku = purchaseManager.getStartPendingPurchase();
			purchaseManager.setStartPendingPurchase("");
			if (!sku.isEmpty()) {
				PurchaseManager.buyProduct(sku);
			}
		}
	}
	
	public MSDKManagerInterface getMsdkManager() {
		// Both managers are created together only outside Facebook cloud builds, so this returns
		// null in those builds.
		if (gcloudManager != null) {
			return msdkManager;
		}
		return null;
	}
}
