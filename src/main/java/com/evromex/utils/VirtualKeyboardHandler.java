/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.evromex.utils;

import android.text.InputFilter;
import android.text.Spanned;

import com.evromex.badlandbrawl.Main;

import java.io.UnsupportedEncodingException;

@SuppressWarnings("All") // disable warnings
public class VirtualKeyboardHandler {

	/**
	 * Type 0 adds the ASCII filter and other IME options; every other value applies neither.
	 */
	private static final int KEYBOARD_TYPE_ANY = 1;
	private static final int KEYBOARD_TYPE_ASCII = 0;
	private static int currentKeyboardType = KEYBOARD_TYPE_ANY;
	private static final String TAG = "VirtualKeyboardHandler";
	private static boolean m_lastKeyboardWasNative = false;
	/**
	 * Negative means no length filter; starting at -1 with type 1 makes a first call of (-1, 1)
	 * return early and leave the dialog untouched.
	 */
	private static int maxTextLength = -1;
	public static boolean visible = false;

	
	public static void dismissKeyboard () {
		hideKeyboard(true, true);
	}
	
	public static void hideKeyboard() { 
		hideKeyboard(false, true); 
	}
	
	public static void hideKeyboardFromResume() { 
		hideKeyboard(false, false); 
	}
	
	public static void setMaxTextLength (int maxTextLength, int keyboardType) {
		// Skips rebuilding filters when neither setting changed since the last call.
		if(maxTextLength == VirtualKeyboardHandler.maxTextLength && keyboardType == currentKeyboardType) {
			return;
		}
		
		// The array is sized before filling so it holds no null slots; for example (10, 0) gives
		// two filters, length first and then ASCII.
		int filterCount = 0;
		if(keyboardType == KEYBOARD_TYPE_ASCII) {
			filterCount++;
		}
		if(maxTextLength >= 0) {
			filterCount++;
		}
		
		VirtualKeyboardHandler.maxTextLength = maxTextLength;
		currentKeyboardType = keyboardType;
		
		KeyboardDialog keyboardDialog = Main.getInstance().getKeyboardDialog();
		int filterIdx = 0;
		InputFilter[] inputFilters = new InputFilter[filterCount];
		// Default IME options, replaced below when the ASCII type is chosen.
		int imeOptions = 301989894;
		if(maxTextLength >= 0) {
			inputFilters[filterIdx++] = new InputFilter.LengthFilter(maxTextLength);
		}
		if(keyboardType == KEYBOARD_TYPE_ASCII) {
			inputFilters[filterIdx++] = asciiFilter;
			imeOptions = -1845493754;
		}
		keyboardDialog.setFilters(inputFilters);
		keyboardDialog.setImeOptions(imeOptions);
	}
	
	/**
	 * Sets the text the user has already entered into the virtual keyboard.
	 */
	public static void setText(byte[] utfBytes) {
		String utfString;
		
		try { 
			// Java platforms must support UTF-8, so the catch only logs and drops the text.
			utfString = new String(utfBytes, "UTF-8"); 
		} catch (UnsupportedEncodingException ex) { 
			Main.debuggerException(ex); 
			return; 
		}
		
		// Copied into a final local so the Runnable can capture it.
		final String text = utfString;
		final Main main = Main.getInstance();
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				main.getKeyboardDialog().setText(text);
			}
		});
	}
	
	public static void showKeyboard() { 
		showKeyboard(true); 
	}

	private static void hideKeyboard(final boolean dismissed,
			final boolean fromCpp) {
		
		final Main main = Main.getInstance();
		final KeyboardDialog keyboardDialog = main.getKeyboardDialog();
		// With no dialog, nothing is posted and only the flag below is cleared.
		if (keyboardDialog != null) {
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					keyboardDialog.hideKeyboard(dismissed, fromCpp);
					visible = false;
				}
			});
		}
		
		// This is cleared at once, even when there is no dialog, and again on the UI thread after
		// a show queued before this hide has set it.
		visible = false;
	}

	public static void showKeyboard(final boolean useNativeInput) {
		final Main main = Main.getInstance();
		
		// Recorded at once on the caller's thread, before the posted show runs.
		m_lastKeyboardWasNative = useNativeInput;
		
		main.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				KeyboardDialog keyboardDialog = main.getKeyboardDialog();
				keyboardDialog.showKeyboard(useNativeInput);
				
				// The flag turns true only after the dialog has been shown on the UI thread.
				visible = true;
			}
		});
	}

	/**
	 * Rejects the whole inserted span if any char is 128 or above; pasting "aé" inserts nothing,
	 * while returning null keeps pure ASCII input unchanged.
	 */
	private static final InputFilter asciiFilter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			while (start < end) {
				if (source.charAt(start) >= 128) {
					// disallow non ascii
					return "";
				}
				
				start++;
			}
			
			// allow characters
			return null;
		}
	};
	
}
