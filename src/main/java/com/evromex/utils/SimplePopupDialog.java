/*
 * Shows modal alert dialogs for native game code and reports each button press back through
 * NativeInterface. Each public show method may be called from any thread: it builds a Handler on
 * the application's main looper and posts the matching private create method, which builds and
 * shows the dialog on the UI thread. Dialogs use the Main activity instance and a Material light
 * alert theme. They are non-cancelable, so the back key and outside taps do nothing and a button
 * is the only way out. Every button handler cancels the dialog first, then makes its native call.
 */
package com.evromex.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.util.TypedValue;
import android.widget.TextView;

import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;

public class SimplePopupDialog {

    /**
     * A single-button dialog whose press reports callbackId, so native code can tell which popup
     * was answered when several share one native entry point.
     */
    private static void createSimplePopupOk(
            String title,
            String message,
            String okButtonLabel,
            final int callbackId) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                Main.getInstance(),
                android.R.style.Theme_Material_Light_Dialog_Alert);

        alertBuilder
                .setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(okButtonLabel, (popupDialog, id) -> {
                    popupDialog.cancel();
                    NativeInterface.simplePopupPressed(callbackId);
                });

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Up to three buttons, each with its own callback id. A null or empty label leaves that button
     * out, so passing only a positive label gives a one-button dialog whose press reports
     * positiveCallbackId.
     */
    private static void createSimplePopupOkWithExtraButtons(
            String title,
            String message,
            String negativeButtonLabel,
            final int negativeCallbackId,
            String positiveButtonLabel,
            final int positiveCallbackId,
            String neutralButtonLabel,
            final int neutralCallbackId){

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                Main.getInstance(),
                android.R.style.Theme_Material_Light_Dialog_Alert);

        alertBuilder
                .setMessage(message)
                .setTitle(title)
                .setCancelable(false);

        if (negativeButtonLabel != null && !negativeButtonLabel.isEmpty()) {
            alertBuilder.setNegativeButton(negativeButtonLabel, (popupDialog, id) -> {
                popupDialog.cancel();
                NativeInterface.simplePopupPressed(negativeCallbackId);
            });
        }

        if (positiveButtonLabel != null && !positiveButtonLabel.isEmpty()) {
            alertBuilder.setPositiveButton(positiveButtonLabel, (popupDialog, id) -> {
                popupDialog.cancel();
                NativeInterface.simplePopupPressed(positiveCallbackId);
            });
        }

        if (neutralButtonLabel != null && !neutralButtonLabel.isEmpty()) {
            alertBuilder.setNeutralButton(neutralButtonLabel, (popupDialog, id) -> {
                popupDialog.cancel();
                NativeInterface.simplePopupPressed(neutralCallbackId);
            });
        }

        AlertDialog alert = alertBuilder.create();
        alert.show();

        // Runs after show() because the message view exists only once the dialog is shown.
        // findViewById can still return null, hence the check. Only text larger than 14 sp is
        // shrunk; getTextSize gives pixels.
        TextView messageView = alert.findViewById(android.R.id.message);
        // Example: at a scaled density of 3, 14 sp is 42 px, so a 48 px message is reset while a
        // 40 px one is left alone. The single-argument setTextSize takes sp units.
        if(messageView != null && messageView.getTextSize() > TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14.0f, messageView.getResources().getDisplayMetrics())) messageView.setTextSize(14.0f);
    }

    /**
     * A confirm dialog tied to a URL. The OK button always exists, the cancel button only with a
     * non-empty label, and neither button passes a callback id to native code.
     */
    private static void createSimpleUrlPopupOkCancel(
            String title,
            String message,
            String okButtonLabel,
            String cancelButtonLabel,
            String url) {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                Main.getInstance(),
                android.R.style.Theme_Material_Light_Dialog_Alert);

        alertBuilder
                .setMessage(message)
                .setTitle(title)
                .setCancelable(false)
                .setPositiveButton(okButtonLabel, (popupDialog, id) -> {
                    popupDialog.cancel();
                    // An empty url skips opening the browser but still reports OK, so the same
                    // popup works as a plain confirmation.
                    if(!url.isEmpty()) {
                        NativeInterface.JNI_launchBrowser(url);
                    }
                    // This runs after the browser launch request, so native code hears of the OK
                    // press only once the launch has been asked for.
                    NativeInterface.simpleUrlPopupOk();
                });

        if(cancelButtonLabel != null && !cancelButtonLabel.isEmpty()) {
            alertBuilder.setNegativeButton(cancelButtonLabel, (popupDialog, id) -> {
                popupDialog.cancel();
                NativeInterface.simpleUrlPopupCancel();
            });
        }

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    public static void showSimplePopupOk(
            String title,
            String message,
            String okButtonLabel,
            int okCallbackId) {
        Main mainApp = Main.getInstance();
        final Context context = mainApp.getApplicationContext();

        // A fresh Handler is made on each call. Posting, rather than calling directly, moves
        // dialog creation onto the main thread, which Android requires for view work.
        Handler mainHandler = new Handler(context.getMainLooper());
        mainHandler.post(() -> createSimplePopupOk(title, message, okButtonLabel, okCallbackId));
    }

    public static void showSimplePopupOkWithExtraButtons(
            String title,
            String message,
            String negativeButtonLabel,
            final int negativeCallbackId,
            String positiveButtonLabel,
            final int positiveCallbackId,
            String neutralButtonLabel,
            final int neutralCallbackId) {
        Main mainApp = Main.getInstance();
        final Context context = mainApp.getApplicationContext();

        Handler mainHandler = new Handler(context.getMainLooper());
        // Same main-thread hand-off as showSimplePopupOk, with all eight arguments captured by the
        // lambda.
        mainHandler.post(() -> createSimplePopupOkWithExtraButtons(
                title,
                message,
                negativeButtonLabel,
                negativeCallbackId,
                positiveButtonLabel,
                positiveCallbackId,
                neutralButtonLabel,
                neutralCallbackId));
    }

    public static void showSimpleUrlPopupOkCancel(
            String title,
            String message,
            String okButtonLabel,
            String cancelButtonLabel,
            String url) {
        Main mainApp = Main.getInstance();
        final Context context = mainApp.getApplicationContext();

        Handler mainHandler = new Handler(context.getMainLooper());
        // Same main-thread hand-off, so the url popup may also be requested from any thread.
        mainHandler.post(() -> createSimpleUrlPopupOkCancel(title, message, okButtonLabel, cancelButtonLabel, url));
    }
}
