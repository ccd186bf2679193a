/*
 * Exercises GooglePlayServicesManager through NativeInterface's JNI entry points, as native code
 * calls them. Before each test the manager's static sign-in state is reset by reflection, and the
 * game is launched until its silent sign-in fails. Tests then take the sign-in intent the game
 * started and feed it a result through the shadow activity. They check the native callbacks in
 * Journal and any failure dialog. Covered are sign-in and sign-out, the opt-out that follows a
 * sign-out, the limit of two attempts, and the dialog text for each result code.
 */
package com.evromex.playservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.NativeInterface;
import com.evromex.badlandbrawl.R;
import com.google.android.gms.games.GamesActivityResultCodes;

import engine.Journal;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayServicesManagerTest
{
	private ActivityController<BadlandBrawl> game;
	/**
	 * Journal lines from launch, kept before the journal is cleared so tests can check the startup
	 * callbacks.
	 */
	private List<String> launched;

	@Before
	public void launch() throws Exception
	{
		// A new process: the manager keeps its sign-in state in statics.
		for (String name : new String[] {"m_googleSignInAccount", "mSignInFailureReason", "g_signInCounter"})
		{
			Field field = GooglePlayServicesManager.class.getDeclaredField(name);
			field.setAccessible(true);
			// Primitive int fields get a boxed 0, because Field.set cannot store null into a
			// primitive field; all others are set to null.
			field.set(null, field.getType() == int.class ? (Object) 0 : null);
		}
		Journal.clear();
		game = Robolectric.buildActivity(BadlandBrawl.class).setup();
		// Main resumes Play services on a thread of its own.
		for (int i = 0; i < 300 && !Journal.called("nativeGooglePlaySignInFailed"); i++)
			idleAfter(10);
		launched = Journal.lines();
		Journal.clear();
	}

	private static void idleAfter(long millis) throws InterruptedException
	{
		// Sleeps first so a background thread can post its work before the looper runs it.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The sign-in intent the game started, or null. */
	private Intent started()
	{
		// Each call consumes the next recorded intent, so a null here means no new sign-in screen
		// was started since the last call.
		ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
		return started == null ? null : started.intent;
	}

	private void result(Intent signIn, int resultCode, Intent data)
	{
		// Delivers the result as the sign-in activity's answer, then runs whatever the handler
		// posted to the main looper.
		shadowOf(game.get()).receiveResult(signIn, resultCode, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String failureMessage()
	{
		// Reads the newest alert dialog; it throws if no dialog has been shown at all.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void signInSignOutAndOptOut() throws Exception
	{
		assertTrue(launched.contains("nativeGooglePlayInited(1)"));
		// Silent sign-in on resume fails: nobody has signed in yet.
		assertTrue(launched.contains("nativeGooglePlaySignInFailed()"));
		assertFalse(NativeInterface.JNI_isSignedInToPlayServices());

		NativeInterface.JNI_signInToPlayServices(0);
		Intent signIn = started();
		assertEquals(game.get().getString(R.string.googleplay_client_id), signIn.getStringExtra("serverClientId"));
		result(signIn, Activity.RESULT_OK, new Intent().putExtra("account", "player-7").putExtra("serverAuthCode", "code-7"));
		// The native callback receives the server auth code first and the account second.
		assertArrayEquals(new Object[] {"code-7", "player-7"}, Journal.calls("nativeGooglePlaySignInSucceeded").get(0));
		assertTrue(NativeInterface.JNI_isSignedInToPlayServices());

		NativeInterface.JNI_signOutFromPlayServices();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Journal.called("nativeGooglePlaySignedOut"));
		assertFalse(NativeInterface.JNI_isSignedInToPlayServices());

		// Signed out by choice: no silent sign-in on resume, and the game may not ask again
		// unless it insists (silent_mode 1).
		Journal.clear();
		// Pausing and resuming runs the resume path again, which would sign in silently if not
		// opted out.
		game.pause().resume();
		idleAfter(300);
		assertFalse(Journal.called("nativeGooglePlaySignInFailed"));
		NativeInterface.JNI_signInToPlayServices(0);
		assertTrue(Journal.called("nativeGooglePlayNotAllowedToSignIn"));
		assertNull(started());
		NativeInterface.JNI_signInToPlayServices(1);
		assertNotNull(started());
	}

	@Test
	public void twoAttemptsUntilAFailureResetsTheCount()
	{
		// Two cancelled attempts use up the allowed count, so the third request in mode 0 starts
		// nothing.
		for (int attempt = 0; attempt < 2; attempt++)
		{
			NativeInterface.JNI_signInToPlayServices(0);
			result(started(), Activity.RESULT_CANCELED, null);
		}
		NativeInterface.JNI_signInToPlayServices(0);
		assertNull(started());
		// Backing out tells native code each time, with no dialog, and keeps the count.
		assertEquals(2, Journal.calls("nativeGooglePlaySignInFailed").size());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Mode 1 still starts sign-in. Its RESULT_SIGN_IN_FAILED resets the count, so a mode 0
		// request starts again afterwards.
		NativeInterface.JNI_signInToPlayServices(1);
		result(started(), GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, new Intent());
		assertEquals(3, Journal.calls("nativeGooglePlaySignInFailed").size());
		NativeInterface.JNI_signInToPlayServices(0);
		assertNotNull(started());
	}

	@Test
	public void aSignInWhosePlayerCannotBeLookedUpFails()
	{
		// With no active network the player lookup after an OK result fails, so an OK result with
		// only an account is counted as a failure.
		shadowOf((ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NativeInterface.JNI_signInToPlayServices(0);
		result(started(), Activity.RESULT_OK, new Intent().putExtra("account", "player-7"));
		assertEquals(1, Journal.calls("nativeGooglePlaySignInFailed").size());
		assertFalse(Journal.called("nativeGooglePlaySignInSucceeded"));
		assertFalse(NativeInterface.JNI_isSignedInToPlayServices());
		NativeInterface.JNI_signInToPlayServices(0);
		assertNotNull(started());
	}

	@Test
	public void failureDialogSaysWhatTheResultCodeMeans() throws Exception
	{
		// Each row pairs a result code with the string resource its dialog must show.
		int[][] messages = {
				{GamesActivityResultCodes.RESULT_SIGN_IN_FAILED, R.string.gamehelper_sign_in_failed},
				{GamesActivityResultCodes.RESULT_LICENSE_FAILED, R.string.gamehelper_license_failed},
				{GamesActivityResultCodes.RESULT_APP_MISCONFIGURED, R.string.gamehelper_app_misconfigured}};
		for (int[] message : messages)
		{
			// Mode 1 is used so the attempt count never blocks later rounds of the loop.
			NativeInterface.JNI_signInToPlayServices(1);
			result(started(), message[0], new Intent());
			assertEquals(game.get().getString(message[1]), failureMessage());
		}
		assertEquals(3, Journal.calls("nativeGooglePlaySignInFailed").size());

		// Any other code: Play services' own dialog, which this device needs (it has none) ...
		NativeInterface.JNI_signInToPlayServices(1);
		result(started(), Activity.RESULT_CANCELED, new Intent());
		assertTrue(failureMessage().contains("Google Play services is missing"));

		// ... or, with Play services present, the unknown error with the service's code.
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		playServices.applicationInfo = new ApplicationInfo();
		playServices.applicationInfo.packageName = playServices.packageName;
		// Registering a package named com.google.android.gms makes Play services look installed,
		// which switches the failure to the unknown-error branch.
		shadowOf(game.get().getPackageManager()).installPackage(playServices);
		NativeInterface.JNI_signInToPlayServices(1);
		result(started(), Activity.RESULT_CANCELED, new Intent());
		// The message is the unknown-error text, a space, and the name of the service's status
		// code.
		assertEquals(game.get().getString(R.string.gamehelper_unknown_error) + " SIGN_IN_REQUIRED", failureMessage());
	}
}
