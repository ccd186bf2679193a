package com.evromex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.Main;
import com.evromex.badlandbrawl.NativeInterface;
import com.evromex.badlandbrawl.R;

import engine.Journal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class EvromexVideoViewTest
{
	private static final String VIDEO = "content://com.evromex.badlandbrawl.contentprovider/placeholder.mp4";
	private Main main;

	@Before
	public void launch()
	{
		Journal.clear();
		main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
	}

	@Test
	public void providedVideoPlaysInItsWindowAndItsEndReachesNative() throws Exception
	{
		try (AssetFileDescriptor fd = main.getContentResolver().openAssetFileDescriptor(Uri.parse(VIDEO), "r"))
		{
			assertTrue(fd.getLength() > 0);
		}

		NativeInterface.JNI_initVideoWindow();
		NativeInterface.JNI_launchVideoWindow("placeholder.mp4", 0f, 40f, 320f, 180f, false, false, false);
		shadowOf(Looper.getMainLooper()).idle();

		View popup = EvromexWebViewTest.popups(main).get(EvromexWebViewTest.popups(main).size() - 1);
		VideoView video = popup.findViewById(R.id.videoview);
		ShadowVideoView player = shadowOf(video);
		assertEquals(VIDEO, player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.VISIBLE, video.getVisibility());

		player.getOnCompletionListener().onCompletion(null);
		assertArrayEquals(new Object[] {"placeholder.mp4"}, Journal.calls("nativeVideoViewFinished").get(0));

		NativeInterface.JNI_closeVideoWindow();
		NativeInterface.JNI_uninitVideoWindow();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, video.getVisibility());
	}

	@Test
	public void splashPlaysThenMainStartsAndNativeIsTold()
	{
		NativeInterface.JNI_launchSplashVideo("placeholder.mp4");
		Intent splashIntent = shadowOf(main).getNextStartedActivity();
		assertEquals(EvromexSplashVideoView.class.getName(), splashIntent.getComponent().getClassName());

		EvromexSplashVideoView splash = Robolectric.buildActivity(EvromexSplashVideoView.class, splashIntent).setup().get();
		ViewGroup frame = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		VideoView video = (VideoView) frame.getChildAt(0);
		ShadowVideoView player = shadowOf(video);
		assertEquals(VIDEO, player.getVideoPath());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

		player.getOnCompletionListener().onCompletion(null);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		assertEquals("splashVideo", next.getStringExtra("type"));
		assertTrue(splash.isFinishing());
		assertArrayEquals(new Object[] {"placeholder.mp4"}, Journal.calls("nativeVideoViewFinished").get(0));
	}
}
