/*
 * Journals each Main build switch and returns a fixed answer: Helpshift, analytics, Google Play
 * and Unity Ads on, Facebook and China off.
 */
package engine;

import com.evromex.badlandbrawl.Main;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for the native game library: Main's build switches, answered as this
 * build's library answers them.
 */
@Implements(Main.class)
public class ShadowMain extends ShadowNativeActivity
{
	public static final String IAP_SECRET_KEY = "engine-iap-key";

	@Implementation protected static boolean nativeIsHelpshiftEnabled() { Journal.record("nativeIsHelpshiftEnabled"); return true; }
	@Implementation protected static boolean nativeIsFacebookEnabled() { Journal.record("nativeIsFacebookEnabled"); return false; }
	@Implementation protected static boolean nativeIsAnalyticsEnabled() { Journal.record("nativeIsAnalyticsEnabled"); return true; }
	@Implementation protected static boolean nativeIsGooglePlayEnabled() { Journal.record("nativeIsGooglePlayEnabled"); return true; }
	@Implementation protected static boolean nativeIsUnityAdsEnabled() { Journal.record("nativeIsUnityAdsEnabled"); return true; }
	@Implementation protected static boolean nativeIsChinaBuild() { Journal.record("nativeIsChinaBuild"); return false; }
	@Implementation protected static String nativeGetIapSecretKey() { Journal.record("nativeGetIapSecretKey"); return IAP_SECRET_KEY; }
}
