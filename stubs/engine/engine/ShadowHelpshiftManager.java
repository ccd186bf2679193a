package engine;

import com.evromex.badlandbrawl.HelpshiftManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for the native game library: the support callbacks, each journalled.
 */
@Implements(HelpshiftManager.class)
public class ShadowHelpshiftManager
{
	@Implementation protected static void nativeAuthenticationFailed(String userId, int reason) { Journal.record("nativeAuthenticationFailed", userId, reason); }
	@Implementation protected static void nativeRefreshSupportCount() { Journal.record("nativeRefreshSupportCount"); }
	@Implementation protected static void nativeSetSupportCount(int count) { Journal.record("nativeSetSupportCount", count); }
}
