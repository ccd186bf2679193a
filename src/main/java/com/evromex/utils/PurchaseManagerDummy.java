package com.evromex.utils;

import com.evromex.badlandbrawl.Main;

/**
 * The manager when no store can be had: payments are unavailable, details come back empty with an
 * error, and every buy fails at once.
 */
public class PurchaseManagerDummy extends PurchaseManager
{
	private static final int ERROR_CODE_NO_STORE = 3;	// billing unavailable

	public PurchaseManagerDummy(Main main)
	{
		super(main);
	}

	@Override
	protected boolean arePaymentsAvailableImplementation()
	{
		return false;
	}

	@Override
	protected void updateDetailsImplementation()
	{
		synchronized (productUpdates)
		{
			productUpdates.set("", "No store available", ERROR_CODE_NO_STORE);
		}
	}

	@Override
	protected void buyProductImplementation(String sku)
	{
		BillingProductFailed failed = new BillingProductFailed();
		failed.setProductID(sku);
		failed.setLocalizedDescription("No store available");
		failed.setErrorCode(ERROR_CODE_NO_STORE);
		billingProductFailedList.add(failed);
	}

	@Override
	protected void finishTransactionImplementation(String transactionId)
	{
		// Nothing is ever bought, so there is nothing to finish.
	}

	@Override
	public String getProductDetailsImplementation(String sku)
	{
		return "";
	}
}
