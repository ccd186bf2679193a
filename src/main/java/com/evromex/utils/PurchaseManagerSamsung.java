/*
 * Connects the PurchaseManager base to the Samsung in-app purchase helper, which the constructor
 * sets to production mode. Item details are fetched on background threads in batches of 20 SKUs.
 * Each item is cached as JSON by product id, and every batch reports to productUpdates, with the
 * combined array sent once the last batch arrives. A polling thread waits for that point and then
 * requests the inbox, adding existing purchases to the shared purchases list. Payment callbacks
 * record new purchases, cancellations or failures, and finishing a transaction consumes it and
 * removes it from pendingTransactions.
 */
package com.evromex.utils;

import android.text.TextUtils;
import android.util.Log;

import com.evromex.badlandbrawl.Main;
import com.samsung.android.sdk.iap.lib.b.a;
import com.samsung.android.sdk.iap.lib.b.b;
import com.samsung.android.sdk.iap.lib.d.c;
import com.samsung.android.sdk.iap.lib.d.d;
import com.samsung.android.sdk.iap.lib.d.e;
import com.samsung.android.sdk.iap.lib.d.f;
import com.samsung.android.sdk.iap.lib.helper.HelperDefine;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;

import java.util.ArrayList;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseManagerSamsung extends PurchaseManager
{
	private static final HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
	private IapHelper iapHelper;
	private boolean iapAvailable;
	/**
	 * Maps product id to that item's JSON details; filled by the item callback and read by
	 * getProductDetailsImplementation.
	 */
	private TreeMap<String, String> itemDetailsById;

	private CustomOnPaymentListener paymentListener;
	/**
	 * Non-null while a paged item fetch is in progress; the last batch's callback clears it.
	 */
	private CustomOnGetItemListener itemListener;
	private CustomOnGetInboxListener inboxListener;

	// Purchase
	private class CustomOnPaymentListener implements com.samsung.android.sdk.iap.lib.b.d
	{
		@Override
		public void a(c res, f purchased)
		{
			if (res == null || purchased == null)
				return;
			
			// Success
			if (res.a() == 0)
			{
				PurchaseInfo info = new PurchaseInfo();
				info.purchaseId = purchased.l();
				info.productID = purchased.a();
				info.receipt = purchased.t();
				info.transactionId = purchased.k();
				info.isNewPurchase = true;
				PurchaseManagerSamsung.this.purchases.add(info);
			}
			// User cancelled purchase
			else if (res.a() == 1)
			{
				PurchaseManagerSamsung.this.canceledList.add(purchased.a());
			}
			else
			{
				BillingProductFailed bpf = new BillingProductFailed();
				bpf.setErrorCode(res.a());
				bpf.setProductID(purchased.a());
				bpf.setLocalizedDescription(res.b());
				PurchaseManagerSamsung.this.billingProductFailedList.add(bpf);
			}
		}
	}

	// Get item list
	private class CustomOnGetItemListener implements com.samsung.android.sdk.iap.lib.b.c
	{
		private boolean moreAvailable = false;
		private boolean finished;
		private final ArrayList<JSONObject> itemObjects = new ArrayList<JSONObject>();
		private int offset;
		private boolean initialLoad;

		public CustomOnGetItemListener(boolean initial)
		{
			initialLoad = initial;
			offset = 0;
			// The request starts immediately, so creating the listener is enough to begin
			// fetching.
			start2();
		}

		public void start2()
		{
			finished = false;
			this.requestMoreItems();
		}
		
		public boolean hasMoreItems()
		{
			return moreAvailable;
		}

		private void requestMoreItems()
		{
			moreAvailable = false;
			final CustomOnGetItemListener listener = this;
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					Log.d("SamsungIAP", String.format("CustomOnGetItemListener.requestMoreItems(%d, %d)", offset, offset + 20));
					
					boolean initialRequest = initialLoad;
					
					String itemIds = "";
					final int idsPerBatch = 20;
					// Takes at most 20 SKUs starting at offset. With 45 SKUs the batches are 0 to
					// 19, 20 to 44 split as 20 to 39, and then 40 to 44.
					for (int x = offset; x < offset + idsPerBatch && x < PurchaseManagerSamsung.this.mSKUs.size(); x++)
					{
						String item = PurchaseManagerSamsung.this.mSKUs.get(x);
						if (x != offset)
							itemIds += ",";
						itemIds += item;
					}
					// Create fake response on empty item list
					if (!itemIds.isEmpty())
					{
						// Request more item details from billing service
						PurchaseManagerSamsung.this.iapHelper.a(itemIds, listener);
					}
					else
					{
						c response = new c();
						response.a(0, "");
						ArrayList<e> fake = new ArrayList<e>();
						listener.a(response, fake);
					}
				}
			}).start();
		}

		/**
		 * This callback is for receiving informations about an SKU
		 * 
		 * @param res
		 * @param items
		 */
		@Override
		public void a(c res, ArrayList<e> items)
		{
			int errorCode = 0;
			String errorMessage = "";
			String details = ""; // JSON string
			if (res != null)
			{
				if (items == null)
				{
					errorCode = -4000; // Just some non-android-billing error code
					errorMessage = "Error: Items is null";
				}
				else if (res.a() == 0)
				{
					for (e item : items)
					{
						Double price = item.c();
						JSONObject oneObject = new JSONObject();
						try
						{
							oneObject.put("type", "inapp");
							oneObject.put("title", item.b());
							// Converts the price into micros as a double, so 1.5 becomes
							// 1500000.0.
							oneObject.put("price_amount_micros", price * 1000000);
							oneObject.put("price", item.d());
							oneObject.put("price_currency_code", item.f());
							oneObject.put("description", item.g());

							// Android uses "productId" instead of "SKU" but we will use productId as SKU
							oneObject.put("productId", item.a());
							PurchaseManagerSamsung.this.itemDetailsById.put(item.a(), oneObject.toString());

							this.itemObjects.add(oneObject);
						}
						catch (JSONException e)
						{
							System.out.println(e.toString());
						}
					}

					// Advances by the number of items returned, so the next batch starts after
					// them.
					offset += items.size();
					
					// Got less than limit items
					if (items.size() < 20)
					{
						JSONArray tempArray = new JSONArray();
						for (JSONObject jo : this.itemObjects)
						{
							tempArray.put(jo);
						}
						details = tempArray.toString();
						finished = true;
						moreAvailable = false; // No more to fetch
						// Clearing the shared field lets the polling thread in
						// awaitItemsThenLoadInbox stop waiting and lets the next update start a
						// new fetch.
						PurchaseManagerSamsung.this.itemListener = null;
					}
					else
					{
						// Set to true so CALL requestMoreItems
						moreAvailable = true;
					}
				}
				else
				{
					errorCode = res.a();
					errorMessage = res.b();
				}
			}
			else
			{
				errorCode = -4000; // Just some non-android-billing error code
				errorMessage = "Unknown billing error";
			}
			// Runs after every batch and every error, so intermediate batches report empty details
			// with error code 0.
			synchronized (PurchaseManagerSamsung.this.productUpdates)
			{
				PurchaseManagerSamsung.this.productUpdates.set(details, errorMessage, errorCode);
			}
		}

		public boolean isFinished()
		{
			return finished;
		}
	}

	// Consume
	private class CustomOnConsumeItemsListener implements a
	{
		@Override
		public void a(c res, ArrayList<com.samsung.android.sdk.iap.lib.d.b> list)
		{
			// Failures are only logged, because finishTransactionImplementation has already removed
			// the purchase from the pending transactions.
			if (res != null && res.a() != 0)
			{
				Log.e("SamsungIAP", "Err:" + res.a() + ":" + res.b());
			}
		}
	}

	// Get inbox
	private class CustomOnGetInboxListener implements b
	{
		private boolean done = false;

		public CustomOnGetInboxListener()
		{
			this.requestInbox();
		}

		private void requestInbox()
		{
			String productIds = TextUtils.join(", ", PurchaseManagerSamsung.this.itemDetailsById.keySet());
			// Passes "all" rather than the joined product ids, so the inbox request does not
			// depend on which details have loaded.
			PurchaseManagerSamsung.this.iapHelper.a("all", this);
		}

		@Override
		public void a(c res, ArrayList<d> list)
		{
			if (res != null && res.a() == 0 && list != null)
			{
				for (d item : list)
				{
					String id = item.l();
					Log.d("SamsungIAP", "Pending purchase " + id);
					PurchaseInfo pi = new PurchaseInfo();
					pi.purchaseId = id;
					pi.productID = item.a();
					pi.receipt = item.p();
					pi.transactionId = item.k();
					pi.isNewPurchase = false;
					// Marked as not new, unlike purchases reported by the payment callback.
					PurchaseManagerSamsung.this.purchases.add(pi);
				}
			}
			done = true;
		}

	}

	public PurchaseManagerSamsung(Main main)
	{
		super(main);
		initHelper();
	}

	public void initHelper()
	{
		iapHelper = IapHelper.a(gameApp);
		iapHelper.a(operationMode);
		iapAvailable = iapHelper != null;
		itemDetailsById = new TreeMap<String, String>();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public String getProductDetailsImplementation(String sku)
	{
		// Unknown or not yet loaded SKUs give an empty string rather than null.
		String details = itemDetailsById.get(sku);
		if (details == null)
			return "";
		return details;
	}

	@Override
	protected void updateDetailsImplementation()
	{
		if (!iapAvailable)
			return;

		Log.i("SamsungIAP", "updateDetailsImplementation");
		
		// A fetch in progress either continues with its next batch or, once finished, is dropped
		// so that a fresh fetch starts below.
		if (itemListener != null)
		{
			if (itemListener.hasMoreItems())
			{
				itemListener.start2();
				return;
			}
			if (itemListener.isFinished())
			{
				itemListener = null;
			}
		}
		if (itemListener == null)
		{
			itemListener = new CustomOnGetItemListener(false);
			// Loads the inbox on a separate thread once the item details are finished
			awaitItemsThenLoadInbox();
		}
	}

	@Override
	protected void buyProductImplementation(String sku)
	{
		paymentListener = new CustomOnPaymentListener();
		// Each purchase replaces paymentListener, so only the latest listener is held by this
		// object.
		iapHelper.a(sku, "blbrawl-548275", false, this.paymentListener);
	}

	@Override
	protected void finishTransactionImplementation(String transId)
	{
		for (int x = 0; x < this.pendingTransactions.size(); x++)
		{
			PurchaseInfo pi = this.pendingTransactions.get(x);
			// Matches on transactionId but consumes by purchaseId; if no pending entry matches,
			// nothing happens.
			if (transId.equals(pi.transactionId))
			{
				CustomOnConsumeItemsListener listener = new CustomOnConsumeItemsListener();
				iapHelper.a(pi.purchaseId, listener);
				pendingTransactions.remove(x);
				return;
			}
		}
	}

	@Override
	protected boolean arePaymentsAvailableImplementation()
	{
		return iapAvailable;
	}
	
	private void awaitItemsThenLoadInbox()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Polls once per second until the item fetch either finishes or the listener
					// field is cleared.
					while (itemListener != null && !itemListener.isFinished())
					{
						Thread.sleep(1000);
					}

					// Creating the listener sends the inbox request; if the thread is interrupted
					// while waiting, the inbox is never requested.
					inboxListener = new CustomOnGetInboxListener();
				}
				catch (InterruptedException e)
				{
				}
			}
		}).start();
	}
}
