/*
 * Ad manager contract: onCreate with an activity, then isReady and show per placement id.
 */
package com.evromex.utils;

import android.app.Activity;

public interface UnityAdsManagerInterface {
    public void onCreate(Activity activity);
    public void show(String placementId);
    public boolean isReady(String placementId);
}
