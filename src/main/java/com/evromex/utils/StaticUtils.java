/*
 * Device helpers: notification permission state, screen cutout geometry, safe-area insets and a
 * short vibration. The two cutout methods share one scheme. On API 28 and up they read
 * DisplayCutout from window insets; on API 26–27 they look up Huawei's HwNotchSizeUtil by
 * reflection; below that they return their default array. Exceptions in either path are caught and
 * dropped, so callers get an array rather than an error. Main.getInstance() supplies the window
 * and context wherever no Context is passed in.
 */
package com.evromex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.core.app.NotificationManagerCompat;

import com.evromex.badlandbrawl.Main;

import java.lang.reflect.Method;
import java.util.List;

public class StaticUtils {
    private static String TAG="StaticUtils";

    public static boolean areNotificationsEnabled(Context context){
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        return notificationManagerCompat.areNotificationsEnabled();
    }

    /**
     * Returns four ints per cutout rectangle in the order left, right, top, bottom, which differs
     * from Rect's own left, top, right, bottom, so n rectangles give 4n values. It returns an
     * empty array when no cutout is found or a lookup fails.
     */
    public static int[] getDisplayCutouts(Context context, WindowInsets windowInsets) {
        int notchIndex = 0;
        int cutouts[] = new int[0];

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // With no cutout, getDisplayCutout returns null, so the next call throws and the
                // catch keeps the empty array.
                DisplayCutout cutoutSides = windowInsets.getDisplayCutout();

                List<Rect> rects = cutoutSides.getBoundingRects();
                if(rects.size() > 0) {
                    cutouts = new int[rects.size() * 4];
                    for (Rect cutout : rects) {
                        cutouts[notchIndex++] = cutout.left;
                        cutouts[notchIndex++] = cutout.right;
                        cutouts[notchIndex++] = cutout.top;
                        cutouts[notchIndex++] = cutout.bottom;
                    }
                }

            } catch (Exception e) {
                String error = "Insets: " + e.toString();
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ClassLoader cLoader = context.getClassLoader();
                // Reflection lets this run on devices without the class: there loadClass throws
                // and the catch returns the empty array.
                Class HwNotchSizeUtil = cLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method methodHasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                boolean hasNotchInScreen = (boolean)methodHasNotchInScreen.invoke(HwNotchSizeUtil);
                if(hasNotchInScreen){
                    Method methodGetNotchSize = HwNotchSizeUtil.getMethod("getNotchSize");
                    int[] notchSize = (int[])methodGetNotchSize.invoke(HwNotchSizeUtil);
                    if(notchSize.length >= 2) {
                        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
                        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
                        cutouts = new int[4];
                        // Portrait centres the notch on the top edge; landscape centres it on the
                        // left edge, with notchSize[1] as its depth. Example: width 1080 and
                        // notchSize {200, 80} in portrait give 440, 640, 0, 80; height 1080 in
                        // landscape gives 0, 80, 440, 640.
                        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
                            cutouts[0] = (screenWidth - notchSize[0]) / 2;
                            cutouts[1] = (screenWidth + notchSize[0]) / 2;
                            cutouts[2] = 0;
                            cutouts[3] = notchSize[1];
                        } else {
                            cutouts[0] = 0;
                            cutouts[1] = notchSize[1];
                            cutouts[2] = (screenHeight - notchSize[0]) / 2;
                            cutouts[3] = (screenHeight + notchSize[0]) / 2;
                        }
                    }
                }
            }catch (Exception e){
            }
        }
        return cutouts;
    }

    /**
     * Returns safe insets as {left, right, top, bottom}. The array starts as all zeros, so a
     * failure or an older API reads as no padding.
     */
    public static int [] getSafeAreaPadding() {

        int cutouts[] = new int[4];
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            DisplayCutout cutoutSides;
            try {
                cutoutSides = Main.getInstance().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                cutouts[0] = cutoutSides.getSafeInsetLeft();
                cutouts[1] = cutoutSides.getSafeInsetRight();
                cutouts[2] = cutoutSides.getSafeInsetTop();
                cutouts[3] = cutoutSides.getSafeInsetBottom();
                String insetsInfo = "left: " + cutouts[0] + ", right: " + cutouts[1] + ", top: " + cutouts[2] + ", bottom: " + cutouts[3];
            } catch (Exception e) {
                String error = "Insets: " + e.toString();
            }
        } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                ClassLoader cLoader = Main.getInstance().getClassLoader();
                Class HwNotchSizeUtil = cLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method methodHasNotchInScreen = HwNotchSizeUtil.getMethod("hasNotchInScreen");
                boolean hasNotchInScreen = (boolean)methodHasNotchInScreen.invoke(HwNotchSizeUtil);
                if(hasNotchInScreen){
                    Method methodGetNotchSize = HwNotchSizeUtil.getMethod("getNotchSize");
                    int[] notchSize = (int[])methodGetNotchSize.invoke(HwNotchSizeUtil);
                    // Only slot 0, which holds left in the API 28 path, is set here. It gets 90%
                    // of notchSize[1], truncated: 81 gives 72.
                    cutouts[0] = (int) (0.9f * notchSize[1]); // height
                }
            }catch (Exception e){

            }
        }

        return cutouts;
    }

    /**
     * Needs API 26 because VibrationEffect was added there; on older devices this method does
     * nothing.
     */
    public static void hapticFeedback(int milliseconds){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Main mainApp = Main.getInstance();
            Context context = mainApp.getApplicationContext();
            Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            // The null check covers getSystemService returning no vibrator.
            if(vibrator != null){
                vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        }
    }
}
