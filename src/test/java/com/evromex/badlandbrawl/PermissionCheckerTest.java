/*
 * Checks PermissionChecker's request codes against the permissions the running game is asked for.
 * A false return means the request was deferred to the activity, and true means the permission is
 * already held. For code 3, if Android says a reason should be shown, a dialog comes first: its
 * positive button makes the request, and back finishes the game.
 */
package com.evromex.badlandbrawl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest
{
	private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	private Main game;

	@Before
	public void launch()
	{
		game = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
	}

	private ShadowActivity.PermissionsRequest lastRequest()
	{
		return shadowOf(game).getLastRequestedPermission();
	}

	@Test
	public void codesRequestTheirPermissionThroughTheStartUpActivity()
	{
		// Code 1 asks for GET_ACCOUNTS. With a null activity the request is still recorded on the
		// running game.
		assertFalse(PermissionChecker.checkAndRequestIfNecessary(1, null));
		assertArrayEquals(new String[] {Manifest.permission.GET_ACCOUNTS}, lastRequest().requestedPermissions);
		assertEquals(1, lastRequest().requestCode);

		assertFalse(PermissionChecker.checkAndRequestIfNecessary(2, game));
		assertArrayEquals(new String[] {STORAGE}, lastRequest().requestedPermissions);

		shadowOf(game.getApplication()).grantPermissions(STORAGE);
		// Once storage is granted, codes 2 and 3 both pass, but code 4 still returns false.
		assertTrue(PermissionChecker.checkAndRequestIfNecessary(2, null));
		assertTrue(PermissionChecker.checkAndRequestIfNecessary(3, null));
		assertFalse(PermissionChecker.checkAndRequestIfNecessary(4, null));
	}

	@Test
	public void codeThreeExplainsBeforeItRequestsAndBackLeaves()
	{
		// With a reason to show, code 3 opens a dialog and makes no request until its positive
		// button is pressed.
		shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
		assertFalse(PermissionChecker.checkAndRequestIfNecessary(3, null));
		assertNull(lastRequest());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, lastRequest().requestCode);

		assertFalse(PermissionChecker.checkAndRequestIfNecessary(3, null));
		// Back on the dialog finishes the game.
		ShadowAlertDialog.getLatestAlertDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(game.isFinishing());
	}
}
