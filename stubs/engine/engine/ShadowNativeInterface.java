/*
 * Journals each NativeInterface native under its own name with its arguments, in order, and does
 * nothing more, so tests read these entries as the game's reactions. Only isFacebookCloudBuild and
 * nativeGetLocalizedString return a value; every other native here is void.
 */
package engine;

import com.evromex.badlandbrawl.NativeInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for the native game library: the natives of NativeInterface, each journalled.
 * This build is no Facebook cloud build, and its strings are not localised: a string comes back as it went in.
 */
@Implements(NativeInterface.class)
public class ShadowNativeInterface
{
	@Implementation protected static boolean isFacebookCloudBuild() { Journal.record("isFacebookCloudBuild"); return false; }
	@Implementation protected static String nativeGetLocalizedString(String sourceString) { Journal.record("nativeGetLocalizedString", sourceString); return sourceString; }
	@Implementation protected static void nativeSaveGame() { Journal.record("nativeSaveGame"); }
	@Implementation protected static void nativeHandleDeepLinkURL(String url) { Journal.record("nativeHandleDeepLinkURL", url); }
	@Implementation protected static void nativeGooglePlaySignInSucceeded(String id, String name) { Journal.record("nativeGooglePlaySignInSucceeded", id, name); }
	@Implementation protected static void nativeGooglePlaySignInFailed() { Journal.record("nativeGooglePlaySignInFailed"); }
	@Implementation protected static void nativeGooglePlayNotAllowedToSignIn() { Journal.record("nativeGooglePlayNotAllowedToSignIn"); }
	@Implementation protected static void nativeGooglePlaySignedOut() { Journal.record("nativeGooglePlaySignedOut"); }
	@Implementation protected static void nativeGooglePlayInited(int status) { Journal.record("nativeGooglePlayInited", status); }
	@Implementation protected static void nativeTencentAddFriend(String id, String message) { Journal.record("nativeTencentAddFriend", id, message); }
	@Implementation protected static void nativeTencentShowMessage(String message) { Journal.record("nativeTencentShowMessage", message); }
	@Implementation protected static void nativeTencentSignInSucceeded(String id, String token, String error, String errorMessage) { Journal.record("nativeTencentSignInSucceeded", id, token, error, errorMessage); }
	@Implementation protected static void nativeTencentClearLoginFlag() { Journal.record("nativeTencentClearLoginFlag"); }
	@Implementation protected static void nativeTencentLoggedOut() { Journal.record("nativeTencentLoggedOut"); }
	@Implementation protected static void nativeTencentSetLaunchParameter(String from, int timeStamp, String showAd) { Journal.record("nativeTencentSetLaunchParameter", from, timeStamp, showAd); }
	@Implementation protected static void nativeTencentSetAppStoreTencent() { Journal.record("nativeTencentSetAppStoreTencent"); }
	@Implementation protected static void nativeTencentSetDiffLogin() { Journal.record("nativeTencentSetDiffLogin"); }
	@Implementation protected static void nativeSetAppStoreFacebook() { Journal.record("nativeSetAppStoreFacebook"); }
	@Implementation protected static void nativeSetAppStoreSamsung() { Journal.record("nativeSetAppStoreSamsung"); }
	@Implementation protected static void nativeUnityAdsShown(String placementId) { Journal.record("nativeUnityAdsShown", placementId); }
	@Implementation protected static void nativeUnityAdsSkipped(String placementId) { Journal.record("nativeUnityAdsSkipped", placementId); }
	@Implementation protected static void nativeUnityAdsError(String placementId) { Journal.record("nativeUnityAdsError", placementId); }
	@Implementation protected static void nativeSimpleUrlPopupOk() { Journal.record("nativeSimpleUrlPopupOk"); }
	@Implementation protected static void nativeSimpleUrlPopupCancel() { Journal.record("nativeSimpleUrlPopupCancel"); }
	@Implementation protected static void nativeSimplePopupPressed(int index) { Journal.record("nativeSimplePopupPressed", index); }
	@Implementation protected static void nativeSetDisplayInfo(float density) { Journal.record("nativeSetDisplayInfo", density); }
	@Implementation protected static void nativeSetDeviceMemoryInfo(long totalMem, boolean isLowRamDevice) { Journal.record("nativeSetDeviceMemoryInfo", totalMem, isLowRamDevice); }
	@Implementation protected static void nativeSetFileDirectories(String filesDirectory, String externalDirectory) { Journal.record("nativeSetFileDirectories", filesDirectory, externalDirectory); }
	@Implementation protected static void nativeInitFmod(int supportsLowLatency) { Journal.record("nativeInitFmod", supportsLowLatency); }
	@Implementation protected static void nativeOnResume() { Journal.record("nativeOnResume"); }
	@Implementation protected static void nativeOnTrimMemory(int level) { Journal.record("nativeOnTrimMemory", level); }
	@Implementation protected static void nativeOnScreenShotTaken() { Journal.record("nativeOnScreenShotTaken"); }
	@Implementation protected static void nativeOnDisplayCutouts(int[] cutouts) { Journal.record("nativeOnDisplayCutouts", cutouts); }
	@Implementation protected static void nativeOnBackPressed() { Journal.record("nativeOnBackPressed"); }
	@Implementation protected static void nativeInputKeyboardDismissed() { Journal.record("nativeInputKeyboardDismissed"); }
	@Implementation protected static void nativeInputOkPressed() { Journal.record("nativeInputOkPressed"); }
	@Implementation protected static void nativeInputSelectionChanged(int start, int end) { Journal.record("nativeInputSelectionChanged", start, end); }
	@Implementation protected static void nativeInputTextChanged(String text) { Journal.record("nativeInputTextChanged", text); }
	@Implementation protected static void nativeKeyboardSizeChanged(float fontSize, float height) { Journal.record("nativeKeyboardSizeChanged", fontSize, height); }
	@Implementation protected static void nativeSetFirebaseRegistrationToken(String registrationToken) { Journal.record("nativeSetFirebaseRegistrationToken", registrationToken); }
	@Implementation protected static void nativeLogDebuggerException(String message) { Journal.record("nativeLogDebuggerException", message); }
}
