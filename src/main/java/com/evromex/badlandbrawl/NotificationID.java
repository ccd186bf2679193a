/*
 * Hands out increasing notification IDs from a process-wide counter persisted in shared
 * preferences. load must run before getID, or IDs restart at 1.
 */
package com.evromex.badlandbrawl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationID
{
    // Last issued notification ID, persisted in shared preferences
    private static final AtomicInteger idCounter = new AtomicInteger(0);

    /**
     * Increments before returning, so a stored 0 makes the first ID 1.
     */
    public static int getID() {
        return idCounter.incrementAndGet();
    }
    
    public static void load()
    {
        SharedPreferences preferences = Main.getInstance().getSharedPreferences ("brawl_prefs", Context.MODE_PRIVATE);
        int id = preferences.getInt("notificationId", 0);
        idCounter.set (id);
    }
    
    /**
     * Stores the last issued ID, so after load the next getID continues from it.
     */
    public static void save()
    {
        SharedPreferences preferences = Main.getInstance().getSharedPreferences ("brawl_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt ("notificationId", idCounter.get());
        editor.apply();
    }
}
