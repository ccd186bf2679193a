/*
 * Schedules local notifications by pairing each message with a one-shot broadcast PendingIntent
 * aimed back at this receiver. Pending ones are held in two index-aligned vectors until saveAlarms
 * hands them to AlarmManager and records them as JSON under the "localNotifications" preference.
 * Each record keeps message, sound, userId, id and fire time, so cancelNotification and
 * cancelAllNotifications can rebuild an equal PendingIntent later and cancel an alarm set by an
 * earlier run. initialize must run first, because the scheduling and most cancelling paths read
 * the context and AlarmManager references it sets. When an alarm fires, onReceive passes the
 * intent to TimeAlarm, which shows it and then cancels that id here.
 */
package com.evromex.badlandbrawl;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evromex.utils.FirebaseInstanceManager;
import com.evromex.utils.FirebaseMessagingManager;
import com.google.firebase.FirebaseApp;

import java.lang.ref.WeakReference;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushNotificationManager extends BroadcastReceiver
{
    public static String channelId = "Brawl";

    /**
     * Weak references, so this static holder doesn't keep the context or the service alive; once a
     * referent is cleared, get() returns null.
     */
    private static WeakReference<Context> contextRef;
    private static WeakReference<AlarmManager> alarmManagerRef;
    private static String logTag = "NotificationManager";

    /**
     * pendingAlarms and alarmTimes are parallel: index i of alarmTimes is the fire time, in epoch
     * milliseconds, of pendingAlarms entry i, so every add or remove below touches both at the
     * same index.
     */
    private static final Vector<PendingAlarm> pendingAlarms = new Vector<>();
    private static final Vector<Long> alarmTimes = new Vector<>();
    /**
     * Seeded with the current epoch second and incremented before each use, so a later run starts
     * above the ids an earlier run handed out unless that run made more ids than seconds have
     * passed since.
     */
    private static int lastNotificationId = (int)(System.currentTimeMillis()/1000);

    /**
     * One scheduled message; notificationId is also the PendingIntent request code, which is what
     * lets a rebuilt intent match it.
     */
    private static class PendingAlarm
    {
        int notificationId;
        String userId = "";
        String message = "";
        String sound = "";
        PendingIntent pendingIntent;
    }

    /**
     * Stores the context and AlarmManager, starts Firebase and its helpers, creates the
     * notification channel on API 26 and above where notifications must name a channel, and drops
     * in-memory alarms whose time has passed.
     */
    public void initialize(Context context)
    {
        contextRef = new WeakReference<>(context);
        alarmManagerRef = new WeakReference<> ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE));

        FirebaseApp.initializeApp(contextRef.get());
        FirebaseInstanceManager.init();
        FirebaseMessagingManager.init(contextRef.get());

        if(android.os.Build.VERSION.SDK_INT >= 26)
        {
            final String name = contextRef.get().getString(R.string.channel_name);
            final String description = contextRef.get().getString(R.string.channel_description);

            final NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(description);

            final NotificationManager notificationManager = (NotificationManager) contextRef.get().getSystemService(Context.NOTIFICATION_SERVICE);
            if(notificationManager != null)
            {
                notificationManager.createNotificationChannel(channel);
            }
        }

        removeExpiredNotifications();
    }

    /**
     * Dismisses every notification the app is showing and cancels each in-memory alarm with
     * AlarmManager; the lists are left intact, so a later saveAlarms registers the same alarms
     * again.
     */
    public void cancelPendingAlarms()
    {
        final NotificationManager notificationManager = (NotificationManager) contextRef.get().getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager != null)
        {
            try
            {
                notificationManager.cancelAll();
            }
            catch (Exception ignored) { }
        }

        final AlarmManager am = alarmManagerRef.get();

        synchronized (pendingAlarms)
        {
            for(int i = 0; i < pendingAlarms.size(); ++i)
            {
                final PendingAlarm alarm = pendingAlarms.get(i);
                am.cancel(alarm.pendingIntent);
                Log.i(logTag, "PushNotificationManager.onStart cancel notification:");
                Log.i(logTag,alarm.message);
            }
        }
    }

    /**
     * Registers every future alarm with AlarmManager and saves those alarms, with the still future
     * ones that an earlier run saved. If there are none, the key is removed.
     */
    public void saveAlarms()
    {
        // Without preferences nothing could be recorded, so alarms are neither registered nor
        // saved.
        if(Main.getInstance().getPreferences() == null) return;

        final long now = System.currentTimeMillis();
        // Past entries go first, so only alarms still to come are registered and written below.
        removeOutOfDateNotifications(now);

        final AlarmManager am = alarmManagerRef.get();

        final JSONArray jsonArray = new JSONArray();
        boolean notificationsSaved = false;

        // Records saved by an earlier run whose alarms are still to come stay, so they can still
        // be cancelled by id; the alarms in memory are written again below.
        try
        {
            // A missing or malformed stored value makes the parse throw, and the catch leaves only
            // the in-memory alarms to be written.
            final JSONArray savedJson = new JSONArray(Main.getInstance().getPreferences().getString("localNotifications"));
            for(int i = 0; i < savedJson.length(); ++i)
            {
                final JSONObject saved = savedJson.getJSONObject(i);
                boolean inMemory = false;
                for(int j = 0; j < pendingAlarms.size(); ++j)
                {
                    inMemory |= pendingAlarms.get(j).notificationId == saved.getInt("id");
                }
                // Example with now at 1000: a saved record with time 900 is dropped, one with time
                // 2000 whose id is in memory is skipped here and rewritten from memory below, and
                // one with time 2000 and an unknown id is kept as it stands.
                if(now < saved.optLong("time") && !inMemory)
                {
                    jsonArray.put(saved);
                    notificationsSaved = true;
                }
            }
        }
        catch (Exception ignored) { }

        for(int i = 0; i < pendingAlarms.size(); ++i)
        {
            final long alarmTime = alarmTimes.get(i);
            if(now < alarmTime)
            {
                final PendingAlarm alarm = pendingAlarms.get(i);
                Log.i(logTag, "onStop put notification:");
                Log.i(logTag,alarm.message);
                try
                {
                    // RTC_WAKEUP takes wall-clock milliseconds and wakes the device when the time
                    // comes.
                    am.set(AlarmManager.RTC_WAKEUP, alarmTime, alarm.pendingIntent);

                    // These are the keys the cancel methods read back; "time" is read only by the
                    // merge above.
                    final JSONObject alarmJson = new JSONObject();
                    alarmJson.put("msg", alarm.message);
                    alarmJson.put("snd", alarm.sound);
                    alarmJson.put("userId", alarm.userId);
                    alarmJson.put("id", alarm.notificationId);
                    alarmJson.put("time", alarmTime);

                    jsonArray.put(alarmJson);
                    notificationsSaved = true;
                }
                catch (Exception e)
                {
                    Log.e(logTag, "onStop()", e);
                    Main.debuggerException(e);
                }
            }
        }

        if(notificationsSaved)
        {
            final String jsonString = jsonArray.toString();
            Main.getInstance().getPreferences().setString("localNotifications", jsonString);
        }
        else
        {
            Main.getInstance().getPreferences().remove("localNotifications");
        }
    }

    /**
     * Returns the new id, or 0 when delay is -9999, in which case the alarm is set one second from
     * now at once and never tracked. Otherwise delay is in seconds and the alarm reaches
     * AlarmManager only on the next saveAlarms.
     */
    public static int createNotification(String userId,  String message, int delay, String soundSrc)
    {
        Log.i(logTag, "PushNotificationManager.createNotification():");
        Log.i(logTag,message);
        lastNotificationId++;
        final int id = lastNotificationId;

        // just to make sure if Notification already exist with the same id
        cancelNotification(id);

        final PendingAlarm pa = buildPendingAlarm(userId, message, soundSrc, id);

        if(pa != null)
        {
            final long now = System.currentTimeMillis();

            if(delay == -9999)
            {
                final AlarmManager am = alarmManagerRef.get();
                long startTime = now+1000;
                am.set(AlarmManager.RTC_WAKEUP, startTime, pa.pendingIntent);
                return 0;
            }

            pendingAlarms.add(pa);
            // The 1000L widens the product to long before multiplying, so a large delay can't
            // overflow int; a delay of 3600 gives now plus 3,600,000 ms.
            alarmTimes.add(now + delay*1000L);
            return id;
        }

        return -1;
    }

    /**
     * Builds an intent to this receiver carrying the extras TimeAlarm reads; FLAG_ONE_SHOT allows
     * one use and FLAG_IMMUTABLE keeps the extras from being changed by whoever sends it.
     */
    private static PendingAlarm buildPendingAlarm(String userId,  String message, String soundSrc, int id)
    {
        final Intent intent = new Intent(contextRef.get(), PushNotificationManager.class);
        intent.putExtra("msg", message);
        intent.putExtra("id", id);
        intent.putExtra("snd", "");
        intent.putExtra("userId", userId);

        final PendingAlarm pa = new PendingAlarm();
        pa.notificationId = id;
        pa.message = message;
        pa.userId = userId;
        pa.sound = soundSrc;
        // The request code and target class form the match key: AlarmManager.cancel compares
        // PendingIntents by these and not by extras, so the cancel paths can rebuild one from a
        // stored record and still cancel the original alarm.
        pa.pendingIntent = PendingIntent.getBroadcast(contextRef.get(), id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        return pa;
    }

    /**
     * Removes the id from memory, then from the saved JSON while cancelling its AlarmManager
     * alarm; an id that isn't found leaves the preference untouched.
     */
    public static void cancelNotification(int id)
    {
        // Walking backwards keeps the not-yet-visited indexes valid as entries are removed.
        for(int i = pendingAlarms.size()-1; i >= 0; --i)
        {
            final PendingAlarm pendingAlarm = pendingAlarms.get(i);
            if(pendingAlarm.notificationId == id)
            {
                Log.i(logTag, "PushNotificationManager.cancelNotification() removed from list");

                pendingAlarms.remove(i);
                alarmTimes.remove(i);
            }
        }

        // Before initialize there is no context to build an intent from, so only the in-memory
        // part runs.
        if(contextRef == null) return;
        if(Main.getInstance().getPreferences() == null) return;

        final String json = Main.getInstance().getPreferences().getString("localNotifications");

        if(!json.isEmpty())
        {
            final AlarmManager am = alarmManagerRef.get();

            try
            {
                final JSONArray jsonArray = new JSONArray(json);
                final JSONArray newJson = new JSONArray();

                for(int i = 0; i < jsonArray.length(); ++i)
                {
                    final JSONObject jobj = jsonArray.getJSONObject(i);
                    final int notifyId = jobj.getInt("id");
                    if(id == notifyId)
                    {
                        final String userId = jobj.getString("userId");
                        final String snd = jobj.optString("snd");
                        final String msg = jobj.getString("msg");

                        if(am != null)
                        {
                            final PendingAlarm pa = buildPendingAlarm(userId, msg, snd, id);
                            am.cancel(pa.pendingIntent);
                        }

                        Log.i(logTag, "PushNotificationManager.cancelNotification() cancel saved alarm:");
                        Log.i(logTag,msg);
                    }
                    else
                    {
                        newJson.put(jobj);
                    }
                }

                final int newLen = newJson.length();
                final int oldLen = jsonArray.length();

                // Writes back only if a record was removed; an empty result deletes the key
                // instead of storing an empty array.
                if(newLen != oldLen)
                {
                    if(newLen == 0)
                    {
                        Log.i(logTag, "PushNotificationManager.cancelNotification removing saved JSON");
                        Main.getInstance().getPreferences().remove("localNotifications");
                    }
                    else
                    {
                        final String newJsonString = newJson.toString();
                        Log.i(logTag, "PushNotificationManager.cancelNotification saving JSON:");
                        Log.i(logTag,newJsonString);

                        Main.getInstance().getPreferences().setString("localNotifications", newJsonString);
                    }
                }
            }
            catch (Exception e)
            {
                Log.e(logTag, "PushNotificationManager.cancelNotification()", e);
                Main.debuggerException(e);
            }
        }
    }

    /**
     * Empties both lists, then cancels every alarm recorded in preferences by rebuilding its
     * PendingIntent from the stored fields.
     */
    public static void cancelAllNotifications()
    {
        Log.i(logTag, "PushNotificationManager.cancelAllNotifications()");

        final AlarmManager am = alarmManagerRef.get();

        pendingAlarms.clear();
        alarmTimes.clear();

        final String json = Main.getInstance().getPreferences().getString("localNotifications");

        if(!json.isEmpty())
        {
            // The key goes before parsing, so a malformed value is still cleared even though the
            // catch then skips the cancels.
            Main.getInstance().getPreferences().remove("localNotifications");

            try
            {
                final JSONArray jsonArray = new JSONArray(json);

                for(int i = 0; i < jsonArray.length(); ++i)
                {
                    final JSONObject jobj = jsonArray.getJSONObject(i);
                    final String userId = jobj.getString("userId");
                    final String snd = jobj.optString("snd");
                    final String msg = jobj.getString("msg");
                    final int notifyId = jobj.getInt("id");

                    final PendingAlarm pa = buildPendingAlarm(userId, msg, snd, notifyId);
                    am.cancel(pa.pendingIntent);
                    Log.i(logTag, "PushNotificationManager.cancelAllNotifications() cancel:");
                    Log.i(logTag,msg);
                }
            }
            catch (Exception e)
            {
                Log.e(logTag, "PushNotificationManager.cancelAllNotifications()", e);
                Main.debuggerException(e);
            }
        }
    }

    /**
     * Drops in-memory alarms whose fire time is now or past; the empty check only spares reading
     * the clock.
     */
    public void removeExpiredNotifications()
    {
        if(!pendingAlarms.isEmpty())
        {
            removeOutOfDateNotifications(System.currentTimeMillis());
        }
    }

    private void removeOutOfDateNotifications(long now)
    {
        for(int i = pendingAlarms.size()-1; i >= 0; --i)
        {
            long time = alarmTimes.get(i);
            // An alarm due exactly now counts as expired, matching the strict now < time test in
            // saveAlarms.
            if(now >= time)
            {
                Log.i(logTag, "PushNotificationManager.removeOutOfDateNotification() remove notification");

                pendingAlarms.remove(i);
                alarmTimes.remove(i);
            }
        }
    }

    public static void scheduleNotification(String uid, String text, int delay)
    {
        // A null or empty uid becomes "Notification"; the intent built for the alarm carries an
        // empty sound, so TimeAlarm falls back to the default sound.
        final String userId = (uid == null || uid.isEmpty()) ? "Notification" : uid;
        int id = createNotification(userId, text, delay, null);
        if(id == -1)
        {
            Log.e(logTag, "Cannot create notification, notifyClass is NULL!");
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Runs when an alarm built from buildPendingAlarm's PendingIntent fires.
        TimeAlarm.handleLocalNotification(context, intent);
    }
}
