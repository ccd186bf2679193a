/*
 * Runs PurchaseManager in builds for other stores, chosen through ShadowStoreBuild.type. Type 1
 * reports the Samsung store and is backed by a scripted IapHelper.Store. Type 3 gets the dummy
 * store, whose purchases fail. await stands in for game frames: it idles the main looper and calls
 * Main.JNI_pollJava, which delivers queued store callbacks into Journal.
 */
package com.evromex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.Main;
import com.samsung.android.sdk.iap.lib.d.b;
import com.samsung.android.sdk.iap.lib.d.d;
import com.samsung.android.sdk.iap.lib.d.e;
import com.samsung.android.sdk.iap.lib.d.f;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import engine.Journal;

/**
 * The stores other builds make: Samsung's manager, and the dummy where the build's manager is
 * not in this code.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStoreBuild.class)
public class PurchaseManagerSamsungTest
{
	/** Sells item0 to item24; the player owns item0. */
	static class SamsungStore implements IapHelper.Store
	{
		/**
		 * Each products call records its id list, so the batch sizes can be checked.
		 */
		final List<List<String>> asked = new ArrayList<>();
		final List<String> consumed = new ArrayList<>();

		public ArrayList<e> products(List<String> itemIds)
		{
			asked.add(itemIds);
			ArrayList<e> sold = new ArrayList<>();
			for (String id : itemIds)
				if (Integer.parseInt(id.substring(4)) < 25)
					sold.add(new e(id, "Item " + id, 0.99, "$0.99", "USD", "An item"));
			return sold;
		}

		public ArrayList<d> owned(String productType)
		{
			return new ArrayList<>(Arrays.asList(new d("item0", "pay-0", "purchase-0", "{\"item\":0}")));
		}

		public f buy(String itemId, String passThroughParam)
		{
			return new f(itemId, "pay-1", "purchase-1", "{\"item\":1}");
		}

		public ArrayList<b> consume(List<String> purchaseIds)
		{
			consumed.addAll(purchaseIds);
			return new ArrayList<>();
		}
	}

	@Before
	public void setUp()
	{
		Journal.clear();
	}

	@After
	public void tearDown()
	{
		// The store is static, so each test puts back the default to keep the scripted one out of
		// later tests.
		IapHelper.store = IapHelper.UNPAID;
	}

	/** Frames, as the game plays them, until method has been called count times. */
	private static Object[] await(String method, int count) throws InterruptedException
	{
		// Runs up to 250 frames of 20 ms and returns the count-th call; if it never arrives, get
		// throws.
		for (int i = 0; i < 250 && Journal.calls(method).size() < count; i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			Main.JNI_pollJava();
		}
		return Journal.calls(method).get(count - 1);
	}

	@Test
	public void samsungBuildListsItemsInBatchesOfTwentyBuysAndRestoresOwned() throws Exception
	{
		ShadowStoreBuild.type = 1;
		SamsungStore store = new SamsungStore();
		IapHelper.store = store;
		Robolectric.buildActivity(BadlandBrawl.class).setup();
		assertTrue(Journal.called("nativeSetAppStoreSamsung"));
		for (int i = 0; i < 25; i++)
			PurchaseManager.registerSku("item" + i);

		PurchaseManager.updateDetails();
		assertArrayEquals(new Object[] { "", "", 0 }, await("nativeGotProductDetails", 1));
		PurchaseManager.updateDetails();
		assertEquals(25, new JSONArray((String) await("nativeGotProductDetails", 2)[0]).length());
		// The 25 registered ids are asked in two batches, 20 then 5.
		assertEquals(Arrays.asList(20, 5), Arrays.asList(store.asked.get(0).size(), store.asked.get(1).size()));
		// The owned item0 is restored with the last flag false, unlike the new purchase below.
		assertArrayEquals(new Object[] { "pay-0", "item0", "{\"item\":0}", "", false }, await("nativePurchaseCompleted", 1));

		PurchaseManager.buyProduct("item3");
		assertArrayEquals(new Object[] { "pay-1", "item3", "{\"item\":1}", "", true }, await("nativePurchaseCompleted", 2));
		// Finishing by payment id pay-1 consumes the matching purchase id purchase-1.
		PurchaseManager.finishTransaction("pay-1");
		assertEquals(Arrays.asList("purchase-1"), store.consumed);
	}

	@Test
	public void buildWithoutItsStoreManagerGetsTheDummyWhoseBuysFail()
	{
		ShadowStoreBuild.type = 3;	// a Facebook build: its manager is not in this code
		Robolectric.buildActivity(BadlandBrawl.class).setup();
		assertFalse(PurchaseManager.arePaymentsAvailable());
		PurchaseManager.buyProduct("gems");
		Main.JNI_pollJava();
		// The dummy fails with the sku, a fixed message and code 3, delivered on the next poll.
		assertArrayEquals(new Object[] { "gems", "No store available", 3 }, Journal.calls("nativePurchaseFailed").get(0));
	}
}
