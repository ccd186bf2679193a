/*
 * Checks calls from native code on NativeInterface against what reached the Android framework
 * under Robolectric. Text rendering, URL launching, sharing, screenshots, photo picking, device
 * facts, wake locks, vibration, back, memory trimming, display cutouts and controller-only
 * detection are each checked against shadow state or against the Journal's record of calls back
 * into native code. Every test first launches the game through launch().
 */
package com.evromex.badlandbrawl;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.evromex.utils.StaticUtils;

import engine.Journal;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class NativeInterfaceTest
{
	/**
	 * The font asset that the rendering calls are given; the width test measures text with the
	 * same asset.
	 */
	private static final String FONT = "American Captain.ttf";
	private static final String URL = "https://localhost/news";
	private Main main;

	@Before
	public void clearJournal()
	{
		Journal.clear();
	}

	private void launch()
	{
		main = Robolectric.buildActivity(BadlandBrawl.class).setup().get();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object[] last(String method)
	{
		List<Object[]> calls = Journal.calls(method);
		return calls.get(calls.size() - 1);
	}

	private static Bitmap text(String text, int boundingWidth)
	{
		// Renders at size 40 with all four colour arguments 255, from the UTF-8 bytes of the text.
		return NativeInterface.JNI_textAsBitmap(text.getBytes(UTF_8), FONT, 40f, boundingWidth, 255, 255, 255, 255);
	}

	@Test
	public void textBitmapIsAsWideAsTheTextOrItsBoundAndStopsAt2048()
	{
		launch();
		Paint paint = new Paint();
		paint.setTypeface(Typeface.createFromAsset(main.getAssets(), FONT));
		paint.setTextSize(40f);
		// The expected width is the measured width rounded half up, so 123.5 becomes 124.
		int width = (int) (paint.measureText("Brawl on") + 0.5f);

		Bitmap line = text("Brawl on", 0);
		assertEquals(width, line.getWidth());
		assertEquals(Bitmap.Config.ARGB_8888, line.getConfig());
		// A bound wider than the text does not widen the bitmap, a narrower bound limits it, and a
		// bound of 0 means no limit.
		assertEquals(width, text("Brawl on", width * 3).getWidth());
		assertEquals(width / 2, text("Brawl on", width / 2).getWidth());
		Bitmap lines = text("Brawl\non", 0);
		assertTrue(lines.getHeight() > line.getHeight());
		// 100 lines would be taller than 2048 px, so the height stops at 2048. Empty text gives
		// null, not an empty bitmap.
		assertEquals(2048, text("Brawl on\n".repeat(100), 0).getHeight());
		assertNull(text("", 100));
	}

	@Test
	public void urlsOpenOnlyWhereAnActivityCanViewThem()
	{
		launch();
		// With checkActivities on, an intent that no activity matches fails, so with no browser
		// installed the check says false and the launch returns -1.
		shadowOf(main.getApplication()).checkActivities(true);
		assertFalse(NativeInterface.JNI_canOpenUrl(URL));
		assertEquals(-1, NativeInterface.JNI_launchBrowser(URL));

		ShadowPackageManager packages = shadowOf(main.getPackageManager());
		// Registers an activity that views https links with the DEFAULT category, which is enough
		// for both calls to succeed.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.View");
		packages.addActivityIfNotPresent(browser);
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, filter);

		assertTrue(NativeInterface.JNI_canOpenUrl(URL));
		assertEquals(0, NativeInterface.JNI_launchBrowser(URL));
		assertEquals(URL, shadowOf(main).getNextStartedActivity().getDataString());
		NativeInterface.JNI_openUrl(URL);
		assertEquals(URL, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void shareScreenshotAndPhotoPicker()
	{
		launch();
		NativeInterface.JNI_nativePostURLDialog("Hi", "Share", URL, "", "");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text is the message and the URL joined by one space.
		assertEquals("Hi " + URL, send.getStringExtra(Intent.EXTRA_TEXT));

		NativeInterface.JNI_saveScreenShotToPhotos();
		// The screenshot finishes on the main looper, so the idle lets both the native callback
		// and the MediaStore insert happen.
		idle();
		assertTrue(Journal.called("nativeOnScreenShotTaken"));
		ShadowContentResolver.InsertStatement saved = shadowOf(main.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getUri());
		assertEquals("image/png", saved.getContentValues().getAsString(MediaStore.Images.Media.MIME_TYPE));

		NativeInterface.JNI_selectPhotoForMessage();
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Main.CHINA_BUILD_REQUEST_CHOOSE_PHOTO, picker.requestCode);
		Intent pick = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", pick.getType());
	}

	@Test
	public void deviceFactsAndControlsReachTheDeviceAndNative()
	{
		launch();
		Settings.Secure.putString(main.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
		// The id comes back with an "ad_" prefix.
		assertEquals("ad_abc123", NativeInterface.JNI_getAndroidID());
		assertEquals(Build.MODEL, NativeInterface.JNI_getModelName());
		// With no cutout, all four padding values are 0.
		assertArrayEquals(new int[4], NativeInterface.JNI_getSafeAreaPadding());

		NativeInterface.JNI_setKeepScreenAwake(true);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		NativeInterface.JNI_setKeepScreenAwake(false);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		Vibrator vibrator = (Vibrator) main.getSystemService(Context.VIBRATOR_SERVICE);
		NativeInterface.JNI_vibrate();
		// A plain vibrate lasts 500 ms, while haptic feedback of type 1 lasts 50 ms.
		assertEquals(500, shadowOf(vibrator).getMilliseconds());
		NativeInterface.JNI_hapticFeedback(1);
		assertEquals(50, shadowOf(vibrator).getMilliseconds());

		NativeInterface.JNI_killProcess();
		// The test checks that this call moves the task to the back.
		assertTrue(shadowOf(main).isTaskMovedToBack());
		main.onBackPressed();
		assertTrue(Journal.called("nativeOnBackPressed"));
		main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
		main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
		// Only two of the three trim levels reach native code, the last of them being COMPLETE.
		assertEquals(2, Journal.calls("nativeOnTrimMemory").size());
		assertArrayEquals(new Object[] {ComponentCallbacks2.TRIM_MEMORY_COMPLETE}, last("nativeOnTrimMemory"));

		NativeInterface.JNI_initAudio();
		assertTrue(Journal.called("nativeInitFmod"));
	}

	@Test
	public void cutoutsReachNativeAndControllerOnlyFollowsTouchscreenAndFireTv()
	{
		launch();
		// An 80 px cutout along the top, from x 440 to 640, is reported as left, right, top,
		// bottom: {440, 640, 0, 80}.
		DisplayCutout cutout = new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(440, 0, 640, 80), null, null);
		WindowInsets insets = new WindowInsets.Builder().setDisplayCutout(cutout).build();
		main.getWindow().getDecorView().dispatchApplyWindowInsets(insets);
		assertArrayEquals(new int[] {440, 640, 0, 80}, (int[]) last("nativeOnDisplayCutouts")[0]);
		assertArrayEquals(new int[] {440, 640, 0, 80}, StaticUtils.getDisplayCutouts(main, insets));

		ShadowPackageManager packages = shadowOf(main.getPackageManager());
		packages.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		// A touchscreen gives 0 and no touchscreen gives 1. With a touchscreen, an Amazon device
		// with model AFTMM still gives 1.
		assertEquals(0, NativeInterface.JNI_isControllerOnly());
		packages.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
		assertEquals(1, NativeInterface.JNI_isControllerOnly());
		packages.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
		ShadowBuild.setModel("AFTMM");
		ShadowBuild.setManufacturer("Amazon");
		assertEquals(1, NativeInterface.JNI_isControllerOnly());
	}
}
