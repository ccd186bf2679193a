/*
 * Declares callbacks that match the activity lifecycle, activity results, new intents and
 * permission results, so the host activity can forward each one.
 */
package com.evromex.utils;

import android.content.Intent;
import android.os.Bundle;

public interface GCloudManagerInterface
{
    void onCreate( Bundle savedInstanceState );
    void onStart();
    void onResume();
    void onPause();
    void onActivityResult(int requestCode, int resultCode, Intent data);
    void onNewIntent( Intent intent );
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    void onRestart();
    void onStop();
    void onDestroy();
}
