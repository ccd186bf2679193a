/*
 * Checks the popup windows the game opens on native calls (the embedded browser and the video
 * window) and the splash video activity. Each window goes through init, launch, close and uninit
 * on NativeInterface. The main looper is idled after these steps because the window work is posted
 * there. Popups are read from the views Robolectric's window manager holds, and the WebView and
 * VideoView are inspected through their shadows. Completion callbacks are fired by hand, and their
 * reports to native code are read from Journal.
 */
package com.evromex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;
import com.evromex.badlandbrawl.R;

import engine.Journal;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class EvromexWindowsTest
{
	/**
	 * The full content URI the video players are expected to get, although the launch calls pass
	 * only the file name.
	 */
	private static final String VIDEO = "content://com.evromex.badlandbrawl.contentprovider/placeholder.mp4";
	private Main main;

	@Before
	public void launch()
	{
		Journal.clear();
		main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
	}

	// The popup windows the game has on screen.
	private static List<View> popups(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		// The window manager shadow lists the added views in order, so the tests take the last one
		// as the newest popup.
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	@Test
	public void pageLoadsInAWindowAtTheGivenPlaceAndShowsWhenLoaded()
	{
		NativeInterface.JNI_initEmbeddedBrowserWindow();
		// The position and size are floats; 10.9f becomes x = 10, so the value is truncated, not
		// rounded.
		NativeInterface.JNI_launchEmbeddedBrowserWindow("https://localhost/news", 10.9f, 20f, 300f, 200f, false);
		shadowOf(Looper.getMainLooper()).idle();

		View popup = popups(main).get(popups(main).size() - 1);
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) popup.getLayoutParams();
		assertEquals(10, lp.x);
		assertEquals(20, lp.y);
		assertEquals(300, lp.width);
		assertEquals(200, lp.height);
		WebView web = popup.findViewById(R.id.webview);
		assertEquals("https://localhost/news", shadowOf(web).getLastLoadedUrl());
		// The page stays invisible while loading and is shown only once loading finishes.
		assertEquals(View.INVISIBLE, web.getVisibility());

		// Fires the finish event through the client the window installed on its WebView, standing
		// in for a real page load.
		shadowOf(web).getWebViewClient().onPageFinished(web, "https://localhost/news");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, web.getVisibility());

		// Closing must remove exactly one window from the manager.
		int open = popups(main).size();
		NativeInterface.JNI_closeEmbeddedBrowserWindow();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(open - 1, popups(main).size());
		NativeInterface.JNI_uninitEmbeddedBrowserWindow();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void providedVideoPlaysInItsWindowAndItsEndReachesNative() throws Exception
	{
		// Opening the URI first proves the content provider serves the file with a nonzero length,
		// independent of the player.
		try (AssetFileDescriptor fd = main.getContentResolver().openAssetFileDescriptor(Uri.parse(VIDEO), "r"))
		{
			assertTrue(fd.getLength() > 0);
		}

		NativeInterface.JNI_initVideoWindow();
		NativeInterface.JNI_launchVideoWindow("placeholder.mp4", 0f, 40f, 320f, 180f, false, false, false);
		shadowOf(Looper.getMainLooper()).idle();

		View popup = popups(main).get(popups(main).size() - 1);
		VideoView video = popup.findViewById(R.id.videoview);
		ShadowVideoView player = shadowOf(video);
		assertEquals(VIDEO, player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.VISIBLE, video.getVisibility());

		player.getOnCompletionListener().onCompletion(null);
		// The native callback gets the bare file name, not the content URI the player was given.
		assertArrayEquals(new Object[] {"placeholder.mp4"}, Journal.calls("nativeVideoViewFinished").get(0));

		NativeInterface.JNI_closeVideoWindow();
		NativeInterface.JNI_uninitVideoWindow();
		shadowOf(Looper.getMainLooper()).idle();
		// After close and uninit, the video view is left invisible.
		assertEquals(View.INVISIBLE, video.getVisibility());
	}

	@Test
	public void splashPlaysThenMainStartsAndNativeIsTold()
	{
		NativeInterface.JNI_launchSplashVideo("placeholder.mp4");
		// The splash is a separate activity started from Main, not a popup window.
		Intent splashIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(EvromexSplashVideoView.class.getName(), splashIntent.getComponent().getClassName());

		EvromexSplashVideoView splash = Robolectric.buildActivity(EvromexSplashVideoView.class, splashIntent).setup().get();
		// Relies on the splash layout: the content root's first child is a frame whose first child
		// is the VideoView, so changing that layout breaks these casts.
		ViewGroup frame = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		VideoView video = (VideoView) frame.getChildAt(0);
		ShadowVideoView player = shadowOf(video);
		assertEquals(VIDEO, player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		player.getOnCompletionListener().onCompletion(null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals("splashVideo", next.getStringExtra("type"));
		// On completion the splash starts Main with type "splashVideo", finishes itself, and tells
		// native code which file ended.
		assertTrue(splash.isFinishing());
		assertArrayEquals(new Object[] {"placeholder.mp4"}, Journal.calls("nativeVideoViewFinished").get(0));
	}
}
