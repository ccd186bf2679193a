package engine;

import com.evromex.badlandbrawl.AnalyticsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for the native game library: the analytics callbacks, each journalled, and
 * the AppsFlyer developer key this build carries.
 */
@Implements(AnalyticsManager.class)
public class ShadowAnalyticsManager
{
	public static final String APPSFLYER_DEV_KEY = "engine-appsflyer-dev-key";

	@Implementation protected static String nativeGetAppsFlyerDevKey() { Journal.record("nativeGetAppsFlyerDevKey"); return APPSFLYER_DEV_KEY; }
	@Implementation protected static void nativeStoreAttributedUserData(String attributedUserData) { Journal.record("nativeStoreAttributedUserData", attributedUserData); }
	@Implementation protected static void nativeSendHomeCommandSelectShopTier(int tier, String source) { Journal.record("nativeSendHomeCommandSelectShopTier", tier, source); }
}
