/*
 * Lifecycle and sign-in calls the game makes on a Play Games manager; onCreate supplies the
 * activity that the other calls depend on.
 */
package com.evromex.playservices;

import android.app.Activity;
import android.content.Intent;

public interface GooglePlayServicesManagerInterface {
    void signInToPlayServices(int silent);
    void onActivityResult(int requestCode, int responseCode, Intent data);
    boolean isSignedInToPlayServices();
    void signOutFromPlayServices();
    String fetchFriends();
    void onStart();
    void onResume();
    void onCreate(Activity parent);
}
