/*
 * Checks the text-entry dialog that Main exposes through getKeyboardDialog, driven by
 * NativeInterface's keyboard natives. Each test clears the Journal, fully launches BadlandBrawl
 * and idles the main looper after every native call or edit, so queued UI work and listeners have
 * run before asserting. The first test follows typing, selection, OK, Done, back and hide through
 * to their Journal callbacks. The second checks how setMaxTextLength's two arguments filter typed
 * text and change the IME options.
 */
package com.evromex.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;

import engine.Journal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VirtualKeyboardHandlerTest
{
	private Main main;
	private KeyboardDialog dialog;

	@Before
	public void launch()
	{
		Journal.clear();
		main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
		// The same dialog instance is reused when the test shows and hides the keyboard again.
		dialog = main.getKeyboardDialog();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typingSelectionOkDoneAndBackReachNative()
	{
		NativeInterface.JNI_showKeyboard();
		idle();
		assertTrue(NativeInterface.JNI_isKeyboardOpen());
		assertTrue(dialog.isShowing());
		EditText edit = (EditText) dialog.getCurrentFocus();
		// Compare showKeyboard(false) below, after which the max width is exactly 1.
		assertTrue(edit.getMaxWidth() > 1);
		// The OK button is as high as the edit box, which had not been laid out before, and
		// beside it.
		Button send = (Button) ((ViewGroup) edit.getParent()).getChildAt(0);
		assertTrue(send.getMaxHeight() > 1);
		// The message gives both edges, so a failure shows how far they overlap.
		assertTrue(edit.getRight() + " " + send.getLeft(), edit.getRight() <= send.getLeft());

		NativeInterface.JNI_updateKeyboardText("abc".getBytes(UTF_8));
		idle();
		assertEquals("abc", edit.getText().toString());
		// Text pushed in from the native side must not be echoed back as a text-changed callback.
		assertFalse(Journal.called("nativeInputTextChanged"));

		// Appends one emoji, which is a surrogate pair of two UTF-16 units, and then 'd'. The text
		// becomes 6 units: abc at 0 to 2, the emoji at 3 to 4 and d at 5.
		edit.getText().append("\uD83D\uDE00d");
		// Units 3 to 5 cover the emoji. The expected callback is (3, 4), so the emoji counts as
		// one position: unit 5 maps to 3 + 1 = 4.
		edit.setSelection(3, 5);
		idle();
		assertArrayEquals(new Object[] {"abc\uD83D\uDE00d"}, Journal.calls("nativeInputTextChanged").get(0));
		// The last entry is read because the append can move the cursor and journal earlier
		// selections too.
		assertArrayEquals(new Object[] {3, 4}, Journal.calls("nativeInputSelectionChanged").get(Journal.calls("nativeInputSelectionChanged").size() - 1));

		((ViewGroup) edit.getParent()).getChildAt(0).performClick();
		// Together with the button click, this Done action makes two OK callbacks.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		assertEquals(2, Journal.calls("nativeInputOkPressed").size());

		// Sends Back as a pre-IME key-up. It must dismiss the dialog and journal one dismissal.
		dialog.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(1, Journal.calls("nativeInputKeyboardDismissed").size());
		assertFalse(dialog.isShowing());

		VirtualKeyboardHandler.showKeyboard(false);
		idle();
		assertTrue(dialog.isShowing());
		assertEquals(1, edit.getMaxWidth());
		// A hide requested from the native side closes the dialog without a dismissal callback, so
		// the count stays at 1.
		NativeInterface.JNI_hideKeyboard();
		idle();
		assertFalse(NativeInterface.JNI_isKeyboardOpen());
		assertFalse(dialog.isShowing());
		assertEquals(1, Journal.calls("nativeInputKeyboardDismissed").size());
	}

	@Test
	public void maxLengthAndAsciiTypeFilterTypedText()
	{
		NativeInterface.JNI_showKeyboard();
		idle();
		EditText edit = (EditText) dialog.getCurrentFocus();

		// With (5, 0), the whole append of "café" is rejected, not just the é, and FORCE_ASCII is
		// set. ASCII text is then cut to 5 characters.
		NativeInterface.JNI_setMaxTextLength(5, 0);
		edit.getText().append("caf\u00e9");
		assertEquals("", edit.getText().toString());
		edit.getText().append("abcdefg");
		assertEquals("abcde", edit.getText().toString());
		assertTrue((edit.getImeOptions() & EditorInfo.IME_FLAG_FORCE_ASCII) != 0);

		// With (-1, 1), the earlier 5-character limit no longer applies, since 5 + 2 = 7
		// characters are kept. Non-ASCII text is accepted, FORCE_ASCII is cleared and the DONE
		// action is kept.
		NativeInterface.JNI_setMaxTextLength(-1, 1);
		edit.getText().append("\u00e9\u00e9");
		assertEquals("abcde\u00e9\u00e9", edit.getText().toString());
		assertEquals(EditorInfo.IME_ACTION_DONE, edit.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		assertEquals(0, edit.getImeOptions() & EditorInfo.IME_FLAG_FORCE_ASCII);
	}
}
