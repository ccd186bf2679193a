/*
 * Gets the Firebase instance-ID token and passes it to the native game layer and to b_2.a, once at
 * startup through init and again whenever Firebase refreshes the token. Each handoff catches its
 * own failures, so one failing does not stop the other.
 */
package com.evromex.utils;

import android.util.Log;

import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.helpshift.b_2;

public class FirebaseInstanceManager extends FirebaseInstanceIdService {
    private static String TAG = "FirebaseManager";

    /**
     * Must be called explicitly; if no token has been issued yet, both handoffs are skipped and
     * delivery waits for onTokenRefresh.
     */
    public static void init() {
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        if(firebaseInstanceId != null) {
            final String token = firebaseInstanceId.getToken();
            if(token != null) {
                sendRegistrationToken(token);
                registerHelpshift(token);
            }
        }
    }

    @Override
    public void onTokenRefresh() {
        FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();
        if(firebaseInstanceId != null) {
            final String token = firebaseInstanceId.getToken();
            sendRegistrationToken(token);
            registerHelpshift(token);
        }
    }

    private static void sendRegistrationToken(final String token) {
        Log.d(TAG, "Firebase instance token received");
        try {
            NativeInterface.setFirebaseRegistrationToken(token);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Unsatisfied link error: " + e.toString());
        } catch (Exception ignored) {
        }
    }

    private static void registerHelpshift(final String token) {
        try {
            // Relies on Main.getInstance() returning an instance; a NullPointerException from it
            // is caught and ignored like any other exception.
            b_2.a(Main.getInstance().getApplicationContext(), token);
        } catch (Exception ignored) {
        }
    }
}
