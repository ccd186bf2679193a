/*
 * Turns Play services status codes and activity result codes into readable names for logs, writes
 * a warning naming the package and client id to check when Play Games reports the app as
 * misconfigured, and picks a player-facing message resource by index. Every member is static and
 * none keeps state between calls. The message lookup clamps its index instead of throwing, so any
 * caller-supplied number is safe to pass.
 */
package com.evromex.playservices;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evromex.badlandbrawl.R;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.games.GamesActivityResultCodes;

/**
 * Readable names for Play services codes and the sign-in failure messages shown to the player.
 */
public class GameHelperUtils {
    private static final String TAG = "GameHelperUtils";

    /**
     * Messages by the number GooglePlayServicesManager asks for: 0 unknown error, 1 sign-in failed,
     * 2 app misconfigured, 3 licence failed.
     */
    private static final int[] MESSAGES = {
            R.string.gamehelper_unknown_error,
            R.string.gamehelper_sign_in_failed,
            R.string.gamehelper_app_misconfigured,
            R.string.gamehelper_license_failed
    };

    static String errorCodeToString(int errorCode) {
        // Unknown codes come back as "unknown status code: N".
        return CommonStatusCodes.getStatusCodeString(errorCode);
    }

    /**
     * The two Activity results are matched before the Games codes; any other value, say 42, gives
     * "unknown activity result code: 42".
     */
    static String activityResponseCodeToString(int responseCode) {
        switch (responseCode) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            case GamesActivityResultCodes.RESULT_SIGN_IN_FAILED:
                return "RESULT_SIGN_IN_FAILED";
            case GamesActivityResultCodes.RESULT_LICENSE_FAILED:
                return "RESULT_LICENSE_FAILED";
            case GamesActivityResultCodes.RESULT_APP_MISCONFIGURED:
                return "RESULT_APP_MISCONFIGURED";
            default:
                return "unknown activity result code: " + responseCode;
        }
    }

    /**
     * The client id is read from resources at call time, so the warning shows the value packaged
     * in this build next to the package name that must match it.
     */
    static void printMisconfiguredDebugInfo(Context context) {
        Log.w(TAG, "Play Games reports this app as misconfigured. Check that the game's Play Games"
                + " configuration lists package " + context.getPackageName() + " with this build's"
                + " signing certificate, and that client id " + context.getString(R.string.googleplay_client_id)
                + " belongs to it.");
    }

    static String getString(Context context, int which) {
        // An index outside 0..3, such as -1 or 4, selects MESSAGES[0], the unknown-error text, so
        // a bad number never throws ArrayIndexOutOfBoundsException.
        return context.getString(MESSAGES[which >= 0 && which < MESSAGES.length ? which : 0]);
    }
}
