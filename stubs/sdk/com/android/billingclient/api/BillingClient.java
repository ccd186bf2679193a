package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's client: it talks to the store in {@link #store} and delivers
 * every answer to its listener on the main looper, as the real client does. The default store is
 * unpaid: it connects, knows no products and sells nothing.
 */
public class BillingClient
{
	public static final class BillingResponseCode
	{
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class ProductType
	{
		public static final String INAPP = "inapp";
	}

	public static final class ConnectionState
	{
		public static final int DISCONNECTED = 0;
		public static final int CONNECTING = 1;
		public static final int CONNECTED = 2;
	}

	/**
	 * What the client asks. Answers are response codes of BillingResponseCode.
	 */
	public interface Store
	{
		int connect();

		/** Details of those products that the store sells; null leaves the query unanswered. */
		List<ProductDetails> queryProductDetails(List<String> productIds);

		/** Purchases owned and not consumed. */
		List<Purchase> queryPurchases(String productType);

		/** Runs the purchase flow of a product: adds what it bought to bought. */
		int purchase(ProductDetails product, String obfuscatedAccountId, List<Purchase> bought);

		int consume(String purchaseToken);
	}

	public static final Store UNPAID = new Store()
	{
		@Override
		public int connect()
		{
			return BillingResponseCode.OK;
		}

		@Override
		public List<ProductDetails> queryProductDetails(List<String> productIds)
		{
			return new ArrayList<ProductDetails>();
		}

		@Override
		public List<Purchase> queryPurchases(String productType)
		{
			return new ArrayList<Purchase>();
		}

		@Override
		public int purchase(ProductDetails product, String obfuscatedAccountId, List<Purchase> bought)
		{
			return BillingResponseCode.ITEM_UNAVAILABLE;
		}

		@Override
		public int consume(String purchaseToken)
		{
			return BillingResponseCode.ITEM_NOT_OWNED;
		}
	};

	/** Only tests set another store. */
	public static Store store = UNPAID;

	private final PurchasesUpdatedListener purchasesUpdatedListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile int connectionState = ConnectionState.DISCONNECTED;

	private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener)
	{
		this.purchasesUpdatedListener = purchasesUpdatedListener;
	}

	public static Builder newBuilder(Context context)
	{
		return new Builder();
	}

	public static class Builder
	{
		private PurchasesUpdatedListener listener;

		public Builder enablePendingPurchases(PendingPurchasesParams params)
		{
			return this;
		}

		public Builder enableAutoServiceReconnection()
		{
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			this.listener = listener;
			return this;
		}

		public BillingClient build()
		{
			return new BillingClient(listener);
		}
	}

	public int getConnectionState()
	{
		return connectionState;
	}

	public void startConnection(final BillingClientStateListener listener)
	{
		connectionState = ConnectionState.CONNECTING;
		mainHandler.post(() -> {
			int code = store.connect();
			connectionState = code == BillingResponseCode.OK ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
			listener.onBillingSetupFinished(new BillingResult(code, ""));
		});
	}

	public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener)
	{
		final List<ProductDetails> details = store.queryProductDetails(params.getProductIds());
		if (details != null)
			mainHandler.post(() -> listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(details)));
	}

	public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener)
	{
		final List<Purchase> owned = store.queryPurchases(params.getProductType());
		mainHandler.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned));
	}

	/**
	 * The flow's outcome reaches the client's PurchasesUpdatedListener. A flow the store refuses
	 * (neither bought nor cancelled by the user) also fails to launch.
	 */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		final List<Purchase> bought = new ArrayList<Purchase>();
		final int code = store.purchase(params.getProductDetails(), params.getObfuscatedAccountId(), bought);
		mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(code, code == BillingResponseCode.OK ? "" : "Purchase not completed"), bought.isEmpty() ? null : Collections.unmodifiableList(bought)));
		return new BillingResult(code == BillingResponseCode.USER_CANCELED ? BillingResponseCode.OK : code, "");
	}

	public void consumeAsync(ConsumeParams params, final ConsumeResponseListener listener)
	{
		final String token = params.getPurchaseToken();
		final int code = store.consume(token);
		mainHandler.post(() -> listener.onConsumeResponse(new BillingResult(code, ""), token));
	}
}
