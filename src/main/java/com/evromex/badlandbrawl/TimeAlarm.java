/*
 * Turns a fired alarm broadcast into a system notification. handleLocalNotification finds the
 * app's launcher activity class, dispatchLocalNotification reads the extras
 * PushNotificationManager set and shows the notification only while the game isn't running, and
 * createNotification builds and posts it with a tap intent that reopens that activity. Every fired
 * alarm that carries extras is then cancelled by id in PushNotificationManager, whether shown or
 * not.
 */
package com.evromex.badlandbrawl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class TimeAlarm
{
    /**
     * Any failure, such as a launcher class that can't be loaded, is logged and the broadcast is
     * dropped without showing anything.
     */
    public static void handleLocalNotification(Context context, Intent intent)
    {
        try
        {
            String packageName = context.getPackageName();
            // The launch intent's component names the activity the notification opens; a null
            // intent or component leaves className null and nothing is shown.
            Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            String className = null;
            if (launchIntent != null && launchIntent.getComponent() != null)
                className = launchIntent.getComponent().getClassName();

            if (intent != null && className != null)
            {
                Class<?> classObj = Class.forName(className);
                dispatchLocalNotification(context, intent, classObj);
            }
        }
        catch (Exception e)
        {
            Log.e("TimeAlarm", e.toString());
        }
    }

    private static void dispatchLocalNotification(Context context, Intent intent, Class<?> classObj)
    {
        Bundle bundle = intent.getExtras();
        if(bundle != null)
        {
            String message = bundle.getString("msg");
            String soundSource = bundle.getString("snd");
            int id = bundle.getInt("id");
            String userId = bundle.getString("userId");

            Log.i("TimeAlarm", "TimeAlarm.handleLocalNotification():");
            Log.i("TimeAlarm",String.valueOf(message));
            Log.i("TimeAlarm",String.valueOf(soundSource));
            Log.i("TimeAlarm",String.valueOf(userId));

            // A null Main instance counts as not running, so the notification is shown.
            final boolean gameRunning = Main.getInstance() != null && Main.isRunning();
            if(!gameRunning)
            {
                createNotification(context, message, soundSource, userId, classObj);
            }
            else
            {
                Log.i("TimeAlarm", "TimeAlarm.handleLocalNotification() ignoring notification because game is running");
            }

            // Runs whether or not the notification was shown, so the alarm's record leaves the
            // in-memory lists and the saved JSON.
            PushNotificationManager.cancelNotification(id);
        }
    }

    /**
     * Builds a notification whose tap reopens classObj and posts it under the request code chosen
     * below.
     */
    public static void createNotification(Context context, String msg, String snd, String userId, Class<?> classObj)
    {
        Log.i("TimeAlarm", "TimeAlarm.createNotification()");

        ApplicationInfo appInfo = context.getApplicationInfo();
        String packageName = context.getPackageName();
        Resources appResources = context.getResources();

        // labelRes is 0 when the manifest label is a plain string rather than a resource, so the
        // "app_name" string is looked up by name instead; if both give 0, appName stays empty.
        int nameId = appInfo.labelRes;
        if(nameId == 0)
        {
            Log.i("TimeAlarm", "TimeAlarm.createNotification() try to get app name manually");
            nameId = appResources.getIdentifier("app_name", "string", packageName);
        }

        String appName = "";

        if(nameId != 0)
        {
            appName = context.getString(nameId);
        }
        else
        {
            Log.i("TimeAlarm", "TimeAlarm.createNotification() could not get app name");
        }

        int icon = appInfo.icon;
        Intent intent = new Intent(context, classObj);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward and hands
        // it the intent instead of starting another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        int requestCode;
        // The userId's hash is both the request code and the notification id, so alarms with the
        // same userId replace one another in the tray. Every alarm scheduled without a uid shares
        // "Notification"; one that fires without a userId uses the app name's hash.
        if(userId != null && !userId.isEmpty())
        {
            intent.putExtra("userId", userId);
            requestCode = userId.hashCode();
            Log.i("TimeAlarm",userId);
        }
        else
        {
            requestCode = appName.hashCode();
        }
        // With FLAG_IMMUTABLE alone, which Android 12 and later require, a PendingIntent already
        // made for the same request code and activity is returned unchanged.
        PendingIntent pending = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, PushNotificationManager.channelId)
                .a(pending)
                .a(icon)
                .a(context.getPackageName())
                .a(true);

        //small icon
        try
        {
            // getIdentifier returns 0 rather than throwing when the resource is absent, so the id
            // check is what skips a missing icon.
            int id = appResources.getIdentifier("ic_notification", "drawable", packageName);
            if(id != 0)
            {
                builder.a(id);

            }
        }
        catch (Resources.NotFoundException ex)
        {
            Log.e("TimeAlarm", ex.toString());
        }

        //large icon
        try
        {
            int id = appResources.getIdentifier("ic_icon", "drawable", packageName);
            if(id != 0)
            {
                builder.setLargeIcon(BitmapFactory.decodeResource(appResources, id));
            }
        }
        catch (Resources.NotFoundException ex)
        {
            Log.e("TimeAlarm", ex.toString());
        }

        // The app name is passed to the builder only when one was found.
        if(!appName.isEmpty()) builder.a((CharSequence) appName);

        // A null or empty message leaves the text and style calls out entirely.
        if(msg != null && !msg.isEmpty())
        {
            builder.b((CharSequence) msg);
            builder.c(msg);

            final NotificationCompat.b textStyle = new NotificationCompat.b().a(msg);
            builder.setStyle(textStyle);
        }

        if(snd != null && !snd.isEmpty())
        {
            Log.i("TimeAlarm", "TimeAlarm.createNotification() sound:");
            Log.i("TimeAlarm",snd);

            Uri soundUri = Uri.parse(snd);
            builder.setSound(soundUri);
        }

        Notification notification = builder.a();

        // Use the default sound only when no custom sound is set
        if(snd == null || snd.isEmpty())
        {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }

        // Lights and vibration defaults are added in every case, and FLAG_AUTO_CANCEL dismisses
        // the notification once it is tapped.
        notification.defaults |= Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(notificationManager == null) return;

        try
        {
            // A SecurityException is swallowed without logging; any other failure is logged and
            // passed to Main.debuggerException.
            notificationManager.notify(requestCode, notification);
        }
        catch (SecurityException ex)
        {
            // Could not show notification
        }
        catch (Exception ex)
        {
            Log.e("TimeAlarm","TitanAlarm.createNotification", ex);
            Main.debuggerException(ex);
        }
    }
}
