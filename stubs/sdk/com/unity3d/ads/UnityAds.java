package com.unity3d.ads;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Unity Ads SDK. Initialisation completes on the main thread; a load needs a
 * network connection (offline it fails with NO_FILL); a show needs a loaded placement and a live
 * activity, plays the ad as a dialog for AD_LENGTH_MS and reports COMPLETED, or SKIPPED when the
 * player presses Skip or back. All callbacks come on the main thread.
 */
public final class UnityAds
{
	public enum UnityAdsInitializationError { INVALID_ARGUMENT }

	public enum UnityAdsLoadError { INITIALIZE_FAILED, NO_FILL }

	public enum UnityAdsShowError { NOT_INITIALIZED, NOT_READY, INVALID_ARGUMENT }

	public enum UnityAdsShowCompletionState { SKIPPED, COMPLETED }

	private static final long AD_LENGTH_MS = 15000;

	private static final Set<String> loaded = new HashSet<>();
	private static Context context;
	private static boolean initialized;

	/**
	 * Starts an initialisation for gameId; isInitialized stays false until it completes.
	 */
	public static void initialize(Context c, final String gameId, final IUnityAdsInitializationListener listener)
	{
		context = c.getApplicationContext();
		initialized = false;
		loaded.clear();
		main().post(() -> {
			if (gameId == null || gameId.isEmpty())
			{
				listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT, "No game id");
				return;
			}
			initialized = true;
			listener.onInitializationComplete();
		});
	}

	public static boolean isInitialized()
	{
		return initialized;
	}

	public static void load(final String placementId, final IUnityAdsLoadListener listener)
	{
		main().post(() -> {
			if (!initialized)
			{
				listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Not initialized");
				return;
			}
			NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			if (network == null || !network.isConnected())
			{
				listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "No network connection");
				return;
			}
			loaded.add(placementId);
			listener.onUnityAdsAdLoaded(placementId);
		});
	}

	public static void show(final Activity activity, final String placementId, UnityAdsShowOptions options, final IUnityAdsShowListener listener)
	{
		main().post(() -> {
			if (!initialized)
			{
				listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_INITIALIZED, "Not initialized");
				return;
			}
			if (!loaded.remove(placementId))
			{
				listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "Placement not loaded");
				return;
			}
			if (activity == null || activity.isFinishing() || activity.isDestroyed())
			{
				listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.INVALID_ARGUMENT, "No activity to show in");
				return;
			}
			final Handler handler = main();
			final boolean[] ended = { false };
			final AlertDialog ad = new AlertDialog.Builder(activity).setMessage("Ad: " + placementId)
					.setNegativeButton("Skip", null).create();
			final Runnable complete = () -> {
				if (!ended[0])
				{
					ended[0] = true;
					ad.dismiss();
					listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.COMPLETED);
				}
			};
			ad.setOnDismissListener(dialog -> {
				handler.removeCallbacks(complete);
				if (!ended[0])
				{
					ended[0] = true;
					listener.onUnityAdsShowComplete(placementId, UnityAdsShowCompletionState.SKIPPED);
				}
			});
			ad.show();
			listener.onUnityAdsShowStart(placementId);
			handler.postDelayed(complete, AD_LENGTH_MS);
		});
	}

	private static Handler main()
	{
		return new Handler(Looper.getMainLooper());
	}
}
