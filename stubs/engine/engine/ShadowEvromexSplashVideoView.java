package engine;

import com.evromex.utils.EvromexSplashVideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Part of the stand-in for the native game library: the end of the splash video, journalled.
 */
@Implements(EvromexSplashVideoView.class)
public class ShadowEvromexSplashVideoView extends ShadowActivity
{
	@Implementation protected static void nativeVideoViewFinished(String fileName) { Journal.record("nativeVideoViewFinished", fileName); }
}
