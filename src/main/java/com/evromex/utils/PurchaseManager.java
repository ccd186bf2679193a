/*
 * The store side fills per-kind synchronized queues and a single product-details slot, and
 * updateBeforeFrame empties them into the native callbacks in a fixed order: details, completed,
 * pending, failed, cancelled. The static entry points act on whichever manager was constructed
 * last and do nothing, or return false or "", while none is set, including after that manager's
 * onDestroy. A subclass supplies the five abstract store operations and may override the empty
 * hooks. Completed purchases move into pendingTransactions and stay there until
 * removePendingTransaction drops them by purchase token.
 */
package com.evromex.utils;

import com.evromex.badlandbrawl.Main;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Base of the store managers. Main creates one manager; the static methods are what the game calls
 * and act on that manager. The store fills the queues below from its own threads, and
 * updateBeforeFrame, polled every frame, hands what they hold to native code.
 */
public abstract class PurchaseManager
{
	private static native void nativeGotProductDetails(String json, String message, int code);
	private static native void nativePurchaseCompleted(String transactionId, String productId, String receipt, String signature, boolean userTriggered);
	private static native void nativePurchasePending(String transactionId, String productId);
	private static native void nativePurchaseFailed(String productId, String description, int errorCode);
	private static native void nativePurchaseCancelled(String productId);

	/**
	 * Written by the constructor, so the most recently built manager wins; onDestroy clears it
	 * only while it still points at that manager.
	 */
	static PurchaseManager instance;

	protected final Main gameApp;
	/**
	 * Registered SKUs; registerSku checks isValidItem first, so "gems_1" registered twice is
	 * stored once.
	 */
	protected final List<String> mSKUs = Collections.synchronizedList(new ArrayList<String>());
	protected final List<PurchaseInfo> purchases = Collections.synchronizedList(new ArrayList<PurchaseInfo>());
	/**
	 * Completed purchases handed to native code and not yet finished (consumed).
	 */
	protected final List<PurchaseInfo> pendingTransactions = Collections.synchronizedList(new ArrayList<PurchaseInfo>());
	/**
	 * This queue and the two below are emptied each frame by updateBeforeFrame; their entries
	 * reach native code once and are then gone.
	 */
	protected final List<PurchaseInfo> billingProductPendingList = Collections.synchronizedList(new ArrayList<PurchaseInfo>());
	protected final List<BillingProductFailed> billingProductFailedList = Collections.synchronizedList(new ArrayList<BillingProductFailed>());
	protected final List<String> canceledList = Collections.synchronizedList(new ArrayList<String>());
	protected final ProductUpdates productUpdates = new ProductUpdates();
	protected int activeTransactionCount = 0;
	private String startPendingPurchase = "";

	public static class PurchaseInfo
	{
		public String transactionId = "";
		public String productID = "";
		public String receipt = "";
		public String signature = "";
		public String purchaseToken = "";
		public String purchaseId = "";
		/**
		 * If either this or isNewPurchase is true, nativePurchaseCompleted receives true for
		 * userTriggered.
		 */
		public boolean userTriggered;
		public boolean isNewPurchase;
	}

	public static class BillingProductFailed
	{
		private String productID = "";
		private String localizedDescription = "";
		private int errorCode;

		public void setProductID(String productID)
		{
			this.productID = productID;
		}

		public void setLocalizedDescription(String localizedDescription)
		{
			this.localizedDescription = localizedDescription;
		}

		public void setErrorCode(int errorCode)
		{
			this.errorCode = errorCode;
		}
	}

	/**
	 * The latest product-details result (JSON array, error message, code), handed on once. Callers
	 * lock on it.
	 */
	public static class ProductUpdates
	{
		private String json;
		private String message;
		private int code;
		private boolean updated;

		public void set(String json, String message, int code)
		{
			this.json = json;
			this.message = message;
			this.code = code;
			updated = true;
		}
	}

	protected PurchaseManager(Main gameApp)
	{
		this.gameApp = gameApp;
		instance = this;
	}

	/**
	 * 1 Samsung, 2 Tencent, 3 Facebook; any other store is 0 (Google).
	 */
	public static int getPurchaseManagerType()
	{
		switch (TitanConfig.APP_STORE)
		{
			case TitanConfig.APP_STORE_SAMSUNG:
				return 1;
			case TitanConfig.APP_STORE_TENCENT:
				return 2;
			case TitanConfig.APP_STORE_FACEBOOK:
				return 3;
			default:
				return 0;
		}
	}

	// Called by the game

	public static void registerSku(String sku)
	{
		// Needs a live manager; before the constructor runs, or after onDestroy, the SKU is
		// silently dropped.
		if (instance != null && !instance.isValidItem(sku))
			instance.mSKUs.add(sku);
	}

	public static void updateDetails()
	{
		if (instance != null)
			instance.updateDetailsImplementation();
	}

	public static void buyProduct(String sku)
	{
		if (instance != null)
			instance.buyProductImplementation(sku);
	}

	public static void finishTransaction(String transactionId)
	{
		if (instance != null)
			instance.finishTransactionImplementation(transactionId);
	}

	public static void setAccountId(String accountId)
	{
		if (instance != null)
			instance.setAccountIdImplementation(accountId);
	}

	public static boolean arePaymentsAvailable()
	{
		return instance != null && instance.arePaymentsAvailableImplementation();
	}

	public static String getProductDetails(String sku)
	{
		// "" is also what the game gets when no manager exists, the same as a manager with no
		// details.
		return instance != null ? instance.getProductDetailsImplementation(sku) : "";
	}

	public static void googleLoginDone()
	{
		if (instance != null)
			instance.doSignInAfterGoogleLogin();
	}

	/**
	 * Hands each queued result to native code. A completed purchase stays a pending transaction
	 * until the game finishes it.
	 */
	public void updateBeforeFrame()
	{
		ProductUpdates details = null;
		// The slot is copied and its flag cleared under its lock, so the native call runs outside
		// the lock and each set is delivered once; a set arriving meanwhile raises the flag again
		// for the next frame.
		synchronized (productUpdates)
		{
			if (productUpdates.updated)
			{
				productUpdates.updated = false;
				details = new ProductUpdates();
				details.set(productUpdates.json, productUpdates.message, productUpdates.code);
			}
		}
		if (details != null)
			nativeGotProductDetails(details.json, details.message, details.code);

		// Each item taken from the queue is delivered exactly once, because drain removes it from
		// the shared list before the loop starts.
		for (PurchaseInfo info : drain(purchases))
		{
			// The purchase is recorded in pendingTransactions before native code is told of it.
			pendingTransactions.add(info);
			nativePurchaseCompleted(info.transactionId, info.productID, info.receipt, info.signature, info.userTriggered || info.isNewPurchase);
		}
		for (PurchaseInfo info : drain(billingProductPendingList))
			nativePurchasePending(info.transactionId, info.productID);
		for (BillingProductFailed failed : drain(billingProductFailedList))
			nativePurchaseFailed(failed.productID, failed.localizedDescription, failed.errorCode);
		for (String sku : drain(canceledList))
			nativePurchaseCancelled(sku);
	}

	private static <T> List<T> drain(List<T> list)
	{
		// Copying and clearing under the list's own lock, the one Collections.synchronizedList
		// uses for add, means an item added from a store thread lands in this batch or the next,
		// never lost.
		synchronized (list)
		{
			// Polled every frame: an empty queue allocates nothing.
			if (list.isEmpty())
				return Collections.emptyList();
			List<T> items = new ArrayList<T>(list);
			list.clear();
			return items;
		}
	}

	public boolean isValidItem(String sku)
	{
		return mSKUs.contains(sku);
	}

	public int getSkuCount()
	{
		return mSKUs.size();
	}

	protected void removePendingTransaction(String purchaseToken)
	{
		synchronized (pendingTransactions)
		{
			// Walking from the end keeps removal of index i from shifting entries not yet checked,
			// and every entry with that token is removed, not just the first.
			for (int i = pendingTransactions.size() - 1; i >= 0; i--)
			{
				if (pendingTransactions.get(i).purchaseToken.equals(purchaseToken))
					pendingTransactions.remove(i);
			}
		}
	}

	public String getStartPendingPurchase()
	{
		return startPendingPurchase;
	}

	public void setStartPendingPurchase(String sku)
	{
		startPendingPurchase = sku;
	}

	// Store hooks

	public void init()
	{
	}

	public void onResume()
	{
	}

	/**
	 * The statics stop acting on a destroyed manager.
	 */
	public void onDestroy()
	{
		// A later manager may already have replaced instance; this check keeps destroying an older
		// one from unhooking the new one.
		if (instance == this)
			instance = null;
	}

	public boolean isConnectionBindSuccessful()
	{
		// This and isBillingAvailable report false unless a subclass overrides them.
		return false;
	}

	public boolean isBillingAvailable()
	{
		return false;
	}

	protected void setAccountIdImplementation(String accountId)
	{
	}

	public void doSignInAfterGoogleLogin()
	{
	}

	protected abstract boolean arePaymentsAvailableImplementation();

	protected abstract void updateDetailsImplementation();

	protected abstract void buyProductImplementation(String sku);

	protected abstract void finishTransactionImplementation(String transactionId);

	public abstract String getProductDetailsImplementation(String sku);
}
