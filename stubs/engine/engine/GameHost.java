package engine;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.evromex.badlandbrawl.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, standing in for the device and the native game library's main loop: launches the
 * launcher activity in Robolectric, plays a few frames as the library does, pauses and stops the
 * game, and prints the journal of native calls. Run it with the command the README gives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost
{
	private static final int FRAMES = 3;

	@Test
	public void run() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		ActivityController<? extends Main> game = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Main.class), launch);
		game.create().start().resume();
		for (int frame = 0; frame < FRAMES; frame++)
		{
			Main.JNI_pollJava();
			shadowOf(Looper.getMainLooper()).idle();
		}
		game.pause().stop();
		// The file directories reach the library from a thread of their own.
		for (int i = 0; i < 50 && !Journal.called("nativeSetFileDirectories"); i++)
			Thread.sleep(20);
		for (String line : Journal.lines())
			System.out.println(line);
	}
}
