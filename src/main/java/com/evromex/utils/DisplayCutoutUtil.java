/*
 * Reports screen cutout areas as a flat int array holding four values per area, in the order left,
 * right, top, bottom. On Android P and later, the areas come from the window insets. On O and
 * O_MR1, a vendor notch helper is looked up by reflection and a single centred area is derived
 * from its size. Below O, when there is no cutout, or on any failure, the array is empty.
 */
package com.evromex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import java.lang.reflect.Method;
import java.util.List;

public class DisplayCutoutUtil
{
    /**
     * Private constructor; the class only offers a static method.
     */
    private DisplayCutoutUtil()
    {
    }

    /**
     * insets is read only on P and later, and context only on the O path; the result length is
     * always a multiple of four.
     */
    public static int[] getDisplayCutouts(Context context, WindowInsets insets)
    {
        int[] cutouts = new int[0];
        int sdkInt = Build.VERSION.SDK_INT;

        if (sdkInt >= Build.VERSION_CODES.P)
        {
            // P
            try
            {
                // A missing cutout or any other failure in this block is caught below and leaves
                // the empty array.
                DisplayCutout cutout = insets.getDisplayCutout();
                List<Rect> rects = cutout.getBoundingRects();
                if (rects.size() > 0)
                {
                    int index = 0;
                    // Example: two bounding rects give an array of length 8, with the second rect
                    // starting at index 4.
                    cutouts = new int[rects.size() * 4]; // left,right,top,bottom
                    for (Rect r : rects)
                    {
                        cutouts[index++] = r.left;
                        cutouts[index++] = r.right;
                        cutouts[index++] = r.top;
                        cutouts[index++] = r.bottom;
                    }
                }
            } catch (Exception e)
            {
                Log.e("DisplayCutoutUtil", "Insets: " + e.toString());
            }
        } else if (sdkInt >= Build.VERSION_CODES.O)
        {
            // O, O_MR1
            try
            {
                ClassLoader classLoader = context.getClassLoader();
                Class notchUtilClass = classLoader.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                Method hasNotchMethod = notchUtilClass.getMethod("hasNotchInScreen");
                // The helper methods are invoked with the class as the receiver, which reflection
                // ignores for static methods.
                boolean hasNotch = ((Boolean) hasNotchMethod.invoke(notchUtilClass)).booleanValue();
                if (hasNotch)
                {
                    Method getNotchSizeMethod = notchUtilClass.getMethod("getNotchSize");
                    int[] notchSize = (int[]) getNotchSizeMethod.invoke(notchUtilClass);
                    // The code treats notchSize[0] as the notch's span along the edge and
                    // notchSize[1] as its depth.
                    if (notchSize.length >= 2)
                    {
                        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                        int screenWidth = metrics.widthPixels;
                        int screenHeight = metrics.heightPixels;
                        cutouts = new int[4];
                        // Portrait centres the notch on the top edge: a width of 1080 and a size
                        // of {400, 80} give left 340, right 740, top 0, bottom 80.
                        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                        {
                            cutouts[0] = (screenWidth - notchSize[0]) / 2;
                            cutouts[1] = (screenWidth + notchSize[0]) / 2;
                            cutouts[2] = 0;
                            cutouts[3] = notchSize[1];
                        } else
                        {
                            // Landscape places the notch along the left edge, centred vertically:
                            // a height of 1080 and a size of {400, 80} give left 0, right 80, top
                            // 340, bottom 740.
                            cutouts[0] = 0;
                            cutouts[1] = notchSize[1];
                            cutouts[2] = (screenHeight - notchSize[0]) / 2;
                            cutouts[3] = (screenHeight + notchSize[0]) / 2;
                        }
                    }
                }
            } catch (Exception e)
            {
                // Also reached on devices without the helper class, where loadClass fails and the
                // empty array is returned.
                Log.e("DisplayCutoutUtil", "Huawei notch check exception");
            }
        }

        return cutouts;
    }
}
