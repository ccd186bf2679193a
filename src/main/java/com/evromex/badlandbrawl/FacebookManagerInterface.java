/*
 * Declares the social login and event logging contract that ClassHandler loads by reflection from
 * com.evromex.badlandbrawl.FacebookManager, returning null if it cannot be built. The default
 * methods make auto-login a no-op, and the three profile getters return null. Callers must
 * therefore treat a null token, name or user id as meaning there is no login.
 */
package com.evromex.badlandbrawl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

public interface FacebookManagerInterface
{
    public void onCreate(Activity activity, Application app);

    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void logEvent(String eventName, Bundle bundle);

    public void logEvent(String eventName, double value);

    default void autoLoginIfNeeded(Activity activity)
    {
        // do nothing
    }

    public void loginOk(String accessToken);

    default String getFacebookAccessToken()
    {
        return null;
    }

    default String getFacebookName()
    {
        return null;
    }

    default String getFacebookUserId()
    {
        return null;
    }

    public void openFriendFinder();

    public void resetLog(String seedName, int seed);

    public void setLogParam(String param, String value);

    public void logCurrentEvent();
}
