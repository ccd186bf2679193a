/*
 * Drives the Google Play PurchaseManager through its static entry points against
 * BillingClient.store. The store is either the default UNPAID or a PaidStore whose answers, result
 * codes and purchase state each test sets step by step. launch registers SKUs between create and
 * start. frame idles the main looper and then polls, so queued callbacks reach Journal. Covered
 * are listing, buying, consuming, cancelling and pending purchases, the one-minute timeout for
 * unanswered queries, owned purchases of unregistered SKUs, a failed consume that keeps its
 * transaction, and a transaction count that never goes negative.
 */
package com.evromex.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.evromex.badlandbrawl.BadlandBrawl;
import com.evromex.badlandbrawl.Main;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import engine.Journal;

/**
 * The Google store, as the game drives it: its statics, then frames polled.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest
{
	/** A store that sells "gems"; each purchase is made with code and state. */
	static class PaidStore implements BillingClient.Store
	{
		/**
		 * When false, queryProductDetails returns null, leaving product queries unanswered for the
		 * timeout test.
		 */
		boolean answers = true;
		int code = BillingClient.BillingResponseCode.OK;
		int state = Purchase.PurchaseState.PURCHASED;
		int consumeCode = BillingClient.BillingResponseCode.OK;
		String accountId;
		final List<Purchase> owned = new ArrayList<>();
		final List<String> consumed = new ArrayList<>();
		/**
		 * Numbers every purchase, so the first made is GPA.1 with token-1 and sig-1, the second
		 * GPA.2, and so on.
		 */
		private int orders;

		Purchase purchase(String sku, int purchaseState)
		{
			try
			{
				orders++;
				// Builds the purchase JSON with order id, product ids, token and state, plus a
				// matching signature.
				return new Purchase(new JSONObject().put("orderId", "GPA." + orders).put("productIds", new org.json.JSONArray().put(sku))
						.put("purchaseToken", "token-" + orders).put("purchaseState", purchaseState).toString(), "sig-" + orders);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		}

		public int connect()
		{
			return BillingClient.BillingResponseCode.OK;
		}

		public List<ProductDetails> queryProductDetails(List<String> productIds)
		{
			List<ProductDetails> sold = new ArrayList<>();
			if (productIds.contains("gems"))
				sold.add(new ProductDetails("gems", "inapp", "Gems", "A pile of gems",
						new ProductDetails.OneTimePurchaseOfferDetails("$1.99", 1990000, "USD")));
			// Details exist only for "gems"; any other id gets no entry.
			return answers ? sold : null;
		}

		public List<Purchase> queryPurchases(String productType)
		{
			return owned;
		}

		public int purchase(ProductDetails product, String obfuscatedAccountId, List<Purchase> bought)
		{
			// Records the account id passed with the purchase, so the test can check it matches
			// setAccountId.
			accountId = obfuscatedAccountId;
			// Only an OK code yields a purchase; any other code returns with nothing bought.
			if (code == BillingClient.BillingResponseCode.OK)
				bought.add(purchase(product.getProductId(), state));
			return code;
		}

		public int consume(String purchaseToken)
		{
			consumed.add(purchaseToken);
			return consumeCode;
		}
	}

	private final PaidStore store = new PaidStore();

	@Before
	public void setUp()
	{
		Journal.clear();
	}

	@After
	public void tearDown()
	{
		// The store is static, so the default is put back after each test.
		BillingClient.store = BillingClient.UNPAID;
	}

	/** The game starts, registering its SKUs from its own thread while the store connects. */
	private static void launch(String... skus)
	{
		// Only created here, so the SKUs are registered before the activity starts.
		org.robolectric.android.controller.ActivityController<BadlandBrawl> game = Robolectric.buildActivity(BadlandBrawl.class).create();
		for (String sku : skus)
			PurchaseManager.registerSku(sku);
		game.start().postCreate(null).resume().visible();
	}

	private static void frame()
	{
		shadowOf(Looper.getMainLooper()).idle();
		Main.JNI_pollJava();
	}

	private static Object[] last(String method)
	{
		List<Object[]> calls = Journal.calls(method);
		return calls.get(calls.size() - 1);
	}

	@Test
	public void unpaidStoreListsNothingAndSellsNothing()
	{
		launch("gems");
		PurchaseManager.updateDetails();
		PurchaseManager.buyProduct("gems");
		frame();
		assertArrayEquals(new Object[] { "[]", "", 0 }, last("nativeGotProductDetails"));
		// The unpaid store lists "[]", and a buy fails with code 4 because "gems" has no details.
		assertArrayEquals(new Object[] { "gems", "No product details for gems", 4 }, last("nativePurchaseFailed"));
		assertFalse(Journal.called("nativePurchaseCompleted"));
	}

	@Test
	public void paidStoreListsSellsConsumesCancelsAndPends() throws Exception
	{
		BillingClient.store = store;
		launch("gems");
		PurchaseManager.setAccountId("player-7");
		PurchaseManager.updateDetails();
		frame();
		JSONObject gems = new JSONObject(PurchaseManager.getProductDetails("gems"));
		assertEquals(1990000, gems.getLong("price_amount_micros"));
		// The list sent to native code is a JSON array of the same object that getProductDetails
		// returns.
		assertEquals("[" + gems + "]", last("nativeGotProductDetails")[0]);

		PurchaseManager.buyProduct("gems");
		frame();
		Object[] bought = last("nativePurchaseCompleted");
		// Field 2 of the callback is not compared; the order id, sku, signature and true flag are.
		assertArrayEquals(new Object[] { "GPA.1", "gems", "sig-1", true }, new Object[] { bought[0], bought[1], bought[3], bought[4] });
		assertEquals("player-7", store.accountId);
		// Finishing by order id consumes the purchase by its token and leaves no pending
		// transaction.
		PurchaseManager.finishTransaction("GPA.1");
		frame();
		assertEquals(Arrays.asList("token-1"), store.consumed);
		assertTrue(PurchaseManager.instance.pendingTransactions.isEmpty());

		store.code = BillingClient.BillingResponseCode.USER_CANCELED;
		PurchaseManager.buyProduct("gems");
		frame();
		assertArrayEquals(new Object[] { "gems" }, last("nativePurchaseCancelled"));

		store.code = BillingClient.BillingResponseCode.OK;
		store.state = Purchase.PurchaseState.PENDING;
		PurchaseManager.buyProduct("gems");
		frame();
		assertArrayEquals(new Object[] { "GPA.2", "gems" }, last("nativePurchasePending"));

		// Answered queries disarm their timeouts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		Main.JNI_pollJava();
		assertEquals(1, Journal.calls("nativeGotProductDetails").size());
		assertFalse(Journal.called("nativePurchaseFailed"));
	}

	@Test
	public void unansweredQueriesTimeOutAfterAMinute()
	{
		store.answers = false;
		BillingClient.store = store;
		launch("gems");
		PurchaseManager.updateDetails();
		PurchaseManager.buyProduct("gems");
		// After 59 seconds nothing has timed out; one more second reaches the minute, and both the
		// details query and the buy fail with code -102.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		Main.JNI_pollJava();
		assertFalse(Journal.called("nativeGotProductDetails") || Journal.called("nativePurchaseFailed"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Main.JNI_pollJava();
		assertArrayEquals(new Object[] { "", "Product query timed out", -102 }, last("nativeGotProductDetails"));
		assertArrayEquals(new Object[] { "gems", "Product query timed out", -102 }, last("nativePurchaseFailed"));
	}

	@Test
	public void ownedPurchasesOfUnknownSkusFailAndAFailedConsumeKeepsTheTransaction()
	{
		store.owned.add(store.purchase("gems", Purchase.PurchaseState.PURCHASED));
		// "retired" is owned but not registered, so its purchase fails while the owned gems
		// purchase, GPA.1, completes.
		store.owned.add(store.purchase("retired", Purchase.PurchaseState.PURCHASED));
		BillingClient.store = store;
		launch("gems");
		frame();
		assertEquals("gems", last("nativePurchaseCompleted")[1]);
		assertEquals(1, Journal.calls("nativePurchaseCompleted").size());
		assertEquals("retired", last("nativePurchaseFailed")[0]);

		store.consumeCode = BillingClient.BillingResponseCode.ITEM_NOT_OWNED;
		PurchaseManager.finishTransaction("GPA.1");
		frame();
		// The failed consume keeps the transaction pending, so the retry consumes token-1 a second
		// time.
		assertEquals(1, PurchaseManager.instance.pendingTransactions.size());
		store.consumeCode = BillingClient.BillingResponseCode.OK;
		PurchaseManager.finishTransaction("GPA.1");
		frame();
		assertEquals(Arrays.asList("token-1", "token-1"), store.consumed);
		assertTrue(PurchaseManager.instance.pendingTransactions.isEmpty());
	}

	@Test
	public void aPurchaseReleasedTwiceLeavesNoNegativeCount()
	{
		BillingClient.store = store;
		launch("gems");
		store.code = 7;	// already owned: the flow fails to launch and its update fails too
		PurchaseManager.buyProduct("gems");
		frame();
		// One buy yields two failure callbacks, each releasing the transaction.
		assertEquals(2, Journal.calls("nativePurchaseFailed").size());
		store.code = BillingClient.BillingResponseCode.OK;
		PurchaseManager.buyProduct("gems");
		// A new buy counts 1, not 0, so the double release left the count at zero rather than
		// below it.
		assertEquals(1, PurchaseManager.instance.activeTransactionCount);
	}
}
