package com.evromex.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;
import com.evromex.badlandbrawl.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Custom Dialog "window" to host EditText and other UI views added in KeyboardLayout wrapper.
 */
public class KeyboardDialog extends Dialog {
    private final static String TAG = "KeyboardDialog";

    private final static AtomicInteger sNextGeneratedId = new AtomicInteger(1);
    private Main gameApp;
    private EvromexEditText mEditText;
    private Button mSendButton;
    private KeyboardLayout mWrapperLayout;
    private Typeface mOriginalTypeFace;
    private int mScreenWidth;

    public KeyboardDialog(Main gameApp) {
        super(gameApp);
        this.gameApp = gameApp;

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mEditText = new EvromexEditText(gameApp);
        mSendButton = new Button(gameApp);
        // The ID must exist before showKeyboard, where the edit box is placed START_OF this
        // button; onCreate runs only once the dialog is first shown.
        mSendButton.setId(View.generateViewId());
        mWrapperLayout = new KeyboardLayout(gameApp);

        Point screenSize = new Point();
        Display display = gameApp.getWindowManager().getDefaultDisplay();
        display.getSize(screenSize);
        // The width is measured once here and reused for every full-size edit box.
        mScreenWidth = screenSize.x;
    }

    /**
     * Generate a value suitable for use in {@link View#setId(int)}. This value will not collide with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value
     */
    private static int generateViewId() {
        // The ID returned is the value before the increment. If another thread moved the counter
        // in between, the compare-and-set fails and the loop retries.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Hides keyboard even if KeyboardDialog UI elements are visible
     */
    public void hideKeyboard(boolean notifyNative, boolean textChangedFromNative) {
        dismiss();

        InputMethodManager imm = (InputMethodManager) gameApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both early returns skip the native notification and the system UI reset below.
        if (imm == null)
            return;

        if (mEditText == null) {
            return;
        }

        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        mEditText.clearFocus();

        // Native code is only told about a dismissal it did not cause itself, which avoids echoing
        // its own text change back to it.
        if (notifyNative && !textChangedFromNative) {
            gameApp.runOnView(NativeInterface::inputKeyboardDismissed);
        }
        // System UI visibility is applied now and again after 2000 ms.
        gameApp.setSystemUiVisibility();
        gameApp.setSystemUiVisibilityDelayed(2000L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In order to know which TypeFace is original
        mOriginalTypeFace = mEditText.getTypeface();

        mEditText.setFocusable(true);

        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);

        mEditText.setSingleLine();

        mSendButton.setOnClickListener(v -> {
            gameApp.runOnView(NativeInterface::inputOkPressed);
        });

        RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mWrapperLayout.setFitsSystemWindows(true);

        setContentView(mWrapperLayout, rl);

        updateUIFlags();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The views are attached on each start and detached on each stop, so they never still have
        // a parent when re-added after the dialog is shown again.
        mWrapperLayout.addView(mSendButton);
        mWrapperLayout.addView(mEditText);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mWrapperLayout.removeView(mSendButton);
        mWrapperLayout.removeView(mEditText);
    }

    public void setFilters(InputFilter[] filter) {
        mEditText.setFilters(filter);
    }

    public void setImeOptions(int imeOptions) {
        mEditText.setImeOptions(imeOptions);
    }

    public void setText(String text) {
        mEditText.setTextFromCPP(text);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * Show Keyboard
     *
     * @param toShow if 'true' - show full keyboard with edit box and a button to collapse keyboard, if 'false' - only keyboard with no edit box nor collapse
     *               button.
     * @return whether the soft input reported being shown
     */
    public boolean showKeyboard(boolean toShow) {
        updateUIFlags();

        if (toShow) {
            mEditText.setBackgroundResource(R.drawable.edit_text_style);
            mEditText.setTextAppearance(gameApp, R.style.largeEdittextText);
            mEditText.setWidth(mScreenWidth);
            // The original typeface is used until the asset font is loaded. That font is then
            // applied back on the UI thread.
            mEditText.setTypeface(mOriginalTypeFace);
            gameApp.runOnView(() -> {
                final Typeface typeface = Typeface.createFromAsset(Main.getInstance().getApplicationContext().getAssets ( ), "American Captain.ttf"     );
                if (typeface != null)
                    gameApp.runOnUiThread(() -> mEditText.setTypeface(typeface));
            });
            mSendButton.setBackgroundResource(R.drawable.ok_text_style);
            mSendButton.setText(" \u2714 ");

            RelativeLayout.LayoutParams rightAdjustedLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rightAdjustedLayoutParams.setMargins(0, 0, 8, 0);

            RelativeLayout.LayoutParams leftAdjustedLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            leftAdjustedLayoutParams.setMargins(8, 0, 8, 0);

            // Anchor views to the bottom of the screen
            leftAdjustedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            rightAdjustedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            // Align button to the end side
            rightAdjustedLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);

            // Align edit text to the start of the button
            leftAdjustedLayoutParams.addRule(RelativeLayout.START_OF, mSendButton.getId());

            mSendButton.setLayoutParams(rightAdjustedLayoutParams);
            // Measured in its new style here, as the edit box may not have been laid out yet.
            mEditText.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            mSendButton.setHeight(mEditText.getMeasuredHeight());

            mEditText.setLayoutParams(leftAdjustedLayoutParams);
        } else {
            // The views stay attached but shrink to 1 px with invisible text. This gives the
            // keyboard a focused target without showing anything.
            mSendButton.setBackgroundDrawable(null);
            mSendButton.setText("");
            mSendButton.setHeight(1);

            mEditText.setBackgroundDrawable(null);
            mEditText.setTextAppearance(gameApp, R.style.invisibleText);
            mEditText.setWidth(1);

            RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Anchor editText to the bottom of the screen
            rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

            mEditText.setLayoutParams(rl);
        }

        // Resizing keeps the bottom-anchored views above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // The dialog must be showing before the edit box can take focus and receive input.
        show();
        mEditText.requestFocus();

        // Make sure that virtual keyboard is displayed even if mEditText is empty
        InputMethodManager imm = (InputMethodManager) gameApp.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean result = imm.showSoftInput(mEditText, 0);
        if (!result) {
            result = imm.showSoftInput(mEditText, InputMethodManager.SHOW_FORCED);
            if (!result) {
                // as a last resort, do a keyboard toggle
                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
        }

        // If the toggle fallback was used, this still returns false, even when the keyboard
        // appears.
        return result;
    }

    /**
     * Runs from onCreate and again on every showKeyboard, so the flags are reapplied each time.
     */
    void updateUIFlags() {
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // Translucent navigation bar in the window that hosts KeyboardLayout
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            // Translucent status bar in the window that hosts KeyboardLayout
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
