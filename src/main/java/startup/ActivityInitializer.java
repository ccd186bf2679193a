package startup;

import android.app.Activity;

import com.evromex.badlandbrawl.PermissionChecker;

/**
 * The activity's start-up hook for what nothing else starts: the activity PermissionChecker falls
 * back to when the game checks a permission without one.
 */
public class ActivityInitializer
{
	public static void initialize(Activity activity)
	{
		PermissionChecker.init(activity);
	}
}
