package org.fmod;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for FMOD's Java side (org.fmod.FMOD), which the real FMOD library ships beside its
 * native code: it keeps the context the audio engine was started with and answers from the device.
 */
public class FMOD
{
	private static Context context;

	public static void init(Context c)
	{
		context = c;
	}

	public static boolean checkInit()
	{
		return context != null;
	}

	/**
	 * Whether the device declares the low-latency audio feature; false before init.
	 */
	public static boolean supportsLowLatency()
	{
		return context != null
				&& context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
	}

	public static void close()
	{
		context = null;
	}
}
