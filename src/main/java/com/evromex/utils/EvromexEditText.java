/*
 * An input field that mirrors its edits to the native side through NativeInterface, with every
 * call queued via Main.getInstance().runOnView. Pressing the keyboard's done key sends an OK
 * event, user edits send the full new text, and cursor moves send start and end counted in code
 * points rather than UTF-16 chars. Text pushed in by setTextFromCPP raises a flag for the length
 * of the replace, so the watcher does not send that text back.
 */
package com.evromex.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;

class EvromexEditText extends EditText
{
    private static final String TAG = "EvromexEditText";

    /**
     * True only while setTextFromCPP runs its replace; the text watcher fires inside that replace
     * and reads this flag to skip echoing the change.
     */
    private boolean setTextCalledFromCpp;

    public EvromexEditText(Context context) {
        super(context);

        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Main.getInstance().runOnView(okRunnable);
                }
                // Returning false leaves the action unconsumed, so the default handling for the
                // done key still runs after the OK event is queued.
                return false;
            }
        });
        addTextChangedListener(new TextWatcher() {
            private String beforeChange = "";
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Snapshot of the whole text before each edit; afterTextChanged compares against
                // it.
                beforeChange = s.toString();
            }
            @Override
            public void afterTextChanged(Editable s) {
                final String textString = s.toString();
                // An edit that leaves the text as it was, such as replacing a range with identical
                // characters, sends nothing.
                if (textString.equals(beforeChange)) return;

                boolean calledFromCpp = EvromexEditText.this.isSetTextCalledFromCpp();

                if (!calledFromCpp) {
                    Main.getInstance().runOnView(new Runnable() {
                        public void run() {
                            NativeInterface.inputTextChanged(textString);
                        }
                    });
                }
            }
        });
    }

    private boolean isSetTextCalledFromCpp() {
        return setTextCalledFromCpp;
    }

    /**
     * One shared runnable is enough because the OK event carries no data.
     */
    private static final Runnable okRunnable = new Runnable() {
        public void run() {
            NativeInterface.inputOkPressed();
        }
    };

    /**
     * Counts code points, not chars: a surrogate pair adds 2 to i but 1 to the count, so "a😀b" (4
     * chars) gives 3.
     */
    private static int utf8Length(final String str) {
        int charCount = 0;
        int i = 0;
        int size = str.length();
        while (i < size) {
            i += Character.charCount(str.codePointAt(i));
            charCount += 1;
        }
        return charCount;
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        final Main main = Main.getInstance();
        CharSequence text = getText();

        // selStart is a UTF-16 index; with text "😀x" and the cursor after x, selStart is 3 and
        // correctedStart is 2.
        CharSequence beforeStart = text.subSequence(0, selStart);
        final int correctedStart = utf8Length(beforeStart.toString());

        final int correctedEnd;
        // A collapsed selection reuses the start count instead of scanning the text again.
        if (selEnd == selStart) {
            correctedEnd = correctedStart;
        } else {
            CharSequence beforeEnd = text.subSequence(0, selEnd);
            correctedEnd = utf8Length(beforeEnd.toString());
        }

        main.runOnView(new Runnable() {
            public void run() {
                NativeInterface.inputSelectionChanged(correctedStart, correctedEnd);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Only on gaining window focus: the keyboard is shown again if it was marked visible and
        // this field holds focus.
        if (hasFocus) {
            boolean keyboardVisible = VirtualKeyboardHandler.visible;
            if (hasFocus() && keyboardVisible) {
                VirtualKeyboardHandler.showKeyboard();
            }

            Main main = Main.getInstance();
            // Main may not exist yet, so the UI flags and focus handling are skipped in that case.
            if (main != null) {
                main.getKeyboardDialog().updateUIFlags();
                main.handleFocusGained();
            }
        }
    }

    public void setTextFromCPP(String text) {
        // Set before the replace because the watcher runs during it; clearing it afterwards lets
        // later user edits reach the native side again.
        setTextCalledFromCpp = true;

        Editable et = getEditableText();
        et.replace(0, et.length(), text);

        setTextCalledFromCpp = false;
    }
}
