package engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the stand-in for the native game library: NativeActivity.onCreate loads the library
 * named by the activity's android.app.lib_name meta-data; here that load is journalled and the
 * plain Activity.onCreate runs.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity
{
	@RealObject private NativeActivity nativeActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState)
	{
		String library = null;
		try
		{
			ActivityInfo info = nativeActivity.getPackageManager().getActivityInfo(
					nativeActivity.getComponentName(), PackageManager.GET_META_DATA);
			if (info.metaData != null)
				library = info.metaData.getString(NativeActivity.META_DATA_LIB_NAME);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		Journal.record("loadNativeCode", library);
		reflector(ActivityReflector.class, nativeActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector
	{
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
