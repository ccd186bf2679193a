package com.evromex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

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
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class EvromexWebViewTest
{
	private Main main;

	@Before
	public void launch()
	{
		Journal.clear();
		main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
	}

	// The popup windows the game has on screen.
	static List<View> popups(Context context)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(wm)).getViews();
	}

	@Test
	public void pageLoadsInAWindowAtTheGivenPlaceAndShowsWhenLoaded()
	{
		NativeInterface.JNI_initEmbeddedBrowserWindow();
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
		assertEquals(View.INVISIBLE, web.getVisibility());

		shadowOf(web).getWebViewClient().onPageFinished(web, "https://localhost/news");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, web.getVisibility());

		int open = popups(main).size();
		NativeInterface.JNI_closeEmbeddedBrowserWindow();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertEquals(open - 1, popups(main).size());
		NativeInterface.JNI_uninitEmbeddedBrowserWindow();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(popups(main).size() < open);
	}
}
