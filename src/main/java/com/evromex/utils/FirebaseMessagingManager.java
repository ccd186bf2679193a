/*
 * Firebase messaging service that spreads push tokens and turns incoming pushes into
 * notifications. onCreate(Main) starts Firebase and fetches the current token; it and any token
 * from onNewToken go both to native code and, when Helpshift is installed, to Helpshift. Messages
 * whose origin is "helpshift" go to Helpshift and stop there. Any other message shows a
 * notification only when the game is not running, and is then stored in PushEventsStore with a
 * flag saying whether one was shown.
 */
package com.evromex.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.evromex.badlandbrawl.HelpshiftManager;
import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;
import com.evromex.badlandbrawl.PushEventsStore;
import com.evromex.badlandbrawl.R;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.Helpshift;

import java.util.Map;

public class FirebaseMessagingManager extends FirebaseMessagingService implements FirebaseMessagingManagerInterface
{
    private static String TAG = "FirebaseMessagingManager";

    /**
     * Returns false when the game activity class cannot be loaded or no NotificationManager is
     * available. Otherwise it returns NotificationManagerCompat.from(this).areNotificationsEnabled().
     */
    private boolean handleNotification(final String title, final String message, int pushType, int campaignId) {
        Class<?> gameClass = null;
        try {
            // Loaded by name, so a missing activity class returns false instead of failing to
            // build.
            gameClass = Class.forName("com.evromex.badlandbrawl.BadlandBrawl");
        } catch (ClassNotFoundException e) {
            e.toString();
        } catch (Exception e) {
            e.toString();
        }

        if (gameClass == null) {
            return false;
        }

        Intent intent = new Intent(this, gameClass);
        // CLEAR_TOP with SINGLE_TOP brings back an existing instance of the activity instead of
        // stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("push_type", pushType);
        intent.putExtra("campaign_id", campaignId);

        // The cast keeps the low 32 bits and the mask clears the sign bit: low bits 0x80000005
        // give 5, and push_uid becomes "remote_5".
        int requestID = (int) System.currentTimeMillis() & Integer.MAX_VALUE;
        intent.putExtra("push_uid", "remote_" + requestID);

        // Each distinct requestID yields its own PendingIntent; UPDATE_CURRENT refreshes the
        // extras when a code repeats.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestID, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        String title_final;
        if (title != null && !title.isEmpty()) {
            title_final = title;
        } else {
            title_final = "Badland Brawl";
        }

        // No delay, then 500 ms of vibration.
        long [] vibrationPattern = {0, 500};
        // Opaque blue in ARGB; setLights below passes 0 ms on and 500 ms off.
        int color = 0xFF0000FF;

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, "Badland Brawl")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setAutoCancel(true)
                        .setColor(color)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setVibrate(vibrationPattern)
                        .setLights(color, 0, 500)
                        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                        .setContentText(message)
                        .setContentTitle(title_final)
                        .setContentIntent(pendingIntent);

        if( getApplicationContext() != null ) {
            Bitmap bm = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher );
            if(bm != null) {
                notificationBuilder.setLargeIcon(bm);
            }
        }


        // Used as the notify tag, not as the channel; with tag and id fixed, each new notification
        // replaces the last one.
        String channelId = "com.evromex.badlandbrawl";
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(notificationManager != null) {
            notificationManager.notify(channelId, 0, notificationBuilder.build());
            // The result reflects the user's notification setting, not whether this notification
            // was shown.
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        }

        return false;
    }

    private void sendRegistrationToServer(String token){
        new StringBuilder().append( "Firebase instance token: " + token );
        try {
            NativeInterface.setFirebaseRegistrationToken(token);
        }
        catch(UnsatisfiedLinkError e) {
            new StringBuilder().append("Unsatisfied link error: " + e.toString());
        }
        catch(Exception e) {
            return;
        }
    }

    private void sendRegistrationToHelpshift(String token) {
        if (!HelpshiftManager.isInstalled()) {
            return;
        }

        try {
            Helpshift.registerPushToken(token);
        } catch (Exception e) {
            new StringBuilder().append("Helpshift.registerPushToken: " + e);
        }
    }

    /**
     * Separate from the Service onCreate; the success listener is tied to main, so it is dropped
     * when that activity stops.
     */
    @Override
    public void onCreate(Main main){
        FirebaseApp.initializeApp(main);

        FirebaseMessaging.getInstance().getToken().addOnSuccessListener( main, newToken->{
            sendRegistrationToServer(newToken);
            sendRegistrationToHelpshift(newToken);
        } );
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Logged for every incoming message, including Helpshift ones.
        NativeInterface.JNI_sendCustomEventAndLog("Receive Remote Notification");

        Map<String, String> payload = remoteMessage.getData();
        new StringBuilder().append("onMessageReceived, data: " + payload );

        String origin = payload.get("origin");
        if (origin != null && origin.equals("helpshift")) {
            if (HelpshiftManager.isInstalled()) {
                try {
                    Helpshift.handlePush(payload);
                } catch (Exception e) {
                    e.toString();
                }
            }
            // Helpshift pushes return here and are never written to PushEventsStore.
            return;
        }

        int pushType = PushEventsStore.parseInt(payload.get("push_type"));
        int campaignID = PushEventsStore.parseInt(payload.get("campaign_id"));
        // Every record this method stores uses type 1.
        final int type_silent = 1;

        String data_tag = "data";
        boolean sent = false;

        // While the game is running nothing is shown, and the push is stored with sent 0.
        if (!Main.isRunning()) {
            // Check if message contains a notification payload.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // A notification payload takes precedence. If its body is null or empty, nothing is
            // shown and the "data" entry is not consulted.
            if (notification != null) {
                if (notification.getBody() != null && !notification.getBody().isEmpty()) {
                    String content = notification.getBody();
                    String title = notification.getTitle();
                    sent = handleNotification(title, content, pushType, campaignID);
                }

            } else {
                String content = payload.get(data_tag);
                if (content != null && !content.isEmpty()) {
                    // A data-only message has no title, so handleNotification falls back to its
                    // default title.
                    sent = handleNotification(null, content, pushType, campaignID);
                }
            }
        }

        // sent is 1 only if a notification was built and notifications are enabled.
        PushEventsStore.append(this, type_silent, pushType, campaignID, sent?1:0);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // A refreshed token goes to the same two places as the one fetched at startup.
        sendRegistrationToServer(token);
        sendRegistrationToHelpshift(token);
    }
}
