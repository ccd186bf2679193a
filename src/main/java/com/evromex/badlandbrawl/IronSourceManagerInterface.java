/*
 * Declares a single creation hook taking the activity, the application and whether GDPR applies.
 */
package com.evromex.badlandbrawl;

import android.app.Activity;
import android.app.Application;

public interface IronSourceManagerInterface {
    void onCreate(Activity main, Application app, boolean isGdprActive);
}
