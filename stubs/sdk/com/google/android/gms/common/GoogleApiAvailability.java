package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Stand-in for GoogleApiAvailability: answers from whether the device has Google Play services
 * installed and enabled; its error dialog offers Play services from the store.
 */
public class GoogleApiAvailability
{
	private static final String PLAY_SERVICES = "com.google.android.gms";
	private static final GoogleApiAvailability instance = new GoogleApiAvailability();

	public static GoogleApiAvailability getInstance()
	{
		return instance;
	}

	public int isGooglePlayServicesAvailable(Context context)
	{
		try
		{
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(PLAY_SERVICES, 0);
			return info.enabled ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	/**
	 * Null for SUCCESS; otherwise a dialog whose button opens Play services in the store for
	 * requestCode.
	 */
	public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode)
	{
		if (errorCode == ConnectionResult.SUCCESS)
			return null;
		return new AlertDialog.Builder(activity)
				.setMessage(errorCode == ConnectionResult.SERVICE_DISABLED
						? "Google Play services is disabled. Enable it to sign in."
						: "Google Play services is missing. Install it to sign in.")
				.setPositiveButton("Google Play services", (dialog, which) -> activity.startActivityForResult(
						new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PLAY_SERVICES)), requestCode))
				.create();
	}
}
