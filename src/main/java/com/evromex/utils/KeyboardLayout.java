/*
 * Container for the on-screen text entry views that catches the Back key before the input method
 * sees it. When Back is released, it hides the keyboard dialog and tells native code, then still
 * passes the event on as usual.
 */
package com.evromex.utils;

import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.evromex.badlandbrawl.Main;

class KeyboardLayout extends RelativeLayout {
    private static final String TAG = "KeyboardLayout";

    private final Main mGameApp;

    public KeyboardLayout(Main context) {
        super(context);
        mGameApp = context;
    }

    @Override
    public boolean dispatchKeyEventPreIme(final KeyEvent event) {
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            mGameApp.runOnUiThread(() -> {
                final KeyboardDialog keyboardDialog = mGameApp.getKeyboardDialog();
                keyboardDialog.hideKeyboard(true, false);
            });
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
