/*
 * Drives the popup-dialog natives of NativeInterface under Robolectric and checks, through the
 * engine's Journal, which native callbacks each button press produces. Each test clears the
 * Journal and launches BadlandBrawl first. The helpers run the main looper's queue before reading
 * the newest dialog and after each click, so dialog work and click handlers have finished before
 * anything is asserted. The tests then check button visibility, whether the dialog is still
 * showing, which intents were started and the ordered Journal entries.
 */
package com.evromex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;

import engine.Journal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SimplePopupDialogTest
{
	private Main main;

	@Before
	public void launch()
	{
		// Journal is static and outlives each test, so clearing it before launch keeps the get(0)
		// and get(1) indexes below pointing at this test's own calls.
		Journal.clear();
		// setup() takes the activity through create, start and resume. The BadlandBrawl activity
		// is held as Main so its shadow can be asked for started intents.
		main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
	}

	private static AlertDialog shown()
	{
		// Runs any work queued by the preceding JNI_show call, so the latest dialog is the one
		// just requested and not an older one or null.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	private static void press(AlertDialog dialog, int which)
	{
		dialog.getButton(which).performClick();
		// Lets the click's queued effects, such as journalling and dismissing, finish before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachButtonReachesNativeWithItsId()
	{
		NativeInterface.JNI_showSimpleDialogOk("Title", "Message", "OK", 7);
		press(shown(), DialogInterface.BUTTON_POSITIVE);

		// Three label and id pairs, and the middle label is empty. The asserts below expect the
		// positive button to be GONE, the negative to be visible, and the neutral button to report
		// id 3.
		NativeInterface.JNI_showSimpleDialogOkWithExtraButtons("Title", "Message", "Close", 1, "", 2, "Buy", 3);
		AlertDialog extra = shown();
		assertEquals(View.VISIBLE, extra.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		assertEquals(View.GONE, extra.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
		press(extra, DialogInterface.BUTTON_NEUTRAL);
		// Pressing a button is expected to close the dialog as well as report its id.
		assertFalse(extra.isShowing());

		// calls() keeps call order, so entry 0 is the OK press (7) and entry 1 is the neutral
		// press (3).
		assertArrayEquals(new Object[] {7}, Journal.calls("nativeSimplePopupPressed").get(0));
		assertArrayEquals(new Object[] {3}, Journal.calls("nativeSimplePopupPressed").get(1));
	}

	@Test
	public void urlDialogOkOpensTheUrlWhenThereIsOne()
	{
		NativeInterface.JNI_showSimpleUrlDialogOkCancel("Title", "Message", "OK", "Cancel", "https://localhost/news");
		press(shown(), DialogInterface.BUTTON_POSITIVE);
		// getNextStartedActivity removes the intent it returns, so the null checks below see only
		// activities started after this point.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://localhost/news", opened.getDataString());

		// With an empty URL, OK is still journalled as nativeSimpleUrlPopupOk, but no view intent
		// may be started.
		NativeInterface.JNI_showSimpleUrlDialogOkCancel("Title", "Message", "OK", "Cancel", "");
		press(shown(), DialogInterface.BUTTON_POSITIVE);
		assertNull(shadowOf(main).getNextStartedActivity());

		NativeInterface.JNI_showSimpleUrlDialogOkCancel("Title", "Message", "OK", "Cancel", "https://localhost/news");
		press(shown(), DialogInterface.BUTTON_NEGATIVE);
		assertNull(shadowOf(main).getNextStartedActivity());

		// The tally is two OK presses, one with a URL and one without, and one cancel.
		assertEquals(2, Journal.calls("nativeSimpleUrlPopupOk").size());
		assertEquals(1, Journal.calls("nativeSimpleUrlPopupCancel").size());
	}
}
