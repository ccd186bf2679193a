package com.evromex.utils;

import android.app.Activity;
import android.app.Application;

/**
 * Ads module of the Facebook cloud build, loaded by name through ClassHandler.
 */
public interface FacebookAdsManagerInterface
{
    void onCreate(Activity activity, Application application, boolean enabled);
}
