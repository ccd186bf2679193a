package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.d.b;
import com.samsung.android.sdk.iap.lib.d.c;
import com.samsung.android.sdk.iap.lib.d.d;
import com.samsung.android.sdk.iap.lib.d.e;
import com.samsung.android.sdk.iap.lib.d.f;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Samsung IAP's helper: it asks the store in {@link #store} and delivers each answer
 * to its listener on the main looper. The default store is unpaid: it knows no products, owns
 * nothing and sells nothing.
 */
public class IapHelper
{
	private static final int ERROR_ITEM_UNAVAILABLE = -1005;

	public interface Store
	{
		/** Those of the products that the store sells. */
		ArrayList<e> products(List<String> itemIds);

		/** Purchases owned and not consumed. */
		ArrayList<d> owned(String productType);

		/** The purchase of an item, or null when the store does not sell it. */
		f buy(String itemId, String passThroughParam);

		/** The purchases consumed. */
		ArrayList<b> consume(List<String> purchaseIds);
	}

	public static final Store UNPAID = new Store()
	{
		@Override
		public ArrayList<e> products(List<String> itemIds)
		{
			return new ArrayList<e>();
		}

		@Override
		public ArrayList<d> owned(String productType)
		{
			return new ArrayList<d>();
		}

		@Override
		public f buy(String itemId, String passThroughParam)
		{
			return null;
		}

		@Override
		public ArrayList<b> consume(List<String> purchaseIds)
		{
			return new ArrayList<b>();
		}
	};

	/** Only tests set another store. */
	public static Store store = UNPAID;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private HelperDefine.OperationMode operationMode;

	public static IapHelper a(Context context)
	{
		return new IapHelper();
	}

	public void a(HelperDefine.OperationMode mode)
	{
		operationMode = mode;
	}

	private static List<String> ids(String list)
	{
		return Arrays.asList(list.split("\\s*,\\s*"));
	}

	private static c ok()
	{
		c result = new c();
		result.a(0, "");
		return result;
	}

	/** Product details of a comma-separated list of item ids. */
	public void a(String itemIds, final com.samsung.android.sdk.iap.lib.b.c listener)
	{
		final ArrayList<e> products = store.products(ids(itemIds));
		mainHandler.post(() -> listener.a(ok(), products));
	}

	/** The owned list of a product type ("all"). */
	public void a(String productType, final com.samsung.android.sdk.iap.lib.b.b listener)
	{
		final ArrayList<d> owned = store.owned(productType);
		mainHandler.post(() -> listener.a(ok(), owned));
	}

	/** Buys an item; an item the store does not sell fails with its id. */
	public void a(String itemId, String passThroughParam, boolean showSuccessDialog, final com.samsung.android.sdk.iap.lib.b.d listener)
	{
		f bought = store.buy(itemId, passThroughParam);
		final c result = ok();
		if (bought == null)
		{
			result.a(ERROR_ITEM_UNAVAILABLE, "Item unavailable");
			bought = new f(itemId, "", "", "");
		}
		final f purchase = bought;
		mainHandler.post(() -> listener.a(result, purchase));
	}

	/** Consumes a comma-separated list of purchase ids. */
	public void a(String purchaseIds, final com.samsung.android.sdk.iap.lib.b.a listener)
	{
		final ArrayList<b> consumed = store.consume(ids(purchaseIds));
		mainHandler.post(() -> listener.a(ok(), consumed));
	}
}
