package engine;

import com.evromex.utils.EvromexVideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the stand-in for the native game library: the end of a windowed video, journalled.
 */
@Implements(EvromexVideoView.class)
public class ShadowEvromexVideoView
{
	@Implementation protected static void nativeVideoViewFinished(String fileName) { Journal.record("nativeVideoViewFinished", fileName); }
}
