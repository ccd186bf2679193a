/*
 * Maps small integer request codes to runtime permissions and checks whether each is granted. If a
 * permission is missing, it either requests it at once or first shows an explanatory dialog whose
 * buttons start the request. The activity used is picked on every call and kept in static state,
 * which the dialog listeners read later when the user responds. Callers get true only when the
 * permission is already held. The outcome of a request is delivered through the activity's
 * permission-result callback, not returned here.
 */
package com.evromex.badlandbrawl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;

public class PermissionChecker
{
    /**
     * Used whenever a caller passes a null activity; only init sets it, so it is null until init
     * runs.
     */
    public static Activity fallbackActivity;
    /**
     * Overwritten on every call; the dialog listeners read this field when they fire, so a later
     * call made while a dialog is open changes which activity they act on.
     */
    public static Activity currentActivity;

    /**
     * Code 1 is accounts, code 2 is storage requested directly, and code 3 is storage behind an
     * explanatory dialog. Returns false for an unknown code, when no activity is available, or
     * whenever a request or dialog was started.
     */
    public static boolean checkAndRequestIfNecessary(final int requestCode, Activity activity)
    {
        if(activity != null)
            currentActivity = activity;
        else
            currentActivity = fallbackActivity;

        Log.i("PermissionChecker", "checkAndRequestIfNecessary() - " + requestCode);

        // Reached when the caller passes null and init was never called.
        if(currentActivity == null)
        {
            Log.i("PermissionChecker", "m_permissionListener == null");
            return false;
        }

        boolean showRationale = false;
        String permission = "";
        // Any other code leaves permission empty, which the check below turns into false.
        switch (requestCode)
        {
            case 1:
            {
                permission = Manifest.permission.GET_ACCOUNTS;
                break;
            }
            case 2:
            {
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            }
            case 3:
            {
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                showRationale = true;
                break;
            }
        }

        if(permission.isEmpty()){
            return false;
        }

        if(ContextCompat.checkSelfPermission(currentActivity, permission) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            // Only code 3 reaches this branch, and only when the platform says an explanation
            // should be shown. Code 3 without that flag falls to the next branch, which also shows
            // a dialog but with a different message. So code 3 never requests without first
            // showing a dialog.
            if(showRationale &&
                    ActivityCompat.shouldShowRequestPermissionRationale(currentActivity, permission))
            {
                // A final copy is needed because the anonymous listeners capture it, and
                // permission itself is reassigned above.
                final String permissionName = permission;

                AlertDialog.Builder dialogBuilder;

                dialogBuilder = new AlertDialog.Builder(currentActivity, android.R.style.Theme_DeviceDefault_Dialog);
                String okText = currentActivity.getResources().getString(android.R.string.ok);
                dialogBuilder.setMessage("Storage permission is required to access the downloaded BADLAND resource files. Please allow storage access to continue");

                dialogBuilder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(currentActivity, new String[]{permissionName},  requestCode);
                        dialog.dismiss();
                    }
                });
                // Cancelling still triggers the request, so closing the dialog does not skip
                // asking.
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(currentActivity, new String[]{permissionName},  requestCode);
                        dialog.dismiss();
                    }
                });
                // Back closes the activity instead of requesting. D-pad centre and gamepad A act
                // like the OK button for controller input. Returning false for other keys leaves
                // them to default dialog handling.
                dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener(){
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            dialog.dismiss();
                            currentActivity.finish();
                            return true;
                        }
                        else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A){
                            ActivityCompat.requestPermissions(currentActivity, new String[]{permissionName},  requestCode);
                            dialog.dismiss();
                            return true;
                        }

                        return false;
                    }
                });
                dialogBuilder.show();
                // False because the grant is only known after the user answers the dialog and the
                // system prompt.
                return false;
            }
            else if(requestCode == 3){
                final String permissionName = permission;
                AlertDialog.Builder dialogBuilder;

                dialogBuilder = new AlertDialog.Builder(currentActivity, android.R.style.Theme_DeviceDefault_Dialog);
                final String packageName = currentActivity.getPackageName();
                String okText = currentActivity.getResources().getString(android.R.string.ok);
                dialogBuilder.setMessage("Storage permission is required to install BADLAND. Please allow storage access to continue");

                dialogBuilder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(currentActivity, new String[]{permissionName},  requestCode);
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ActivityCompat.requestPermissions(currentActivity, new String[]{permissionName},  requestCode);
                        dialog.dismiss();
                    }
                });
                dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener(){
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event){
                        if(keyCode == KeyEvent.KEYCODE_BACK){
                            dialog.dismiss();
                            currentActivity.finish();
                            return true;
                        }
                        else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A){
                            ActivityCompat.requestPermissions(currentActivity, new String[]{permissionName},  requestCode);
                            dialog.dismiss();
                            return true;
                        }

                        return false;
                    }
                });
                dialogBuilder.show();
                return false;
            }
            else
            {
                // Codes 1 and 2 skip any dialog and go straight to the system prompt.
                ActivityCompat.requestPermissions(currentActivity, new String[]{permission},  requestCode);
                return false;
            }
        }
    }

    /**
     * Must be called before any caller relies on passing a null activity.
     */
    public static void init(Activity activity){
        fallbackActivity = activity;
    }
}
